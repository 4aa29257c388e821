/*
 * Turns a cursor of album rows into Album objects on a background thread and hands the list to an
 * OnCompleteListener on the main thread. onPreExecute rewinds the cursor so the loop in
 * doInBackground visits every row. Each row also triggers a track lookup through
 * NeX.getTracksForAlbum_ID. Any exception cancels the task, and the listener then receives null
 * instead of a list.
 */
package com.lanlano.nexmusicplayer.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Track;

import java.util.ArrayList;

public class ProcessAlbumsTask extends AsyncTask<String, String, String> {
    private final Context context;
    /**
     * Supplied by the caller and never closed by this task.
     */
    private final Cursor c;
    private final OnCompleteListener onCompleteListener;
    private final ArrayList<Album> albums;

    public ProcessAlbumsTask(Context context, Cursor c, OnCompleteListener onCompleteListener) {
        this.context = context;
        this.c = c;
        this.onCompleteListener = onCompleteListener;
        this.albums = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!this.c.isClosed()){
            // Position -1 makes the first moveToNext land on row 0, even if the caller has already
            // read from the cursor.
            this.c.moveToPosition(-1);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Album album = new Album();
                    // The cursor must provide _ID, ALBUM, ARTIST and "maxyear" columns; if one is
                    // missing, getColumnIndexOrThrow throws and the task is cancelled.
                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String albumName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    String albumArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    // One extra query per album, run on the background thread.
                    ArrayList<Track> tracks = NeX.getTracksForAlbum_ID(context, id);
                    int year = c.getInt(c.getColumnIndexOrThrow("maxyear"));
                    album.setName(albumName);
                    album.setArtist(albumArtist);
                    album.setTracks(tracks);
                    album.setAlbumId(id);
                    album.setYear(year);
                    albums.add(album);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After cancel, onCancelled runs instead of onPostExecute, so albums collected before
            // the failure are never delivered.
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
        // An empty cursor yields an empty list, not null.
        this.onCompleteListener.onComplete(albums);
    }

    public interface OnCompleteListener {
        void onComplete(ArrayList<Album> processedAlbums);
    }
}
