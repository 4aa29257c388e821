/*
 * Searches the Spotify Web API for tracks matching a query in the background. Each hit becomes an
 * AutoTaggerTrack with title, artist, album, album artist, track number and artwork URL, and the
 * list goes to a callback on the main thread. Token handling matches SearchArtworkTask and uses
 * the same shared-preference keys, so a token cached by either task is reused by the other until
 * it expires. Any failure reaches the listener as null, while a search with no hits gives an empty
 * list.
 */
package com.lanlano.nexmusicplayer.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.models.AutoTaggerTrack;
import com.wrapper.spotify.Api;
import com.wrapper.spotify.exceptions.WebApiException;
import com.wrapper.spotify.models.ClientCredentials;
import com.wrapper.spotify.models.SimpleArtist;
import com.wrapper.spotify.models.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchTrackTask extends AsyncTask<String, String, ArrayList<AutoTaggerTrack>> {

    private final String TAG = "SearchTrackTask";

    private final Context context;
    private final String query;
    /**
     * Fixed cap of 18 results per search; unlike SearchArtworkTask, the caller cannot set it.
     */
    private final int fetchLimit = 18;
    private final SharedPreferences prefs;
    private final Api spotifyApi;

    private boolean isAccessTokenSet = false;
    private final OnCompleteListener onCompleteListener;

    public SearchTrackTask(Context context, String query, OnCompleteListener listener) {
        this.context = context;
        this.query = query;
        this.onCompleteListener = listener;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        spotifyApi = Api.builder()
                .clientId(context.getResources().getString(R.string.spotify_client_id))
                .clientSecret(context.getResources().getString(R.string.spotify_client_secret))
                .build();

        //Check if token is available
        long expiryTime = prefs.getLong("spotify_access_token_expiry", 0);
        // A missing expiry reads as 0, so the first run always requests a token.
        if (System.currentTimeMillis() <= expiryTime) {
            spotifyApi.setAccessToken(prefs.getString("spotify_access_token", null));
            isAccessTokenSet = true;
        }
    }

    /**
     * The varargs are ignored because the query comes from the constructor. Null is returned when
     * the grant yields no token or any call throws.
     */
    @Override
    protected ArrayList<AutoTaggerTrack> doInBackground(String... strings) {
        Log.e(TAG, "doInBg");
        try {

            if (!isAccessTokenSet) {
                ClientCredentials clientCredentials = spotifyApi.clientCredentialsGrant().build().get();
                if (clientCredentials.getAccessToken() != null) {
                    Log.e(TAG, "Successfully retrieved an access token!");
                    Log.e(TAG, "The access token expires in " + clientCredentials.getExpiresIn() + " seconds");

                    //Save to shared prefs
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("spotify_access_token", clientCredentials.getAccessToken());
                    // Stores the absolute expiry in milliseconds; for example, a 3600-second grant
                    // at time T is saved as T + 3,600,000.
                    editor.putLong("spotify_access_token_expiry", (System.currentTimeMillis() + (clientCredentials.getExpiresIn() * 1000)));
                    editor.apply();

                    spotifyApi.setAccessToken(clientCredentials.getAccessToken());
                    isAccessTokenSet = true;
                    return fetchMatchingTracks();

                } else {
                    Log.e(TAG, "Failed to set access token");
                    return null;
                }
            } else {
                return fetchMatchingTracks();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<AutoTaggerTrack> autoTaggerTracks) {
        super.onPostExecute(autoTaggerTracks);
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(autoTaggerTracks);
        }
    }

    /**
     * Builds one AutoTaggerTrack per search result, in result order. A track whose album has no
     * images keeps whatever artwork value AutoTaggerTrack starts with.
     */
    private ArrayList<AutoTaggerTrack> fetchMatchingTracks() throws IOException, WebApiException {
        ArrayList<AutoTaggerTrack> tracks = new ArrayList<>();

        List<Track> trackList = spotifyApi.searchTracks(query).limit(fetchLimit).build().get().getItems();
        if (trackList.size() != 0) {
            for (Track track : trackList) {
                AutoTaggerTrack autoTaggerTrack = new AutoTaggerTrack();
                if (track.getAlbum().getImages().size() > 0) {
                    autoTaggerTrack.setArtworkUrl(track.getAlbum().getImages().get(0).getUrl());
                }

                String title = track.getName();
                String logStr = title;
                // The featured-artist string is only logged and changes no stored field. For
                // artists A, B, C and D it reads "Title (feat. B, C & D)": index 1 is appended
                // bare, middle indices follow a comma, and the last follows an ampersand. Artists
                // are appended in their string form.
                if (track.getArtists().size() > 1) {
                    logStr = logStr + " (feat. ";

                    // Two and three artists are handled directly, giving "feat. B" and "feat. B &
                    // C".
                    if (track.getArtists().size() == 2) {
                        logStr = logStr + track.getArtists().get(1);

                    } else if (track.getArtists().size() == 3) {
                        logStr = logStr + track.getArtists().get(1) + " & " + track.getArtists().get(2);

                    } else {
                        // The first artist is the main one, featured artists start at index 1
                        for (int j = 1; j < track.getArtists().size(); j++) {
                            SimpleArtist a = track.getArtists().get(j);

                            if (j == track.getArtists().size() - 1) {
                                logStr = logStr + " & " + a;

                            } else if (j == 1) {
                                logStr = logStr + a;

                            } else {
                                logStr = logStr + ", " + a;
                            }
                        }
                    }

                    logStr = logStr + ")";
                    Log.e(TAG, logStr);
                }

                autoTaggerTrack.setTitle(track.getName());
                // The first listed artist fills both artist and album artist, so each track needs
                // at least one artist; an empty artist list would throw, and the whole task would
                // then return null.
                autoTaggerTrack.setArtist(track.getArtists().get(0).getName());
                autoTaggerTrack.setAlbum(track.getAlbum().getName());
                autoTaggerTrack.setAlbumArtist(track.getArtists().get(0).getName());
                autoTaggerTrack.setTrackNo(track.getTrackNumber());

                tracks.add(autoTaggerTrack);
            }
        } else {
            Log.e(TAG, "Tracks are empty");
        }

        Log.e(TAG, "Urls size: " + tracks.size());
        return tracks;
    }

    /**
     * Receives the task result on the main thread; the list is null on failure.
     */
    public interface OnCompleteListener {
        void onComplete(ArrayList<AutoTaggerTrack> tracks);
    }

}
