/*
 * Shows the device's audio genres in a fast-scroll list, each with its count of music tracks, and
 * tints the scroll thumb with the colours of the track the player service is playing. A genre list
 * cached as JSON in shared preferences is shown as soon as the view is built. Meanwhile loader 10
 * queries MediaStore, and ProcessGenresTask counts each genre's members off the main thread before
 * replacing the list. The fragment binds to NeXPlayerService from onStart until onStop, and player
 * broadcasts refresh the theme or reload the list. onStop writes the list and the first fully
 * visible row back to preferences for the next start.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.GenresRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Genre;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as service connection, loader callbacks and player-event listener at once; most of these
 * paths end in updateUI or setTheme.
 */
public class FragmentGenres extends Fragment
        implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor>,
        NeXActionBroadcastReceiver.NeXPlayerActionListener {
    /**
     * True only between onServiceConnected and the next onStop, cleanUp or onServiceDisconnected;
     * updateUI touches neXPlayerService only while it is set.
     */
    private boolean isServiceConnected = false;
    private Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private LinearLayoutManager layoutManager;
    private GenresRecyclerViewAdapter adapter;
    private Parcelable rvViewState;
    private FastScrollRecyclerView rv;
    private LinearLayout progressView;
    private LinearLayout emptyView;
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;

    private View v;
    /**
     * Both the adapter's data and the list that selected positions index into; null until restored
     * from preferences or first loaded, and an empty list after a query with no rows.
     */
    private ArrayList<Genre> genres;

    private Track currentTrack;
    private NeXPlayerService neXPlayerService;
    private NeXPlayerService.MyBinder binder;

    /**
     * The adapter and the action-mode callback share this selector, so positions picked in the
     * list are the ones read back in onActionItemClicked.
     */
    private final MultiSelector multiSelector = new MultiSelector();
    /**
     * Kept so setUserVisibleHint can end the action mode when the page is hidden; cleared in
     * onDestroyActionMode.
     */
    private ActionMode activeActionMode;
    private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(multiSelector) {

        // Drives the select toggle: true after selectAll, false after clearSelections, with the
        // toggle's icon swapped to match.
        boolean isAllSelected = false;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            super.onCreateActionMode(actionMode, menu);
            activeActionMode = actionMode;
            getActivity().getMenuInflater().inflate(R.menu.menu_multiselect_other, menu);
            return true;
        }

        // Hides the activity toolbar while the action bar is up, and onDestroyActionMode shows it
        // again; the cast fails unless the host is a MainActivity.
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

            ((MainActivity) getActivity()).toolbar.setVisibility(View.INVISIBLE);
            return super.onPrepareActionMode(actionMode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            int selectedItem = menuItem.getItemId();
            List<Integer> selectedPositions = multiSelector.getSelectedPositions();

            // The toggle returns early and keeps the action mode open, unlike the other items.
            if (selectedItem == R.id.actionSelectToggle) {
                if (isAllSelected) {
                    multiSelector.clearSelections();
                    isAllSelected = false;
                    menuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ab_deselect_all));
                } else {
                    multiSelector.selectAll(adapter);
                    isAllSelected = true;
                    menuItem.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ab_select_all));
                }
                return true;
            }

            // Any other item with nothing selected only shows a toast and leaves the action mode
            // open.
            if (selectedPositions.size() > 0) {

                ArrayList<Genre> selectedGenres = new ArrayList<>();
                // Positions index straight into genres, the same list the adapter was built from
                // or was last given through setGenres.
                for (Integer i : selectedPositions) {
                    selectedGenres.add(genres.get(i));
                }

                if (selectedItem == R.id.actionDelete) {

                    // The dialog is themed through a ContextThemeWrapper; choosing No only
                    // dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialog3));
                    builder.setTitle("Delete")
                            .setMessage("Are you sure you want to delete the selected genres?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Toast.makeText(context, "Delete Genre", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

                // The action mode is finished right after the dialog is shown, so the action bar
                // closes while the dialog is still open.
                if (actionMode != null) {
                    actionMode.finish();
                }

            } else {
                Toast.makeText(context, "No Genre Selected", Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            super.onDestroyActionMode(actionMode);
            ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
            activeActionMode = null;
        }

    };

    /**
     * Id of the track seen at the last onPause, 0 before any; onServiceConnected compares it with
     * the service's TRACK_ID to decide whether a refresh is needed.
     */
    private long currentTrackId = 0;
    /**
     * Read by onCreateLoader: true swaps the list for the progress view while the query runs. Each
     * loadGenres call sets it again.
     */
    private boolean showLoading = false;

    public FragmentGenres() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps genres, the adapter and the registered receiver across
        // configuration changes, so onCreate and its preference read run once per instance.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // Registered on the application context, since the retained instance outlives the activity
        // it was created with; onDestroy unregisters it there.
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(context.getApplicationContext(), neXActionBroadcastReceiver);

        // The list saved by onStop under fGenres; Gson gives null when the key is absent, which
        // onCreateView treats as no cache.
        String json = prefs.getString("fGenres", null);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Genre>>() {
        }.getType();
        genres = gson.fromJson(json, type);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_genres, container, false);
        progressView = v.findViewById(R.id.progressView);
        emptyView = v.findViewById(R.id.emptyView);
        rv = v.findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);

        // With a cached list the genres appear at once, and the query below refreshes them in the
        // background.
        if (genres != null && genres.size() > 0) {
            adapter = new GenresRecyclerViewAdapter(genres, this, multiSelector, multiSelectorCallback);
            adapter.setHasStableIds(true);
            rv.setAdapter(adapter);
            updateUI();
            rv.setVisibility(View.VISIBLE);
            emptyView.setVisibility(LinearLayout.GONE);
            progressView.setVisibility(LinearLayout.GONE);
        }

        // Example: on a first run genres is null, so the progress view shows until the task
        // completes; with any cached list, even an empty one, showLoading is false and no progress
        // view appears.
        loadGenres(genres == null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the fragment is reported hidden from the user, an open selection mode is ended so
        // its bar does not stay over other content.
        if (isVisibleToUser == false) {

            if (activeActionMode != null) {
                activeActionMode.finish();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.e("NeXPlayer", "STARTED");
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then sets
        // the flag and refreshes the theme.
        Intent i = new Intent(context, NeXPlayerService.class);
        context.bindService(i, FragmentGenres.this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the request code NeX uses for deleting several files: on RESULT_OK the deletion
        // goes ahead through NeX, otherwise a toast reports that access was not granted.
        if (requestCode == NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                NeX.deleteTracksWithoutAccessCheck(getActivity());
            } else {
                Toast.makeText(context, "Access to files not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the playing track, so a reconnect after returning refreshes only when the
        // track has changed.
        if (currentTrack != null) {
            currentTrackId = currentTrack.getId();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.e("NeXPlayer", "CursorLoader Created");
        // Only a requested loading state hides the list; a silent reload keeps the current rows
        // visible until the new data arrives.
        if (showLoading) {
            rv.setVisibility(View.GONE);
            emptyView.setVisibility(LinearLayout.GONE);
            progressView.setVisibility(LinearLayout.VISIBLE);
        }

        // Id 10 is the only loader this fragment starts; any other id yields no loader.
        if (id == 10) {

            Uri uri = android.provider.MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

            // Asks for all columns of every genre, sorted by name ascending, so both the list and
            // its cached copy come out in name order.
            return new CursorLoader(
                    context,
                    uri,
                    null,
                    null,
                    null,
                    "name ASC"
            );
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The cursor is read on a background task rather than here because each genre needs its
        // own member query.
        if (loader.getId() == 10) {

            ProcessGenresTask pgt = new ProcessGenresTask(getActivity(), data, new ProcessGenresTask.OnCompleteListener() {
                @Override
                public void onComplete(ArrayList<Genre> genres) {
                    // The field takes the task's new list, so later selections, onStop's cache and
                    // the adapter all work on the same instance.
                    FragmentGenres.this.genres = genres;

                    if (adapter != null) {
                        adapter.setGenres(genres);
                    } else {
                        adapter = new GenresRecyclerViewAdapter(genres, FragmentGenres.this, multiSelector, multiSelectorCallback);
                        adapter.setHasStableIds(true);
                        rv.setAdapter(adapter);
                    }

                    // updateUI also re-applies the theme and scrolls to the position saved in
                    // prefs.
                    updateUI();

                    // Example: a device with no genre rows gets an empty list here, so the empty
                    // view replaces the list.
                    if (genres.size() > 0) {
                        rv.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(LinearLayout.GONE);
                        progressView.setVisibility(LinearLayout.GONE);
                    } else {
                        rv.setVisibility(View.GONE);
                        emptyView.setVisibility(LinearLayout.VISIBLE);
                        progressView.setVisibility(LinearLayout.GONE);
                    }

                    // Destroying loader 10 once its result is used means the next initLoader call
                    // with id 10 starts a fresh query instead of handing back this finished loader
                    // and its cursor. After the screen was left there is no activity to ask.
                    if (getActivity() != null && getActivity().getLoaderManager().getLoader(10) != null) {
                        getActivity().getLoaderManager().destroyLoader(10);
                    }
                }
            });
            pgt.execute();

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_genres, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // The sort and view-as items are hidden on this screen; findItem returns null when the
        // menu lacks them, hence the checks.
        if (menu.findItem(R.id.action_sort_by) != null) {
            menu.findItem(R.id.action_sort_by).setVisible(false);
        }
        if (menu.findItem(R.id.action_view_as) != null) {
            menu.findItem(R.id.action_view_as).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The flag is stored before initLoader because onCreateLoader reads it while a new loader is
     * being created.
     */
    private void loadGenres(boolean showLoading) {
        this.showLoading = showLoading;
        getActivity().getLoaderManager().initLoader(10, null, this);
    }

    /**
     * Refreshes what depends on the service and on the saved scroll position. With no adapter yet
     * it falls back to a visible reload, and onLoadFinished calls back here once the adapter
     * exists.
     */
    private void updateUI() {

        if (adapter != null) {

            if (isServiceConnected) {

                adapter.setNeXPlayerService(neXPlayerService);

                // The playlist is read only when the service is running or has restored saved
                // track details. An empty list or a stale position throws, which is printed and
                // leaves the theme as it was.
                if (neXPlayerService.isServiceRunning ||
                        neXPlayerService.isSavedTrackDetailsLoaded) {
                    try {
                        currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
                        setTheme(currentTrack);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            // Each call jumps back to the position stored by the last onStop, or 0 when none was
            // saved.
            int scrollPosition = prefs.getInt("lastGenreScrollPosition", 0);
            if (rv.getLayoutManager() != null) {
                rv.getLayoutManager().scrollToPosition(scrollPosition);
            }

        } else {
            Log.e("NeXPlayer", "Adapter is null");
            loadGenres(true);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e("NeXPlayer", "STOPPED");

        // Position of the first row fully on screen, which updateUI scrolls back to after the next
        // start.
        int scrollPosition = 0;
        if (rv.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // The list is written as JSON for onCreate to read back. commit writes synchronously, so
        // the data is stored before the fragment stops.
        Gson gson = new Gson();
        String json = gson.toJson(genres);

        editor.putInt("lastGenreScrollPosition", scrollPosition);
        editor.putString("fGenres", json);
        editor.commit();

        // Unbinds only when connected, since unbindService throws for a connection that is not
        // bound.
        if (isServiceConnected) {
            context.unbindService(FragmentGenres.this);
            isServiceConnected = false;
        }
    }

    @Override
    public void onChangeTrack(Track track, int from) {

        // A null track keeps the previous one. Without a connection the fragment binds, and
        // onServiceConnected refreshes once TRACK_ID differs from currentTrackId.
        if (track != null) {
            currentTrack = track;
        }
        if (isServiceConnected) {
            updateUI();
        } else {
            Intent i = new Intent(context, NeXPlayerService.class);
            context.bindService(i, FragmentGenres.this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        // Only updates for the track the service is playing, so info for other tracks does not
        // change the theme. Before the first connection there is no service to ask.
        if (neXPlayerService != null && neXPlayerService.TRACK_ID == track.getId()) {
            currentTrack = track;
            setTheme(currentTrack);
        }
    }

    @Override
    public void onPauseTrack() {

    }

    @Override
    public void onPlayTrack() {

    }

    @Override
    public void onStopTrack() {
    }

    @Override
    public void onTrackDeleted(Track track) {

    }

    @Override
    public void onDestroyPlayer() {
        cleanUp();
    }

    /**
     * Runs when the player is destroyed: it unbinds and then refreshes with isServiceConnected
     * false, so updateUI skips the service and only restores the scroll position.
     */
    private void cleanUp() {

        if (isServiceConnected) {
            context.unbindService(FragmentGenres.this);
            isServiceConnected = false;
        }
        updateUI();
    }

    @Override
    public void onUpdateTrackProgress(int progress) {

    }

    /**
     * Deleted tracks change the member counts, so the genres are queried again without the
     * progress view.
     */
    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks) {
        loadGenres(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (neXActionBroadcastReceiver != null) {
            context.getApplicationContext().unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }
        neXPlayerService = null;
        rv.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast needs the service's own MyBinder, which a bound service hands out only within
        // the same process.
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;

        // If the currently playing track changed
        if (currentTrackId != neXPlayerService.TRACK_ID) {
            // Example: paused on track 42 and the service now on 57 gives a refresh; still 42
            // gives none. currentTrackId starts at 0, so a first connection refreshes unless
            // TRACK_ID is also 0.
            updateUI();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.e("NeXPlayer", "Service Disconnected");
        // Only the flag is cleared; neXPlayerService keeps its last reference, which
        // onTrackInfoUpdated still compares against.
        isServiceConnected = false;
    }

    /**
     * When the track's first theme colour equals the app accent, the thumb is drawn white instead.
     * Alpha 255 makes the active thumb opaque, while 100 of 255, about 39%, dims the inactive
     * thumb and the popup background. Example: colour 0xFF3366CC at alpha 100 becomes 0x643366CC.
     */
    private void setTheme(Track track) {
        if (track.getThemeColor1() == ContextCompat.getColor(getContext(), R.color.colorAccent)) {
            rv.setThumbColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.white), 255));
            rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.white), 100));
        } else {
            rv.setThumbColor(ColorUtils.setAlphaComponent(track.getThemeColor1(), 255));
            rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(track.getThemeColor1(), 100));
        }
        rv.setPopupBgColor(ColorUtils.setAlphaComponent(track.getThemeColor3(), 100));
    }

    /**
     * Turns the genre cursor into Genre models, running one MediaStore member query per row to
     * count its music tracks. The result reaches only the listener passed in, on the main thread.
     */
    private static class ProcessGenresTask extends AsyncTask<String, String, String> {
        private final Cursor c;
        /**
         * Used only for its content resolver; the fragment passes its activity.
         */
        private final Context context;
        private final ArrayList<Genre> genres;
        private final OnCompleteListener onCompleteListener;

        public ProcessGenresTask(Context context, Cursor c, OnCompleteListener onCompleteListener) {
            this.context = context;
            this.c = c;
            this.onCompleteListener = onCompleteListener;
            this.genres = new ArrayList<>();
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Move the Cursor before the first row
            c.moveToPosition(-1);
        }

        @Override
        protected String doInBackground(String... strings) {
            // The loader closes this cursor when a media change brings it a new one; reading it
            // then fails, and the task is cancelled without calling back, as the new cursor gets
            // its own task.
            try {
                // An empty cursor skips the loop and still reports an empty list.
                if (this.c.getCount() > 0) {
                    int tracksCount;
                    this.c.moveToPosition(-1);

                    while (this.c.moveToNext()) {
                        Genre genre = new Genre();
                        long genreId = this.c.getLong(this.c.getColumnIndexOrThrow("_id"));
                        String genreName = this.c.getString(this.c.getColumnIndexOrThrow("name"));

                        // Counts this genre's members whose is_music flag is set, so other audio
                        // filed under it is left out. Example: 15 members, 3 of them not music,
                        // gives 12.
                        Cursor tracksCursor = context.getContentResolver().query(
                                MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                                null,
                                "is_music != 0",
                                null,
                                null
                        );
                        tracksCount = tracksCursor.getCount();
                        // Closed right after counting, since only the count is kept.
                        tracksCursor.close();

                        genre.setId(genreId);
                        genre.setName(genreName);
                        genre.setTracksCount(tracksCount);

                        this.genres.add(genre);

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        /**
         * Not invoked after cancel(true), because AsyncTask calls onCancelled instead, so no
         * partial list reaches the fragment.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (onCompleteListener != null) {
                onCompleteListener.onComplete(genres);
            }
        }

        /**
         * Receives the finished list on the main thread from onPostExecute.
         */
        public interface OnCompleteListener {
            void onComplete(ArrayList<Genre> genres);
        }
    }
}
