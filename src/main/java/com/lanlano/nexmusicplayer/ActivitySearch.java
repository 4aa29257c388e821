/*
 * Searches the device's media store for albums, artists and tracks whose text contains what the
 * user types, and shows all matches in one list. Every change of the query text cancels the
 * previous background SearchTask and starts a new one. That task runs three LIKE queries and
 * builds a flat list in which a header string precedes each non-empty group, then swaps in a fresh
 * adapter on the main thread. Binding to the player service between onStart and onStop lets
 * adapters be handed the service. Player broadcasts delivered through the registered receiver
 * redraw, update or remove rows, and collapsing the search view closes the screen.
 */
package com.lanlano.nexmusicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.adapters.SearchRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Artist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.AppActivity;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is its own service connection, query listener and player-event listener, so all of
 * these callbacks act on the same adapter field.
 */
public class ActivitySearch extends AppActivity implements ServiceConnection, SearchView.OnQueryTextListener, NeXActionBroadcastReceiver.NeXPlayerActionListener {

    private RecyclerView itemsRv;
    private RecyclerView.LayoutManager layoutManager;
    private SearchRecyclerViewAdapter adapter;
    /**
     * Holds only the most recently started task, which is what onQueryTextChange cancels.
     */
    private SearchTask searchTask;
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;

    private NeXPlayerService neXPlayerService;
    private boolean isServiceConnected = false;

    private SharedPreferences prefs;

    /**
     * Layout-manager state saved just before rows are removed and restored right after, so the
     * list keeps its scroll position instead of jumping back to the top.
     */
    private Parcelable rvViewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        itemsRv = findViewById(R.id.items);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The list starts empty; onPostExecute later replaces this adapter with one built from the
        // results.
        adapter = new SearchRecyclerViewAdapter(this, Collections.emptyList());
        layoutManager = new LinearLayoutManager(this);

        itemsRv.setLayoutManager(layoutManager);
        itemsRv.setAdapter(adapter);

        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        // Paired with unregisterReceiver in onDestroy, so player events reach this screen for its
        // whole lifetime and not only while it is visible.
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, NeXPlayerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the service reference only
        // arrives later in onServiceConnected, so neXPlayerService is null until then.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Built from the action bar's themed context so the field matches the bar; with no
            // action bar, no search view is made and no query listener is attached.
            final SearchView sv = new SearchView(actionBar.getThemedContext());

            sv.setQueryHint("Search NeX...");
            sv.setOnQueryTextListener(this);

            item.setActionView(sv);
            // Expanded at once so the search field is open as soon as the screen appears.
            item.expandActionView();
            item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(final MenuItem menuItem) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
                    // Hides the keyboard first so it does not stay on screen once the activity
                    // finishes.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
                    }

                    getSupportActionBar().setTitle("");
                    menu.clear();

                    // Collapsing the search view, for example with back, closes the whole screen.
                    finish();

                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 557: delete track request, 558: tag editor request
        if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    // Only the context is passed here; the track to delete is not given in this
                    // call.
                    NeX.deleteTrackWithoutAccessCheck(this);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
        }

        if (requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // As with deletion, the track to edit is not passed in this call.
                NeX.openTagEditor(this);
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onUpdateTrackProgress(int progress) {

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
    public void onChangeTrack(Track track, int from) {
        // In a non-empty result list, position 0 is always a group header, so the scan starts at
        // 1. Both the new and the previous track's rows redraw: with TRACK_ID 42 and
        // PREVIOUS_TRACK_ID 17, the rows whose item ids are 42 or 17 are refreshed.
        for (int position = 1; position < adapter.getItemCount(); position++) {
            if (adapter.getItemId(position) == neXPlayerService.TRACK_ID || adapter.getItemId(position) == neXPlayerService.PREVIOUS_TRACK_ID)
                adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onTrackDeleted(Track track) {
        rvViewState = itemsRv.getLayoutManager().onSaveInstanceState();

        // adapter is null after onDestroy, so late broadcasts are ignored.
        if (adapter != null) {
            adapter.removeTrack(track);
            adapter.notifyDataSetChanged();
        }

        itemsRv.getLayoutManager().onRestoreInstanceState(rvViewState);
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracks) {
        rvViewState = itemsRv.getLayoutManager().onSaveInstanceState();

        if (adapter != null) {
            // All removals are made first, and then a single notifyDataSetChanged covers them all.
            for (Track t : tracks) {
                adapter.removeTrack(t);
            }

            adapter.notifyDataSetChanged();
        }

        itemsRv.getLayoutManager().onRestoreInstanceState(rvViewState);
    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // The instanceof test stops an album or artist row that happens to share the track's
            // numeric id from being overwritten.
            if (adapter.getItem(position) instanceof Track && adapter.getItemId(position) == track.getId()) {
                adapter.updateTrack(position, track);
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onDestroyPlayer() {
        cleanUp();
    }

    /**
     * Redraws every row so per-row playback state is refreshed after the player goes away.
     */
    private void cleanUp() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (neXActionBroadcastReceiver != null) {
            unregisterReceiver(neXActionBroadcastReceiver);
            // Cleared after unregistering so that the null check prevents a second unregister.
            neXActionBroadcastReceiver = null;
        }

        neXPlayerService = null;

        // Detaches the adapter from the RecyclerView before the field is dropped.
        itemsRv.setAdapter(null);
        adapter = null;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning true marks submit as handled. Results already come from onQueryTextChange, so
        // pressing enter does nothing more.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // A search still pending is cancelled, so that only the newest query's results show.
        if (searchTask != null)
            searchTask.cancel(false);
        // A query of only spaces, such as "   ", trims to "" and counts as blank; the list is
        // hidden and emptied rather than searched.
        if (s.trim().equals("")) {
            if (itemsRv.getVisibility() == View.VISIBLE)
                itemsRv.setVisibility(View.GONE);

            adapter.updateSearchResults(Collections.emptyList());
            adapter.notifyDataSetChanged();
        } else {
            // A new task is started on every keystroke.
            searchTask = new SearchTask(this);
            // The trimmed text becomes strings[0] in doInBackground, so " love " is searched as
            // "love".
            searchTask.execute(s.trim());
        }

        return true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        NeXPlayerService.MyBinder binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();

        isServiceConnected = true;

        // Hands the service only to an adapter that does not have one yet. Adapters created by
        // onPostExecute are handed the service there.
        if (adapter != null && adapter.getNeXPlayerService() == null) {
            adapter.setNeXPlayerService(neXPlayerService);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        neXPlayerService = null;

        isServiceConnected = false;

        // The adapter's service reference is cleared too, so rows do not use a disconnected
        // service.
        if (adapter != null && adapter.getNeXPlayerService() != null) {
            adapter.setNeXPlayerService(null);
        }
    }

    /**
     * Runs the three media-store queries off the main thread and delivers one mixed list to
     * onPostExecute on the main thread. The activity is held only through a WeakReference, so a
     * pending task does not keep it in memory.
     */
    private class SearchTask extends AsyncTask<String, String, ArrayList<Object>> {

        final Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        final Uri artistsUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        final Uri tracksUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        private final WeakReference<ActivitySearch> activityRef;

        SearchTask(ActivitySearch context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected ArrayList<Object> doInBackground(String... strings) {
            // Layout example: for "lo" with one album match, no artist matches and two track
            // matches, the result is ["Albums", album, "Tracks", track, track]. A group with no
            // matches gets no header, and a query with no matches at all gives an empty list.
            ArrayList<Object> results = new ArrayList<>();

            List<Album> allAlbums = getAllAlbums(strings[0]);
            if (!allAlbums.isEmpty()) {
                results.add("Albums");
                results.addAll(allAlbums);
            }

            List<Artist> allArtists = getAllArtists(strings[0]);
            if (!allArtists.isEmpty()) {
                results.add("Artists");
                results.addAll(allArtists);
            }

            List<Track> allTracks = getAllTracks(strings[0]);
            if (!allTracks.isEmpty()) {
                results.add("Tracks");
                results.addAll(allTracks);
            }

            // The results list already holds its own references to the items, so clearing these
            // source lists leaves the results unchanged.
            allAlbums.clear();
            allArtists.clear();
            allTracks.clear();

            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> adapterData) {
            ActivitySearch activity = activityRef.get();
            RecyclerView searchResults = activity.findViewById(R.id.items);

            if (adapterData != null) {
                // A new adapter is made for each search and stored in the activity's field, so
                // later broadcast callbacks act on the rows currently shown. The service passed in
                // is null if the binding has not connected yet.
                activity.adapter = new SearchRecyclerViewAdapter(activity, adapterData);
                if (activity.adapter.getNeXPlayerService() == null) {
                    activity.adapter.setNeXPlayerService(activity.neXPlayerService);
                }
                searchResults.setAdapter(activity.adapter);

                // Shows the list again after a blank query has hidden it.
                if (searchResults.getVisibility() == View.GONE)
                    searchResults.setVisibility(View.VISIBLE);
            }
        }

        private List<Album> getAllAlbums(String query) {
            // Wrapping the text in % turns LIKE into a substring match: "lo" becomes "%lo%", which
            // matches "Hello". The text is bound as a selection argument, so a quote in it is
            // matched literally, while % or _ typed by the user still act as wildcards.
            query = "%" + query + "%";
            String where = MediaStore.Audio.Albums.ALBUM + " LIKE ?";
            // LOWER makes the order ignore case, so "abba" and "ABBA" sort together.
            String orderBy = "LOWER(" + MediaStore.Audio.Albums.ALBUM + ") ASC";

            Cursor cursor = activityRef.get()
                    .getContentResolver()
                    .query(albumsUri, null, where, new String[]{query}, orderBy);
            List<Album> albumList = new ArrayList<>();

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    // Places the cursor before the first row so that the first moveToNext lands on
                    // row 0.
                    cursor.moveToPosition(-1);

                    while (cursor.moveToNext()) {
                        Album album = new Album();

                        long albumId = cursor
                                .getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                        String albumName = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                        String albumArtist = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

                        album.setName(albumName);
                        album.setArtist(albumArtist);
                        album.setAlbumId(albumId);

                        albumList.add(album);
                    }
                }
                // A null cursor skips this block and yields an empty list.
                cursor.close();
            }
            return albumList;
        }

        private List<Artist> getAllArtists(String query) {
            query = "%" + query + "%";
            String where = MediaStore.Audio.Artists.ARTIST + " LIKE ?";
            String orderBy = "LOWER(" + MediaStore.Audio.Artists.ARTIST + ") ASC";

            Cursor cursor = activityRef.get()
                    .getContentResolver()
                    .query(artistsUri, null, where, new String[]{query}, orderBy);
            List<Artist> artistList = new ArrayList<>();

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToPosition(-1);

                    while (cursor.moveToNext()) {
                        Artist artist = new Artist();

                        String artistName = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                        // The album and track counts are read as strings and stored on the Artist
                        // as strings.
                        String noOfAlbums = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS));
                        String noOfTracks = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));
                        long artistId = cursor
                                .getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));

                        artist.setName(artistName);
                        artist.setId(artistId);
                        artist.setNoOfAlbums(noOfAlbums);
                        artist.setNoOfTracks(noOfTracks);

                        artistList.add(artist);
                    }
                }
                cursor.close();
            }
            return artistList;
        }

        private List<Track> getAllTracks(String query) {
            query = "%" + query + "%";
            // IS_MUSIC != 0 keeps only music entries. A track matches if its title, artist or
            // album contains the text, so the same "%lo%" is bound once for each of the three
            // placeholders.
            String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND (" +
                    MediaStore.Audio.Media.TITLE + " LIKE ? OR " +
                    MediaStore.Audio.Media.ARTIST + " LIKE ? OR " +
                    MediaStore.Audio.Media.ALBUM + " LIKE ?)";
            String orderBy = "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC";

            Cursor cursor = activityRef.get()
                    .getContentResolver()
                    .query(tracksUri, null, where, new String[]{query, query, query}, orderBy);
            List<Track> trackList = new ArrayList<>();

            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    cursor.moveToPosition(-1);

                    while (cursor.moveToNext()) {
                        Track track = new Track();

                        long id = cursor
                                .getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                        String title = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                        String artist = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        String album = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        long duration = cursor
                                .getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                        String path = cursor
                                .getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        long albumId = cursor
                                .getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

                        // Per-track theme colours are stored in the default preferences under the
                        // track id plus a suffix; id 42 uses "42_c1", "42_c2" and "42_c3". Any
                        // colour not stored falls back to the accent, white or visualizer colour
                        // resource.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivitySearch.this);
                        int color1 = prefs.getInt(id + "_c1",
                                ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                        int color2 = prefs.getInt(id + "_c2",
                                ContextCompat.getColor(getBaseContext(), R.color.white));
                        int color3 = prefs.getInt(id + "_c3",
                                ContextCompat.getColor(getBaseContext(), R.color.visualizer_default));

                        track.setId(id);
                        track.setTitle(title);
                        track.setAlbum(album);
                        track.setArtist(artist);
                        track.setDuration(duration);
                        track.setPath(path);
                        track.setAlbumId(albumId);
                        track.setThemeColor1(color1);
                        track.setThemeColor2(color2);
                        track.setThemeColor3(color3);

                        trackList.add(track);
                    }
                }
                cursor.close();
            }
            return trackList;
        }
    }
}
