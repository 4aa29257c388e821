package com.lanlano.nexmusicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.QueueRecyclerViewAdapter1;
import com.lanlano.nexmusicplayer.adapters.helpers.OnStartDragListener;
import com.lanlano.nexmusicplayer.adapters.helpers.SimpleItemTouchHelperCallback;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Queue screen for the player service's PLAY_LIST. It binds to NeXPlayerService while started and
 * rebuilds or refreshes its list from broadcast player events. The receiver lives from onCreate to
 * onDestroy, while the service binding only lasts from onStart to onStop.
 */
public class FragmentQueue extends Fragment implements ServiceConnection, NeXActionBroadcastReceiver.NeXPlayerActionListener, OnStartDragListener {

    private FastScrollRecyclerView rv;
    private QueueRecyclerViewAdapter1 adapter;

    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
    private NeXPlayerService neXPlayerService;
    private NeXPlayerService.MyBinder binder;
    private boolean isServiceConnected = false;
    private boolean isActivityCreated = false;
    private boolean isShuffled = false;

    private ItemTouchHelper mItemTouchHelper;
    private LinearLayoutManager layoutManager;
    private Context context;
    private Track currentTrack = null;
    private long currentTrackId = 0;

    private SharedPreferences prefs;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so the adapter, currentTrack and
        // currentTrackId stay in memory and are reused when the activity is recreated.
        setRetainInstance(true);
        isActivityCreated = false;
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        // The receiver is registered before the view exists, so callbacks can arrive while adapter
        // and neXPlayerService are still null, and the handlers check for that. It is registered on
        // the application context, which outlives the activity the retained instance was made with.
        NeX.registerNeXActionBroadcastReceiver(context.getApplicationContext(), neXActionBroadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_queue, container, false);
        rv = v.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs on the first service connection, because isActivityCreated stays true afterwards, and
     * again when a rotation has given the retained fragment a new list without an adapter.
     * neXPlayerService must already be set; it is called from onServiceConnected only after the
     * assignment.
     */
    private void init() {
        Log.e("FragmentQueue", "Init");
        // The adapter gets the service's PLAY_LIST itself, so later reordering or removal in the
        // adapter works on that same list object.
        adapter = new QueueRecyclerViewAdapter1(neXPlayerService.PLAY_LIST, this, this);
        if (isServiceConnected) {
            if (adapter.getNeXPlayerService() == null) {
                adapter.setNeXPlayerService(neXPlayerService);
            }
        }
        rv.setAdapter(adapter);
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv);

        if (!neXPlayerService.isServiceRunning) {
            initTrack();
        } else {
            initTrack();
            updateUI();
        }
        // Setting this last means a failure above leaves init to be retried on the next
        // connection.
        isActivityCreated = true;
    }

    /**
     * PLAYLIST_POSITION may be out of range when the list is empty. The resulting exception is
     * swallowed, and currentTrack keeps its previous value, possibly null.
     */
    private void initTrack() {
        try {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            setTheme(currentTrack);
        } catch (Exception ignored) {
        }
    }

    // Tints the fast-scroll thumb and popup with the track's theme colors
    private void setTheme(Track track) {
        rv.setThumbColor(ColorUtils.setAlphaComponent(track.getThemeColor1()== ContextCompat.getColor(getContext(), R.color.colorAccent)?ContextCompat.getColor(getContext(),R.color.white):track.getThemeColor1(), 255));
        rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(track.getThemeColor1()==ContextCompat.getColor(getContext(), R.color.colorAccent)?ContextCompat.getColor(getContext(),R.color.white):track.getThemeColor1(), 100));
        rv.setPopupBgColor(ColorUtils.setAlphaComponent(track.getThemeColor3(), 100));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_queue, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.action_sort_by) != null) menu.findItem(R.id.action_sort_by).setVisible(false);
        if (menu.findItem(R.id.action_view_as) != null) menu.findItem(R.id.action_view_as).setVisible(false);
        if (menu.findItem(R.id.actionNewPlaylist) != null) menu.findItem(R.id.actionNewPlaylist).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("FragmentQueue", "OnStart");

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isShuffled = prefs.getBoolean("shuffle", false);
        Intent i = new Intent(context, NeXPlayerService.class);
        context.bindService(i, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding only when connected avoids the IllegalArgumentException unbindService throws
        // for a connection that is not registered.
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }

        // The id is remembered so onServiceConnected can tell whether the track changed while the
        // fragment was stopped.
        if (currentTrack != null) {
            currentTrackId = currentTrack.getId();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 557 is the request code for the file-access prompt that precedes deleting a track. Only
        // RESULT_OK goes on to delete.
        if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    NeX.deleteTrackWithoutAccessCheck(getActivity());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onChangeTrack(Track track, int from) {
        if (track != null) {
            this.currentTrack = track;
        }
        // A user's pick re-syncs with the service, binding again if needed. Other changes only redraw
        // the rows of the new and previous track ids, once the first connection has made the
        // adapter (which implies the service).
        switch (from) {
            case NeXPlayerService.FROM_USER_SELECTION:
                if (isServiceConnected) {
                    if (adapter != null) adapter.setNeXPlayerService(neXPlayerService);
                    // The list is read only when the service is playing or has loaded saved
                    // details; otherwise PLAYLIST_POSITION may not point at a valid entry.
                    if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                        // As in initTrack, an empty list or out-of-range position keeps the
                        // previous track.
                        try {
                            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    Intent i = new Intent(context, NeXPlayerService.class);
                    context.bindService(i, this, Context.BIND_AUTO_CREATE);
                }
                break;
            default:
                for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                    if (adapter.getItemId(i) == neXPlayerService.TRACK_ID || adapter.getItemId(i) == neXPlayerService.PREVIOUS_TRACK_ID) {
                        adapter.notifyItemChanged(i);
                    }
                }
                break;
        }
        updateUI();
    }

    @Override
    public void onUpdateTrackProgress(int progress) {
    }

    @Override
    public void onTrackDeleted(Track track) {
        if (adapter != null) {
            adapter.removeTrack(track);
            // A full refresh follows the removal because the removed row's position is not known
            // here.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracksDeleted) {
        if (adapter != null) {
            for (Track t : tracksDeleted) {
                adapter.removeTrack(t);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayTrack() {

    }

    @Override
    public void onStopTrack() {

    }

    @Override
    public void onPauseTrack() {

    }

    @Override
    public void onTrackInfoUpdated(Track t) {
        // Every row whose id matches is updated, so a track queued more than once is refreshed
        // everywhere it appears. Before the first connection there are no rows and no service.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == t.getId()) {
                adapter.updateTrack(i, t);
                adapter.notifyItemChanged(i);
            }
        }
        if (neXPlayerService != null && neXPlayerService.TRACK_ID == t.getId()) {
            currentTrack = t;
            setTheme(currentTrack);
        }
    }

    @Override
    public void onDestroyPlayer() {
        cleanUp();
    }

    /**
     * Redrawing every row clears the now-playing highlight after the player is gone, before the
     * binding is dropped. Before the first connection there are no rows.
     */
    private void cleanUp() {
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            adapter.notifyItemChanged(i);
        }

        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (neXActionBroadcastReceiver != null) {
            context.getApplicationContext().unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }

        // The adapter is detached from the RecyclerView so the retained fragment does not keep the
        // old view tree reachable.
        neXPlayerService = null;
        rv.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;
        // A non-null adapter means the fragment is reconnecting after onStop rather than
        // connecting for the first time.
        if (adapter != null) {
            // A shuffle setting that changed while stopped means PLAY_LIST may have a new order,
            // so the adapter is re-pointed at it.
            if (isShuffled != prefs.getBoolean("shuffle", false)) {
                Log.e("Shuffle State", "Changed");
                isShuffled = prefs.getBoolean("shuffle", false);
                adapter.setTracks(neXPlayerService.PLAY_LIST);
            }
            // Without a current track, or with a currentTrackId of 0 (no id was ever recorded),
            // the list is always scrolled to the playing position.
            if (currentTrack == null || currentTrackId != currentTrack.getId() || currentTrackId == 0) {
                adapter.setNeXPlayerService(neXPlayerService);
                layoutManager.scrollToPositionWithOffset(neXPlayerService.PLAYLIST_POSITION, 0);
            }
        }

        // On the first connection, or when a rotation gave the retained fragment a new list, the
        // adapter is built and then scrolled. Later connections only refresh the current track and
        // theme.
        if (!isActivityCreated || rv.getAdapter() == null) {
            init();
            layoutManager.scrollToPositionWithOffset(neXPlayerService.PLAYLIST_POSITION, 0);
        } else if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            updateUI();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        isServiceConnected = false;
        if (adapter != null) {
            if (adapter.getNeXPlayerService() != null) {
                adapter.setNeXPlayerService(null);
            }
        }
    }

    /**
     * The theme is applied only when a current track can exist. currentTrack must not be null on
     * that path, or setTheme fails.
     */
    private void updateUI() {
        if (isServiceConnected) {
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                Log.e("NeXPlayer", "NeX Service is running");
                setTheme(currentTrack);
            } else {
                Log.e("NeXPlayer", "NeX Service not running");
            }
        } else {
            Log.e("NeXPlayer", "NeX Service not connected");
        }
    }
}
