/*
 * Shows one album: a collapsing header with the album art, a list of its tracks, and a mini player
 * bar driven by the playback service. The album arrives either as a JSON-encoded Album extra, used
 * as is, or as a numeric id, in which case a CursorLoader queries MediaStore and onLoadFinished
 * builds the Track list. Both paths end by setting the header title and subtitle and attaching an
 * AlbumTracksRecyclerViewAdapter over the shared tracks list. The service is bound in onStart and
 * unbound in onStop; onServiceConnected picks the current track and updateUI fills the mini
 * player. Player broadcasts then keep the play button, progress, highlighted rows and track list
 * in step with playback and deletions.
 */
package com.lanlano.nexmusicplayer;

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
import android.graphics.BitmapFactory;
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

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanlano.nexmusicplayer.adapters.AlbumTracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.AppActivity;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements three roles: a ServiceConnection for the player service, LoaderCallbacks for the
 * MediaStore track query, and a NeXPlayerActionListener for player broadcasts. The receiver
 * registered in onCreate calls this activity back, so it must be unregistered in onDestroy.
 */
public class ActivityAlbum
    extends AppActivity
    implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor>,
        NeXActionBroadcastReceiver.NeXPlayerActionListener {

  private static final String LOG_TAG = "Album Activity";
  private ActionBar ab;
  private AlbumTracksRecyclerViewAdapter adapter;
  /**
   * Set only when the intent carries a parseable "album" JSON extra; when null, the track list
   * comes from the MediaStore loader instead.
   */
  private Album album;
  private ImageView albumArt;
  private View albumArtOverlay;
  private AppBarLayout appBar;
  private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
  /**
   * Track shown in the mini player; it is filled from the service playlist on connect and replaced
   * by onChangeTrack and onTrackInfoUpdated.
   */
  private Track currentTrack = null;
  private SubtitleCollapsingToolbarLayout collapsingToolbar;
  private NeXPlayerService.MyBinder binder;
  private NeXPlayerService neXPlayerService;
  /**
   * Guards every use of neXPlayerService in click handlers and callbacks; set true in
   * onServiceConnected and false on unbind or disconnect.
   */
  private boolean isServiceConnected = false;
  private ImageView currentTrackAlbumArt;
  private SeekBar currentTrackProgressBar;
  private TextView currentTrackTitle;
  private TextView currentTrackArtist;
  private FloatingActionButton btnPlayPause;
  private ImageView btnPrevious;
  private ImageView btnNext;
  /**
   * Zero means no album id was supplied; onCreate treats that as an error and finishes.
   */
  private long albumId = 0;
  private String albumName = null;
  private String artist = null;
  /**
   * Filled only by onLoadFinished, so on the JSON path it stays null and subtitles omit the year
   * part.
   */
  private String albumYear = null;
  private DisplayImageOptions headerImageDisplayOptions;
  private ImageLoader albumArtImageLoader;
  /**
   * Backing list for the adapter; list positions match adapter positions, which the multi-select
   * code relies on when it maps selected positions back to tracks.
   */
  private ArrayList<Track> tracks;
  private View divider;
  private RecyclerView rv;
  private LinearLayoutManager layoutManager;
  private ImageView playerBG;
  private SharedPreferences prefs;
  private RelativeLayout currentTrackViewContainer;
  private Toolbar toolbar;
  /**
   * True while the multi-select action mode is open; the app bar offset listener then fades the
   * collapsing toolbar as the header scrolls.
   */
  private boolean isInActionMode = false;
  /**
   * One selector shared with the adapter, so selections made on the rows are what
   * onActionItemClicked reads back.
   */
  private final MultiSelector multiSelector = new MultiSelector();
  private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(multiSelector) {
    // Remembers which way the select-all toggle last went, so the next tap does the opposite and
    // swaps the icon.
    boolean isAllSelected = false;

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      super.onCreateActionMode(actionMode, menu);
      // The multi-select menu supplies the toggle, play, queue, add, send and delete actions
      // handled below.
      getMenuInflater().inflate(R.menu.menu_multiselect, menu);
      isInActionMode = true;
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      // The support toolbar is hidden while the action mode bar is shown over it and made visible
      // again in onDestroyActionMode.
      toolbar.setVisibility(View.INVISIBLE);
      return super.onPrepareActionMode(actionMode, menu);
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
      int id = item.getItemId();
      // Positions are read before the toggle branch, but the toggle branch returns early and never
      // uses them.
      final List<Integer> positions = multiSelector.getSelectedPositions();
      if (id == R.id.actionSelectToggle) {
        if (isAllSelected) {
          multiSelector.clearSelections();
          isAllSelected = false;
          item.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ab_deselect_all));
        } else {
          multiSelector.selectAll(adapter);
          isAllSelected = true;
          item.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ab_select_all));
        }
        return true;
      }
      // Every action other than the toggle needs at least one selected row; with none, a toast is
      // shown and the mode stays open.
      if (positions.size() > 0) {
        final ArrayList<Track> selectedTracks = new ArrayList<>();
        // Each selected adapter position indexes directly into tracks, which holds the same items
        // in the same order as the adapter.
        for (Integer p : positions) {
          selectedTracks.add(tracks.get(p));
        }
        if (id == R.id.actionPlay) {
          NeX.selectAndPlayTrackList(ActivityAlbum.this, neXPlayerService, selectedTracks, false);
        } else if (id == R.id.actionAddToQueue) {
          NeX.addTrackListToQueue(ActivityAlbum.this, neXPlayerService, selectedTracks);
        } else if (id == R.id.actionAdd) {
          NeX.addToPlaylistDialog(ActivityAlbum.this, selectedTracks, "Selected");
        } else if (id == R.id.actionSend) {
          NeX.shareTracks(ActivityAlbum.this, selectedTracks);
        } else if (id == R.id.actionDelete) {
          // The dialog is themed through a ContextThemeWrapper so the Yes and No buttons use the
          // app's alert style; deletion only happens on Yes.
          ContextThemeWrapper ctw = new ContextThemeWrapper(ActivityAlbum.this, R.style.MyAlertDialog3);
          AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
          builder.setTitle("Delete")
              .setMessage(
                  "Are you sure you want to permanently delete the selected tracks?").setPositiveButton(
                  "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // The "selection" label and this activity as listener let the NeX helper
                      // report back through onMultipleTracksDeleted or onActivityResult.
                      NeX.deleteTracks(ActivityAlbum.this, neXPlayerService, selectedTracks, ActivityAlbum.this, "selection");
                    }
                  }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();

        }
        // Ending the mode clears the selection and restores the toolbar through
        // onDestroyActionMode; for delete this runs while the confirm dialog is still open, since
        // the selected tracks were already copied.
        if (mode != null) {
          mode.finish();
        }
      } else {
        Toast.makeText(ActivityAlbum.this, "No Tracks Selected", Toast.LENGTH_SHORT).show();
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
      super.onDestroyActionMode(actionMode);
      toolbar.setVisibility(View.VISIBLE);
      isInActionMode = false;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_album);

    prefs = PreferenceManager.getDefaultSharedPreferences(ActivityAlbum.this);
    Intent intent = getIntent();
    if (intent != null) {
      Gson gson = new Gson();
      Type type = new TypeToken<Album>() {
      }.getType();
      // Gson returns null for a missing extra, so this test separates the JSON path from the id
      // fallback; the string is parsed a second time to assign the fields.
      if (gson.fromJson(intent.getStringExtra("album"), type) != null) {
        album = gson.fromJson(intent.getStringExtra("album"), type);
        albumId = album.getAlbumId();
        artist = album.getArtist();
        tracks = album.getTracks();
      } else {
        albumId = intent.getLongExtra("id", 0);
        // finish() does not stop onCreate, so the rest of setup still runs with album null and
        // albumId 0 before the activity closes.
        if (albumId == 0) {
          Log.e(LOG_TAG, "Album is null");
          Toast.makeText(this, "Error: Album is null", Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    }

    // Lets the layout draw behind the status bar, which is why the toolbar gets a top margin equal
    // to the status bar height below.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    toolbar = findViewById(R.id.toolbar);
    SubtitleCollapsingToolbarLayout.LayoutParams toolbarParams = (SubtitleCollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
    // Without this margin the toolbar would sit under the status bar in the fullscreen layout.
    toolbarParams.setMargins(0, NeX.getStatusBarHeight(ActivityAlbum.this), 0, 0);
    toolbar.setLayoutParams(toolbarParams);
    setSupportActionBar(toolbar);
    ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowHomeEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);

    }

    appBar = findViewById(R.id.appbar);
    collapsingToolbar = findViewById(R.id.collapsing_toolbar);
    albumArt = findViewById(R.id.albumArt);
    albumArtOverlay = findViewById(R.id.albumArtOverlay);
    divider = findViewById(R.id.divider);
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

    collapsingToolbar.setTitle("");
    collapsingToolbar.setSubtitle("");

    layoutManager = new LinearLayoutManager(this);
    rv.setLayoutManager(layoutManager);

    Uri sArtworkUri = Uri
        .parse("content://media/external/audio/albumart");
    Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri,
        album == null ? albumId : album.getAlbumId());

    headerImageDisplayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_album_art1)
        .showImageForEmptyUri(R.drawable.default_album_art1)
        .showImageOnFail(R.drawable.default_album_art1)
        .build();

    albumArtImageLoader = ImageLoader.getInstance();
    // The image loader is a process-wide singleton; it is initialised here before the header
    // image, the blurred background and the mini player art are loaded through it.
    albumArtImageLoader.init(ImageLoaderConfiguration.createDefault(this));
    albumArtImageLoader.displayImage(albumArtUri.toString(), albumArt, headerImageDisplayOptions);

    // A synchronous second load of the same art feeds the blurred player background; when no art
    // exists for the album the default album drawable is blurred instead.
    Bitmap bitmap = albumArtImageLoader.loadImageSync(albumArtUri.toString());
    if (bitmap != null) {
      playerBG.setImageBitmap(BlurBuilder.blur(ActivityAlbum.this, bitmap));
    } else {
      bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_album_art1);
      playerBG.setImageBitmap(BlurBuilder.blur(ActivityAlbum.this, bitmap));
    }

    // With no JSON album the tracks are queried asynchronously; otherwise the list from the extra
    // is shown at once.
    loadAlbumTracks(album == null);

    // Selected text views are needed for their marquee scrolling of long titles and artists.
    currentTrackTitle.setSelected(true);
    currentTrackArtist.setSelected(true);
    // Called before the service is bound (binding starts in onStart), so neXPlayerService is still
    // null here and the catch hides the mini player; updateUI shows it once the service connects.
    initTrack();
    setListeners();
    neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
    // Registered here and unregistered in onDestroy, so player callbacks can arrive any time the
    // activity exists, including while stopped and unbound.
    NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);
  }

  private void loadAlbumTracks(boolean isAlbumNull) {
    // Loader id 4 must match the id tested in onCreateLoader and destroyed in onLoadFinished.
    if (isAlbumNull) {
      getLoaderManager().initLoader(4, null, ActivityAlbum.this);
    } else {
      // An album with no tracks closes the activity rather than showing an empty list.
      if (tracks.size() == 0) {
        Toast.makeText(ActivityAlbum.this, "No tracks available", Toast.LENGTH_SHORT).show();
        finish();
      } else {
        collapsingToolbar.setTitle(album.getName());
        if (albumYear != null) {
          // The subtitle reads artist, then year when known, then total play time; for tracks of
          // 180000 and 240000 ms the total passed to the timer helper is 420000 ms.
          collapsingToolbar.setSubtitle(artist + " | " + ((albumYear != null) ? albumYear + " | " : "") + getTotalAlbumDuration(tracks));
        } else {
          collapsingToolbar.setSubtitle(artist + " | " + getTotalAlbumDuration(tracks));
        }

        adapter = new AlbumTracksRecyclerViewAdapter(tracks, ActivityAlbum.this, multiSelector, multiSelectorCallback);
        // If the service connected before the adapter existed, the adapter is given the service
        // here; otherwise updateUI or onChangeTrack hand it over later.
        if (isServiceConnected)
          adapter.setNeXPlayerService(neXPlayerService);

        rv.setAdapter(adapter);
      }
    }
  }

  private void initTrack() {
    try {
      // Reads the playing track from the service playlist at its current position; any failure,
      // including no service, an empty playlist or a bad index, lands in the catch.
      currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);

      // Duration is in milliseconds, so the seek bar range and the service play position share
      // that unit.
      currentTrackProgressBar.setMax((int) currentTrack.getDuration());
      currentTrackProgressBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION);

      Uri sArtworkUri = Uri
          .parse("content://media/external/audio/albumart");
      Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri,
          currentTrack.getAlbumId());

      Bitmap bitmap = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
      if (bitmap == null) {
        bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
      }
      currentTrackAlbumArt.setImageBitmap(bitmap);
      currentTrackTitle.setText(currentTrack.getTitle());
      currentTrackArtist.setText(currentTrack.getArtist());
      // The bar and button take the colours stored on the track, not the activity theme.
      setTheme(currentTrack);

      if (!neXPlayerService.isTrackPaused)
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
      else
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));

    } catch (Exception e) {
      // Any failure leaves the mini player hidden instead of showing stale or empty fields.
      currentTrackViewContainer.setVisibility(View.GONE);
    }
  }

  private void setTheme(Track newTrack) {
    // SRC_IN replaces the drawable's colour with theme colour 2 while keeping its shape, for both
    // the track and the thumb.
    currentTrackProgressBar.getProgressDrawable().setColorFilter(newTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
    currentTrackProgressBar.getThumb().setColorFilter(newTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
    btnPlayPause.setBackgroundTintList(ColorStateList.valueOf((newTrack.getThemeColor3())));
  }

  private void setListeners() {
    appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
      @Override
      public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The scrollable distance is the app bar height minus the part that stays pinned, the
        // action bar plus the status bar.
        int totalScroll = (appBarLayout.getHeight() - (NeX.getActionBarHeight(ActivityAlbum.this) + NeX.getStatusBarHeight(ActivityAlbum.this)));
        // verticalOffset is zero or negative, so it is negated and clamped to 0 to totalScroll;
        // with totalScroll 460 and offset -230, currentScroll is 230 and percentage 0.5.
        int currentScroll = Math.min(Math.max(verticalOffset * (-1), 0), totalScroll);
        float percentage = (float) currentScroll / (float) totalScroll;
        // At percentage 0.5 the art alpha is (int) 127.5 = 127 and the overlay is at half opacity,
        // while the divider fades in by the same fraction.
        albumArt.setImageAlpha((int) ((1 - percentage) * 255));
        albumArtOverlay.setAlpha(1 - percentage);
        divider.setAlpha(percentage);
        // The collapsing title fades only during action mode so it doesn't show through the action
        // mode bar; otherwise it is kept fully opaque.
        if (isInActionMode)
          collapsingToolbar.setAlpha(1 - percentage);
        else
          collapsingToolbar.setAlpha(1);
      }
    });

    currentTrackAlbumArt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent nowPlaying = new Intent(v.getContext(), ActivityPlayer.class);
        // Opens the full player for the current track; currentTrack is only set once the service
        // has a playlist, and the mini player is hidden until then.
        nowPlaying.putExtra("albumId", currentTrack.getAlbumId());
        startActivity(nowPlaying);
      }
    });

    btnPlayPause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Nothing happens until the service is bound; when it runs, the tap flips between play and
        // pause and swaps the icon to match.
        if (isServiceConnected) {
          if (neXPlayerService.isServiceRunning) {
            if (neXPlayerService.isTrackPaused) {
              neXPlayerService.playCurrentTrack();
              btnPlayPause.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.btn_pause));
            } else {
              neXPlayerService.pauseCurrentTrack();
              btnPlayPause.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.btn_play));
            }
          } else {
            // When the service is not running but has saved playback details, it is started with
            // "playSaved" set to 1 to resume them; otherwise the tap does nothing.
            if (neXPlayerService.isSavedTrackDetailsLoaded) {
              Intent resumePlaylist = new Intent(ActivityAlbum.this, NeXPlayerService.class);
              resumePlaylist.putExtra("playSaved", 1);
              // Android 8.0 and later require startForegroundService to start a service meant to
              // run in the foreground.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ActivityAlbum.this.startForegroundService(resumePlaylist);
              } else {
                startService(resumePlaylist);
              }
            }
          }
        }
      }
    });

    btnPrevious.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isServiceConnected) {
          if (neXPlayerService.isServiceRunning) {
            // Buttons do nothing until the service is bound and running.
            neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
          }
        }
      }
    });

    btnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Like previous, next only acts when the service is bound and running; the track change
        // comes back through onChangeTrack.
        if (isServiceConnected) {
          if (neXPlayerService.isServiceRunning) {
            neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
          }
        }
      }
    });

    currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seek, int i, boolean b) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar seek) {
        // Stops the service's periodic progress updates while the user drags, so they don't move
        // the thumb under the finger.
        if (isServiceConnected) {
          if (neXPlayerService.isServiceRunning) {
            if (neXPlayerService.ProgressBarHandler != null) {
              neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
            }
          }
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seek) {
        if (isServiceConnected) {
          if (neXPlayerService.isServiceRunning) {
            if (neXPlayerService.ProgressBarHandler != null) {
              neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
              // The progress is a position in milliseconds because the max was set to the track
              // duration, so it can go straight to seekTo.
              int progress = seek.getProgress();
              neXPlayerService.NeXPlayer.seekTo(progress);
              // Reposting the update task resumes progress broadcasts from the new position.
              neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);
            }
          }
        }
      }
    });
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only loader id 4 is known here; any other id gets no loader.
    if (id == 4) {
      Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // Keeps only MediaStore rows flagged as music that belong to this album; the id is
      // concatenated into the selection as a number.
      final String where = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;
      // A null projection returns all columns, and rows are ordered by the track number column
      // ascending.
      return new CursorLoader(
          this, uri, null, where, null, "track ASC");
    }
    return null;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // A fresh list is built on each load, so a reload after a tag edit replaces the old tracks
    // rather than adding to them.
    tracks = new ArrayList<>();
    if (cursor.getCount() > 0) {
      // Moving to -1 first makes the moveToNext loop start at the first row even if the cursor was
      // read before.
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {

        Track track = new Track();
        final long trackId = cursor
            .getLong(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        final long trackAlbumId = cursor
            .getLong(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

        String trackNo = cursor
            .getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
        String title = cursor
            .getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        final long artistId = cursor
            .getLong(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
        // artist, albumName and albumYear are fields, so after the loop they hold the values of
        // the last row, which the header then shows.
        artist = cursor
            .getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        albumName = cursor
            .getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        final long duration = cursor
            .getLong(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        String path = cursor
            .getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        albumYear = cursor
            .getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityAlbum.this);
        // Per-track theme colours are stored in preferences under keys built from the track id,
        // such as "42_c1" for id 42; missing keys fall back to app colours.
        int color1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(ActivityAlbum.this, R.color.colorAccent));
        int color2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(ActivityAlbum.this, R.color.white));
        int color3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(ActivityAlbum.this, R.color.visualizer_default));

        track.setId(trackId);
        track.setAlbumId(trackAlbumId);
        track.setTrack_no_in_album(trackNo);
        track.setTitle(title);
        track.setAlbum(albumName);
        track.setArtistId(artistId);
        track.setArtist(artist);
        track.setDuration(duration);
        track.setPath(path);
        track.setThemeColor1(color1);
        track.setThemeColor2(color2);
        track.setThemeColor3(color3);
        tracks.add(track);
      }
    }
    // The cursor is closed once the Track objects are built; nothing reads from it afterwards.
    cursor.close();

    if (tracks.size() == 0) {
      Toast.makeText(ActivityAlbum.this, "No tracks available", Toast.LENGTH_SHORT).show();
      ActivityAlbum.this.finish();
    } else {
      collapsingToolbar.setTitle(albumName);
      if (albumYear != null) {
        collapsingToolbar.setSubtitle(artist + " | " + ((albumYear != null) ? albumYear + " | " : "") + getTotalAlbumDuration(tracks));
      } else {
        collapsingToolbar.setSubtitle(artist + " | " + getTotalAlbumDuration(tracks));
      }

      // Builds the adapter over the new list; the service is attached now if already bound,
      // otherwise later.
      adapter = new AlbumTracksRecyclerViewAdapter(tracks, ActivityAlbum.this, multiSelector, multiSelectorCallback);
      if (isServiceConnected)
        adapter.setNeXPlayerService(neXPlayerService);

      rv.setAdapter(adapter);
      // Destroying the loader means the next initLoader(4) from onTrackInfoUpdated creates a new
      // loader and runs a fresh query instead of reusing this one.
      getLoaderManager().destroyLoader(4);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  /**
   * Sums the track durations in milliseconds and formats the total with the shared timer helper;
   * an empty list gives a total of 0.
   */
  private String getTotalAlbumDuration(ArrayList<Track> tracks) {
    long total = 0;
    for (int i = 0; i < tracks.size(); i++) {
      total += tracks.get(i).getDuration();
    }
    return NeX.milliSecondsToTimer(total);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redraws the current track's row on return, as playback may have changed while the activity
    // was hidden.
    if (adapter != null && currentTrack != null) {
      adapter.notifyItemChanged(adapter.getItemPosition(currentTrack.getId()));
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent serviceIntent = new Intent(ActivityAlbum.this, NeXPlayerService.class);
    // BIND_AUTO_CREATE creates the service if it is not running; the connection is reported
    // through onServiceConnected.
    bindService(serviceIntent, ActivityAlbum.this, BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Unbinds only when bound; the flag is cleared so later handlers stop touching the service.
    if (isServiceConnected) {
      unbindService(this);
      isServiceConnected = false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_album, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();

    // Each action is tested with a separate if and every path falls through to super, which gets
    // the item too.
    if (id == android.R.id.home)
      finish();

    if (id == R.id.action_search) {
      startActivity(new Intent(ActivityAlbum.this, ActivitySearch.class));
    }

    if (id == R.id.actionPlay) {
      NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, false);
    }

    if (id == R.id.actionShufflePlay) {
      NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, true);
    }

    if (id == R.id.actionAddToQueue) {
      NeX.addTrackListToQueue(this, neXPlayerService, tracks);
    }

    if (id == R.id.actionAdd) {
      NeX.addToPlaylistDialog(this, tracks, "Album");
    }

    if (id == R.id.actionGoToArtist) {
      // Uses the first track as the album's artist reference.
      NeX.goToArtist(this, tracks.get(0));
    }

    if (id == R.id.actionSend) {
      NeX.shareTracks(this, tracks);
    }

    if (id== R.id.actionDelete) {

      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyAlertDialog3));
      builder.setTitle("Delete Album?")
          .setMessage("Are you sure you want to permanently delete this album?")
          .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The "album" label and this activity as listener route the results back through the
              // deletion callbacks or onActivityResult.
              NeX.deleteTracks(ActivityAlbum.this, neXPlayerService, tracks, ActivityAlbum.this, "album");
              dialog.dismiss();
            }
          }).setNegativeButton("No", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      AlertDialog alertDialog = builder.create();
      alertDialog.show();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 557: single track delete, 556: multiple track delete, 558: tag editor
    if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
      // When the system grants access to the file, the pending single delete continues without
      // another access check; on refusal only a toast is shown.
      if (resultCode == RESULT_OK) {
        try {
          NeX.deleteTrackWithoutAccessCheck(this);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
      } else {
        Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
      }
    }
    if (requestCode == NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {

        // Completes the pending multi-track delete after the user granted access.
        NeX.deleteTracksWithoutAccessCheck(this);

      } else {
        Toast.makeText(this, "Access to files not granted", Toast.LENGTH_SHORT).show();
      }
    }
    if (requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        // After edit access is granted, the tag editor opens for the pending track; saved changes
        // come back through onTrackInfoUpdated.
        NeX.openTagEditor(this);
      } else {
        Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onChangeTrack(Track newTrack, int from) {

    // A null track keeps the previous current track, while the rows and mini player are still
    // refreshed.
    if (newTrack != null) {
      currentTrack = newTrack;
    }

    if (isServiceConnected) {
      if (adapter != null) {
        adapter.setNeXPlayerService(neXPlayerService);
        // For changes made by the user picking a row, the per-row refresh is skipped; otherwise
        // the rows of the new and previous track ids are redrawn so the highlight moves.
        if (from != NeXPlayerService.FROM_USER_SELECTION) {
          for (int i = 0; i < adapter.getItemCount(); i++) {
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
      // When a track change arrives while unbound, the service is bound again and
      // onServiceConnected then updates the UI.
      Intent serviceIntent = new Intent(ActivityAlbum.this, NeXPlayerService.class);
      bindService(serviceIntent, ActivityAlbum.this, BIND_AUTO_CREATE);
    }


  }

  @Override
  public void onPlayTrack() {
    btnPlayPause.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.btn_pause));
  }

  @Override
  public void onPauseTrack() {
    btnPlayPause.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.btn_play));

  }

  @Override
  public void onStopTrack() {
    btnPlayPause.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.btn_play));
  }

  @Override
  public void onUpdateTrackProgress(int progress) {
    // Progress broadcasts can arrive at any time after the receiver is registered, hence the null
    // check on the bar.
    if (currentTrackProgressBar != null) {
      currentTrackProgressBar.setProgress(progress);
    }
  }

  @Override
  public void onTrackDeleted(Track trackDeleted) {
    // The deleted track is removed from both the activity list and the adapter, and the subtitle
    // is rebuilt so the total time excludes it.
    if (tracks.contains(trackDeleted) && adapter != null) {
      tracks.remove(trackDeleted);
      adapter.removeTrack(trackDeleted);
      adapter.notifyDataSetChanged();
      if (albumYear != null) {
        collapsingToolbar.setSubtitle(artist + " | " + ((albumYear != null) ? albumYear + " | " : "") + getTotalAlbumDuration(tracks));
      } else {
        collapsingToolbar.setSubtitle(artist + " | " + getTotalAlbumDuration(tracks));
      }
    }
    // When the last track of the album is gone the activity closes.
    if (adapter.getItemCount() == 0) {
      Toast.makeText(ActivityAlbum.this, "No tracks available", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override
  public void onMultipleTracksDeleted(ArrayList<Track> trackList) {
    boolean changed = false;
    // Each deleted track that belongs to this album is dropped from both lists; tracks from other
    // albums are ignored.
    for (Track track : trackList) {
      if (tracks.contains(track)) {
        tracks.remove(track);
        adapter.removeTrack(track);
        changed = true;
      }
    }
    // The list and subtitle refresh once after the loop, and only when at least one track of this
    // album was removed.
    if (changed && adapter != null) {
      adapter.notifyDataSetChanged();
      if (albumYear != null) {
        collapsingToolbar.setSubtitle(artist + " | " + ((albumYear != null) ? albumYear + " | " : "") + getTotalAlbumDuration(tracks));
      } else {
        collapsingToolbar.setSubtitle(artist + " | " + getTotalAlbumDuration(tracks));
      }
    }
    if (adapter.getItemCount() == 0) {
      Toast.makeText(ActivityAlbum.this, "No tracks available", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override
  public void onTrackInfoUpdated(Track updatedTrack) {
    // The mini player is refreshed only when the edited track is the one playing; the album list
    // is reloaded in every case.
    if (neXPlayerService.TRACK_ID == updatedTrack.getId()) {
      currentTrack = updatedTrack;
      currentTrackTitle.setText(currentTrack.getTitle());
      currentTrackArtist.setText(currentTrack.getArtist());
      setTheme(currentTrack);
    }
    // Reloads from MediaStore even on the JSON path, so tag edits show up in the list and header.
    loadAlbumTracks(true);
  }

  @Override
  public void onDestroyPlayer() {
    cleanUp();
  }

  private void cleanUp() {
    // Redraws every row so none keeps the playing highlight once the player is gone.
    for (int i = 0; i < adapter.getItemCount(); i++) {
      adapter.notifyItemChanged(i);
    }
    btnPlayPause.setImageDrawable(ContextCompat.getDrawable(ActivityAlbum.this, R.drawable.btn_play));
    // Unbinds so the destroyed player isn't held; updateUI then only logs that the service is not
    // connected.
    if (isServiceConnected) {
      unbindService(this);
      isServiceConnected = false;
    }
    updateUI();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (neXActionBroadcastReceiver != null) {
      // Matches the registration in onCreate; leaving it registered would keep calling back into
      // this destroyed activity.
      unregisterReceiver(neXActionBroadcastReceiver);
      neXActionBroadcastReceiver = null;
    }

    // Dropping bitmaps and adapter references lets the images and list be freed with the activity.
    albumArt.setImageBitmap(null);
    currentTrackAlbumArt.setImageBitmap(null);
    playerBG.setImageBitmap(null);
    neXPlayerService = null;
    rv.setAdapter(null);
    adapter = null;
  }

  @Override
  public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    // The binder is local to this process, so casting it gives direct access to the service object
    // and its public fields.
    binder = (NeXPlayerService.MyBinder) iBinder;
    neXPlayerService = binder.getService();
    isServiceConnected = true;

    // A current track exists only when the service is playing or holds saved playback details;
    // otherwise currentTrack stays as it was.
    if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
      currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
    }
    updateUI();
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    isServiceConnected = false;
    // The adapter loses its service reference so rows stop reading playback state from a
    // disconnected service.
    if (adapter != null) {
      if (adapter.getNeXPlayerService() != null) {
        adapter.setNeXPlayerService(null);
      }
    }
  }

  /**
   * Fills the mini player from currentTrack and the service; it runs only when bound and the
   * service is running or has saved details, the same condition under which onServiceConnected set
   * currentTrack.
   */
  private void updateUI() {
    if (isServiceConnected) {
      if (adapter != null) {
        adapter.setNeXPlayerService(neXPlayerService);
      }
      // Without a running service or saved details there is nothing to show, so only a log entry
      // is written.
      if (!neXPlayerService.isServiceRunning && !neXPlayerService.isSavedTrackDetailsLoaded) {
        Log.e(LOG_TAG, "NeX Service not running");
      } else {
        Log.e(LOG_TAG, "NeX Service is running");
        Uri sArtworkUri = Uri
            .parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri,
            currentTrack.getAlbumId());
        loadAlbumArt(albumArtUri);
        currentTrackTitle.setText(currentTrack.getTitle());
        currentTrackArtist.setText(currentTrack.getArtist());
        // The seek bar range is reset to the new track's duration in milliseconds before progress
        // updates for it arrive.
        currentTrackProgressBar.setMax((int) currentTrack.getDuration());
        setTheme(currentTrack);

        if (!neXPlayerService.isServiceRunning && !neXPlayerService.isSavedTrackDetailsLoaded) {
          currentTrackViewContainer.setVisibility(View.GONE);
        } else {
          currentTrackViewContainer.setVisibility(View.VISIBLE);
          // The button shows pause while playing and play while paused.
          if (!neXPlayerService.isTrackPaused)
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
          else
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));

        }
      }
    } else {
      Log.e(LOG_TAG, "NeX Service not connected");
    }
  }

  private void loadAlbumArt(Uri albumArtUri) {
    final Drawable[] layers = new Drawable[2];
    // The image currently shown is captured before the asynchronous load so the new art can
    // cross-fade from it.
    layers[0] = currentTrackAlbumArt.getDrawable();
    ImageLoader.getInstance().loadImage(albumArtUri.toString(), new ImageLoadingListener() {
      @Override
      public void onLoadingStarted(String imageUri, View view) {
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        currentTrackAlbumArt.setImageBitmap(null);
        // On failure a fixed drawable URI is loaded synchronously and shown, then used for the
        // cross-fade as well.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
        currentTrackAlbumArt.setImageBitmap(bitmap);
        setBackgroundsAndTheme(bitmap, layers);
      }

      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        setBackgroundsAndTheme(loadedImage, layers);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        // A cancelled load is retried with the same URI.
        loadAlbumArt(Uri.parse(imageUri));
      }
    });
  }

  private void setBackgroundsAndTheme(Bitmap loadedImage, Drawable[] layers) {
    // TransitionDrawable needs a starting layer, so a black one is used when nothing was shown
    // before.
    if (layers[0] == null) {
      layers[0] = new ColorDrawable(Color.BLACK);
    }
    layers[1] = new BitmapDrawable(this.getResources(), loadedImage);
    try {
      TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
      // The cross-fade from the old image to the new art lasts 100 ms.
      transitionDrawable.startTransition(100);
      currentTrackAlbumArt.setImageDrawable(transitionDrawable);
    } catch (Exception e) {
      e.printStackTrace();
      // If the transition cannot be built or started, the new art is shown directly without a
      // fade.
      currentTrackAlbumArt.setImageBitmap(loadedImage);
    }

  }
}
