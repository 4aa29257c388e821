/*
 * Runs a Spotify Web API search for a query in the background and passes a list of image URLs to a
 * callback on the main thread. The constructor builds the API client from app resources. It reuses
 * an access token cached in default shared preferences if the token's stored expiry has not
 * passed. Otherwise doInBackground first obtains a token with a client-credentials grant and
 * caches it. getArtworkUrls then runs the single search chosen by type, capped at fetchLimit
 * results. onPostExecute hands the list, or null on any failure, to the listener.
 */
package com.lanlano.nexmusicplayer.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanlano.nexmusicplayer.R;
import com.wrapper.spotify.Api;
import com.wrapper.spotify.exceptions.WebApiException;
import com.wrapper.spotify.models.Artist;
import com.wrapper.spotify.models.ClientCredentials;
import com.wrapper.spotify.models.SimpleAlbum;
import com.wrapper.spotify.models.Track;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchArtworkTask extends AsyncTask<String, String, ArrayList<String>> {

    /**
     * Values for the type argument; each one selects a single search branch in getArtworkUrls, and
     * any other value yields an empty list.
     */
    public static final int TYPE_SEARCH_TRACKS = 0;
    public static final int TYPE_SEARCH_ARTISTS = 1;
    public static final int TYPE_SEARCH_ALBUMS = 2;

    private final String TAG = "SearchArtworkTAsk";

    private final Context context;
    private final int type;
    private final String query;
    private final int fetchLimit;
    private final SharedPreferences prefs;
    private final Api spotifyApi;

    /**
     * Set here when a cached token is still valid, and in doInBackground after a fresh grant; it
     * decides whether a grant request is made.
     */
    private boolean isAccessTokenSet = false;
    private final OnCompleteListener onCompleteListener;

    public SearchArtworkTask(Context context, int type, String query, int fetchLimit, OnCompleteListener listener) {
        this.context = context;
        this.type = type;
        this.query = query;
        this.fetchLimit = fetchLimit;
        this.onCompleteListener = listener;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        spotifyApi = Api.builder()
                .clientId(context.getResources().getString(R.string.spotify_client_id))
                .clientSecret(context.getResources().getString(R.string.spotify_client_secret))
                .build();

        //Check if token is available
        long expiryTime = prefs.getLong("spotify_access_token_expiry", 0);
        // The expiry defaults to 0 when nothing is cached, so the first run always requests a
        // token; a token is used up to and including its stored expiry millisecond.
        if (System.currentTimeMillis() <= expiryTime) {
            spotifyApi.setAccessToken(prefs.getString("spotify_access_token", null));
            isAccessTokenSet = true;
        }
    }

    /**
     * The varargs are ignored because query, type and limit come from the constructor. The result
     * is null when the grant yields no token or any call throws, which the listener can tell apart
     * from an empty list.
     */
    @Override
    protected ArrayList<String> doInBackground(String... strings) {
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
                    // Expiry is saved as absolute milliseconds, so a 3600-second grant obtained at
                    // time T is stored as T + 3,600,000. These keys match the ones SearchTrackTask
                    // reads, so both tasks share one cached token.
                    editor.putLong("spotify_access_token_expiry", (System.currentTimeMillis() + (clientCredentials.getExpiresIn() * 1000)));
                    editor.apply();

                    spotifyApi.setAccessToken(clientCredentials.getAccessToken());
                    isAccessTokenSet = true;
                    return getArtworkUrls();

                } else {
                    Log.e(TAG, "Failed to set access token");
                    return null;
                }
            } else {
                return getArtworkUrls();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the main thread after doInBackground; with a null listener the result is dropped.
     */
    @Override
    protected void onPostExecute(ArrayList<String> strings) {
        super.onPostExecute(strings);
        if (onCompleteListener != null) {
            onCompleteListener.onComplete(strings);
        }
    }

    /**
     * Only one branch runs per call. Each result adds the URL of its first image, and results
     * without images are skipped, so the list can hold fewer than fetchLimit entries. A search
     * with no hits returns an empty, non-null list.
     */
    private ArrayList<String> getArtworkUrls() throws IOException, WebApiException {
        ArrayList<String> urls = new ArrayList<>();

        if (type == TYPE_SEARCH_TRACKS) {
            List<Track> tracks = spotifyApi.searchTracks(query).limit(fetchLimit).build().get().getItems();
            if (tracks.size() != 0) {
                for (Track track : tracks) {
                    // For track searches the image comes from the track's album.
                    if (track.getAlbum().getImages().size() > 0) {
                        urls.add(track.getAlbum().getImages().get(0).getUrl());
                    }
                }
            } else {
                Log.e(TAG, "Tracks are empty");
            }
        }

        if (type == TYPE_SEARCH_ARTISTS) {
            List<Artist> artists = spotifyApi.searchArtists(query).limit(fetchLimit).build().get().getItems();
            if (artists.size() != 0) {
                for (Artist artist : artists) {
                    if (artist.getImages().size() > 0) {
                        urls.add(artist.getImages().get(0).getUrl());
                    }
                }
            } else {
                Log.e(TAG, "Artists are empty");
            }
        }

        if (type == TYPE_SEARCH_ALBUMS) {
            List<SimpleAlbum> albums = spotifyApi.searchAlbums(query).limit(fetchLimit).build().get().getItems();
            if (albums.size() != 0) {
                for (SimpleAlbum album : albums) {
                    if (album.getImages().size() > 0) {
                        urls.add(album.getImages().get(0).getUrl());
                    }
                }
            } else {
                Log.e(TAG, "Albums are empty");
            }
        }

        Log.e(TAG, "Urls size: " + urls.size());
        return urls;
    }

    public interface OnCompleteListener {
        void onComplete(ArrayList<String> urls);
    }

}
