/*
 * Turns broadcast intents into calls on a NeXPlayerActionListener, choosing the callback by the
 * intent's action string. Single-track payloads arrive as a Serializable extra named "track". The
 * multi-delete list is instead read as JSON from default SharedPreferences. The listener is fixed
 * at construction, and an intent is logged and dropped when the listener or the action is null.
 */
package com.lanlano.nexmusicplayer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlano.nexmusicplayer.models.Track;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NeXActionBroadcastReceiver extends BroadcastReceiver {
    private final NeXPlayerActionListener neXPlayerActionListener;

    /**
     * Callbacks for the player; each one matches an action string handled in onReceive.
     */
    public interface NeXPlayerActionListener {
        void onChangeTrack(Track track, int from);

        void onPlayTrack();

        void onPauseTrack();

        void onStopTrack();

        void onTrackDeleted(Track track);

        void onMultipleTracksDeleted(ArrayList<Track> deletedTracks);

        void onTrackInfoUpdated(Track track);

        void onDestroyPlayer();

        void onUpdateTrackProgress(int progress);
    }

    public NeXActionBroadcastReceiver(NeXPlayerActionListener neXPlayerActionListener){
        this.neXPlayerActionListener = neXPlayerActionListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener there is nowhere to dispatch to, so the intent is not read at all.
        if (neXPlayerActionListener == null) {
            Log.e("NeXPlayer", "Listener in Broadcast Receiver not set");
            return;
        }
        if (intent.getAction() != null) {
            // Actions that match none of the branches below fall through with no call and no log.
            if (intent.getAction().equals("change_track")) {
                Track track = (Track) intent.getSerializableExtra("track");
                // from is 1 when the sender left the extra out.
                int from = intent.getIntExtra("from", 1);
                neXPlayerActionListener.onChangeTrack(track, from);
            } else if (intent.getAction().equals("cleanup")) {
                neXPlayerActionListener.onDestroyPlayer();
            } else if (intent.getAction().equals("play")) {
                neXPlayerActionListener.onPlayTrack();
            } else if (intent.getAction().equals("pause")) {
                neXPlayerActionListener.onPauseTrack();
            } else if(intent.getAction().equals("stop")) {
                neXPlayerActionListener.onStopTrack();
            } else if (intent.getAction().equals("track.deleted")) {
                Track track = (Track) intent.getSerializableExtra("track");
                neXPlayerActionListener.onTrackDeleted(track);
            }else if(intent.getAction().equals("tracks.multiple.deleted")){
                // The list is not carried in the intent, so the sender must store it under
                // "multiple_deletable_tracks" first. If the key is absent, getString returns null,
                // Gson returns null for null input, and the listener receives null.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the full ArrayList<Track> type, so Gson
                // builds Track objects rather than generic maps.
                Type type = new TypeToken<ArrayList<Track>>() {
                }.getType();
                ArrayList<Track> tracks = gson.fromJson(settings.getString("multiple_deletable_tracks", null), type);

                neXPlayerActionListener.onMultipleTracksDeleted(tracks);
            }else if(intent.getAction().equals("track.info.updated")){
                Track track = (Track) intent.getSerializableExtra("track");
                neXPlayerActionListener.onTrackInfoUpdated(track);
            }
            else if(intent.getAction().equals("track.progress.update")){
                // progress is 0 when the extra is missing.
                int progress = intent.getIntExtra("progress", 0);
                neXPlayerActionListener.onUpdateTrackProgress(progress);
            }
        } else {
            Log.e("NeXPlayer","No action sent with intent");
        }
    }
}
