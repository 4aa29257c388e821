/*
 * Shows the tracks of one MediaStore genre in a list, with a bottom panel that mirrors and
 * controls the track held by the bound player service. Tracks come from a CursorLoader with id 5
 * whose sort column and direction are read from shared preferences. Each load is turned into Track
 * objects and a fresh adapter that shares one MultiSelector with the action-mode callback. The
 * service is bound in onStart and unbound in onStop. onServiceConnected and the player broadcast
 * callbacks refresh the panel through updateUI, which loads album art asynchronously and
 * cross-fades it with a blurred copy behind the panel. Options-menu items act on the whole list,
 * and the multi-select action mode acts on the selected rows; both pass the tracks to NeX helpers
 * to play, queue, share or delete them.
 */
package com.lanlano.nexmusicplayer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentUris;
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
import com.lanlano.nexmusicplayer.adapters.GenreTracksRecyclerViewAdapter;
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

/////////////////////////////////////////////////
//				Activity Genre                 //
/////////////////////////////////////////////////

public class ActivityGenre extends AppActivity implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, NeXActionBroadcastReceiver.NeXPlayerActionListener {
    /**
     * Genre id from the launching intent's "genreId" extra, or 0 when it is missing.
     * onCreateLoader builds the genre-members URI from it, so init reads it before loadTracks
     * starts the query.
     */
    public long genreId;
    private String genreName;
    private ActionBar ab;
    /**
     * Set in onServiceConnected and set to null in onDestroy. The play list, position, paused and
     * running flags, and progress handler shown in the bottom panel are all read from this
     * service.
     */
    private NeXPlayerService neXPlayerService;
    private RecyclerView rv;
    private NeXPlayerService.MyBinder binder;
    private Track currentTrack = null;
    /**
     * True from onServiceConnected until onStop, cleanUp, onDestroy or onServiceDisconnected
     * clears it. The button handlers and updateUI check it before touching the service, and the
     * unbind paths check it so unbindService runs once per binding.
     */
    private boolean isServiceConnected = false;
    /**
     * Set at the end of init. onServiceConnected reads it to choose between building the whole
     * screen and only refreshing the panel for the service's current track.
     */
    private boolean isActivityCreated = false;
    private Toolbar toolbar;
    private ImageView btnPrevious, btnNext;
    private FloatingActionButton btnPlayPause;
    private RecyclerView.LayoutManager layoutManager;
    private SeekBar currentTrackProgressBar;
    /**
     * Number shown in the toolbar subtitle. It starts from the "genreTracksCount" extra (0 when
     * absent) and is replaced through setTracksCount.
     */
    private int genreTracksCount;
    private TextView currentTrackTitle, currentTrackArtist;
    private ImageView currentTrackAlbumArt;
    private ImageView playerBG;
    private RelativeLayout currentTrackViewContainer;
    private GenreTracksRecyclerViewAdapter adapter;
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
    /**
     * Default preferences hold "playlist_sort_option", "playlist_sort_order" and the per-track
     * colour keys read in onLoadFinished.
     */
    private SharedPreferences prefs;
    /**
     * Created once in init and reused by saveSortOptionSelection. The reverse-order toggle
     * replaces it with a new editor before writing.
     */
    private SharedPreferences.Editor editor;
    /**
     * A single selector is handed to both the adapter and multiSelectorCallback, so the positions
     * selected in the rows are the ones the action mode reads.
     */
    private final MultiSelector multiSelector = new MultiSelector();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init builds the views and starts the load before the receiver is registered, so player
        // broadcasts only arrive once the views they update exist.
        init();
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);
    }

    /**
     * Init the activity
     */
    private void init() {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_genre);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        Intent i = getIntent();
        // The missing-extra defaults are 0 for the id and count and null for the name, which then
        // leaves the toolbar title empty.
        genreId = i.getLongExtra("genreId", 0);
        genreName = i.getStringExtra("genreName");
        genreTracksCount = i.getIntExtra("genreTracksCount", 0);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(genreName);
            // Picks singular or plural. For example, 1 gives "1 Track" and 12 gives "12 Tracks".
            ab.setSubtitle((genreTracksCount == 1) ? genreTracksCount + " Track" : genreTracksCount + " Tracks");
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
        // The layout manager is attached before loadTracks so the adapter set in onLoadFinished
        // can lay out rows. loadTracks only starts the query; the list arrives later, on the
        // loader callback.
        rv.setLayoutManager(layoutManager);
        loadTracks();
        // Selecting the title and artist views lets a marquee ellipsize setting in the layout
        // scroll long text.
        currentTrackTitle.setSelected(true);
        currentTrackArtist.setSelected(true);

        // Setup ImageLoader
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        // ImageLoader must be initialised before initTrack, which calls loadImageSync. updateUI
        // repeats the init only when it has not happened.
        ImageLoader.getInstance().init(config);
        L.writeLogs(false);

        // initTrack runs before the service is usually bound. In that case it hides the bottom
        // panel, and updateUI shows it again once a running or saved track is known.
        initTrack();
        // Add Listeners
        setListeners();

        isActivityCreated = true;
    }

    /**
     * Load the current track details
     */
    private void initTrack() {
        // Every step uses the service and its play list. Any exception here, such as a null
        // service or a position outside the list, skips the remaining steps and ends in the catch
        // that hides the panel.
        try {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            // The bar's maximum is the track duration cast to int, and its progress is the
            // service's play position. Both are in the same units, so a dragged value can be
            // passed straight to seekTo.
            currentTrackProgressBar.setMax((int) currentTrack.getDuration());
            currentTrackProgressBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION);

            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri trackArtworkUri = ContentUris.withAppendedId(artworkUri, currentTrack.getAlbumId());

            // The load blocks the calling thread and returns null when the album has no artwork,
            // which selects the fallback branch.
            Bitmap art = ImageLoader.getInstance().loadImageSync(trackArtworkUri.toString());
            Bitmap blurredBackground = null;

            if (art != null) {
                blurredBackground = BlurBuilder.blur(this, art);
            } else {
                // load default background and background art's for the current track
                art = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                blurredBackground = BlurBuilder.blur(this, art);
            }

            currentTrackAlbumArt.setImageBitmap(art);
            playerBG.setImageBitmap(blurredBackground);
            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());
            setTheme(currentTrack);
            // The button shows the action a press would take: the pause icon while playing and the
            // play icon while paused.
            if (!neXPlayerService.isTrackPaused) {
                btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
            } else {
                btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
            }
        } catch (Exception e) {
            currentTrackViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Set theme and colors for player UI components
     *
     * @param currentTrack - the current playing track
     */
    private void setTheme(Track currentTrack) {
        // SRC_IN replaces the drawable's colours with theme colour 2 and keeps its alpha, so the
        // bar and thumb keep their shapes. Theme colour 3 tints the play button background.
        currentTrackProgressBar.getProgressDrawable().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        currentTrackProgressBar.getThumb().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        btnPlayPause.setBackgroundTintList(ColorStateList.valueOf(currentTrack.getThemeColor3()));
    }

    /**
     * Add Listeners for the bottom panel views and the progress bar
     */
    private void setListeners() {
        // Tapping the album art opens the full player screen, with no extras.
        currentTrackAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), ActivityPlayer.class);
                startActivity(i);
            }
        });

        // Three cases are handled. A running service toggles play and pause. A stopped service
        // with saved track details is started with the "playSaved" extra. Otherwise, or when the
        // service is unbound, the press does nothing.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected) {
                    if (neXPlayerService.isServiceRunning) { // Toggle play / pause
                        if (neXPlayerService.isTrackPaused) {
                            neXPlayerService.playCurrentTrack();
                            // The icon is switched right away rather than waiting for the
                            // onPlayTrack or onPauseTrack broadcast, which sets the same icon.
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.btn_pause));
                        } else {
                            neXPlayerService.pauseCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.btn_play));
                        }
                    } else if (neXPlayerService.isSavedTrackDetailsLoaded) {
                        // Service not running yet -> play the previously saved track
                        Intent startIntent = new Intent(ActivityGenre.this, NeXPlayerService.class);
                        startIntent.putExtra("playSaved", 1);
                        // From Android O, a service started from an app has to be started as a
                        // foreground service. Older versions use plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(startIntent);
                        } else {
                            startService(startIntent);
                        }
                    }
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected) {
                    // Check if service running or saved details were loaded
                    if (neXPlayerService.isServiceRunning ||
                            neXPlayerService.isSavedTrackDetailsLoaded) {
                        // The service picks the previous track itself; the new track reaches this
                        // screen through onChangeTrack.
                        neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                    }
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected) {
                    if (neXPlayerService.isServiceRunning ||
                            neXPlayerService.isSavedTrackDetailsLoaded) {
                        // As with previous, the move is tagged FROM_MUSIC_CONTROLLER.
                        // onChangeTrack uses the source tag to decide whether to redraw the rows
                        // of the new and old tracks.
                        neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                    }
                }
            }
        });

        currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Do Nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Remove callback method
                if (isServiceConnected) {
                    if (neXPlayerService.isServiceRunning ||
                            neXPlayerService.isSavedTrackDetailsLoaded) {
                        if (neXPlayerService.ProgressBarHandler != null) {
                            neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
                        }
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isServiceConnected) {
                    if (neXPlayerService.isServiceRunning ||
                            neXPlayerService.isSavedTrackDetailsLoaded) {
                        if (neXPlayerService.ProgressBarHandler != null) {
                            // Removing the task again before posting keeps a single queued copy.
                            // For example, releasing at 90000 seeks the player to 90000, stores
                            // 90000 as TRACK_PLAY_POSITION, and posts the task once to resume
                            // updates.
                            neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
                            int pos = seekBar.getProgress();
                            neXPlayerService.NeXPlayer.seekTo(pos);
                            neXPlayerService.TRACK_PLAY_POSITION = pos;
                            // Update progress bar
                            neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);
                        }
                    }
                }
            }
        });
    }

    /**
     * Drives the multi-select action mode. It shows menu_multiselect, hides the toolbar while the
     * mode is open, maps selected adapter positions to tracks, and passes them to the NeX helpers.
     */
    private final ModalMultiSelectorCallback multiSelectorCallback =
            new ModalMultiSelectorCallback(multiSelector) {
                // The flag lives as long as this callback object, which is a final field of the
                // activity. The select toggle flips between selectAll and clearSelections based on
                // it.
                boolean isAllSelected = false;

                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    super.onCreateActionMode(actionMode, menu);
                    getMenuInflater().inflate(R.menu.menu_multiselect, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // The toolbar is hidden whenever the mode is prepared, and onDestroyActionMode
                    // makes it visible again.
                    toolbar.setVisibility(View.INVISIBLE);
                    return super.onPrepareActionMode(actionMode, menu);
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    final List<Integer> selectedPositions = multiSelector.getSelectedPositions();

                    // The select toggle returns early and keeps the mode open, so the
                    // selection-based actions below never run for it.
                    if (itemId == R.id.actionSelectToggle) {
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
                    }

                    // With nothing selected, a toast is shown and the mode stays open; no helper
                    // is called.
                    if (selectedPositions.size() > 0) {
                        final ArrayList<Track> selectedTracks = new ArrayList<>();
                        // Positions index into tracks, the list built in onLoadFinished and given
                        // to the current adapter. A reload therefore changes which track a
                        // position means.
                        for (Integer index : selectedPositions) {
                            selectedTracks.add(tracks.get(index));
                        }

                        if (itemId == R.id.actionPlay) {
                            NeX.selectAndPlayTrackList(ActivityGenre.this, neXPlayerService, selectedTracks, false);
                        } else if (itemId == R.id.actionAddToQueue) {
                            NeX.addTrackListToQueue(ActivityGenre.this, neXPlayerService, selectedTracks);
                        } else if (itemId == R.id.actionSend) {
                            NeX.shareTracks(ActivityGenre.this, selectedTracks);
                        } else if (itemId == R.id.actionDelete) {
                            // Deleting asks for confirmation first. The dialog's listener uses the
                            // final selectedTracks list built above, not the selector, so
                            // finishing the mode below does not change what gets deleted.
                            ContextThemeWrapper ctw = new ContextThemeWrapper(ActivityGenre.this, R.style.MyAlertDialog3);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                            builder.setTitle("Delete")
                                    .setMessage("Are you sure you want to permanently delete the selected tracks?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The "selection" tag is passed through to
                                            // NeX.deleteTracks. Removed rows come back through
                                            // onMultipleTracksDeleted, and access requests are
                                            // answered in onActivityResult.
                                            NeX.deleteTracks(ActivityGenre.this, neXPlayerService, selectedTracks, ActivityGenre.this, "selection");

                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        }

                        // The mode is closed after any of the four actions, including delete,
                        // while its dialog is still waiting for an answer.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                    } else {
                        Toast.makeText(ActivityGenre.this, "No Tracks Selected", Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    super.onDestroyActionMode(actionMode);
                    toolbar.setVisibility(View.VISIBLE);
                }
            };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;

        // Only loader id 5 is served; any other id returns null.
        if (id == 5) {
            // The Genres.Members content URI lists the audio rows that belong to the given genre.
            Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
            // The default sorts by the lower-cased title key, so "sort_by_default" or an unknown
            // option keeps this order.
            String TRACK_SORT_OPTION = "LOWER(" + MediaStore.Audio.Media.TITLE_KEY + ")";
            String TRACK_SORT_ORDER = "ASC";

            if(args != null) {
                String sortOption = args.getString("sort_option");
                String sortOrder = args.getString("sort_order");
                if (sortOption != null) {
                    if (sortOption.equals("sort_by_title")) {
                        // Text columns are wrapped in LOWER for a case-insensitive order, while
                        // duration, year and date added sort on their raw numbers.
                        TRACK_SORT_OPTION = "LOWER(" + MediaStore.Audio.Media.TITLE + ")";
                    }
                    if (sortOption.equals("sort_by_artist")) {
                        TRACK_SORT_OPTION = "LOWER(" + MediaStore.Audio.Media.ARTIST + ")";
                    }
                    if (sortOption.equals("sort_by_album")) {
                        TRACK_SORT_OPTION = "LOWER(" + MediaStore.Audio.Media.ALBUM + ")";
                    }
                    if (sortOption.equals("sort_by_duration")) {
                        TRACK_SORT_OPTION = MediaStore.Audio.Media.DURATION;
                    }
                    if (sortOption.equals("sort_by_year")) {
                        TRACK_SORT_OPTION = MediaStore.Audio.Media.YEAR;
                    }
                    if (sortOption.equals("sort_by_date_added")) {
                        TRACK_SORT_OPTION = MediaStore.Audio.Media.DATE_ADDED;
                    }
                }
                if (sortOrder != null) {
                    // The order comes from loadTracks as "ASC" or "DESC" and is appended after the
                    // sort expression.
                    TRACK_SORT_ORDER = sortOrder;
                }
            }
            // The sort expression has the form "LOWER(column) ASC|DESC" for text and "column
            // ASC|DESC" for numbers. For example, the title sort gives "LOWER(title) ASC".
            String sortOrder = TRACK_SORT_OPTION + " " + TRACK_SORT_ORDER;
            // A null projection returns every column, which onLoadFinished then reads by name.
            cursorLoader = new CursorLoader(this, uri, null, null, null, sortOrder);
        }

        return cursorLoader;
    }

    /**
     * Null until the first load finishes, then replaced on each load. Options-menu actions pass
     * the whole list, and the action mode indexes into it.
     */
    private ArrayList<Track> tracks;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A new list is built on every load, so a re-sort never mixes old and new rows.
        tracks = new ArrayList<>();

        if (cursor.getCount() > 0) {
            // Rewinding to -1 makes the first moveToNext land on row 0, even if the cursor was
            // moved earlier.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Track track = new Track();

                // The member row's "audio_id" becomes the Track id. That id also prefixes the
                // colour preference keys below and is matched against the service's TRACK_ID
                // elsewhere.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("audio_id"));
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow("artist_id"));
                String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));

                SharedPreferences trackSettings = PreferenceManager.getDefaultSharedPreferences(this);
                // Per-track colours are stored under "<id>_c1", "_c2" and "_c3"; for example,
                // track 42 reads "42_c2". When a key is absent, the defaults are colorAccent,
                // white and visualizer_default.
                int themeColors1 = trackSettings.getInt(id + "_c1", ContextCompat.getColor(this, R.color.colorAccent));
                int themeColors2 = trackSettings.getInt(id + "_c2", ContextCompat.getColor(this, R.color.white));
                int themeColors3 = trackSettings.getInt(id + "_c3", ContextCompat.getColor(this, R.color.visualizer_default));

                track.setId(id);
                track.setTitle(title);
                track.setAlbum(album);
                track.setArtist(artist);
                track.setArtistId(artistId);
                track.setDuration(duration);
                track.setPath(path);
                track.setAlbumId(albumId);
                track.setThemeColor1(themeColors1);
                track.setThemeColor2(themeColors2);
                track.setThemeColor3(themeColors3);
                tracks.add(track);
            }
        }
        // The cursor is closed here, and the loader itself is destroyed below, so onLoaderReset
        // has nothing to release.
        cursor.close();

        String sortOption = prefs.getString("playlist_sort_option", "sort_by_default");
        // The query already sorted on date added, and this flips that order. With the default
        // "ASC", the list ends up newest first; with "DESC" from the reverse toggle, it ends up
        // oldest first.
        if(sortOption.equals("sort_by_date_added")) {
            Collections.reverse(tracks);
        }

        // A new adapter is made for each load, so the adapter, tracks and selector positions
        // always describe the same ordering.
        adapter = new GenreTracksRecyclerViewAdapter(tracks, this, multiSelector, multiSelectorCallback);
        rv.setAdapter(adapter);
        // updateUI hands the new adapter the service reference when one is connected.
        updateUI();
        // initLoader reuses an existing loader with the same id and ignores new arguments.
        // Destroying loader 5 here makes the next loadTracks build a fresh query with the current
        // sort.
        getLoaderManager().destroyLoader(5);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to the screen, only the current track's row is redrawn, so its state reflects
        // playback changes made elsewhere.
        if(adapter != null) {
            if (currentTrack != null) {
                adapter.notifyItemChanged(adapter.getItemPosition(currentTrack.getId()));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent startIntent = new Intent(this, NeXPlayerService.class);
        // Binding here and unbinding in onStop keeps the service bound only while the screen is
        // started. BIND_AUTO_CREATE creates the service if it is not running.
        bindService(startIntent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The check avoids unbinding when the connection never arrived or cleanUp already unbound
        // it.
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_genre, menu);
        // The checked menu item mirrors the stored option, and "sort_by_default" is assumed when
        // nothing is stored.
        String sortOption = prefs.getString("playlist_sort_option", "sort_by_default");
        if(sortOption.equals("sort_by_default")) {
            menu.findItem(R.id.action_sort_by_default).setChecked(true);
        }
        if(sortOption.equals("sort_by_title")) {
            menu.findItem(R.id.action_sort_by_title).setChecked(true);
        }
        if(sortOption.equals("sort_by_artist")) {
            menu.findItem(R.id.action_sort_by_artist).setChecked(true);
        }
        if(sortOption.equals("sort_by_album")) {
            menu.findItem(R.id.action_sort_by_album).setChecked(true);
        }
        if(sortOption.equals("sort_by_duration")) {
            menu.findItem(R.id.action_sort_by_duration).setChecked(true);
        }
        if(sortOption.equals("sort_by_year")) {
            menu.findItem(R.id.action_sort_by_year).setChecked(true);
        }
        if(sortOption.equals("sort_by_date_added")) {
            menu.findItem(R.id.action_sort_by_date_added).setChecked(true);
        }

        String sortOrder = prefs.getString("playlist_sort_order", "");
        // The reverse item is checked only when the stored order is "sort_order_reverse"; an empty
        // or missing value leaves it unchecked.
        menu.findItem(R.id.action_sort_by_order).setChecked(sortOrder.equals("sort_order_reverse"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The branches are independent ifs that all fall through to super, so each item id
        // triggers only its own block.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.action_search) {
            Intent i = new Intent(this, ActivitySearch.class);
            startActivity(i);
        }

        if (id == R.id.actionPlay) {
            // The whole genre list is played in its current order, while shuffle play passes true
            // for the same list. Before the first load finishes, tracks is still null.
            NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, false);
        }

        if (id == R.id.actionShufflePlay) {
            NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, true);
        }

        if (id == R.id.actionAddToQueue) {
            NeX.addTrackListToQueue(this, neXPlayerService, tracks);
        }

        if (id == R.id.actionDelete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3));
            builder.setTitle("Delete '" + genreName + "'?")
                    .setMessage("Are you sure you want to delete all the tracks in this genre?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The "genre" tag tells NeX.deleteTracks the whole list is being
                            // deleted. onMultipleTracksDeleted closes the screen once the adapter
                            // is empty.
                            NeX.deleteTracks(ActivityGenre.this, neXPlayerService, tracks, ActivityGenre.this, "genre");
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }

        if (id == R.id.actionSend) {
            NeX.shareTracks(this, tracks);
        }

        if (id == R.id.action_sort_by_default) {
            // Each sort item stores its option name and reloads. onCreateLoader maps the name to a
            // column, and onCreateOptionsMenu maps it back to the checked item.
            saveSortOptionSelection("sort_by_default");
        }
        if (id == R.id.action_sort_by_title) {
            saveSortOptionSelection("sort_by_title");
        }
        if (id == R.id.action_sort_by_artist) {
            saveSortOptionSelection("sort_by_artist");
        }
        if (id == R.id.action_sort_by_album) {
            saveSortOptionSelection("sort_by_album");
        }
        if (id == R.id.action_sort_by_duration) {
            saveSortOptionSelection("sort_by_duration");
        }
        if (id == R.id.action_sort_by_year) {
            saveSortOptionSelection("sort_by_year");
        }
        if (id == R.id.action_sort_by_date_added) {
            saveSortOptionSelection("sort_by_date_added");
        }

        // The toggle flips the stored order between "" and "sort_order_reverse", and loadTracks
        // turns these into "ASC" and "DESC".
        if (id == R.id.action_sort_by_order) {
            editor = prefs.edit();
            if(item.isChecked()) {
                item.setChecked(false);
                editor.putString("playlist_sort_order", "");
            } else {
                editor.putString("playlist_sort_order", "sort_order_reverse");
                item.setChecked(true);
            }
            editor.apply();
            loadTracks();
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveSortOptionSelection(String option) {
        // The option is written with the editor created in init, applied asynchronously, and then
        // read back by loadTracks through prefs.
        editor.putString("playlist_sort_option", option);
        editor.apply();
        loadTracks();
    }

    /**
     * Builds the loader arguments from preferences. For example, option "sort_by_year" with order
     * "sort_order_reverse" gives the bundle year/DESC, and onCreateLoader turns that into "year
     * DESC".
     */
    private void loadTracks() {
        Bundle bundle = new Bundle();
        bundle.putString("sort_option", prefs.getString("playlist_sort_option", "sort_by_default"));
        String sortOrder = (prefs.getString("playlist_sort_order", "").equals("sort_order_reverse")) ? "DESC" : "ASC";
        bundle.putString("sort_order", sortOrder);
        getLoaderManager().initLoader(5, bundle, this);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code belongs to a NeX file-access request. On RESULT_OK the matching
        // operation is repeated without the access check; any other result shows a toast and the
        // operation is dropped.
        if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // A FileNotFoundException from the single-file delete is only printed, and the
                    // list is left unchanged.
                    NeX.deleteTrackWithoutAccessCheck(this);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NeX.deleteTracksWithoutAccessCheck(this);
            } else {
                Toast.makeText(this, "Access to files not granted", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NeX.openTagEditor(this);
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onChangeTrack(Track track, int from) {
        // A null track keeps the previous currentTrack, so the panel still has a track to show.
        if (track != null) {
            currentTrack = track;
        }
        if (isServiceConnected) {
            if (adapter != null) {
                adapter.setNeXPlayerService(neXPlayerService);
                // A change that is not a user selection redraws only the rows of the new and the
                // previous track, so their playing state updates.
                if (from != NeXPlayerService.FROM_USER_SELECTION) {
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        // Rows are matched by item id against the service's current and previous
                        // track ids. For a track that appears twice in the list, both rows are
                        // redrawn.
                        if (adapter.getItemId(i) == neXPlayerService.TRACK_ID) {
                            adapter.notifyItemChanged(i);
                        } else if (adapter.getItemId(i) == neXPlayerService.PREVIOUS_TRACK_ID) {
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
            updateUI();
        } else {
            // When a change arrives while unbound, the screen binds again, and onServiceConnected
            // then refreshes the panel.
            Intent startIntent = new Intent(this, NeXPlayerService.class);
            bindService(startIntent, this, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onPlayTrack() {
        // These three handlers only switch the button icon: pause while playing, play when paused
        // or stopped.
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

    @Override
    public void onUpdateTrackProgress(int progress) {
        // The bar is checked for null, so a progress broadcast received before init found the view
        // is ignored.
        if(currentTrackProgressBar != null) {
            currentTrackProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onTrackDeleted(Track track) {
        if(adapter != null) {
            // One track is removed, and the whole list is redrawn because positions after it
            // shift.
            adapter.removeTrack(track);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracksDeleted) {
        if(adapter != null) {
            // Each deleted track is removed one at a time, and the list is redrawn once at the
            // end.
            for (Track track : tracksDeleted) {
                adapter.removeTrack(track);
            }
            adapter.notifyDataSetChanged();
            // The screen closes once the genre's tracks are deleted.
            if (adapter.getItemCount() == 0) {
                finish();
            }
        }
    }

    @Override
    public void onTrackInfoUpdated(Track updatedTrack) {
        // Every row with the updated id gets the new Track object, so the list shows the edited
        // tags.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == updatedTrack.getId()) {
                adapter.updateTrack(i, updatedTrack);
                adapter.notifyItemChanged(i);
            }
        }
        // The bottom panel changes only when the edited track is the one the service is playing;
        // the artwork is left as it was.
        if (neXPlayerService.TRACK_ID == updatedTrack.getId()) {
            currentTrack = updatedTrack;
            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());
            setTheme(currentTrack);
        }
    }

    @Override
    public void onDestroyPlayer() {
        cleanUp();
    }

    private void cleanUp() {
        // After the player is destroyed, every row is redrawn so no row keeps a playing state.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.notifyItemChanged(i);
        }
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
        // updateUI runs after the unbind, so it only logs that the service is not connected and
        // leaves the panel's contents as they were.
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (neXActionBroadcastReceiver != null) {
            // The receiver registered in onCreate is removed, and the field is cleared so a second
            // call skips it.
            unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }
        // A binding made by a track change while stopped is released here.
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
        // Clearing the images, the adapter and the service reference drops this screen's
        // references to the bitmaps and the list.
        currentTrackAlbumArt.setImageBitmap(null);
        playerBG.setImageBitmap(null);
        neXPlayerService = null;
        rv.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to the service's own binder type, which gives direct access to the
        // service object and its public fields.
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;
        // Without a built screen, init does all the work. Otherwise, when a running or saved track
        // exists, the current track is re-read at the service's play-list position and shown.
        if (!isActivityCreated) {
            init();
        } else if (neXPlayerService.isServiceRunning ||
                neXPlayerService.isSavedTrackDetailsLoaded) {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
            updateUI();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        isServiceConnected = false;
        if (adapter != null) {
            // The adapter's service reference is cleared so rows stop reading a disconnected
            // service.
            if(adapter.getNeXPlayerService() != null) {
                adapter.setNeXPlayerService(null);
            }
        }
    }

    /**
     * Updates the current track details if the Service is connected and
     * the Service is already running
     */
    private void updateUI() {
        // When unbound, this only logs. When bound, the adapter gets the service first, and the
        // panel is filled only if the service is running or has saved track details.
        if (isServiceConnected) {
            if (adapter != null) {
                adapter.setNeXPlayerService(neXPlayerService);
            }

            if (neXPlayerService.isServiceRunning ||
                    neXPlayerService.isSavedTrackDetailsLoaded) {
                Log.e("NeXPlayer", "NeX Service is running");
            } else {
                Log.e("NeXPlayer", "NeX Service not running");
                // With no running or saved track, the panel is left as it is and no artwork is
                // requested.
                return;
            }
            // ImageLoader is initialised here too, because loadAlbumArt needs it and this path can
            // run without init's setup.
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
            }

            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            // The same albumart URI form as initTrack is used, with the album id as the last
            // segment.
            Uri trackArtworkUri = ContentUris.withAppendedId(artworkUri, currentTrack.getAlbumId());
            loadAlbumArt(trackArtworkUri);
            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());
            // The maximum is reset for each track, so progress values sent by the service fit the
            // current duration.
            currentTrackProgressBar.setMax((int) currentTrack.getDuration());
            setTheme(currentTrack);
            if (neXPlayerService.isServiceRunning ||
                    neXPlayerService.isSavedTrackDetailsLoaded) {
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
            Log.e("NeXPlayer", "NeX Service not connected");
        }
    }

    /**
     * Starts an asynchronous load. Each listener result builds the end images and hands them to
     * setBackgroundsAndTheme, which fades from the images shown when the load began.
     */
    private void loadAlbumArt(Uri imageUri) {
        // the currently shown images are the start of the transition
        final Drawable[] albumArtBackgrounds = new Drawable[2];
        final Drawable[] albumArtBgBackgrounds = new Drawable[2];
        // The drawables are captured before the load, so the fade starts from whatever the views
        // show at that moment. That can be null before any image is set.
        albumArtBackgrounds[0] = currentTrackAlbumArt.getDrawable();
        albumArtBgBackgrounds[0] = playerBG.getDrawable();

        ImageLoader.getInstance().loadImage(imageUri.toString(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Do Nothing
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure, the fixed drawable URI is loaded synchronously inside the callback
                // and blurred, so the panel still gets both images.
                Bitmap art = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                Bitmap blurredBackground = BlurBuilder.blur(ActivityGenre.this, art);
                setBackgroundsAndTheme(art, blurredBackground, albumArtBackgrounds, albumArtBgBackgrounds);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Every loaded cover is blurred to make the panel background.
                Bitmap blurredBackground = BlurBuilder.blur(ActivityGenre.this, loadedImage);
                setBackgroundsAndTheme(loadedImage, blurredBackground, albumArtBackgrounds, albumArtBgBackgrounds);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load is started again for the same URI, with the same start images
                // captured anew.
                loadAlbumArt(Uri.parse(imageUri));
            }
        });
    }

    /**
     * Only the two image views are set here; the panel colours come from setTheme. Each view gets
     * a two-layer TransitionDrawable: the old image in layer 0 and the new one in layer 1.
     */
    private void setBackgroundsAndTheme(Bitmap loadedAlbumArt, Bitmap processedBg,
                                        Drawable[] albumArtBackgrounds, Drawable[] albumArtBgBackgrounds) {

        // a default album art image for the transition generation in case
        // no image was being displayed
        if (albumArtBackgrounds[0] == null) {
            // TransitionDrawable needs a drawable in each layer, so a missing start image becomes
            // plain black.
            albumArtBackgrounds[0] = new ColorDrawable(Color.BLACK);
        }
        if (albumArtBgBackgrounds[0] == null) {
            albumArtBgBackgrounds[0] = new ColorDrawable(Color.BLACK);
        }
        // the loaded image
        albumArtBackgrounds[1] = new BitmapDrawable(getResources(), loadedAlbumArt);

        if (processedBg != null) {
            // A null blurred bitmap is replaced by black, so the background layer is never empty.
            albumArtBgBackgrounds[1] = new BitmapDrawable(getResources(), processedBg);
        } else {
            albumArtBgBackgrounds[1] = new ColorDrawable(Color.BLACK);
        }

        try {
            TransitionDrawable albumArtTransition = new TransitionDrawable(albumArtBackgrounds);
            TransitionDrawable bgTransition = new TransitionDrawable(albumArtBgBackgrounds);
            // Both cross-fades run for 100 ms and start before the drawables are attached to the
            // views.
            albumArtTransition.startTransition(100);
            bgTransition.startTransition(100);

            currentTrackAlbumArt.setImageDrawable(albumArtTransition);
            playerBG.setImageDrawable(bgTransition);
        } catch (Exception e) {
            e.printStackTrace();
            // If building the transitions fails, the new bitmaps are set directly with no fade.
            currentTrackAlbumArt.setImageBitmap(loadedAlbumArt);
            playerBG.setImageBitmap(processedBg);
        }
    }

    /**
     * Updates the stored count and the toolbar subtitle with the same singular/plural rule as
     * init; for example, 0 gives "0 Tracks". It uses the action bar saved in init.
     */
    public void setTracksCount(int count) {
        this.genreTracksCount = count;
        ab.setSubtitle((genreTracksCount == 1) ? genreTracksCount + " Track" : genreTracksCount + " Tracks");
    }
}
