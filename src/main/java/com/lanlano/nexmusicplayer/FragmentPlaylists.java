/*
 * Shows the device's audio playlists in a fast-scroll list and lets the user create and delete
 * them. A cursor loader reads the playlists table, and each row is turned into a Playlist with its
 * track count and first track's album art, then handed to a new adapter. A bound player service
 * and a broadcast receiver supply the current track, whose colours tint the list's scroll thumb
 * and popup. Long-press selection runs through a shared MultiSelector and an action mode that
 * hides the activity toolbar while open. The service is bound in onStart and unbound in onStop,
 * and the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.lanlano.nexmusicplayer;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.PlaylistsRecyclerViewAdapter1;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Playlist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentPlaylists extends Fragment implements
        NeXActionBroadcastReceiver.NeXPlayerActionListener, ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Track whose colours theme the list; it stays null until the service or a broadcast supplies
     * one.
     */
    private Track currentTrack = null;
    private PlaylistsRecyclerViewAdapter1 adapter;
    private Context context;
    private LinearLayoutManager layoutManager;
    private FastScrollRecyclerView rv;
    private NeXPlayerService neXPlayerService;
    /**
     * List built by the last load, indexed from 0; the selection code maps adapter positions onto
     * it.
     */
    private ArrayList<Playlist> playlists;
    private SharedPreferences prefs;
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
    private NeXPlayerService.MyBinder binder;

    /**
     * True only between onServiceConnected and an unbind or disconnect; it gates unbinding and
     * theming.
     */
    private boolean isServiceConnected = false;
    /**
     * Reset in onCreate so that the first service connection runs init(), which sets it back to
     * true.
     */
    private boolean isActivityCreated = false;

    /**
     * Shared by the adapter and the action-mode callback, so selection state outlives each adapter
     * built on reload.
     */
    private final MultiSelector multiSelector = new MultiSelector();

    /**
     * Held so the action mode can be finished from outside the callback when the page is hidden.
     */
    private ActionMode activeActionMode;

    private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(multiSelector) {

        // Tracks which way the toggle item goes next; it is not reset when the action mode ends.
        boolean isAllSelected = false;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            super.onCreateActionMode(actionMode, menu);
            // Stored here and cleared in onDestroyActionMode, so a non-null value always means a
            // mode is showing.
            activeActionMode=actionMode;
            getActivity().getMenuInflater().inflate(R.menu.menu_multiselect_other, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ((MainActivity)getActivity()).toolbar.setVisibility(View.INVISIBLE);
            return super.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            List<Integer> selectedPositions = multiSelector.getSelectedPositions();

            // The toggle flips between clearing and selecting every adapter row, and it swaps the
            // item's icon to match.
            if(itemId == R.id.actionSelectToggle){
                if(isAllSelected){
                    multiSelector.clearSelections();
                    isAllSelected = false;
                    menuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ab_deselect_all));
                }
                else{
                    multiSelector.selectAll(adapter);
                    isAllSelected = true;
                    menuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ab_select_all));
                }
                // Returns before the selection-size check, so toggling works even with nothing
                // selected.
                return true;
            }

            else if (selectedPositions.size() > 0) {

                // Copied out before the action mode finishes below, so the dialog's Yes handler
                // still has the playlists after the selection is cleared.
                final ArrayList<Playlist> selectedPlaylists = new ArrayList<>();

                for (Integer position : selectedPositions) {
                    // Adapter positions are one ahead of list indexes: position 1 is playlists[0],
                    // position 3 is playlists[2].
                    selectedPlaylists.add(playlists.get(position - 1));
                }

                if (itemId == R.id.actionDelete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialog3));

                    builder.setTitle("Delete").setMessage("Are you sure you want to delete the selected playlists?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Removes the playlists from the media store first, then drops the
                            // same objects from the adapter's list and redraws it.
                            NeX.deletePlaylists(context, selectedPlaylists);

                            for(Playlist item : selectedPlaylists){
                                adapter.playlists.remove(item);
                            }

                            adapter.notifyDataSetChanged();

                            Toast.makeText(context, "Playlists Deleted", Toast.LENGTH_SHORT).show();

                        }

                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

                // The mode ends as soon as the dialog is shown, before the user answers Yes or No.
                if (actionMode != null) {
                    actionMode.finish();
                }
            } else {
                Toast.makeText(context, "No Playlists Selected", Toast.LENGTH_SHORT).show();
            }
            // Every path other than the toggle ends here with false.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            super.onDestroyActionMode(actionMode);
            ((MainActivity)getActivity()).toolbar.setVisibility(View.VISIBLE);
            activeActionMode=null;
        }
    };

    @Override
    public void onAttach(Context context) {
        // Stored before super so that onCreate can use it to register the receiver and to build
        // the loader.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityCreated = false;

        // Registered for the fragment's whole life; onDestroy unregisters it, so track broadcasts
        // arrive even while stopped.
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(context, neXActionBroadcastReceiver);
    }

    /**
     * Root view from onCreateView; the list is looked up from it.
     */
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v= inflater.inflate(R.layout.fragment_playlists, container, false);

        rv = v.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Lets this fragment add its menu items and hide the sort and view items in
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page stops being visible, any open selection mode is finished, which also
        // brings the toolbar back.
        if(!isVisibleToUser){
            if(activeActionMode != null)
                activeActionMode.finish();
        }
    }

    private void init() {

        // Called only from the first service connection, so neXPlayerService is set by the time it
        // runs.
        initTrack();

        isActivityCreated = true;
    }

    private void initTrack() {
        try {
            // An empty PLAY_LIST, an out-of-range position or a null track throws here and is
            // ignored, leaving currentTrack unchanged and the theme untouched.
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            setTheme(currentTrack);
        } catch (Exception ignored) {

        }
    }

    private void setTheme(Track currentTrack) {
        // A theme colour equal to the accent colour is swapped for white; with colour 0xFF336699
        // the thumb becomes 0xFF336699 (alpha 255).
        rv.setThumbColor(ColorUtils.setAlphaComponent(currentTrack.getThemeColor1() == ContextCompat.getColor(getContext(), R.color.colorAccent) ? ContextCompat.getColor(getContext(), R.color.white) : currentTrack.getThemeColor1(), 255));
        // Same colour choice at alpha 100, so 0xFF336699 becomes 0x64336699 for the idle thumb.
        rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(currentTrack.getThemeColor1() == ContextCompat.getColor(getContext(), R.color.colorAccent) ? ContextCompat.getColor(getContext(), R.color.white) : currentTrack.getThemeColor1(), 100));
        // The popup uses the second theme colour, also at alpha 100.
        rv.setPopupBgColor(ColorUtils.setAlphaComponent(currentTrack.getThemeColor3(), 100));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sorts rows by the playlists' name column, so the list is alphabetical.
        String sortOrder = "name ASC";
        Loader<Cursor> loader = null;

        switch (id) {
            // Only loader id 3 is handled; any other id returns null.
            case 3:
                // load playlist data
                Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

                // Passing null as the projection returns every column; the later
                // getColumnIndexOrThrow calls pick out _ID, NAME and DATE_ADDED.
                loader = new CursorLoader(context, uri, null, null, null, sortOrder);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 3:
                // A fresh list each load, so rows from an earlier load never carry over.
                playlists = new ArrayList<Playlist>();

                if (cursor.getCount() > 0) {
                    // Rewinds before the loop so that moveToNext visits every row from the first,
                    // whatever position the cursor was left at.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        Playlist playlist = new Playlist();

                        long playlistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));

                        // Members are ordered by play order, so the first row is the playlist's
                        // first track and the count is its track total.
                        Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

                        // For a playlist of 3 members whose first song has album id 12, this gives
                        // tracksCount 3 and artId 12; an empty one gives 0 and -1.
                        int no = c.getCount();

                        if (no > 0) {
                            c.moveToFirst();

                            long songId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));

                            // The media row is looked up by its id to reach the album id, which
                            // the adapter uses for art.
                            Cursor songCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media._ID + " = " + songId, null, null);

                            // If the member's song is gone from the media table, the cursor is
                            // empty and the playlist gets no art (-1), as an empty one does.
                            long artId = songCursor.moveToFirst() ? songCursor.getLong(songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)) : -1;

                            playlist.setArtId(artId);

                            songCursor.close();
                        } else {
                            playlist.setArtId(-1);

                        }
                        c.close();

                        String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));

                        // DATE_ADDED is in seconds since the epoch, and Date reads milliseconds.
                        Date dateCreated = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_ADDED)) * 1000);

                        playlist.setId(playlistId);
                        playlist.setName(name);
                        playlist.setTracksCount(no);
                        playlist.setDateCreated(dateCreated);

                        playlists.add(playlist);
                    }
                }

                // The cursor stays open: the loader owns it, closes it when it delivers the next
                // one, and through it hears of playlist changes and loads again.

                adapter = new PlaylistsRecyclerViewAdapter1(playlists, FragmentPlaylists.this, multiSelector, multiSelectorCallback);
                // The new adapter replaces the old one but keeps the same MultiSelector and
                // callback.
                rv.setAdapter(adapter);

                // Hands the fresh adapter the service and reapplies the theme if a track is known.
                updateUI();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_playlists, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The null checks let this run whether or not those items were inflated into the menu.
        if(menu.findItem(R.id.action_sort_by)!=null)
            menu.findItem(R.id.action_sort_by).setVisible(false);

        if(menu.findItem(R.id.action_view_as)!=null)
            menu.findItem(R.id.action_view_as).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // New Playlist opens the naming dialog; every item still falls through to super.
            case R.id.actionNewPlaylist:
                createPlaylist();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(3);

        // Restarting an existing loader forces a reload each time the fragment starts, so
        // playlists changed elsewhere show up.
        if (loader != null)
            getActivity().getLoaderManager().restartLoader(3, null, this);
        else
            getActivity().getLoaderManager().initLoader(3, null, this);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Intent intent = new Intent(context, NeXPlayerService.class);
        // Binding is asynchronous; theming waits for onServiceConnected.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbinds only if the connection was made, so a stop before the service connects skips the
        // unbind call.
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public void onChangeTrack(Track playingTrack, int from) {
        // A null track keeps the previous one.
        if (playingTrack != null) {
            currentTrack = playingTrack;
        }

        if (isServiceConnected) {
            updateUI();
        } else {
            // When not connected, the fragment binds again instead of updating; onServiceConnected
            // then calls updateUI.
            Intent intent = new Intent(context, NeXPlayerService.class);
            context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPlayTrack() {

    }

    @Override
    public void onPauseTrack() {

    }

    @Override
    public void onStopTrack() {

    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        // Only updates for the track currently loaded in the service change the theme; before the
        // first connection there is no service to ask.
        if (neXPlayerService != null && neXPlayerService.TRACK_ID == track.getId()) {
            currentTrack = track;
            setTheme(currentTrack);
        }
    }

    @Override
    public void onDestroyPlayer() {
        // Sent when the player is torn down; the fragment lets go of the service and stops
        // theming.
        cleanUp();
    }

    private void cleanUp() {
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }

        // With the flag now false, updateUI only logs; neXPlayerService is not cleared here, so
        // the adapter keeps the last reference.
        updateUI();
    }

    @Override
    public void onUpdateTrackProgress(int currentPosition) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (neXActionBroadcastReceiver != null) {
            // Undoes the registration made in onCreate; nulling it keeps this from running twice.
            context.unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }
        // The loader would go on loading for this fragment when playlists change; a later start
        // makes a new one.
        getActivity().getLoaderManager().destroyLoader(3);

        neXPlayerService = null;
        // Detaches the adapter so the list holds no reference to it after the fragment is
        // destroyed.
        rv.setAdapter(null);
        adapter = null;
    }

    /* Service connection methods */

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.e("NeXPlayer", "Connected");
        // The service runs in this process and hands back its own binder type, so the cast gives
        // direct access.
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;

        if (!isActivityCreated) {
            // The first connection after onCreate reads the current track and themes the list
            // through initTrack.
            init();
        } else {
            // Once init() has already run, a later connection reads the current track only when
            // the service is playing or has restored saved track details.
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            }
        }
        // The adapter gets the service on every connection, also before anything has played.
        updateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag changes; the service reference is kept until onDestroy.
        isServiceConnected = false;
    }

    private void updateUI() {

        // On the first connection the adapter may not exist yet; onLoadFinished calls this again
        // once it does.
        if (adapter != null)
            adapter.setNeXPlayerService(neXPlayerService);

        if (isServiceConnected) {
            // The theme is applied only when the service has a track, either playing or restored
            // from saved details.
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

    @Override
    public void onTrackDeleted(Track track) {


    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks) {

    }


    private void createPlaylist(){
        // Inflated with no parent because the dialog supplies the window.
        View view = View.inflate(context, R.layout.dialog_create_playlist, null);
        
        final EditText playlistName = view.findViewById(R.id.playlistName);
        TextView cancel = view.findViewById(R.id.cancel);
        TextView create = view.findViewById(R.id.create);

        final AlertDialog dialog= new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialog3))
                .setView(view)
                .create();

        // The dialog has no built-in buttons; the two text views in the layout act as Create and
        // Cancel.
        dialog.show();

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String name = playlistName.getText().toString();

                // Only a zero-length name is refused; a name of spaces passes.
                if(!name.isEmpty()){

                    // A false return is reported as a duplicate name, and the dialog stays open.
                    if(NeX.createPlaylist(context, name)){

                        // A second lookup by name confirms the playlist exists before the dialog
                        // closes; -1 means it was not found.
                        if(NeX.getPlaylistId(context.getContentResolver(), name) != -1){

                            dialog.dismiss();

                            //reload playlist
                            Cursor cursor = NeX.getPlaylists((context.getContentResolver()));

                            // The adapter's own list is refilled in place, so the adapter and its
                            // selection hookup stay the same.
                            ArrayList<Playlist> playlists = adapter.getPlaylists();

                            playlists.clear();

                            // Builds each Playlist the same way as onLoadFinished: the member
                            // count, the first member's album art, the name and the creation date.
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                Playlist playlist = new Playlist();

                                long playlistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));

                                Cursor c = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);

                                int no = c.getCount();

                                if (no > 0) {
                                    c.moveToFirst();

                                    long songId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));

                                    Cursor songCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media._ID + " = " + songId, null, null);

                                    // As in the loader path, a missing media row gives no art (-1).
                                    long artId = songCursor.moveToFirst() ? songCursor.getLong(songCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)) : -1;

                                    playlist.setArtId(artId);

                                    songCursor.close();
                                } else {
                                    playlist.setArtId(-1);

                                }
                                c.close();

                                String pName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));

                                // The same seconds-to-milliseconds scaling: 60 seconds becomes
                                // 60000 milliseconds.
                                Date dateCreated = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_ADDED)) * 1000);

                                playlist.setId(playlistId);
                                playlist.setName(pName);
                                playlist.setTracksCount(no);
                                playlist.setDateCreated(dateCreated);

                                playlists.add(playlist);
                            }

                            // One full redraw after every row is added, since the new playlist can
                            // land anywhere in the order.
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            Toast.makeText(context, "Failed to create playlist", Toast.LENGTH_SHORT).show();
                        }

                    }
                    else{
                        Toast.makeText(context, "A playlist with this name already exists.", Toast.LENGTH_SHORT).show();
                    }
                }

                else{
                    Toast.makeText(context, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; nothing is written.
                dialog.dismiss();
            }
        });
    }
}
