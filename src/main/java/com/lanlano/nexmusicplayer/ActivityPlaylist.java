/*
 * Shows the tracks of one MediaStore playlist and a mini player bar for the playback service. The
 * playlist id, name and count arrive as Intent extras; a CursorLoader with id 5 queries the
 * playlist's members sorted by the saved preferences, and onLoadFinished turns the rows into Track
 * objects for the RecyclerView adapter. The activity binds to NeXPlayerService in onStart and
 * unbinds in onStop, and it reads and writes the service's public playback fields directly. Player
 * events from the broadcast receiver update the bar and redraw only the affected rows. A
 * contextual action mode acts on the selected rows, and the options menu acts on the whole
 * playlist.
 */
package com.lanlano.nexmusicplayer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.adapters.PlaylistTracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.AppActivity;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the bound-service connection, the cursor loader callback for the member query and the
 * listener for player broadcasts, so one instance ties the three together.
 */
public class ActivityPlaylist extends AppActivity implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor>, NeXActionBroadcastReceiver.NeXPlayerActionListener {

    private RecyclerView rv;
    private PlaylistTracksRecyclerViewAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<Track> tracks;
    private Toolbar toolbar;
    private ActionBar ab;
    private String playlistName;
    /**
     * MediaStore playlist id from the "playlistId" extra, 0 when it is missing; the loader URI,
     * removals, rename and delete all use it.
     */
    public long playlistId;
    private int playlistTracksCount;
    private RelativeLayout currentTrackViewContainer;
    private ImageView playerBG, currentTrackAlbumArt, btnPrevious, btnNext;
    private TextView currentTrackTitle, currentTrackArtist;
    private FloatingActionButton btnPlayPause;
    private SeekBar currentTrackProgressBar;
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
    /**
     * Track shown in the bottom bar; it stays null until the service's queue has been read, and
     * updateUI dereferences it when the service reports running or saved details loaded.
     */
    private Track currentTrack = null;
    private NeXPlayerService.MyBinder binder;
    private NeXPlayerService neXPlayerService;
    /**
     * isActivityCreated is set at the end of init so that onServiceConnected runs init only if it
     * has not already run.
     */
    private boolean isServiceConnected = false, isActivityCreated = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Builds the UI first, then registers the receiver, so player broadcasts can only reach views
     * that already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        // The receiver calls back into this activity's NeXPlayerActionListener methods; onDestroy
        // unregisters it.
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);

    }

    /**
     * Inflates the layout, reads the extras, finds the views, starts the track query and fills the
     * player bar; it runs once from onCreate.
     */
    private void init() {

        setContentView(R.layout.activity_playlist);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        Intent intent = getIntent();
        // The defaults are id 0 and count 0 when the extras are absent, and a missing name leaves
        // a null title.
        playlistId = intent.getLongExtra("playlistId", 0);
        playlistName = intent.getStringExtra("playlistName");
        playlistTracksCount = intent.getIntExtra("playlistTracksCount", 0);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(playlistName);
            // Picks singular or plural: a count of 1 reads "1 Track", 3 reads "3 Tracks".
            // setTracksCount uses the same rule after removals.
            ab.setSubtitle(playlistTracksCount == 1 ? playlistTracksCount + " Track" : playlistTracksCount +" Tracks");
        }

        rv = findViewById(R.id.rv);
        playerBG = findViewById(R.id.playerBG);
        currentTrackViewContainer = findViewById(R.id.bottomView);
        currentTrackAlbumArt = findViewById(R.id.currentTrackAlbumArt);
        currentTrackTitle = findViewById(R.id.currentTrackTitle);
        currentTrackArtist = findViewById(R.id.currentTrackArtist);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnNext = findViewById(R.id.btnNext);
        currentTrackProgressBar = findViewById(R.id.currentTrackProgressBar);

        layoutManager = new LinearLayoutManager(this);
        rv.setLayoutManager(layoutManager);
        loadTracks();

        currentTrackTitle.setSelected(true);
        currentTrackArtist.setSelected(true);
        // The image loader singleton must be initialised before initTrack calls loadImageSync;
        // updateUI checks isInited again before it loads art.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        L.writeLogs(false);
        initTrack();
        setListeners();
        isActivityCreated = true;
    }

    /**
     * Fills the player bar straight from the service's queue and position. Any exception, such as
     * an unbound service or an empty queue, is caught and hides the bar; updateUI shows it again
     * once the service connects.
     */
    private void initTrack() {

        try {
            // Get track details from the service's play queue
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);

            // Initialize views from the service's playback state
            currentTrackProgressBar.setMax((int) currentTrack.getDuration());
            currentTrackProgressBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION);
            Uri uri = Uri.parse("content://media/external/audio/albumart");
            uri = ContentUris.withAppendedId(uri, currentTrack.getAlbumId());
            Bitmap albumArt = ImageLoader.getInstance().loadImageSync(uri.toString());

            Bitmap blurredImage;
            if (albumArt != null) {
                blurredImage = BlurBuilder.blur(this, albumArt);
            } else {
                // When the album has no art, a fixed drawable URI is loaded instead, so the blur
                // and image views always get a bitmap.
                albumArt = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                blurredImage = BlurBuilder.blur(this, albumArt);
            }

            currentTrackAlbumArt.setImageBitmap(albumArt);
            playerBG.setImageBitmap(blurredImage);

            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());

            setTheme(currentTrack);

            // The button shows the action a tap will perform: pause while playing, play while
            // paused.
            if (!neXPlayerService.isTrackPaused) {
                btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
            } else {
                btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
            }
        } catch (Exception e) {
            // Hides the whole bottom bar, so no half-filled player controls are shown when the
            // service state cannot be read.
            currentTrackViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the track's stored colours: theme colour 2 tints the seek bar track and thumb, and
     * theme colour 3 tints the play/pause button background.
     */
    private void setTheme(Track currentTrack) {
        currentTrackProgressBar.getProgressDrawable().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        currentTrackProgressBar.getThumb().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        btnPlayPause.setBackgroundTintList(ColorStateList.valueOf(currentTrack.getThemeColor3()));
    }

    /**
     * Wires the bar controls; each control checks isServiceConnected first, because
     * neXPlayerService is only valid while the activity is bound.
     */
    private void setListeners() {

        currentTrackAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ActivityPlayer.class);
                startActivity(intent);
            }
        });

        // There are three cases: a stopped service with a saved queue is started to play it, a
        // running service toggles between play and pause, and in any other case the tap does
        // nothing.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If service is connected
                if (isServiceConnected) {

                    // Check if music service is not running
                    if (!neXPlayerService.isServiceRunning) {

                        // Start the service to play the saved queue if it is loaded
                        if (neXPlayerService.isSavedTrackDetailsLoaded) {
                            // The "playSaved" extra set to 1 asks the service to resume its saved
                            // queue; from API 26 on, startForegroundService is used so the service
                            // may run in the foreground.
                            Intent intent = new Intent(ActivityPlaylist.this, NeXPlayerService.class);
                            intent.putExtra("playSaved", 1);
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                            } else {
                                startService(intent);
                            }
                        }

                    } else {
                        // Service is running: toggle play/pause
                        if (neXPlayerService.isTrackPaused) {
                            neXPlayerService.playCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.btn_pause));
                        } else {
                            neXPlayerService.pauseCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.btn_play));
                        }
                    }
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next work when the service is running or has a saved queue loaded;
                // otherwise the tap is ignored.
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded))
                    neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded))
                    neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
            }
        });

        // Seek bar values are in the track's duration units, because initTrack and updateUI set
        // its max to the duration, so dragging to 60000 on a 245000 track seeks to 60000.
        currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the service's periodic progress task while the thumb is dragged, so
                // service updates do not pull the thumb back.
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {

                    if (neXPlayerService.ProgressBarHandler != null)
                        neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {

                    if (neXPlayerService.ProgressBarHandler != null) {

                        // Removes the task again, seeks the player, stores the new position in the
                        // service and reposts the task, so updates resume from the chosen point.
                        neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
                        int pos = seekBar.getProgress();
                        neXPlayerService.NeXPlayer.seekTo(pos);
                        neXPlayerService.TRACK_PLAY_POSITION = pos;
                        neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);
                    }
                }
            }
        });

    }

    /**
     * Tracks which adapter positions are selected; it is shared with the adapter and the action
     * mode callback below.
     */
    private final MultiSelector multiSelector = new MultiSelector();
    /**
     * Runs the contextual action bar for multi-selection; its actions read the selected positions
     * and map them to Track objects from the tracks list.
     */
    private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(multiSelector) {

        // Remembers the select-all toggle state for the current action mode so the next tap does
        // the opposite.
        boolean isAllSelected = false;

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            super.onCreateActionMode(actionMode, menu);
            // Inflate the contextual action bar items
            getMenuInflater().inflate(R.menu.menu_multiselect, menu);

            // The shared multiselect menu's add item is relabelled here, and its handler below
            // removes the selection from this playlist instead of adding it anywhere.
            menu.findItem(R.id.actionAdd).setTitle("Remove From Playlist");
            // Return true to display the CAB.
            return true;
        }

        // The toggle item flips between select all and clear. Every other item needs at least one
        // selected row, acts on that selection and then closes the action mode. With nothing
        // selected, it shows a toast and leaves the mode open.
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            int id = menuItem.getItemId();
            final List<Integer> positions = multiSelector.getSelectedPositions();
            if (id == R.id.actionSelectToggle) {
                if (isAllSelected) {
                    multiSelector.clearSelections();
                    isAllSelected = false;
                    menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ab_deselect_all));
                } else {
                    multiSelector.selectAll(adapter);
                    isAllSelected = true;
                    menuItem.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ab_select_all));
                }
                return true;
            } else {
                // Positions are resolved through tracks, which is the same list given to the
                // adapter in onLoadFinished.
                if (positions.size() > 0) {
                    final ArrayList<Track> selectionList = new ArrayList<>();
                    for (Integer position : positions) {
                        selectionList.add(tracks.get(position));
                    }
                    if (id == R.id.actionPlay) {
                        NeX.selectAndPlayTrackList(ActivityPlaylist.this, neXPlayerService, selectionList, false);

                    } else if (id == R.id.actionAddToQueue) {
                        NeX.addTrackListToQueue(ActivityPlaylist.this, neXPlayerService, selectionList);

                    } else if (id == R.id.actionAdd) {
                        // Removes the members from the playlist in MediaStore, then drops them
                        // from the adapter and refreshes the subtitle count, so two removals from
                        // five tracks read "3 Tracks".
                        NeX.deletePlaylistTracks(ActivityPlaylist.this, selectionList, playlistId);
                        for (Track track : selectionList) {
                            adapter.removeTrack(track);
                        }
                        adapter.notifyDataSetChanged();
                        setTracksCount(adapter.getItemCount());

                    } else if (id == R.id.actionSend) {
                        NeX.shareTracks(ActivityPlaylist.this, selectionList);

                    } else if (id == R.id.actionDelete) {
                        // Deleting files asks for confirmation first; NeX.deleteTracks may finish
                        // later through onActivityResult or onMultipleTracksDeleted.
                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ActivityPlaylist.this, R.style.MyAlertDialog3));
                        builder.setTitle("Delete")
                                .setMessage("Are you sure you want to permanently delete the selected tracks?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        NeX.deleteTracks(ActivityPlaylist.this, neXPlayerService, selectionList, ActivityPlaylist.this, "selection");
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    // The action mode ends right after any action, including while the delete
                    // dialog is still open, because the dialog keeps its own copy of the
                    // selection.
                    if (actionMode != null) actionMode.finish();
                } else
                    Toast.makeText(ActivityPlaylist.this, "No Tracks Selected", Toast.LENGTH_SHORT).show();
            }

            // Action items other than the toggle end here and return false after they have been
            // handled.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // The toolbar is hidden while the action bar is shown, and destroying the mode brings
            // it back.
            super.onDestroyActionMode(actionMode);
            toolbar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Hides the toolbar whenever the action mode is prepared, so the contextual bar takes
            // its place.
            toolbar.setVisibility(View.INVISIBLE);
            return super.onPrepareActionMode(actionMode, menu);
        }
    };


    /**
     * Only loader id 5, the id loadTracks uses, is handled; any other id yields null. The query
     * reads the playlist's member table with all columns.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 5) {
            String selectedColumn, orderType = "ASC";
            Uri selectedURI;

            // The members URI belongs to the "external" volume and this playlist id, and
            // "play_order" is the default sort column.
            selectedURI = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            selectedColumn = "play_order";

            if (args != null) {

                String sortOption = args.getString("sort_option"), sortOrder = args.getString("sort_order");

                if (sortOption != null) {

                    if (sortOption.equals("sort_by_title"))
                        selectedColumn = "LOWER(title)";

                    if (sortOption.equals("sort_by_artist"))
                        selectedColumn = "LOWER(artist)";

                    if (sortOption.equals("sort_by_album"))
                        selectedColumn = "LOWER(album)";

                    if (sortOption.equals("sort_by_duration"))
                        selectedColumn = "duration";

                    if (sortOption.equals("sort_by_year"))
                        selectedColumn = "year";

                    if (sortOption.equals("sort_by_date_added"))
                        selectedColumn = "date_added";
                }

                if (sortOrder != null)
                    orderType = sortOrder;
            }

            // This builds an ORDER BY such as "LOWER(title) DESC" or "duration ASC". With no arguments
            // or an unknown sort option it stays "play_order ASC", which keeps the playlist's order.
            return new CursorLoader(this, selectedURI, null, null, null, selectedColumn + " " + orderType);
        }

        return null;
    }

    /**
     * Converts each member row into a Track. The cursor is closed here, the list is reversed for
     * date sorting, a new adapter is installed and the loader is destroyed.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        tracks = new ArrayList<>();
        if (c.getCount() > 0) {
            // Moves to before the first row so that the while loop visits every row, even when the
            // cursor was read before.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                Track track = new Track();

                // "audio_id" is the member row's media id, so Track ids match the service's
                // TRACK_ID and the adapter's item ids.
                long id = c.getLong(c.getColumnIndexOrThrow("audio_id"));
                String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long artist_id = c.getLong(c.getColumnIndexOrThrow("artist_id"));
                String album = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long duration = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String filepath = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                long albumId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                // Load theme
                SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Per-track colours are stored under the track id plus a suffix, so track 42 reads
                // "42_c1", "42_c2" and "42_c3", each falling back to a resource colour.
                int themeColor1 = sprefs.getInt(id + "_c1", ContextCompat.getColor(this, R.color.colorAccent)),
                        themeColor2 = sprefs.getInt(id + "_c2", ContextCompat.getColor(this, R.color.white));
                int themeColor3 = sprefs.getInt(id + "_c3", ContextCompat.getColor(this, R.color.visualizer_default));
                track.setId(id);
                track.setTitle(title);
                track.setAlbum(album);
                track.setArtist(artist);
                track.setArtistId(artist_id);
                track.setDuration(duration);
                track.setPath(filepath);
                track.setAlbumId(albumId);
                track.setThemeColor1(themeColor1);
                track.setThemeColor2(themeColor2);
                track.setThemeColor3(themeColor3);
                tracks.add(track);
            }
        }
        c.close();

        // With date-added sorting the list is reversed after the query. An ASC query therefore
        // shows the newest first, and with the reverse order option the DESC query shows the
        // oldest first.
        if(prefs.getString("playlist_sort_option", "sort_by_default").equals("sort_by_date_added"))
            Collections.reverse(tracks);
        // A new adapter is built on every load, so the selection state and the service reference
        // are set up again through updateUI.
        adapter = new PlaylistTracksRecyclerViewAdapter(tracks, this, multiSelector, multiSelectorCallback);

        // Set the adapter
        rv.setAdapter(adapter);

        updateUI();
        // Destroying loader 5 lets the next initLoader call in loadTracks create a new loader with
        // the new sort bundle, instead of reusing the old one and its arguments.
        getLoaderManager().destroyLoader(5);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Redraws the row of the current track on return, so its playing indicator matches any change
     * made in another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null && currentTrack != null) {
            adapter.notifyItemChanged(adapter.getItemPosition(currentTrack.getId()));
        }
    }

    /**
     * Binds on every start with BIND_AUTO_CREATE; the connection callback then fills the player
     * bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, NeXPlayerService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only if bound, and clears the flag so the click handlers stop touching the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
    }

    /**
     * Checks the radio item that matches the saved sort option, and checks the reverse item only
     * when the order preference is "sort_order_reverse".
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_playlist, menu);

        String sortOption = prefs.getString("playlist_sort_option", "sort_by_default");

        if (sortOption.equals("sort_by_default")) {
            menu.findItem(R.id.action_sort_by_default).setChecked(true);
        }

        if (sortOption.equals("sort_by_title")) {
            menu.findItem(R.id.action_sort_by_title).setChecked(true);
        }

        if (sortOption.equals("sort_by_artist")) {
            menu.findItem(R.id.action_sort_by_artist).setChecked(true);
        }

        if (sortOption.equals("sort_by_album")) {
            menu.findItem(R.id.action_sort_by_album).setChecked(true);
        }

        if (sortOption.equals("sort_by_duration")) {
            menu.findItem(R.id.action_sort_by_duration).setChecked(true);
        }

        if (sortOption.equals("sort_by_year")) {
            menu.findItem(R.id.action_sort_by_year).setChecked(true);
        }
        if (sortOption.equals("sort_by_date_added")) {
            menu.findItem(R.id.action_sort_by_date_added).setChecked(true);
        }

        // An empty string means normal order; loadTracks turns "sort_order_reverse" into DESC and
        // anything else into ASC.
        String sortOrder = prefs.getString("playlist_sort_order", "");

        menu.findItem(R.id.action_sort_by_order).setChecked(sortOrder.equals("sort_order_reverse"));

        return true;
    }

    /**
     * Each branch is a separate if rather than an else chain, and the result always comes from the
     * superclass, so handled items still fall through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int selectedItemId = item.getItemId();

        // Up navigation simply finishes this activity.
        if (selectedItemId == android.R.id.home)
            finish();

        if (selectedItemId == R.id.action_search)
            startActivity(new Intent(this, ActivitySearch.class));

        if (selectedItemId == R.id.actionPlay) {
            NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, false);
        }

        if (selectedItemId == R.id.actionShufflePlay) {
            NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, true);
        }

        if (selectedItemId == R.id.actionAddToQueue) {
            NeX.addTrackListToQueue(this, neXPlayerService, tracks);
        }

        if (selectedItemId == R.id.actionRename) {
            renamePlaylist();
        }

        if (selectedItemId == R.id.actionDelete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3));
            builder.setTitle("Delete '" + playlistName + "'?")
                    .setMessage("Are you sure you want to delete this playlist?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            NeX.deletePlaylist(getContentResolver(), playlistId);
                            Toast.makeText(ActivityPlaylist.this, "Playlist Deleted", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        if (selectedItemId == R.id.actionSend) {
            NeX.shareTracks(this, tracks);
        }

        if (selectedItemId == R.id.action_sort_by_default) {
            saveSortOptionSelection("sort_by_default");
        }

        if (selectedItemId == R.id.action_sort_by_title) {
            saveSortOptionSelection("sort_by_title");
        }

        if (selectedItemId == R.id.action_sort_by_artist) {
            saveSortOptionSelection("sort_by_artist");
        }

        if (selectedItemId == R.id.action_sort_by_album) {
            saveSortOptionSelection("sort_by_album");
        }

        if (selectedItemId == R.id.action_sort_by_duration) {
            saveSortOptionSelection("sort_by_duration");
        }

        if (selectedItemId == R.id.action_sort_by_year) {
            saveSortOptionSelection("sort_by_year");
        }

        if (selectedItemId == R.id.action_sort_by_date_added) {
            saveSortOptionSelection("sort_by_date_added");
        }

        // The item's checked state is flipped by hand, and the matching order string is saved
        // before the reload.
        if (selectedItemId == R.id.action_sort_by_order) {
            editor = prefs.edit();
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putString("playlist_sort_order", "");
            } else {
                editor.putString("playlist_sort_order", "sort_order_reverse");
                item.setChecked(true);
            }
            editor.apply();
            loadTracks();
        }

        // Passes the item to the superclass whatever happened above, so any handling it has still
        // runs.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the chosen sort key with the editor created in init, then reloads the list with it.
     */
    private void saveSortOptionSelection(String selectedOption) {

        editor.putString("playlist_sort_option", selectedOption);
        editor.apply();
        loadTracks();
    }

    /**
     * Packs the saved sort preferences into loader arguments and starts loader 5; because
     * onLoadFinished destroys that loader, each call runs a new query.
     */
    private void loadTracks() {
        Bundle bundle = new Bundle();
        bundle.putString("sort_option", prefs.getString("playlist_sort_option", "sort_by_default"));
        // Turns the stored order flag into SQL direction: "sort_order_reverse" gives DESC, any
        // other value gives ASC.
        bundle.putString("sort_order", prefs.getString("playlist_sort_order", "").equals("sort_order_reverse") ? "DESC" : "ASC");
        // onCreateLoader reads these arguments and builds an ORDER BY such as "LOWER(artist)
        // DESC".
        getLoaderManager().initLoader(5, bundle, this);
    }

    /**
     * Handles the results of access requests started by NeX. When the user allows access, it runs
     * the pending delete or tag edit without another check. When the user refuses, it shows a
     * toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Single track deletion access request
        if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
            // Only RESULT_OK continues the single-track delete; a missing file is logged and
            // nothing else happens.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    NeX.deleteTrackWithoutAccessCheck(this);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }

        // Multiple tracks deletion access request
        if (requestCode == NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NeX.deleteTracksWithoutAccessCheck(this);
            } else {
                Toast.makeText(this, "Access to files not granted", Toast.LENGTH_SHORT).show();
            }
        }

        // Tag editor access request
        if (requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NeX.openTagEditor(this);
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Records the new track and attaches the service to the adapter, then redraws the affected
     * rows and the bar. If the activity is not bound, it binds instead and onServiceConnected
     * refreshes the bar.
     */
    @Override
    public void onChangeTrack(Track track, int from) {

        // A null track keeps the previous currentTrack.
        if (track != null)
            this.currentTrack = track;

        if (isServiceConnected) {
            if (adapter != null) {
                adapter.setNeXPlayerService(neXPlayerService);
                // For a change that is not a user selection, only the rows holding the new and the
                // previous track id are redrawn, so the playing indicator moves without a full
                // refresh.
                if (from != NeXPlayerService.FROM_USER_SELECTION) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItemId(i) == neXPlayerService.TRACK_ID || adapter.getItemId(i) == neXPlayerService.PREVIOUS_TRACK_ID)
                            adapter.notifyItemChanged(i);
                    }
                }
            }
            updateUI();
        } else {
            // Binding here lets a track change that arrives while unbound still refresh the screen
            // once the connection is made.
            Intent intent = new Intent(this, NeXPlayerService.class);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The play, pause and stop callbacks only swap the button icon; during playback it shows
     * pause, and after pause or stop it shows play.
     */
    @Override
    public void onPlayTrack() {
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
    }

    @Override
    public void onPauseTrack() {
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
    }

    @Override
    public void onStopTrack() {
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
    }

    /**
     * The service pushes its current position, and the bar uses the same units as the duration set
     * as max.
     */
    @Override
    public void onUpdateTrackProgress(int currentPosition) {
        if (currentTrackProgressBar != null)
            currentTrackProgressBar.setProgress(currentPosition);
    }

    /**
     * Removes a track that was deleted elsewhere and redraws the whole list; the subtitle count is
     * not changed here.
     */
    @Override
    public void onTrackDeleted(Track track) {

        if (adapter != null) {
            adapter.removeTrack(track);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracks) {
        if (adapter != null) {
            for (Track track : tracks) {
                adapter.removeTrack(track);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces every row whose id matches the edited track. If it is the one playing, it also
     * refreshes the bar's title, artist and colours.
     */
    @Override
    public void onTrackInfoUpdated(Track track) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == track.getId()) {
                adapter.updateTrack(i, track);
                adapter.notifyItemChanged(i);
            }
        }
        // Compares with the service's current id, so the bar changes only when the edited track is
        // the one being played.
        if (neXPlayerService.TRACK_ID == track.getId()) {
            currentTrack = track;
            currentTrackTitle.setText(track.getTitle());
            currentTrackArtist.setText(track.getArtist());
            setTheme(currentTrack);
        }
    }

    @Override
    public void onDestroyPlayer() {
        cleanUp();
    }

    /**
     * Resets the screen after the player is destroyed: it redraws every row to clear the playing
     * state, sets the play icon and unbinds. updateUI then finds the activity unbound and only
     * logs.
     */
    private void cleanUp() {
        // Each row is notified, because the previously playing row is not known here.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.notifyItemChanged(i);
        }
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));

        // Unbinding after a destroyed player stops later taps from reaching a dead service until
        // onStart binds again.
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
        updateUI();
    }

    /**
     * Unregisters the receiver and drops bitmaps, the service reference and the adapter so that
     * none keeps this activity's views alive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (neXActionBroadcastReceiver != null) {
            unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }
        // Clearing both image views releases the art and blurred bitmaps they hold.
        currentTrackAlbumArt.setImageBitmap(null);
        playerBG.setImageBitmap(null);
        neXPlayerService = null;
        rv.setAdapter(null);
        adapter = null;
    }

    /**
     * Casts the binder to the service's own type, which is only valid for a local bind to
     * NeXPlayerService. If init has not run it runs it; otherwise it reloads the current track
     * from the service queue and refreshes the bar.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;
        // This branch covers a connection that arrives before setup is done; normally onCreate has
        // already run init.
        if (!isActivityCreated) {
            init();
        } else if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
            // The current track is read from the queue at the service's position, and this happens
            // only when the service is running or has restored a saved queue.
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            updateUI();
        }
    }

    /**
     * After an unexpected disconnect the adapter loses its service reference, so rows stop
     * querying playback state.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        isServiceConnected = false;
        if (adapter != null && adapter.getNeXPlayerService() != null)
            adapter.setNeXPlayerService(null);
    }

    /**
     * Refreshes the bar from currentTrack and the service. It does this only when bound and when
     * the service is running or has a saved queue; otherwise it logs the reason and leaves the
     * views unchanged.
     */
    private void updateUI() {

        if (isServiceConnected) {
            if (adapter != null)
                adapter.setNeXPlayerService(neXPlayerService);
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                Log.e("NeXPlayer", "NeX Service is running");
                // Init Interface Components

                if (!ImageLoader.getInstance().isInited())
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

                // Builds the same albumart URI as initTrack but loads it asynchronously through
                // loadAlbumArt, so the main thread does not block.
                Uri uri = Uri.parse("content://media/external/audio/albumart");
                uri = ContentUris.withAppendedId(uri, currentTrack.getAlbumId());
                loadAlbumArt(uri);

                currentTrackTitle.setText(currentTrack.getTitle());
                currentTrackArtist.setText(currentTrack.getArtist());
                currentTrackProgressBar.setMax((int) currentTrack.getDuration());

                setTheme(currentTrack);

                // This branch makes the bar visible again, undoing the GONE set by initTrack's
                // catch.
                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    currentTrackViewContainer.setVisibility(View.VISIBLE);
                    if (!neXPlayerService.isTrackPaused) {
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
                    } else {
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
                    }
                } else {
                    currentTrackViewContainer.setVisibility(View.GONE);
                }
            } else {
                Log.e("NeXPlayer", "NeX Service not running");
            }
        } else {
            Log.e("NeXPlayer", "NeX Service not connected");
        }
    }

    /**
     * Loads album art asynchronously and cross-fades the bar's image and background from what is
     * shown now to the new art. On failure it uses a fixed drawable, and when a load is cancelled
     * it starts again with the same URI.
     */
    private void loadAlbumArt(Uri uri) {
        final Drawable[] albumArtLayers = new Drawable[2];
        final Drawable[] bgLayers = new Drawable[2];
        // The current drawables are captured before the load starts, and they become the starting
        // layers of each transition.
        albumArtLayers[0] = currentTrackAlbumArt.getDrawable();
        bgLayers[0] = playerBG.getDrawable();
        ImageLoader.getInstance().loadImage(uri.toString(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                // The fallback is loaded synchronously inside the failure callback, then blurred
                // and applied like normal art.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                Bitmap blurBitmap = BlurBuilder.blur(ActivityPlaylist.this, bitmap);
                setBackgroundsAndTheme(bitmap, blurBitmap, albumArtLayers, bgLayers);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                Bitmap blurBitmap = BlurBuilder.blur(ActivityPlaylist.this, bitmap);
                setBackgroundsAndTheme(bitmap, blurBitmap, albumArtLayers, bgLayers);
            }

            // A cancelled load is retried with the same URI, and every further cancellation
            // retries again.
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loadAlbumArt(Uri.parse(imageUri));
            }
        });
    }

    /**
     * Fills the two-layer arrays, with the old image as layer 0 and the new image as layer 1, then
     * starts 100 ms cross-fades on both views. If building the transitions throws, it sets the
     * plain bitmaps instead.
     */
    private void setBackgroundsAndTheme(Bitmap bitmap, Bitmap blurBitmap, Drawable[] albumArtLayers, Drawable[] bgLayers) {

        // When a view had no drawable yet, black is used as the starting layer so the fade begins
        // from black.
        if (albumArtLayers[0] == null) {
            albumArtLayers[0] = new ColorDrawable(Color.BLACK);
        }

        if (bgLayers[0] == null) {
            bgLayers[0] = new ColorDrawable(Color.BLACK);
        }

        albumArtLayers[1] = new BitmapDrawable(getResources(), bitmap);
        if (blurBitmap != null)
            bgLayers[1] = new BitmapDrawable(getResources(), blurBitmap);
        else
            bgLayers[1] = new ColorDrawable(Color.BLACK);

        try {
            // Each TransitionDrawable fades from layer 0 to layer 1; startTransition(100) finishes
            // the fade in 100 ms.
            TransitionDrawable albumArtLayerDrawable = new TransitionDrawable(albumArtLayers);
            TransitionDrawable bgLayerDrawable = new TransitionDrawable(bgLayers);
            albumArtLayerDrawable.startTransition(100);
            bgLayerDrawable.startTransition(100);
            currentTrackAlbumArt.setImageDrawable(albumArtLayerDrawable);

            playerBG.setImageDrawable(bgLayerDrawable);
        } catch (Exception e) {
            // On any exception during the transition setup, it logs the error and shows the new
            // images with no fade.
            e.printStackTrace();
            currentTrackAlbumArt.setImageBitmap(bitmap);
            playerBG.setImageBitmap(blurBitmap);
        }

    }

    /**
     * Reuses the create-playlist dialog layout with new labels and the current name filled in. The
     * Rename button applies non-empty names, and the dialog stays open while the field is empty.
     */
    private void renamePlaylist() {

        View dialogView = View.inflate(this, R.layout.dialog_create_playlist, null);

        TextView dialogTitle = dialogView.findViewById(R.id.title);

        final EditText playlistNameInput = dialogView.findViewById(R.id.playlistName);
        TextView cancelBtn = dialogView.findViewById(R.id.cancel),
                createBtn = dialogView.findViewById(R.id.create);

        dialogTitle.setText("Rename Playlist");
        playlistNameInput.setText(this.playlistName);
        createBtn.setText("Rename");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3));
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = playlistNameInput.getText().toString();
                // An empty field shows a toast and keeps the dialog open. Any other name, even all
                // spaces, renames the playlist and updates the title, but the stored playlistName
                // is not updated.
                if (!newName.isEmpty()) {
                    NeX.renamePlaylist(ActivityPlaylist.this, playlistId, newName);
                    ab.setTitle(newName);
                    dialog.dismiss();
                } else {
                    Toast.makeText(ActivityPlaylist.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Stores the new count and rewrites the subtitle with the same singular and plural rule as
     * init; it is public, so outside callers can update the count too.
     */
    public void setTracksCount(int count) {
        this.playlistTracksCount = count;
        ab.setSubtitle(playlistTracksCount == 1 ? playlistTracksCount + " Track" : playlistTracksCount + " Tracks");
    }
}
