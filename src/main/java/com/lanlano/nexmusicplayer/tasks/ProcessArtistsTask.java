/*
 * Turns a cursor of artist rows into Artist objects on a background thread and hands the list to
 * an OnCompleteListener on the main thread. onPreExecute rewinds the cursor so doInBackground
 * walks every row. For each artist id, the task fetches both its albums and its tracks through
 * NeX. Any exception cancels the task, and the listener then receives null rather than a partial
 * list.
 */
package com.lanlano.nexmusicplayer.tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Artist;
import com.lanlano.nexmusicplayer.models.Track;

import java.util.ArrayList;

public class ProcessArtistsTask extends AsyncTask<String, String, String> {
    private final Context context;
    /**
     * Owned by the caller; this task only moves its position.
     */
    private final Cursor c;
    private final OnCompleteListener onCompleteListener;
    private final ArrayList<Artist> artists;

    public ProcessArtistsTask(Context context, Cursor c, OnCompleteListener onCompleteListener) {
        this.context = context;
        this.c = c;
        this.onCompleteListener = onCompleteListener;
        this.artists = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!this.c.isClosed()){
            // Position -1 makes the first moveToNext land on row 0, whatever the caller read
            // before.
            this.c.moveToPosition(-1);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Artist artist = new Artist();
                    // The columns are read with Artists constants, so the cursor must come from an
                    // artists query, or getColumnIndexOrThrow throws and the task is cancelled.
                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                    String artistName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    // Two lookups per row: 50 artists cost 100 extra queries, all on the
                    // background thread.
                    ArrayList<Album> albums = NeX.getAlbumsForArtist_ID(context, id);
                    ArrayList<Track> tracks = NeX.getTracksForArtist_ID(context, id);

                    artist.setName(artistName);
                    artist.setAlbums(albums);
                    artist.setTracks(tracks);
                    artist.setId(id);

                    artists.add(artist);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // onCancelled runs in place of onPostExecute, so artists gathered before the exception
            // are discarded.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        this.onCompleteListener.onComplete(null);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // An empty cursor gives an empty list, not null.
        this.onCompleteListener.onComplete(artists);
    }

    public interface OnCompleteListener {
        void onComplete(ArrayList<Artist> processedArtists);
    }

    /**
     * Counts the album rows whose ARTIST_ID equals artist_id and returns that count as text, or
     * "0" when the resolver returns no cursor.
     */
    private String getNumberOfAlbums(final long artist_id) {

        final Uri ART_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String where = MediaStore.Audio.Albums.ARTIST_ID + " = " + artist_id;
        Cursor cursor = context.getContentResolver().query(ART_URI, null, where, null, null);

        if (cursor != null) {
            return String.valueOf(cursor.getCount());
        } else
            return "0";
    }
}
