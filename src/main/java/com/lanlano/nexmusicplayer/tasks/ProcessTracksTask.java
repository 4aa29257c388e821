/*
 * Builds Track objects from a MediaStore audio cursor in the background, attaching three theme
 * colors to each from default SharedPreferences. The list is then handed to an OnCompleteListener.
 * When an existing list is given, rows whose id already appears in it are kept directly, while new
 * ids are kept only after NeX.updateTrackColorPalette succeeds. With no existing list, every row
 * is kept. The cursor is rewound in onPreExecute, and any exception cancels the task so the
 * listener receives null.
 */
package com.lanlano.nexmusicplayer.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.models.Track;

import java.util.ArrayList;

public class ProcessTracksTask extends AsyncTask<String, String, String> {
    private final Context context;
    /**
     * Earlier list, used only to look up ids; a null argument is replaced by an empty list.
     */
    private final ArrayList<Track> currentTracks;
    private final Cursor c;
    private final OnCompleteListener onCompleteListener;
    private final ArrayList<Track> processedTracks;
    private static final String TAG = "ProcessTracksTask";
    /**
     * Set once in the constructor; it decides which branch every row takes in doInBackground.
     */
    private boolean isNewList = false;

    public ProcessTracksTask(final Context context, final ArrayList<Track> currentTracks, final Cursor c, final OnCompleteListener onCompleteListener) {
        this.context = context;
        this.c = c;
        this.onCompleteListener = onCompleteListener;
        if (currentTracks == null) {
            this.currentTracks = new ArrayList<>();
        } else {
            this.currentTracks = currentTracks;
        }
        this.processedTracks = new ArrayList<>();
        // True for a null or empty currentTracks. Every row then passes straight through without a
        // palette update, as on a first scan.
        this.isNewList = (this.currentTracks.size() == 0);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(!this.c.isClosed()){
            // Position -1 lets the first moveToNext land on row 0, even if the cursor was read
            // before.
            this.c.moveToPosition(-1);
        }

    }

    @Override
    protected String doInBackground(final String... strings) {
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Track track = new Track();
                    // Each of these columns must be in the cursor; a missing one throws from
                    // getColumnIndexOrThrow and cancels the task.
                    long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String trackTitle = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String trackArtist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
                    long artist_id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST_ID));
                    String trackAlbum = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM));
                    long duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                    String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
                    long album_id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    track.setId(id);
                    track.setTitle(trackTitle);
                    track.setAlbum(trackAlbum);
                    track.setArtist(trackArtist);
                    track.setArtistId(artist_id);
                    track.setDuration(duration);
                    track.setPath(path);
                    track.setAlbumId(album_id);

                    // Colors are keyed by track id plus a suffix: id 42 reads "42_c1", "42_c2" and
                    // "42_c3". Missing keys fall back to the colorAccent, white and
                    // visualizer_default resources.
                    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
                    int tColor1 = shared.getInt((id + "_c1"), ContextCompat.getColor(context, R.color.colorAccent));
                    int tColor2 = shared.getInt((id + "_c2"), ContextCompat.getColor(context, R.color.white));
                    int tColor3 = shared.getInt((id + "_c3"), ContextCompat.getColor(context, R.color.visualizer_default));
                    track.setThemeColor1(tColor1);
                    track.setThemeColor2(tColor2);
                    track.setThemeColor3(tColor3);

                    if (this.isNewList) {
                        Log.e(TAG, "New list");
                        this.processedTracks.add(track);
                    }else{
                        // A known id keeps the stored colors just read; the Track added is the new
                        // object, not the entry in currentTracks.
                        if(isInCurrentTrackList(track)){
                            this.processedTracks.add(track);
                        }else{
                            Log.e(TAG, "Processing track");
                            // An id not in currentTracks goes through processTrack and may be left
                            // out of the result.
                            processTrack(track);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // onCancelled then replaces onPostExecute, so tracks gathered so far are not
            // delivered.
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
        // Tracks arrive in cursor order; an empty cursor gives an empty list, not null.
        this.onCompleteListener.onComplete(this.processedTracks);
    }

    public interface OnCompleteListener {
        void onComplete(ArrayList<Track> processedTracks);
    }

    private boolean isInCurrentTrackList(final Track track){
        // Linear scan by id, so a full pass compares up to rows times list size: 500 rows against
        // 500 tracks is at most 250,000 comparisons.
        for(int i = 0; i<currentTracks.size(); i++){
            if(currentTracks.get(i).getId() == track.getId()){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the background thread, so NeX.updateTrackColorPalette does its work off the main
     * thread.
     */
    private void processTrack(final Track mTrack) {
        // The track is kept only if its color palette could be updated.
        if(NeX.updateTrackColorPalette(context, mTrack)){
            processedTracks.add(mTrack);
        }
    }
}
