/*
 * Lists the device's artists in a fast-scroll RecyclerView, shown either as a two-column grid or
 * as a list, from a MediaStore artists query. In onCreate the artist list is restored from JSON in
 * preferences, so onCreateView can show it at once while loadArtists starts a fresh query with the
 * sort settings from preferences. onLoadFinished hands the cursor to ProcessArtistsTask, puts the
 * result into the adapter, then destroys the loader so that the next load is built again with the
 * current sort arguments. The bound player service and broadcast callbacks supply the current
 * track, whose theme colors tint the scroller. onStop saves the list and scroll position and
 * unbinds the service.
 */
package com.lanlano.nexmusicplayer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.ArtistsRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Artist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.tasks.ProcessArtistsTask;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class FragmentArtists extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection, NeXActionBroadcastReceiver.NeXPlayerActionListener {

    private SharedPreferences prefs;
    /**
     * Shared by several methods: some reassign it with prefs.edit(), while saveSortOptionSelection
     * and onStop write through whatever editor it holds at that moment.
     */
    private SharedPreferences.Editor editor;

    private Context context;

    private static final String LOG_TAG = "Artists Fragment";

    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
    private NeXPlayerService neXPlayerService;
    private NeXPlayerService.MyBinder binder;
    /**
     * Only onServiceConnected sets this; onStop and onDestroyPlayer unbind only while it is true
     * and clear it afterwards, so the two never unbind the same connection twice.
     */
    private boolean isServiceConnected = false;

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    public MainActivity hostActivity;

    public FragmentArtists(MainActivity activity) {
        hostActivity = activity;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can create them again; with
     * this one, hostActivity stays null.
     */
    public FragmentArtists() {
    }

    private View rootView;
    private LinearLayout progressView;
    private LinearLayout emptyView;

    private FastScrollRecyclerView rv;
    private RecyclerView.LayoutManager layoutManager;
    private ArtistsRecyclerViewAdapter adapter;

    /**
     * The last known track, used by setTheme to tint the scroller; onChangeTrack and the service
     * reads update it.
     */
    private Track currentTrack;

    private Cursor loaderCursor;
    /**
     * Null until saved JSON or a finished load provides it; the adapter is given this list, and
     * onStop serializes it.
     */
    private ArrayList <Artist> artists;

    @Override
    public void onAttach(Context context) {
        // Stored before onCreate runs, because onCreate needs it to open the default preferences.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including artists and adapter, when the activity
        // is created again.
        setRetainInstance(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // Register broadcast receiver, on the application context: the retained instance outlives
        // the activity it was created with, and onDestroy unregisters it there.
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(context.getApplicationContext(), neXActionBroadcastReceiver);

        //Load the saved artists
        Gson gson = new Gson();
        // Written by onStop under the same key; with no saved value the result is null, and a null
        // artists list marks that no cached list exists.
        String json = prefs.getString("sArtists", null);
        Type type = new TypeToken<ArrayList<Artist>>(){}.getType();
        artists = gson.fromJson(json, type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_artists, container, false);

        progressView = rootView.findViewById(R.id.progressView);
        emptyView = rootView.findViewById(R.id.emptyView);
        rv = rootView.findViewById(R.id.rv);

        // The preference defaults to "grid", which uses two columns; any other value gives a
        // vertical list.
        if (prefs.getString("view_artists_as", "grid").equals("grid")) {
            layoutManager = new GridLayoutManager(context, 2);
        } else {
            layoutManager = new LinearLayoutManager(context);
        }

        rv.setLayoutManager(layoutManager);

        rv.setHasFixedSize(true);
        // Keeps up to 50 off-screen item views bound, so scrolling back to them does not rebind
        // them.
        rv.setItemViewCacheSize(50);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);



        // An empty cached list creates no adapter here; the load started below fills the list in
        // later.
        if (artists != null && artists.size() > 0) {
            if (prefs.getString("view_artists_as", "grid").equals("grid")) {
                // Passes mode 1 for grid and 0 for list, matching the layout manager chosen above.
                adapter = new ArtistsRecyclerViewAdapter(artists, context,
                        FragmentArtists.this, 1);
            } else {
                adapter = new ArtistsRecyclerViewAdapter(artists, context,
                        FragmentArtists.this, 0);
            }

            rv.setAdapter(adapter);
            // Now that an adapter exists, this passes it the service if bound and restores the
            // saved scroll position.
            updateUI();

            rv.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        // The progress view appears only when nothing was cached; with a cached list, the reload
        // runs behind the visible items and then swaps the new data in.
        loadArtists((artists == null));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(context, NeXPlayerService.class);
        // Pairs with the unbind in onStop; once connected, onServiceConnected calls updateUI.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.e(LOG_TAG, "CursorLoader Created");
        // loadArtists sets this just before initLoader, so only the first launch without a cache
        // and the menu reloads hide the list.
        if (showLoading) {
            rv.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        String sortQuery = "artist";
        String sortOrder = "ASC";

        // Id 2 is the only loader this fragment starts; any other id gets no loader.
        if (id == 2) {
            Uri sourceUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            if (bundle != null) {
                String sort_option = bundle.getString("sort_option");
                String sort_order = bundle.getString("sort_order");
                // An option that matches neither case, such as the default "sort_by_name", keeps
                // the name column.
                if (sort_option != null) {
                    if (sort_option.equals("sort_by_no_of_tracks")) {
                        sortQuery = MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS;
                    }
                    if (sort_option.equals("sort_by_artist")) {
                        // The stored value "sort_by_artist", saved by the number-of-albums menu
                        // item, sorts by album count.
                        sortQuery = MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS;
                    }
                }
                if (sort_order != null) {
                    sortOrder = sort_order;
                }
            }
            // The order string becomes, for example, "LOWER(artist) ASC", so name sorting ignores
            // case, while the counts sort as numbers, as in "number_of_tracks DESC".
            return new CursorLoader(context, sourceUri, null, null, null,
                    (sortQuery.equals("artist") ? "LOWER(" + sortQuery + ")" : sortQuery) + " " + sortOrder);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.e(LOG_TAG, "CursorLoader - Finished Loading");
        // Kept as the latest cursor and handed to the task below.
        loaderCursor = data;

        // The cursor is turned into Artist objects off the main thread; a null result, or one that
        // arrives after the screen was left (no activity), leaves the current list and views as
        // they are.
        new ProcessArtistsTask(getActivity(), loaderCursor, new ProcessArtistsTask.OnCompleteListener() {

            @Override
            public void onComplete(ArrayList<Artist> loadedArtists) {
                if (loadedArtists != null && getActivity() != null) {

                    artists = loadedArtists;

                    // An existing adapter only gets the new list, so its views stay in place; a
                    // new adapter is made only when none exists, in the mode that matches the
                    // layout preference.
                    if (prefs.getString("view_artists_as", "grid").equals("grid")) {
                        if (adapter != null) {
                            adapter.setArtists(artists);
                        } else {
                            adapter = new ArtistsRecyclerViewAdapter(artists, context, FragmentArtists.this, 1);
                            rv.setAdapter(adapter);
                        }

                    } else {
                        if (adapter != null) {
                            adapter.setArtists(artists);
                        } else {
                            adapter = new ArtistsRecyclerViewAdapter(artists, context, FragmentArtists.this, 0);
                            rv.setAdapter(adapter);
                        }
                    }

                    // Passes the service to the adapter when bound and scrolls back to the saved
                    // position after the data changes.
                    updateUI();

                    // An empty result shows the empty view instead of the list.
                    if (artists.size() > 0) {
                        rv.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);

                    } else {
                        rv.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                    }

                    // Destroying loader 2 after each result makes the next initLoader call run
                    // onCreateLoader again with the current sort bundle; a loader that still
                    // existed would be reused and the new arguments ignored. Later reloads come
                    // only through loadArtists.
                    Loader lr = getActivity().getLoaderManager().getLoader(2);
                    if (lr != null) {
                        getActivity().getLoaderManager().destroyLoader(2);
                    }
                }
            }

        }).execute();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Creates menu for the fragment
     *
     * @param menu     Menu to be inflated
     * @param inflater Inflater for the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_artists, menu);

        // Defaults to "sort_by_name"; each of the three known values checks its own menu item.
        String sort_option = prefs.getString("artists_sort_option", "sort_by_name");

        if (sort_option.equals("sort_by_name")) {
            MenuItem item = menu.findItem(R.id.action_sort_by_artist_name);
            item.setChecked(true);
        }

        if (sort_option.equals("sort_by_no_of_tracks")) {
            MenuItem item = menu.findItem(R.id.action_sort_by_no_of_artist_tracks);
            item.setChecked(true);
        }

        if (sort_option.equals("sort_by_artist")) {
            MenuItem item = menu.findItem(R.id.action_sort_by_no_of_albums);
            item.setChecked(true);
        }
        MenuItem menuItem = menu.findItem(R.id.action_sort_by_order);
        // The reverse toggle is checked only for "sort_order_reverse"; the empty string stands for
        // ascending.
        menuItem.setChecked(prefs.getString("artists_sort_order", "").equals("sort_order_reverse"));


        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Controls the item selection made from the item of passed menu
     *
     * @param item MenuItem to change menu accordingly
     * @return Boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The layout switches only when the stored layout differs, so picking the current layout
        // again rebuilds nothing; the new adapter reuses the same artists list.
        if (id == R.id.action_view_as_list) {
            if (prefs.getString("view_artists_as", "grid").equals("grid")) {
                layoutManager = new LinearLayoutManager(context);
                rv.setLayoutManager(layoutManager);
                adapter = new ArtistsRecyclerViewAdapter(artists, context, this, 0);
                rv.setAdapter(adapter);
                editor = prefs.edit();
                editor.putString("view_artists_as", "list");
                editor.apply();
            }
        }

        if (id == R.id.action_view_as_grid) {
            if (prefs.getString("view_artists_as", "grid").equals("list")) {
                layoutManager = new GridLayoutManager(context, 2);
                rv.setLayoutManager(layoutManager);
                adapter = new ArtistsRecyclerViewAdapter(artists, context, this, 1);
                rv.setAdapter(adapter);
                editor = prefs.edit();
                editor.putString("view_artists_as", "grid");
                editor.apply();
            }
        }


        // Items in the artists menu group show a check mark when chosen.
        if (item.getGroupId() == R.id.artists) {
            item.setChecked(true);
        }

        if (id == R.id.action_sort_by_artist_name) {
            saveSortOptionSelection("sort_by_name");
        }

        if (id == R.id.action_sort_by_no_of_artist_tracks) {
            saveSortOptionSelection("sort_by_no_of_tracks");
        }

        if (id == R.id.action_sort_by_no_of_albums) {
            saveSortOptionSelection("sort_by_artist");
        }

        // Flips between "" (ascending) and "sort_order_reverse" according to the item's current
        // check state, then reloads with the progress view.
        if (id == R.id.action_sort_by_order) {
            editor = prefs.edit();
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putString("artists_sort_order", "");
            } else {
                editor.putString("artists_sort_order", "sort_order_reverse");
                item.setChecked(true);
            }
            editor.apply();
            loadArtists(true);
        }

        // Every branch ends here, so handled items are still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void saveSortOptionSelection(String optionSelected) {
        // apply updates the in-memory preferences at once, so the loadArtists call below already
        // reads the new option.
        editor.putString("artists_sort_option", optionSelected);
        editor.apply();
        loadArtists(true);
    }

    /**
     * onCreateLoader reads this, so it must be set before initLoader runs.
     */
    private boolean showLoading = false;
    private void loadArtists(boolean showLoading) {
        this.showLoading = showLoading;
        Bundle bundle = new Bundle();
        // For example, option "sort_by_no_of_tracks" with order "sort_order_reverse" gives the
        // bundle ("sort_by_no_of_tracks", "DESC"); any other stored order gives "ASC".
        bundle.putString("sort_option", prefs.getString("artists_sort_option", "sort_by_name"));
        bundle.putString("sort_order", prefs.getString("artists_sort_order", "")
                .equals("sort_order_reverse") ? "DESC" : "ASC");

        // Uses the activity's framework LoaderManager, with this fragment as the callbacks.
        getActivity().getLoaderManager().initLoader(2, bundle, this);
    }

    /**
     * With an adapter, this gives it the service, tints the scroller from the current track and
     * restores the scroll position. Without one, it starts a load that shows the progress view, so
     * a service that connects before any list exists triggers a load.
     */
    private void updateUI() {
        if (adapter != null) {

            if (isServiceConnected) {
                adapter.setNeXPlayerService(neXPlayerService);
                // The current track is read only once the service is running or has loaded saved
                // track details; an empty playlist or a bad position throws, and the exception is
                // only printed.
                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    try {
                        currentTrack = neXPlayerService.PLAY_LIST
                                .get(neXPlayerService.PLAYLIST_POSITION);
                        setTheme(currentTrack);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Defaults to position 0 when onStop has never saved one.
            int scrollPosition = prefs.getInt("lastArtistScrollPosition", 0);
            if (rv.getLayoutManager() != null) {
                rv.getLayoutManager().scrollToPosition(scrollPosition);
            }
        } else {
            loadArtists(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        int scrollPosition = 0;
        // The stored layout decides the cast; GridLayoutManager extends LinearLayoutManager, so
        // both give the first fully visible item.
        if (prefs.getString("view_artists_as", "grid").equals("grid")) {

            if (rv.getLayoutManager() != null)
                scrollPosition = ((GridLayoutManager) rv.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();

        } else {
            if (rv.getLayoutManager() != null)
                scrollPosition = ((LinearLayoutManager) rv.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();
        }

        // The list saved here lets the next onCreate show artists before the query finishes;
        // commit writes synchronously instead of deferring the write.
        Gson gson = new Gson();
        String json = gson.toJson(artists);
        editor.putString("sArtists", json);
        editor.putInt("lastArtistScrollPosition", scrollPosition);
        editor.commit();

        // Matches the bind in onStart.
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 557 (one track) and 556 (several tracks) are the request codes matched here; only on
        // RESULT_OK does the pending deletion continue.
        if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The single-track deletion can throw FileNotFoundException, which is only
                    // printed.
                    NeX.deleteTrackWithoutAccessCheck(getActivity());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NeX.deleteTracksWithoutAccessCheck(getActivity());
            } else {
                Toast.makeText(context, "Access to files not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onChangeTrack(Track track, int from) {

        // A null track keeps the previously known one.
        if (track != null) {
            currentTrack = track;
        }

        // A user's selection reloads the current track from the service, binding first if needed;
        // other changes reuse the last known track, which must not be null for setTheme.
        if (from == NeXPlayerService.FROM_USER_SELECTION) {
            if (isServiceConnected) {

                if (adapter != null) {
                    adapter.setNeXPlayerService(neXPlayerService);
                }

                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    // As in updateUI, an empty playlist or bad position is only logged.
                    try {
                        currentTrack = neXPlayerService.PLAY_LIST
                                .get(neXPlayerService.PLAYLIST_POSITION);
                        setTheme(currentTrack);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // When not yet bound, this binds, and onServiceConnected then runs updateUI, which
                // tints the scroller from the service's track.
                Intent intent = new Intent(context, NeXPlayerService.class);
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }
        } else {
            setTheme(currentTrack);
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
    public void onTrackDeleted(Track track) {
        // Reloads without the progress view, so the current list stays visible until the new
        // result replaces it.
        loadArtists(false);
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracks) {
        loadArtists(false);
    }

    @Override
    public void onTrackInfoUpdated(Track newTrack) {
        loadArtists(false);
    }

    @Override
    public void onDestroyPlayer() {
        // Releases the binding once the player is destroyed, using the same guard as onStop.
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public void onUpdateTrackProgress(int currentProgress) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Unregister broadcast receiver
        if (neXActionBroadcastReceiver != null) {
            // Unregisters from the same application context it was registered on in onCreate.
            context.getApplicationContext().unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }
        neXPlayerService = null;
        // Detaches the adapter from the view before the adapter reference is dropped.
        rv.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the service's own NeXPlayerService.MyBinder, which gives direct access to
        // the service object and its playlist fields.
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;
        updateUI();
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the neXPlayerService reference is kept until onDestroy.
        isServiceConnected = false;
    }

    private void setTheme(Track track) {

        int accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        // Uses the track's first theme color, unless it equals the app accent color, in which case
        // white is used.
        int thumbColor = track.getThemeColor1() == accentColor ? ContextCompat.getColor(context, R.color.white) : track.getThemeColor1();

        // Alpha 255 makes the active thumb opaque; 100 of 255, about 39 percent, dims the inactive
        // thumb and the popup.
        rv.setThumbColor(ColorUtils.setAlphaComponent(thumbColor, 255));
        rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(thumbColor,
                100));
        rv.setPopupBgColor(ColorUtils.setAlphaComponent(track.getThemeColor3(),
                100));

    }

}
