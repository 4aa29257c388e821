/*
 * Shows one artist's albums and tracks under a collapsing header image, with a bottom mini player
 * wired to the bound NeXPlayerService. The artist arrives either as a JSON-serialised Artist in
 * the intent, whose own lists are shown directly, or as an id and name, in which case two
 * MediaStore cursor loaders build the lists. The header image comes from disk when already saved;
 * otherwise it comes from an artist search on the Spotify Web API, using a client-credentials
 * token that is fetched or reused from preferences. The service is bound in onStart and released
 * in onStop, onDestroy or when the player is destroyed. Callbacks from NeXActionBroadcastReceiver
 * keep the mini player, the playing-track highlight and the track list in step with playback,
 * deletions and tag edits.
 */
package com.lanlano.nexmusicplayer;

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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.lanlano.nexmusicplayer.adapters.ArtistAlbumsRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.ArtistTracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Artist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.AppActivity;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.wrapper.spotify.Api;
import com.wrapper.spotify.methods.ArtistSearchRequest;
import com.wrapper.spotify.methods.authentication.ClientCredentialsGrantRequest;
import com.wrapper.spotify.models.ClientCredentials;
import com.wrapper.spotify.models.Image;
import com.wrapper.spotify.models.Page;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the service connection that receives the player binder, as the loader callbacks for the
 * two MediaStore queries, and as the receiver's playback listener; all three roles share the
 * fields below.
 */
public class ActivityArtist extends AppActivity implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, NeXActionBroadcastReceiver.NeXPlayerActionListener
{
    private static final String LOG_TAG = "Artist Activity";
    
    /**
     * Set only when the intent carries a parsed Artist; when null, artistId and artistName
     * identify the artist and the lists come from loaders.
     */
    private Artist artist;
    /**
     * The track the mini player shows; filled from the service's play list on connect, from
     * onChangeTrack or from onTrackInfoUpdated, and read by the album-art click and by updateUI.
     */
    private Track currentTrack = null;
    /**
     * Backing list for albumsRv; the album loader replaces it wholesale.
     */
    private ArrayList<Album> albums;
    /**
     * Backing list for tracksRv. Multi-select positions index straight into it, so it must stay in
     * the same order as the adapter's items, which is why deletions remove from both.
     */
    private ArrayList<Track> tracks;

    // Service/Broadcast receivers
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;

    // Views
    private Toolbar toolbar;
    private ActionBar ab;
    private View divider;

    private AppBarLayout appBar;
    private SubtitleCollapsingToolbarLayout collapsingToolbar;

    private TextView sectionTracks, sectionAlbums;
    private ImageView artistImage, currentTrackAlbumArt, playerBG;
    private View artistImageOverlay;
    private RecyclerView.LayoutManager albumsLayoutManager, tracksLayoutManager;
    private RecyclerView albumsRv, tracksRv;

    private RelativeLayout currentTrackViewContainer;
    private TextView currentTrackTitle, currentTrackArtist;
    private ImageView btnPrevious, btnNext;
    private FloatingActionButton btnPlayPause;
    private SeekBar currentTrackProgressBar;

    // Adapters
    private ArtistTracksRecyclerViewAdapter tracksAdapter;
    private ArtistAlbumsRecyclerViewAdapter albumsAdapter;

    // Cursors
    private Cursor loaderCursor;

    // Spotify API
    private Api spotifyApi;

    // NeX Player Service
    private boolean isServiceConnected = false;
    /**
     * binder and neXPlayerService are set in onServiceConnected, and neXPlayerService is cleared
     * to null only in onDestroy; isServiceConnected tells whether the binding is current.
     */
    private NeXPlayerService.MyBinder binder;
    private NeXPlayerService neXPlayerService;

    /**
     * True between creating and destroying the multi-select action mode; the app-bar offset
     * listener reads it to fade the collapsing title while selecting.
     */
    private  boolean isInActionMode = false;

    /**
     * Shared by the tracks adapter and the callback below, which reads the selected positions when
     * an action is chosen.
     */
    private final MultiSelector multiSelector = new MultiSelector();
    private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(multiSelector)
    {
        // Remembers what the select-toggle item did last, so each tap flips between selecting
        // every track and clearing the selection.
        boolean isAllSelected = false;
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            super.onCreateActionMode(mode, menu);

            // menu_multiselect supplies the actions handled in onActionItemClicked.
            getMenuInflater().inflate(R.menu.menu_multiselect, menu);
            isInActionMode = true;

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, final Menu menu)
        {
            // Hides the regular toolbar while the action mode bar is on screen;
            // onDestroyActionMode shows it again.
            toolbar.setVisibility(View.INVISIBLE);

            return super.onPrepareActionMode(actionMode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, final MenuItem item)
        {
            final int id = item.getItemId();
            final List<Integer> selectedPositions = multiSelector.getSelectedPositions();

            if(id == R.id.actionSelectToggle)
            {
                if(isAllSelected)
                {
                    multiSelector.clearSelections();
                    isAllSelected = false;
                    // The icon swaps on each toggle, and the mode stays open because true is
                    // returned before the selection checks below.
                    item.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ab_deselect_all));
                }
                else
                {
                    multiSelector.selectAll(tracksAdapter);
                    isAllSelected = true;
                    item.setIcon(ContextCompat.getDrawable(getBaseContext(), R.drawable.ab_select_all));
                }

                return true;
            }

            // Every action other than the toggle needs a selection; with none, only a toast is
            // shown and the mode stays open.
            if(selectedPositions.size() > 0)
            {
                final ArrayList<Track> selectedTracks = new ArrayList<>();

                // Adapter positions are used directly as indexes into tracks; for example,
                // positions [0, 2] pick the first and third tracks.
                for(Integer position : selectedPositions)
                {
                    selectedTracks.add(tracks.get(position));
                }

                if(id == R.id.actionPlay)
                {
                    // Play hands the selection to the service in selection order, with shuffle
                    // off.
                    NeX.selectAndPlayTrackList(ActivityArtist.this, neXPlayerService, selectedTracks, false);
                }
                else if(id == R.id.actionAddToQueue)
                {
                    NeX.addTrackListToQueue(ActivityArtist.this, neXPlayerService, selectedTracks);
                }
                else if(id == R.id.actionAdd)
                {
                    NeX.addToPlaylistDialog(ActivityArtist.this, selectedTracks, "Selected");
                }
                else if(id == R.id.actionSend)
                {
                    NeX.shareTracks(ActivityArtist.this, selectedTracks);
                }
                else if(id == R.id.actionDelete)
                {
                    // Deletion waits for a confirmation dialog, but the mode is finished below
                    // straight away, so the selectedTracks list captured here is what the dialog's
                    // Yes button deletes.
                    ContextThemeWrapper ctw = new ContextThemeWrapper( ActivityArtist.this, R.style.MyAlertDialog3);

                    AlertDialog.Builder builder = new AlertDialog.Builder( ctw);
                    builder.setTitle( "Delete")
                            .setMessage( "Are you sure you want to permanently delete the selected tracks?" )
                            .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NeX.deleteTracks(ActivityArtist.this, neXPlayerService, selectedTracks, ActivityArtist.this, "selection");
                                }
                            } )
                            .setNegativeButton( "No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

                // Finishing the mode after any selection action triggers onDestroyActionMode,
                // which restores the toolbar and clears isInActionMode.
                if(actionMode != null)
                {
                    actionMode.finish();
                }
            }
            else
            {
                Toast.makeText(ActivityArtist.this, "No Tracks Selected", Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            super.onDestroyActionMode(actionMode);

            toolbar.setVisibility(View.VISIBLE);

            // Clearing this lets the offset listener return to full title alpha on the next
            // scroll.
            isInActionMode = false;
        }
    };

    // System preferences

    private DisplayImageOptions artistImageDisplayOptions;
    /**
     * Default shared preferences. They hold the cached API access token and its expiry time in
     * milliseconds, which onCreate reads and GetAccessToken writes, plus the per-track theme
     * colours read by the track loader.
     */
    private SharedPreferences prefs;

    /**
     * Used only when no Artist object is passed; 0 means no id was supplied, which makes onCreate
     * show an error and finish.
     */
    private long artistId = 0;
    private String artistName = null;
    /**
     * Overwritten for each album row by the album loader, so only the last row's count remains.
     */
    private int noOfSongs = 0;

    /**
     * Sets up views and image options and starts the artist-image lookup, then fills the lists,
     * the mini player, the listeners and the broadcast receiver. The service itself is bound
     * later, in onStart, so everything here runs before neXPlayerService exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();

        if (intent != null)
        {
            Gson gson = new Gson();
            Type type = new TypeToken<Artist>() {}.getType();
            String strArtist = intent.getStringExtra("artist");
            // Gson returns null for a missing artist extra, which selects the id/name path below.
            Artist parsedArtist = gson.fromJson(strArtist, type);

            if (parsedArtist != null)
            {
                artist = gson.fromJson(intent.getStringExtra("artist"), type);
                // The lists come straight from the deserialised Artist and may be null;
                // loadAlbumsAndTracks hides the albums section in that case.
                albums = artist.getAlbums();
                tracks = artist.getTracks();
            }
            else
            {
                // A missing id extra defaults to 0, which is treated as no artist.
                artistId = intent.getLongExtra("id", 0);
                artistName = intent.getStringExtra("name");

                if(artistId == 0)
                {
                    Log.e(LOG_TAG, "Artist is null");
                    Toast.makeText(this, "Error: Artist is null", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
            }
        }

        // Lets the layout draw behind the status bar; the toolbar's top margin below is set to the
        // status bar height so the toolbar sits just under it while the header image fills the
        // area behind.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Set up the toolbar.
        toolbar = findViewById(R.id.toolbar);

        SubtitleCollapsingToolbarLayout.LayoutParams lParams = (SubtitleCollapsingToolbarLayout.LayoutParams) toolbar.getLayoutParams();
        lParams.setMargins(0, NeX.getStatusBarHeight(this), 0, 0);
        toolbar.setLayoutParams(lParams);

        setSupportActionBar(toolbar);
        ab = getSupportActionBar();

        if(ab != null)
        {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        this.appBar = findViewById(R.id.appbar);
        this.collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        sectionAlbums = findViewById(R.id.sectionAlbums);
        sectionTracks = findViewById(R.id.sectionTracks);
        artistImage = findViewById(R.id.artistImage);
        artistImageOverlay = findViewById(R.id.artistImageOverlay);
        divider = findViewById(R.id.divider);
        albumsRv = findViewById(R.id.albumsRv);
        tracksRv = findViewById(R.id.tracksRv);

        playerBG = findViewById(R.id.playerBG);
        currentTrackViewContainer = findViewById(R.id.bottomView);
        currentTrackAlbumArt = findViewById(R.id.currentTrackAlbumArt);
        currentTrackTitle = findViewById(R.id.currentTrackTitle);
        currentTrackArtist = findViewById(R.id.currentTrackArtist);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnNext = findViewById(R.id.btnNext);
        currentTrackProgressBar = findViewById(R.id.currentTrackProgressBar);

        // When started with only an id, the name extra becomes the title.
        collapsingToolbar.setTitle(artist == null ? artistName : artist.getName());
        collapsingToolbar.setSubtitle("");

        albumsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        tracksLayoutManager = new LinearLayoutManager(this);
        albumsRv.setLayoutManager(albumsLayoutManager);
        tracksRv.setLayoutManager(tracksLayoutManager);

        // The image loader singleton must be initialised before any displayImage or loadImageSync
        // call in this activity, including those in initTrack, updateUI and the image callbacks.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // One placeholder covers loading, an empty URI and failure, so the header image view
        // always has something to show.
        artistImageDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_artist_art1) // resource or drawable
                .showImageForEmptyUri(R.drawable.default_artist_art1) // resource or drawable
                .showImageOnFail(R.drawable.default_artist_art1) // resource or drawable
                .cacheOnDisk(true)
                .cacheOnDisk(true)
                .build();

        // The same id chosen here (the Artist's id or the id extra) names the cached file; for
        // example, id 42 gives image_42.png in Files/ArtistImages.
        if(NeX.isArtistImageOnSaved(this, artist == null ? artistId : artist.getId()))
        {
            Log.e(LOG_TAG,"Artist Image is saved on disk");

            File files_dir = getExternalFilesDir("Files/ArtistImages");
            // Created if missing; a failure is only logged, and the loads below then end in the
            // placeholder and the default blur.
            if(!files_dir.exists())
            {
                Log.e(LOG_TAG, "Artist Image files directory doesn't exist");

                if(files_dir.mkdir())
                {
                    Log.e(LOG_TAG, "Artist Image files directory created");
                }
                else
                {
                    Log.e(LOG_TAG, "Failed to  create Artist Image files directory");
                }
            }

            File artistImageFile = new File(files_dir.getPath() + File.separator + "image_" + (artist == null ? artistId : artist.getId()) + ".png");

            // The same file is loaded twice: displayImage fills the header asynchronously, while
            // loadImageSync blocks to get a bitmap for the blurred player background.
            ImageLoader.getInstance().displayImage(Uri.fromFile(artistImageFile).toString(),this.artistImage, artistImageDisplayOptions);

            Bitmap artistImageBitmap = ImageLoader.getInstance().loadImageSync(Uri.fromFile(artistImageFile).toString());
            Bitmap artistImageBlurredBitmap;

            // A null bitmap (missing or unreadable file) falls back to blurring the default artist
            // drawable, so playerBG always receives an image on this branch.
            if(artistImageBitmap != null)
            {
                artistImageBlurredBitmap = BlurBuilder.blur(this, artistImageBitmap);
            }
            else
            {
                artistImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_artist_art1);
                artistImageBlurredBitmap = BlurBuilder.blur(this, artistImageBitmap);
            }

            playerBG.setImageBitmap(artistImageBlurredBitmap);
        }
        else
        {
            Log.e(LOG_TAG,"Artist Image is not saved on disk");

            // Built only on this branch, and GetAccessToken and FetchArtistImage, which both use
            // spotifyApi, are only started after this assignment.
            spotifyApi = Api.builder()
                    .clientId(getResources().getString(R.string.spotify_client_id))
                    .clientSecret(getResources().getString(R.string.spotify_client_secret))
                    .build();

            // Check if the access token is still valid
            long access_token_expiry = prefs.getLong("spotify_access_token_expiry", 0);

            // The stored expiry defaults to 0, so with no saved token the clock is always later
            // and a new token is requested; otherwise the saved token is reused until its expiry
            // passes.
            if(System.currentTimeMillis() > access_token_expiry)
            {
                // Get new access token and fetch artist image
                new GetAccessToken().execute();
            }
            else
            {
                // Use the saved access token to fetch the artist image
                spotifyApi.setAccessToken(prefs.getString("spotify_access_token", null));
                new FetchArtistImage(artist == null ? artistName : artist.getName()).execute();
            }
        }

        // A null artist means only the id was given, so the lists must come from MediaStore
        // loaders; otherwise the Artist's own lists are shown.
        loadAlbumsAndTracks(artist == null);

        currentTrackTitle.setSelected(true);
        currentTrackArtist.setSelected(true);

        // Fill the current track view with data from the service
        initTrack();

        // Listeners
        setListeners();

        // Set up broadcast receiver
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);

        // Register broadcast receiver
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);
    }

    /**
     * With loader true, starts loader 0 (albums) and loader 1 (tracks), whose results arrive in
     * onLoadFinished. Otherwise it builds both adapters from the lists taken from the Artist
     * extra, following the same empty-list rules as onLoadFinished.
     */
    private void loadAlbumsAndTracks(boolean loader)
    {
        if(loader)
        {
            getLoaderManager().initLoader(0, null, ActivityArtist.this);
            getLoaderManager().initLoader(1, null, ActivityArtist.this);
        }
        else
        {
            if(albums != null)
            {
                // An empty album list hides the section header; otherwise the count goes into the
                // header, so 3 albums gives "Albums (3)".
                if(albums.size() == 0)
                {
                    sectionAlbums.setVisibility(View.GONE);
                }
                else
                {
                    sectionAlbums.setText(String.format(Locale.getDefault(), "Albums (%s)", albums.size()));
                }

                albumsAdapter = new ArtistAlbumsRecyclerViewAdapter(albums, this);
                albumsRv.setAdapter(albumsAdapter);
            }
            else
            {
                sectionAlbums.setVisibility(View.GONE);
            }

            if(tracks != null)
            {
                // An artist with no tracks closes the screen with a toast.
                if(tracks.size() == 0)
                {
                    Toast.makeText(this, "No tracks available", Toast.LENGTH_SHORT).show();
                    this.finish();
                }
                else
                {
                    sectionTracks.setText(String.format(Locale.getDefault(), "Tracks (%s)", tracks.size()));

                    tracksAdapter = new ArtistTracksRecyclerViewAdapter(tracks, this, multiSelector, multiSelectorCallback);
                    tracksRv.setAdapter(tracksAdapter);

                    // If the service bound before this adapter existed, the adapter gets the
                    // service now so it can mark the playing track; updateUI does the same when
                    // the binding happens after the adapter is created.
                    if(isServiceConnected && tracksAdapter.getNeXPlayerService() == null)
                    {
                        tracksAdapter.setNeXPlayerService(neXPlayerService);
                    }
                }

            }
        }
    }

    /**
     * Fills the mini player from the service's current play-list entry. It runs from onCreate,
     * before onStart binds the service, so neXPlayerService is still null there and the catch
     * hides the bottom view; updateUI, called once the service connects, makes the view visible
     * again when there is a track to show.
     */
    private void initTrack()
    {
        try
        {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION); // Set current track
            // The seekbar max comes from the track duration and the progress from the service's
            // play position, so both are in the same units.
            currentTrackProgressBar.setMax((int) currentTrack.getDuration()); // Set max duration for seekbar
            currentTrackProgressBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION); // Set progress for saved player

            Uri album_art_uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), currentTrack.getAlbumId());
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(album_art_uri.toString());
            // Album art falls back to a bundled drawable when the MediaStore has none for this
            // album.
            if(bitmap == null)
            {
                bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
            }
            currentTrackAlbumArt.setImageBitmap(bitmap);
            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());

            // Set theme for player and track adapter
            setTheme(currentTrack);

            if (!neXPlayerService.isTrackPaused)
            {
                this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_pause));
            }
            else
            {
                this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_play));
            }
        }
        catch(Exception e)
        {
            currentTrackViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the seekbar with the track's second theme colour and the play/pause button background
     * with the third; the track loader fills these colours from per-track preference keys.
     */
    private void setTheme(Track currentTrack)
    {
        currentTrackProgressBar.getProgressDrawable().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        currentTrackProgressBar.getThumb().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);

        btnPlayPause.setBackgroundTintList(ColorStateList.valueOf(currentTrack.getThemeColor3()));
    }

    private void setListeners()
    {
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // maxScroll is how far the bar can collapse before only the toolbar and status bar
                // remain. The offset is clamped to 0..maxScroll and turned into a 0..1 fraction.
                // For example, a height of 800 with a toolbar of 56 and a status bar of 24 gives
                // maxScroll 720; an offset of -360 then gives 0.5, so image alpha 127, overlay
                // alpha 0.5 and divider alpha 0.5.
                int maxScroll = appBarLayout.getHeight() - (NeX.getActionBarHeight(ActivityArtist.this) + NeX.getStatusBarHeight(ActivityArtist.this));
                float percentage = (float) Math.min(Math.max(verticalOffset*-1, 0), maxScroll) / maxScroll;

                artistImage.setImageAlpha((int) (255 * (1-percentage)));
                artistImageOverlay.setAlpha(1-percentage);
                divider.setAlpha(percentage);

                // The title fades with the collapse only during multi-select; otherwise it stays
                // fully opaque.
                if (isInActionMode) {
                    collapsingToolbar.setAlpha(1-percentage);
                } else {
                    collapsingToolbar.setAlpha(1);
                }
            }
        });

        currentTrackAlbumArt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads currentTrack for the artist id, so it depends on a track having been set
                // from the service.
                Intent playerIntent = new Intent(v.getContext(), ActivityPlayer.class);
                playerIntent.putExtra("artistId", currentTrack.getArtistId());
                startActivity(playerIntent);
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Handles three cases. A running service toggles pause and the icon. A stopped
                // service with saved track details is started with the playSaved extra. Otherwise
                // nothing happens.
                if(isServiceConnected)
                {
                    if (neXPlayerService.isServiceRunning) // If service is currently playing a song
                    {
                        if (neXPlayerService.isTrackPaused) // If song is paused
                        {
                            neXPlayerService.playCurrentTrack(); // Play Current track
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(),R.drawable.btn_pause)); // Show pause button in player
                        }
                        else // If song is playing
                        {
                            neXPlayerService.pauseCurrentTrack(); // Pause Current track
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(),R.drawable.btn_play)); // Show play button in player
                        }
                    }
                    else if(neXPlayerService.isSavedTrackDetailsLoaded)
                    {
                        Intent intent = new Intent(ActivityArtist.this, NeXPlayerService.class);
                        intent.putExtra("playSaved", 1);

                        // From Android O the service is started with startForegroundService;
                        // earlier versions use startService.
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                        {
                            startForegroundService(intent);
                        }
                        else
                        {
                            startService(intent);
                        }
                    }
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(isServiceConnected) {

                    if (neXPlayerService.isServiceRunning) {
                        // Previous and next act only on a running service; FROM_MUSIC_CONTROLLER
                        // tags the request's source for the service.
                        neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                    }
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(isServiceConnected) {

                    if (neXPlayerService.isServiceRunning) {

                        neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                    }
                }
            }
        });

        currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            }

            // The service's progress task is removed while the user drags, so its updates do not
            // move the thumb under the finger.
            public void onStartTrackingTouch(SeekBar seekBar) {

                if(isServiceConnected) {

                    if (neXPlayerService.isServiceRunning) {

                        if (neXPlayerService.ProgressBarHandler != null)
                            neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask); //stop handler
                    }
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

                if(isServiceConnected) {

                    if (neXPlayerService.isServiceRunning) {

                        // On release, the player seeks to the thumb position and the progress task
                        // is posted again; removing the task first keeps a single copy queued.
                        if (neXPlayerService.ProgressBarHandler != null) {
                            neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);

                            neXPlayerService.NeXPlayer.seekTo(seekBar.getProgress());
                            neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loader 0 queries albums and loader 1 queries music tracks for artistId, with the id written
     * into the selection string; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if(id == 0)
        {
            Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String selection = "artist_id = " + artistId;
            // Albums sort case-insensitively by title; tracks below sort by album name, so each
            // album's tracks sit together.
            String sort = "LOWER(album)" + " ASC";

            return new CursorLoader(this, uri, null, selection, null, sort);

        }

        if(id == 1)
        {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // is_music != 0 leaves out audio that the MediaStore does not flag as music.
            String selection = "is_music != 0 AND artist_id = " + artistId;
            String sort = MediaStore.Audio.Albums.ALBUM + " ASC";

            return new CursorLoader(this, uri, null, selection, null, sort);
        }

        return null;
    }

    /**
     * Rebuilds albums or tracks from the delivered cursor and replaces that list's adapter, then
     * destroys the loader so each query is delivered only once.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        loaderCursor = cursor;
        // ALBUMS
        if(loader.getId() == 0)
        {
            albums = new ArrayList<>();

            if (loaderCursor.getCount() > 0)
            {
                // Rewinding to -1 makes the first moveToNext land on row 0, even if the cursor was
                // read before.
                loaderCursor.moveToPosition(-1);
                while (loaderCursor.moveToNext())
                {
                    Album album = new Album();

                    String name = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    String artist = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
                    noOfSongs = loaderCursor.getInt(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                    long id = loaderCursor.getLong(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                    int year = loaderCursor.getInt(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.LAST_YEAR));

                    album.setName(name);
                    album.setArtist(artist);
                    album.setAlbumId(id);
                    album.setYear(year);

                    albums.add(album);
                }
            }

            if(albums.size() == 0)
            {
                sectionAlbums.setVisibility(View.GONE);
            }
            else
            {
                sectionAlbums.setText(String.format(Locale.getDefault(), "Albums (%s)", albums.size()));
            }

            albumsAdapter = new ArtistAlbumsRecyclerViewAdapter(albums, this);
            albumsRv.setAdapter(albumsAdapter);
        }

        // TRACKS
        if(loader.getId() == 1)
        {
            tracks = new ArrayList<>();

            if (loaderCursor.getCount() > 0)
            {
                loaderCursor.moveToPosition(-1);
                while (loaderCursor.moveToNext())
                {
                    Track track = new Track();

                    // Get Track details
                    long id = loaderCursor.getLong(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    long album_id = loaderCursor.getLong(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    String track_no = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                    String title = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String artist = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    long artist_id = loaderCursor.getLong(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                    String album = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    long duration = loaderCursor.getLong(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String path = loaderCursor.getString(loaderCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    // Retrieve Track data from preferences
                    SharedPreferences track_details = PreferenceManager.getDefaultSharedPreferences(this);

                    // Get Theme details
                    int themeColor1, themeColor2, themeColor3;
                    // Per-track theme colours are stored under keys built from the track id; for
                    // example, id 57 uses 57_c1, 57_c2 and 57_c3. Missing keys fall back to the
                    // accent, white and visualizer-default colours.
                    themeColor1 = track_details.getInt(id + "_c1", ContextCompat.getColor(this, R.color.colorAccent));
                    themeColor2 = track_details.getInt(id + "_c2", ContextCompat.getColor(this, R.color.white));
                    themeColor3 = track_details.getInt(id + "_c3", ContextCompat.getColor(this, R.color.visualizer_default));

                    track.setId(id);
                    track.setAlbumId(album_id);
                    track.setTrack_no_in_album(track_no);
                    track.setTitle(title);
                    track.setAlbum(album);
                    track.setArtist(artist);
                    track.setArtistId(artist_id);
                    track.setDuration(duration);
                    track.setPath(path);
                    track.setThemeColor1(themeColor1);
                    track.setThemeColor2(themeColor2);
                    track.setThemeColor3(themeColor3);

                    tracks.add(track);
                }
            }

            // Same rule as the extra path: no tracks finishes the activity; otherwise the header
            // count and a fresh adapter are set.
            if(tracks.size() == 0)
            {
                Toast.makeText(this, "No tracks available", Toast.LENGTH_SHORT).show();
                this.finish();
            }
            else
            {
                sectionTracks.setText(String.format(Locale.getDefault(), "Tracks (%s)", tracks.size()));

                tracksAdapter = new ArtistTracksRecyclerViewAdapter(tracks, this, multiSelector, multiSelectorCallback);
                tracksRv.setAdapter(tracksAdapter);

                if(isServiceConnected && tracksAdapter.getNeXPlayerService() == null)
                {
                    tracksAdapter.setNeXPlayerService(neXPlayerService);
                }
            }
        }

        // Destroying each loader after its first delivery means later MediaStore changes do not
        // re-run the query or replace the lists that the deletion callbacks edit in place. The
        // cursor is needed only until its rows are copied.
        if(loader.getId() == 0)
            getLoaderManager().destroyLoader(0);

        if(loader.getId() == 1)
            getLoaderManager().destroyLoader(1);

    }

    /**
     * Nothing to release here, because the rows were already copied into lists in onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Redraws the row of the current track so its playing highlight matches the service after
        // returning to this screen.
        if(tracksAdapter != null && currentTrack != null)
            tracksAdapter.notifyItemChanged(tracksAdapter.getItemPosition(currentTrack.getId()));
            
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // BIND_AUTO_CREATE creates the service if needed; the binder arrives in
        // onServiceConnected, and the matching unbind is in onStop.
        Intent intent = new Intent(this, NeXPlayerService.class);

        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Guarded by the flag because unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if(isServiceConnected)
        {
            unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_artist, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // These handlers act on the whole tracks list; they are separate ifs, but only the one
        // matching the item id runs.
        if(id == android.R.id.home)
        {
            this.finish();
        }

        if(id == R.id.action_search)
        {
            Intent searchIntent = new Intent(this, ActivitySearch.class);
            startActivity(searchIntent);
        }

        if(id == R.id.actionPlay)
        {
            NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, false);
        }

        if(id == R.id.actionShufflePlay)
        {
            NeX.selectAndPlayTrackList(this, neXPlayerService, tracks, true);
        }

        if(id == R.id.actionAddToQueue)
        {
            NeX.addTrackListToQueue(this, neXPlayerService, tracks);
        }

        if(id == R.id.actionAdd)
        {
            NeX.addToPlaylistDialog(this, this.tracks, "Artist");
        }

        if(id == R.id.actionSend)
        {
            NeX.shareTracks(this, tracks);
        }

        // The confirmation prompt names the artist from the first track, and Yes passes the entire
        // tracks list to NeX.deleteTracks.
        if(id == R.id.actionDelete)
        {
            ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.MyAlertDialog3);
            AlertDialog.Builder builder = new AlertDialog.Builder( ctw);
            builder.setTitle( "Delete")
                    .setMessage( "Are you sure you want to permanently delete all tracks by '" + tracks.get(0).getArtist() + "'?" )
                    .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            NeX.deleteTracks(ActivityArtist.this, neXPlayerService, tracks, ActivityArtist.this, "artist");
                        }
                    } )
                    .setNegativeButton( "No", new DialogInterface.OnClickListener() {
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
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) 
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        
        // Handles the results of the platform's file-access requests: on approval the matching NeX
        // follow-up runs for a single delete, a multi-delete or a tag edit; a refusal only shows a
        // toast.
        if (requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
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
                NeX.deleteTracksWithoutAccessCheck(this);
            } else {
                Toast.makeText(this, "Access to files not granted", Toast.LENGTH_SHORT).show();
            }
        }

        if (requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                NeX.openTagEditor(this);
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores the service from the binder and takes the current track when the service is playing
     * or has loaded saved details, then refreshes the UI. currentTrack must be set in that case
     * before updateUI reads it.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;

        if(neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)
        {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
        }
        updateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Only the flag and the adapter's reference are cleared; neXPlayerService keeps its last
        // value until onDestroy.
        isServiceConnected = false;

        if(tracksAdapter != null)
        {
            if(tracksAdapter.getNeXPlayerService() != null)
                tracksAdapter.setNeXPlayerService(null);
        }
    }

    /**
     * A null track keeps the previous currentTrack. When bound, the adapter gets the service and
     * updateUI refreshes the mini player. When not bound, binding again brings the UI up to date
     * through onServiceConnected.
     */
    @Override
    public void onChangeTrack(Track track, int changeReason)
    {
        if(track != null)
        {
            currentTrack = track;
        }

        if(isServiceConnected)
        {
            // Update playing song highlighting on adapters
            if(tracksAdapter != null)
            {
                tracksAdapter.setNeXPlayerService(neXPlayerService);

                if(changeReason != NeXPlayerService.FROM_USER_SELECTION)// next or previous
                {
                    // Redraws only rows whose id matches the new or the previous track id; for
                    // example, with 200 tracks all 200 ids are checked but usually two rows
                    // change.
                    for(int i=0; i<tracksAdapter.getItemCount(); i++)
                    {
                        if(tracksAdapter.getItemId(i) == neXPlayerService.TRACK_ID || tracksAdapter.getItemId(i) == neXPlayerService.PREVIOUS_TRACK_ID)
                        {
                            tracksAdapter.notifyItemChanged(i);
                        }
                    }
                }
            }

            updateUI();
        }
        else
        {
            Intent serviceIntent = new Intent(this, NeXPlayerService.class);
            bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * The playback broadcasts only swap the button icon; a stop shows the play icon, just like a
     * pause.
     */
    @Override
    public void onPlayTrack()
    {
        this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_pause));
    }

    @Override
    public void onPauseTrack()
    {
        this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_play));
    }

    @Override
    public void onStopTrack()
    {
        this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_play));
    }

    @Override
    public void onUpdateTrackProgress(int position)
    {
        // Progress comes from the service in the same units as the max set from the track
        // duration.
        if(currentTrackProgressBar != null)
            currentTrackProgressBar.setProgress(position); // Update progress bar
    }

    /**
     * Removes the track from both the list and the adapter so that positions used by multi-select
     * keep matching, updates the header count, and closes the screen once no tracks remain.
     */
    @Override
    public void onTrackDeleted(Track track)
    {
        if(tracks.contains(track))
        {
            if(tracksAdapter != null)
            {
                tracks.remove(track);
                tracksAdapter.removeTrack(track);
                tracksAdapter.notifyDataSetChanged();
                sectionTracks.setText(String.format(Locale.getDefault(), "Tracks (%s)", tracks.size()));
            }
        }

        if(tracksAdapter.getItemCount() == 0)
        {
            Toast.makeText(this, "No tracks available", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks)
    {
        boolean tracksRemoved = false;

        // Each deleted track found here is removed from both the list and the adapter; one
        // notifyDataSetChanged and one header update follow if anything matched, so deleting 3 of
        // 10 leaves "Tracks (7)".
        for(Track track : deletedTracks)
        {
            if(tracks.contains(track))
            {
                tracks.remove(track);
                tracksAdapter.removeTrack(track);
                tracksRemoved = true;
            }
        }

        if(tracksRemoved)
        {
            if(tracksAdapter != null)
            {
                tracksAdapter.notifyDataSetChanged();
                sectionTracks.setText(String.format(Locale.getDefault(), "Tracks (%s)", tracks.size()));
            }
        }

        if(tracksAdapter.getItemCount() == 0)
        {
            Toast.makeText(this, "No tracks available", Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    @Override
    public void onTrackInfoUpdated(Track updatedTrack)
    {
        // The mini player is refreshed only when the edited track is the one the service is
        // playing; the adapter's copy is updated either way.
        if(neXPlayerService.TRACK_ID == updatedTrack.getId())
        {
            // Update player view details
            currentTrack = updatedTrack;
            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());

            // Update player view theme
            setTheme(currentTrack);
        }

        // Update track on the respective adapter
        tracksAdapter.updateTrack(updatedTrack);
    }

    @Override
    public void onDestroyPlayer()
    {
        cleanUp();
    }

    /**
     * Runs when the player is destroyed. It redraws every row to drop the playing highlight,
     * resets the button to play and unbinds, so the updateUI that follows only logs that the
     * service is not connected.
     */
    private void cleanUp()
    {
        // Update all open adapters
        for(int i=0; i<tracksAdapter.getItemCount(); i++)
        {
            tracksAdapter.notifyItemChanged(i);
        }

        // Set state of buttons to default
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(ActivityArtist.this, R.drawable.btn_play));

        // Unbind to service
        if(isServiceConnected)
        {
            unbindService(this);
            isServiceConnected = false;
        }

        updateUI();
    }

    /**
     * Unbinds if still bound, unregisters the receiver registered in onCreate, and drops the
     * bitmaps and adapters so the views stop referencing them.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unbind to service
        if(isServiceConnected)
        {
            unbindService(this);
            isServiceConnected = false;
        }

        // Unregister broadcast receiver
        if(neXActionBroadcastReceiver != null)
        {
            unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }

        // Destroy all images/bitmaps in Activity
        artistImage.setImageBitmap(null);
        currentTrackAlbumArt.setImageBitmap(null);
        playerBG.setImageBitmap(null);

        neXPlayerService = null;
        tracksRv.setAdapter(null);
        albumsRv.setAdapter(null);
        tracksAdapter = null;
        albumsAdapter = null;
    }

    /**
     * Pushes the service to the adapter, loads album art with a crossfade, sets title, artist,
     * seekbar max and theme, then shows the bottom view and picks the play or pause icon from
     * isTrackPaused. It needs currentTrack whenever the service is running or has saved details
     * loaded, and onServiceConnected sets it under that same condition before calling here.
     */
    private void updateUI()
    {
        if(isServiceConnected)
        {
            if(tracksAdapter != null)
            {
                tracksAdapter.setNeXPlayerService(this.neXPlayerService);
            }

            if(neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)
            {
                Log.e(LOG_TAG, "NeX Service is running");

                Uri album_art_uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), currentTrack.getAlbumId());

                // Load album art for current track
                loadAlbumArt(album_art_uri);
                currentTrackTitle.setText(currentTrack.getTitle());
                currentTrackArtist.setText(currentTrack.getArtist());

                // Set max length for progress bar
                currentTrackProgressBar.setMax((int) currentTrack.getDuration());

                // Set theme for player and track adapter
                setTheme(currentTrack);

                if(neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)
                {
                    currentTrackViewContainer.setVisibility(View.VISIBLE);

                    if(neXPlayerService.isTrackPaused)
                    {
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_play));
                    }
                    else
                    {
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.btn_pause));
                    }
                }
                else // If track progress has not been loaded
                {
                    currentTrackViewContainer.setVisibility(View.GONE);
                }
            }
            else // If track progress has not been loaded
            {
                Log.e(LOG_TAG, "NeX Service not running");
            }
        }
        else
        {
            Log.e(LOG_TAG, "NeX Service not connected");
        }

    }

    /**
     * Loads album art asynchronously and crossfades from the image already shown. The two-slot
     * array holds the old drawable in slot 0 and receives the new one in slot 1 inside
     * setBackgroundsAndTheme. A failed load uses the bundled fallback image, and a cancelled load
     * starts again.
     */
    private void loadAlbumArt(Uri album_art_uri)
    {
        final Drawable[] currentBackground = {null, null};
        // Captured before the request starts, so the fade begins from whatever was on screen when
        // it was made.
        currentBackground[0] = currentTrackAlbumArt.getDrawable();

        ImageLoader.getInstance().loadImage(album_art_uri.toString(), new ImageLoadingListener(){
            @Override
            public void onLoadingStarted(String imageUri, View view)
            {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
            {
                currentTrackAlbumArt.setImageBitmap(null);
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                currentTrackAlbumArt.setImageBitmap(bitmap);

                setBackgroundsAndTheme(bitmap, currentBackground);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                setBackgroundsAndTheme(loadedImage, currentBackground);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view)
            {
                // The retry uses imageUri from the callback, which is the same string built from
                // album_art_uri.
                loadAlbumArt(Uri.parse(imageUri));
            }
        });
    }

    /**
     * Builds a two-layer TransitionDrawable from the old and new images and runs a 100 ms fade; if
     * nothing was shown before, the fade starts from black. If the transition cannot be built, the
     * new bitmap is set directly.
     */
    private void setBackgroundsAndTheme(Bitmap loadedImage, Drawable[] currentBackground)
    {
        // Fade from the current album art to the new one
        if(currentBackground[0] == null)    // If current album art is null, start from black
            currentBackground[0] = new ColorDrawable(Color.BLACK);

        currentBackground[1] = new BitmapDrawable(getResources(), loadedImage);

        try
        {
            TransitionDrawable backgroundTransition = new TransitionDrawable(currentBackground);
            backgroundTransition.startTransition(100);
            currentTrackAlbumArt.setImageDrawable(backgroundTransition);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            currentTrackAlbumArt.setImageBitmap(loadedImage);
        }
    }

    /**
     * Shows the fetched image in the header with the shared placeholder options. On completion it
     * passes the bitmap, with the same id used by onCreate's disk lookup, to NeX.saveArtistImage,
     * then blurs it into playerBG; a null bitmap blurs the default drawable instead. A failed load
     * leaves the placeholder and leaves playerBG unchanged.
     */
    private void loadArtistImage(String uri)
    {
        ImageLoader.getInstance().displayImage(uri, artistImage, artistImageDisplayOptions, new ImageLoadingListener(){

            @Override
            public void onLoadingStarted(String imageUri, View view)
            {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                Bitmap artistImageBlurredBitmap;

                if(loadedImage != null)
                {
                    NeX.saveArtistImage(ActivityArtist.this, loadedImage, artist == null ? artistId : artist.getId());
                    artistImageBlurredBitmap = BlurBuilder.blur(ActivityArtist.this, loadedImage);
                }
                else
                {
                    Bitmap artistImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_artist_art1);
                    artistImageBlurredBitmap = BlurBuilder.blur(ActivityArtist.this, artistImageBitmap);
                }

                playerBG.setImageBitmap(artistImageBlurredBitmap);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Shows the bundled default artist image in the header through the same display options.
     */
    private void loadDefaultArtistImage()
    {
        ImageLoader.getInstance().displayImage("drawable://2131230865", artistImage, artistImageDisplayOptions);
    }

    /**
     * Requests a client-credentials token off the main thread. The request is built in
     * onPreExecute on the main thread and the network call runs in doInBackground. onPostExecute
     * then sets the token and starts FetchArtistImage, so on this path the search starts only
     * after a token was obtained.
     */
    private class GetAccessToken extends AsyncTask<String, String, String>
    {
        final String TAG = "GetAccessToken";

        ClientCredentialsGrantRequest request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            request = spotifyApi.clientCredentialsGrant().build();
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                ClientCredentials clientCredentials = request.get();

                String accessToken;
                if(clientCredentials.getAccessToken() != null) {
                    accessToken = clientCredentials.getAccessToken();

                    Log.e(TAG, "Successfully retrieved an access token!");
                    Log.e(TAG, "The access token expires in " + clientCredentials.getExpiresIn() + " seconds");

                    // Save access token and corresponding access token expiry date
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("spotify_access_token", accessToken);
                    // Expiry is stored as an absolute time in milliseconds: a token valid for 3600
                    // seconds and fetched at time T is saved as T + 3,600,000, which onCreate
                    // compares with the clock. commit writes synchronously, here on the worker
                    // thread.
                    editor.putLong("spotify_access_token_expiry", System.currentTimeMillis() + (clientCredentials.getExpiresIn() * 1000));
                    editor.commit();

                    return accessToken;
                }

                // A response without a token and any exception both end as null, which
                // onPostExecute only logs.
                return null;

            } catch (Exception ex) {
                ex.printStackTrace();

                return null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            Log.e(TAG, "Cancelled");
        }

        @Override
        protected void onPostExecute(String accessToken)
        {
            super.onPostExecute(accessToken);

            if(accessToken != null)
            {
                spotifyApi.setAccessToken(accessToken); // set access token
                String artist_name = artist == null ? artistName : artist.getName();
                new FetchArtistImage(artist_name).execute();
            }
            else
            {
                Log.e(TAG, "Failed to get access token");
            }
        }
    }

    /**
     * Searches artists by name and uses the first hit's first image for the header. The name is
     * fixed at construction, and onPostExecute runs on the main thread to choose between
     * loadArtistImage and the default image.
     */
    private class FetchArtistImage extends AsyncTask<String, String, com.wrapper.spotify.models.Artist>
    {
        final String TAG = "FetchArtistImage";

        final String artistName;
        ArtistSearchRequest request;

        FetchArtistImage(String artistName)
        {
            this.artistName = artistName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // At most 10 results for the US market are requested, and only the first is used.
            request = spotifyApi.searchArtists(artistName).market("US").limit(10).build();
        }

        @Override
        protected com.wrapper.spotify.models.Artist doInBackground(String... params) {

            try {

                // Fetch artist
                Page<com.wrapper.spotify.models.Artist> artistSearchResult = request.get();
                List<com.wrapper.spotify.models.Artist> artists = artistSearchResult.getItems();

                // Log results
                System.out.println("I've found " + artistSearchResult.getTotal() + " artists!");
                Log.e(TAG, "Found " + artistSearchResult.getTotal() + " artists");
                for(com.wrapper.spotify.models.Artist a : artists) {
                    Log.e(TAG, a.getName());
                }

                // An empty result list throws here; the exception is caught and null is returned,
                // which leads to the default image.
                return artists.get(0);

            } catch (Exception ex)
            {
                ex.printStackTrace();

                return null;
            }
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();

            Log.e(TAG, "Cancelled");
        }

        @Override
        protected void onPostExecute(com.wrapper.spotify.models.Artist artist)
        {
            super.onPostExecute(artist);
            if(artist != null)
            {
                // An artist with no images also gets the default image, as does a search that
                // returned null.
                if(artist.getImages().size() > 0)
                {
                    // Display artist image
                    Image artistImage = artist.getImages().get(0);
                    loadArtistImage(artistImage.getUrl());
                }
                else
                {
                    // Display default image
                    loadDefaultArtistImage();
                }
            }
            else
            {
                // Display default image
                loadDefaultArtistImage();
            }
        }
    }
}
