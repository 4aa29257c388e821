/*
 * Runs the app's main screen: a navigation drawer, a tabbed library pager or a container for the
 * Queue, Playlists and Genres fragments, and a bottom bar for the current track. onCreate restores
 * the last track from JSON saved in SharedPreferences, and init builds the views and fills the bar
 * through initTrack. onStart binds to NeXPlayerService once audio-read permission is granted, and
 * onStop saves the pager page and the service's player state before unbinding. While bound, the
 * bar's buttons and seek bar act on the service's public fields and methods directly. Broadcast
 * callbacks and updateUI refresh the bar, with album art loaded asynchronously, blurred and
 * crossfaded.
 */
package com.lanlano.nexmusicplayer;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.adapters.MainViewPagerAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.AppActivity;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;
import com.wrapper.spotify.Api;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MainActivity extends AppActivity
        implements ServiceConnection, NavigationView.OnNavigationItemSelectedListener, NeXActionBroadcastReceiver.NeXPlayerActionListener {

    /**
     * Tag for the Log.e calls in the lifecycle methods, the service callbacks and updateUI.
     */
    private static final String LOG_TAG = "Main Activity";
    /**
     * Passed to requestPermissions in onStart and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    //Permission required for Android Pie and below
    private final String[] permissionsRequiredPre10 = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    //Permissions required for Android 10 and above
    private final String[] permissionsRequired10 = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    //Permission required for Android 13 and above
    private final String[] permissionsRequired13 = {
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * The drawer menu; its checked item decides what selectItem shows and whether
     * onPrepareOptionsMenu drops the New Playlist action, and setTheme tints its item background.
     */
    NavigationView navigationView;

    /**
     * Created afresh in each onCreate. selectItem adds each one under a tag the first time it is
     * chosen and after that only hides or shows it; dummyFragment replaces the container's
     * contents whenever Library is chosen.
     */
    Fragment fragmentQueue, fragmentPlaylists, fragmentGenres, dummyFragment;
    /**
     * Installed as the support action bar in init; selectItem changes its title per drawer item.
     */
    public Toolbar toolbar;

    /**
     * Keys read here are "track", "trackPlayPosition", "fragmentPosition" and
     * "spotify_access_token_expiry"; the single editor below writes "fragmentPosition" with commit
     * and "navDrawerCheckedItemId" with apply.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Set in onServiceConnected and cleared in onDestroy; most handlers test isServiceConnected
     * before reading its flags, playlist and progress handler.
     */
    private NeXPlayerService neXPlayerService;
    private boolean isServiceConnected = false;
    private NeXPlayerService.MyBinder binder;

    /**
     * The track shown in the bottom bar, taken from saved JSON, from the service playlist at
     * PLAYLIST_POSITION, or from onChangeTrack and onTrackInfoUpdated.
     */
    private Track currentTrack = null;

    TransitionDrawable albumArtBgCrossfader, albumArtCrossfader;

    /**
     * False at the start of onCreate and true once init has finished, so onStart restores the
     * saved pager page only after the pager exists.
     */
    private boolean isActivityCreated = false;

    /**
     * Delivers player events to the NeXPlayerActionListener callbacks below; registered in
     * onCreate and unregistered in onDestroy.
     */
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;

    //MainActivity Views

    private RelativeLayout parentContainer;
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private ImageView playerBG;
    private ViewPager viewPager;
    private FrameLayout fragmentsContainer;

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    /**
     * The drawer header shows either album art with the track's title and artist or, when no track
     * can be resolved, the app icon container instead.
     */
    private ImageView navHeaderAlbumArtBg;
    private LinearLayout navHeaderAppIconContainer;
    private LinearLayout navHeadertrackDetailsContainer;
    private TextView navHeaderCurrentTrackTitle;
    private TextView navHeaderCurrentTrackArtist;

    private TabLayout tabLayout;

    /**
     * The bottom bar holding art, labels, transport buttons and the seek bar; it is set to GONE
     * whenever the current track cannot be read from the service.
     */
    private RelativeLayout currentTrackViewContainer;
    private ImageView currentTrackAlbumArt;
    private TextView currentTrackTitle;
    private TextView currentTrackArtist;
    private ImageView btnPrevious;
    private FloatingActionButton btnPlayPause;
    private ImageView btnNext;
    private SeekBar currentTrackProgressBar;

    /**
     * Created in init after the first selectItem call, which is why selectItem checks it for null
     * before use.
     */
    private MainViewPagerAdapter viewPagerAdapter;

    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and the receiver are set up first; setContentView and findViews must run
        // before init and initTrack, which dereference every view field.
        super.onCreate(savedInstanceState);

        isActivityCreated = false;

        //Shared Preferences to initialize last saved instance
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        //Register Receiver to receive actions from UI and other components
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        // Registered before setContentView, so a callback can arrive while view fields are still
        // null; onUpdateTrackProgress checks for that.
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);


        //Initialize all fragments
        fragmentQueue = new FragmentQueue();
        fragmentPlaylists = new FragmentPlaylists();
        fragmentGenres = new FragmentGenres();
        dummyFragment = new FragmentDummy();

        setContentView(R.layout.activity_main);
        findViews();

        // Only a saved track string is decoded; without one currentTrack stays null and initTrack
        // falls through to its service branch.
        if (prefs.getString("track", null) != null){
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the Track type at runtime so Gson can build
            // the object from the stored JSON.
            Type type = new TypeToken<Track>(){}.getType();

            currentTrack = gson.fromJson(prefs.getString("track", null), type);

            isActivityCreated = true;
        }

        init();

        Log.e(LOG_TAG, "onCreate");
    }

    /**
     * Builds the window, drawer and pager, then fills the bar, wires the listeners and refreshes
     * the Spotify token; the order matters because initTrack needs the image loader initialised
     * first.
     */
    private void init(){
        //Lets the window be laid out within the entire screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Alpha 76 of 255 dims the content behind an open drawer by about 30 percent black.
        drawer.setScrimColor(Color.argb(76, 0, 0, 0));
        setSupportActionBar(toolbar);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Brings the toolbar's drawer icon in line with whether the drawer is currently open.
        toggle.syncState();
        // A null tint list lets menu icons keep their own drawable colors instead of the default
        // tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        // Runs before viewPagerAdapter exists, so on this first call the Library branch skips
        // calling onResume on a pager page.
        selectItem(R.id.nav_library);

        viewPagerAdapter = new MainViewPagerAdapter(
                getSupportFragmentManager(), this);
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Keeps one page on each side of the visible tab alive, so neighbouring tabs are not
        // rebuilt on each swipe.
        viewPager.setOffscreenPageLimit(1);

        //Restore last open fragment
        viewPager.setCurrentItem(prefs.getInt("fragmentPosition", 0));

        //Set track labels to behave as marquees(scrolling labels) if they are too long to display at the same time.
        currentTrackTitle.setSelected(true);
        currentTrackArtist.setSelected(true);

        // FLAG_LAYOUT_IN_SCREEN lets content run under the status bar, so the header's icon row is
        // pushed down by that bar's height to stay visible.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)navHeaderAppIconContainer.getLayoutParams();
        layoutParams.setMargins(0, NeX.getStatusBarHeight(this), 0,0);
        navHeaderAppIconContainer.setLayoutParams(layoutParams);

        //Set track labels to behave as marquees(scrolling labels) if they are too long to display at the same time.
        navHeaderCurrentTrackTitle.setSelected(true);
        navHeaderCurrentTrackArtist.setSelected(true);

        // The image loader is a process-wide singleton; it must be initialised before the
        // loadImageSync calls in initTrack, and updateUI re-checks isInited before its own loads.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        // Turns off the image loader library's own log output.
        L.writeLogs(false);

        initTrack();

        setListeners();

        isActivityCreated = true;

        // Reaches the network only when the stored expiry time has passed.
        getSpotifyAccessToken();

    }

    /**
     * With a saved track the bar is filled from it and the saved play position; otherwise the
     * track, position and play state come from the service. In onCreate the service is normally
     * not yet bound, so that branch lands in the catch.
     */
    private void initTrack(){
        if (currentTrack != null){
            // Max is set before progress because a SeekBar clamps progress to its current max,
            // which defaults to 100; a saved position of 90000 would otherwise show as 100.
            currentTrackProgressBar.setMax((int)currentTrack.getDuration());
            currentTrackProgressBar.setProgress(prefs.getInt("trackPlayPosition", 0));

            //Load current track's album art into imageview
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, currentTrack.getAlbumId());

            // A blocking decode on the main thread; it returns null when the album has no stored
            // art, which selects the fallback branch.
            Bitmap albumArtBitmap = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
            Bitmap blurredAlbumArt;

            if(albumArtBitmap != null){
                // The blurred copy is used only for the full-screen playerBG; the bar and drawer
                // header get the sharp bitmap.
                blurredAlbumArt = BlurBuilder.blur(this, albumArtBitmap);
            }else{
                //Load generic image for album arts which are unavailable
                albumArtBitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                blurredAlbumArt = BlurBuilder.blur(this, albumArtBitmap);

            }
            currentTrackAlbumArt.setImageBitmap(albumArtBitmap);
            playerBG.setImageBitmap(blurredAlbumArt);

            // Pass album art to navDrawer header
            navHeaderAlbumArtBg.setImageBitmap(albumArtBitmap);

            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());

            navHeaderCurrentTrackTitle.setText(currentTrack.getTitle());
            navHeaderCurrentTrackArtist.setText(currentTrack.getArtist());

            setTheme(currentTrack);
        }
        // When the app is reconnected to the service
        else{
            try{
                // Reads the service's playlist directly; an empty list or an out-of-range position
                // throws and is handled by the catch below.
                currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);

                currentTrackProgressBar.setMax((int)currentTrack.getDuration());
                currentTrackProgressBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION);

                //Load current track's album art into imageview
                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, currentTrack.getAlbumId());

                Bitmap albumArtBitmap = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
                Bitmap blurredAlbumArt;

                if(albumArtBitmap != null){
                    blurredAlbumArt = BlurBuilder.blur(this, albumArtBitmap);
                }else{
                    //Load generic image for album arts which are unavailable
                    albumArtBitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                    blurredAlbumArt = BlurBuilder.blur(this, albumArtBitmap);

                }
                currentTrackAlbumArt.setImageBitmap(albumArtBitmap);
                playerBG.setImageBitmap(blurredAlbumArt);

                // Pass album art to navDrawer header
                navHeaderAlbumArtBg.setImageBitmap(albumArtBitmap);

                currentTrackTitle.setText(currentTrack.getTitle());
                currentTrackArtist.setText(currentTrack.getArtist());

                navHeaderCurrentTrackTitle.setText(currentTrack.getTitle());
                navHeaderCurrentTrackArtist.setText(currentTrack.getArtist());

                setTheme(currentTrack);

                // The button shows the action a tap would take: the pause icon while playing, the
                // play icon while paused.
                if(!neXPlayerService.isTrackPaused){
                    btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
                }else{
                    btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));

                }
            }catch (Exception e){
                // Any failure while reading the service state hides the bar and the header's track
                // details and shows the app icon instead.
                currentTrackViewContainer.setVisibility(View.GONE);
                navHeadertrackDetailsContainer.setVisibility(View.GONE);
                navHeaderAppIconContainer.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Theme color 1 drives the tab indicator and the drawer highlight, color 2 the seek bar
     * progress, and color 3 the play button background.
     */
    private void setTheme(Track track){
        //Apply Theme colors to various views
        tabLayout.setSelectedTabIndicatorColor(track.getThemeColor1());
        // SRC_IN keeps the progress drawable's shape but paints its visible pixels in the track's
        // color.
        currentTrackProgressBar.getProgressDrawable().setColorFilter(track.getThemeColor2(), PorterDuff.Mode.SRC_IN);

        btnPlayPause.setBackgroundTintList(ColorStateList.valueOf(track.getThemeColor3()));

        //Defines accent for current selected item in navDrawer
        ColorDrawable highlight = new ColorDrawable(track.getThemeColor1());
        // Alpha 76 of 255 gives the checked drawer item a faint (about 30 percent) wash of the
        // theme color.
        highlight.setAlpha(76);
        Drawable drawable = highlight.mutate();
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the checked entry must come
        // before the empty set, which matches every state.
        stateListDrawable.addState(new int[] {
                android.R.attr.state_checked
        }, drawable);
        stateListDrawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        navigationView.setItemBackground(stateListDrawable);
    }

    /**
     * Header views are searched inside header view 0 of the NavigationView, since the header is
     * inflated apart from the activity layout.
     */
    private void findViews(){
        parentContainer = findViewById(R.id.parentContainer);
        coordinatorLayout = findViewById(R.id.main_content);
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navView);
        navHeaderAlbumArtBg = navigationView.getHeaderView(0).findViewById(R.id.navHeaderAlbumArtBg);
        navHeaderAppIconContainer = navigationView.getHeaderView(0).findViewById(R.id.navHeaderAppIconContainer);
        navHeadertrackDetailsContainer = navigationView.getHeaderView(0).findViewById(R.id.navHeaderTrackDetailsContainer);
        navHeaderCurrentTrackTitle = navigationView.getHeaderView(0).findViewById(R.id.navHeaderCurrentTrackTitle);
        navHeaderCurrentTrackArtist = navigationView.getHeaderView(0).findViewById(R.id.navHeaderCurrentTrackArtist);
        viewPager = findViewById(R.id.container);
        fragmentsContainer = findViewById(R.id.content);
        tabLayout = findViewById(R.id.tabs);
        playerBG = findViewById(R.id.playerBG);
        currentTrackViewContainer = findViewById(R.id.bottomView);
        currentTrackAlbumArt = findViewById(R.id.currentTrackAlbumArt);
        currentTrackTitle = findViewById(R.id.currentTrackTitle);
        currentTrackArtist = findViewById(R.id.currentTrackArtist);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        btnNext = findViewById(R.id.btnNext);
        currentTrackProgressBar = findViewById(R.id.currentTrackProgressBar);
    }

    private void setListeners(){

        //Open ACTIVITY_PLAYER on clicking album Art
        currentTrackAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ActivityPlayer.class);

                startActivity(intent);
            }
        });

        // While the service plays, the tap toggles play and pause and swaps the icon at once. When
        // only saved details are loaded, the service is started with playSaved set to 1. Nothing
        // happens while unbound.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected){
                    if (neXPlayerService.isServiceRunning){
                        if (neXPlayerService.isTrackPaused){
                            neXPlayerService.playCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.btn_pause));
                        }else{
                            neXPlayerService.pauseCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.btn_play));
                        }
                    }else if (neXPlayerService.isSavedTrackDetailsLoaded){
                        Intent intent = new Intent(MainActivity.this, NeXPlayerService.class);
                        intent.putExtra("playSaved", 1);

                        // From Android O, startForegroundService is used, which requires the
                        // service to call startForeground soon after it starts.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            startForegroundService(intent);
                        else
                            startService(intent);
                    }
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected){
                    // Skipping works both during playback and when only saved track details are
                    // loaded; FROM_MUSIC_CONTROLLER tells the service where the request came from.
                    if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded){
                        neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                    }

                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected){
                    if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded){
                        neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                    }
                }
            }
        });

        currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            // The service's periodic progress task is removed while the thumb is held, so its
            // updates do not pull the thumb away from the finger.
            if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)){
                    if (neXPlayerService.ProgressBarHandler != null)
                        neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);

                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)){

                    // The update task is cancelled again, the player seeks to the thumb position,
                    // and the task is reposted. Progress uses the same units as the duration used
                    // for max: on a track of 180000, releasing at 60000 seeks a third of the way
                    // in.
                    if (neXPlayerService.ProgressBarHandler != null){
                        neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);

                        int progress = seekBar.getProgress();

                        neXPlayerService.NeXPlayer.seekTo(progress);
                        // The service's stored position is kept in step with the seek, since
                        // initTrack reads it when the screen is refilled from the service.
                        neXPlayerService.TRACK_PLAY_POSITION = progress;

                        neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);

                    }
                }
            }
        });
    }

    /**
     * The expiry is compared with the wall clock in milliseconds; with no stored value it defaults
     * to 0, so a token is fetched on first run. The fetch runs through NeX.GetAccessToken with an
     * Api built from string resources.
     */
    private void getSpotifyAccessToken(){
        long accessTokenExpiry = prefs.getLong("spotify_access_token_expiry", 0);

        // True if no access token has been generated yet or the saved one has expired
        if (System.currentTimeMillis() > accessTokenExpiry){
            Api api = Api.builder()
                    .clientId(getResources().getString(R.string.spotify_client_id))
                    .clientSecret(getResources().getString(R.string.spotify_client_secret))
                    .build();

            new NeX.GetAccessToken(this, api).execute();
        }
    }

    /**
     * The list to request depends on API level: media permissions from 33 (TIRAMISU), a three-item
     * list from 29 (Q), and the storage-write list below that.
     */
    @Override
    protected void onStart() {
        String[] permissionsRequired;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissionsRequired = permissionsRequired13;
        else
            permissionsRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? permissionsRequired10 : permissionsRequiredPre10;

        // Only one permission gates binding: READ_MEDIA_AUDIO from API 33, READ_EXTERNAL_STORAGE
        // below it.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);

        // When missing, permissions are requested and binding waits for
        // onRequestPermissionsResult; when granted, the saved page is restored and the service is
        // bound now.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(
                    this, permissionsRequired, PERMISSION_REQUEST_CODE);
        }else{
            if (isActivityCreated && viewPager != null){
                viewPager.setCurrentItem(prefs.getInt("fragmentPosition", 0));
            }

            Intent intent = new Intent(this, NeXPlayerService.class);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through
            // onServiceConnected.
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
        super.onStart();

        Log.e(LOG_TAG, "onStart");

    }

    @Override
    protected void onStop() {
        super.onStop();

        // commit writes synchronously, so the pager page is stored before the activity may be
        // killed in the background.
        if (viewPager != null){
            editor.putInt("fragmentPosition", viewPager.getCurrentItem());
            editor.commit();
        }

        if (neXPlayerService != null){
            neXPlayerService.savePlayerParams();
        }

        // The unbind is guarded by the flag because unbindService throws for a connection that is
        // not bound; clearing the flag makes the button handlers ignore taps until the next bind.
        if (isServiceConnected){
            unbindService(this);
            isServiceConnected = false;
        }

        Log.e(LOG_TAG, "onStop");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.e(LOG_TAG, "Creating Menu");
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.e(LOG_TAG, "Preparing Menu");
        // When Library is checked, the New Playlist action is removed from this menu before it is
        // shown.
        if (navigationView != null){
            if (navigationView.getCheckedItem().getItemId() == R.id.nav_library){
                if (menu.findItem(R.id.actionNewPlaylist) != null)
                    menu.removeItem(menu.findItem(R.id.actionNewPlaylist).getItemId());
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search action opens ActivitySearch; every item is still passed to the superclass.
        if (id == R.id.action_search){
            Intent intent = new Intent(this, ActivitySearch.class);

            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, so Back leaves the activity only when the drawer is
        // already shut.
        if (drawer.isDrawerOpen(Gravity.START)){
            drawer.closeDrawer(Gravity.START);
        }else {
            super.onBackPressed();
        }

    }

    /**
     * Returns false, leaving the checked state to selectItem, which sets it through
     * setCheckedItem.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        selectItem(item.getItemId());

        drawer.closeDrawer(Gravity.START);
        return false;
    }

    /**
     * MainActivity swaps Fragments in the main content view based on which item is selected in the
     * nav drawer.
     * @param itemId ID of menu item that was selected.
     */
    @SuppressWarnings("ConstantConditions")
    private void selectItem(int itemId){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Equalizer and About only launch activities; they are not saved to preferences and do not
        // change which content view is visible.
        navigationView.setCheckedItem(itemId);

        //These items don't have any fragment associated with them, so no need to check them
        if(itemId != R.id.nav_equalizer && itemId != R.id.nav_about) {

            //Save this menu item's ID, so that this item will appear as selected even if the activity
            //is re-created
            editor.putInt("navDrawerCheckedItemId", itemId);
            // apply writes the preference in the background without blocking the UI thread.
            editor.apply();

            //Show fragmentContainer and change title of Toolbar
            if (itemId != R.id.nav_library) {
                // INVISIBLE keeps the pager's place in the layout while the fragment container is
                // drawn over it.
                tabLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.INVISIBLE);
                fragmentsContainer.setVisibility(View.VISIBLE);
            } else {
                //For Library nav item, call onResume method of current ViewPager fragment to change toolbar title and add menu items
                toolbar.setTitle("NeX");
                tabLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                fragmentsContainer.setVisibility(View.INVISIBLE);
                if (viewPagerAdapter != null) {
                    // Calling the visible pager page's onResume lets it restore its toolbar title
                    // and menu items.
                    viewPagerAdapter.getFragment(viewPager.getCurrentItem()).onResume();
                }
                //Detach old Fragment from top of the NavDrawer Menu, so that it is not visible if app
                //is brought to foreground after killing
                fragmentTransaction.replace(fragmentsContainer.getId(), dummyFragment);
                fragmentTransaction.commit();
            }
        }

        //Show the corresponding fragment on screen based on the menu item selected
        switch (itemId) {
            case R.id.nav_library:
                break;

            case R.id.nav_queue:
                toolbar.setTitle("Queue");

                // The add happens only when no fragment with this tag exists in the manager;
                // otherwise hide and show swap fragments and keep their state.
                if (fragmentManager.findFragmentByTag("queue") == null){
                    fragmentTransaction.add(fragmentsContainer.getId(), fragmentQueue, "queue");
                }

                fragmentTransaction.hide(dummyFragment);
                fragmentTransaction.hide(fragmentPlaylists);
                fragmentTransaction.hide(fragmentGenres);
                fragmentTransaction.show(fragmentQueue);

                // Each nav case commits its own transaction, which is carried out asynchronously
                // by the fragment manager.
                fragmentTransaction.commit();

                break;

            case R.id.nav_playlists:
                toolbar.setTitle("Playlists");

                if (fragmentManager.findFragmentByTag("playlists") == null){
                    fragmentTransaction.add(fragmentsContainer.getId(), fragmentPlaylists, "playlists");
                }

                fragmentTransaction.hide(dummyFragment);
                fragmentTransaction.hide(fragmentQueue);
                fragmentTransaction.hide(fragmentGenres);
                fragmentTransaction.show(fragmentPlaylists);

                fragmentTransaction.commit();

                break;

            case R.id.nav_genres:
                toolbar.setTitle("Genres");

                if (fragmentManager.findFragmentByTag("genres") == null){
                    fragmentTransaction.add(fragmentsContainer.getId(), fragmentGenres, "genres");
                }

                fragmentTransaction.hide(dummyFragment);
                fragmentTransaction.hide(fragmentQueue);
                fragmentTransaction.hide(fragmentPlaylists);
                fragmentTransaction.show(fragmentGenres);

                fragmentTransaction.commit();

                break;

            case R.id.nav_equalizer:
                Intent intent = new Intent(this, ActivityEqualizer1.class);
                startActivity(intent);

                break;

            case R.id.nav_about:
                Intent aboutIntent = new Intent(this, ActivityAbout.class);
                startActivity(aboutIntent);

                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is called when system asks user to grant writing access to audio file in the case of
        // editing tags.
        if(requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
            // RESULT_OK means the user gave write access to the audio file, so the tag editor is
            // opened through NeX; anything else shows a toast.
            if (resultCode == RESULT_OK) {
                NeX.openTagEditor(this);
            } else {
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE){
            // Only the first result is checked; it belongs to the first permission in the array,
            // READ_MEDIA_AUDIO from API 33 and READ_EXTERNAL_STORAGE below. A denial closes the
            // activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(this, NeXPlayerService.class);
                bindService(intent, this, Context.BIND_AUTO_CREATE);
            }else {
                Toast.makeText(this, "Can't access music without permission", Toast.LENGTH_SHORT).show();

                finish();
            }
        }

    }

    @Override
    public void onChangeTrack(Track track, int trackChangeMode) {
        // A null track keeps the previous currentTrack, so the refresh then redraws the last known
        // track.
        if (track != null){
            currentTrack = track;
        }
        if(isServiceConnected){
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded){
                updateUI();

                Log.e(LOG_TAG, "NeX Service is running");
            }else {
                Log.e(LOG_TAG, "NeX Service not running");
            }

        }else {
            Log.e(LOG_TAG, "NeX Service not connected");
        }
    }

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

    @Override
    public void onUpdateTrackProgress(int currentPosition) {
        // The receiver is registered before findViews runs, so the seek bar can still be null when
        // a progress broadcast arrives.
        if (currentTrackProgressBar != null){
            currentTrackProgressBar.setProgress(currentPosition);
        }
    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        // Applied only when the edited track is the one the service is playing, matched by
        // TRACK_ID; the bar text and theme change here, the drawer header labels do not.
        if (neXPlayerService.TRACK_ID == track.getId()){
            currentTrack = track;
            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());

            setTheme(currentTrack);
        }
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks) {

    }

    @Override
    public void onTrackDeleted(Track track) {

    }

    @Override
    public void onDestroyPlayer() {
        // After the player is torn down the bar is refreshed and the button is reset to the play
        // icon.
        cleanUp();
    }

    private void cleanUp(){
        updateUI();

        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistered once and nulled, so a second onDestroy call cannot unregister it twice.
        if (neXActionBroadcastReceiver != null){
            unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }

        // Dropping the bitmaps releases the views' references to the album art and its blurred
        // copy.
        currentTrackAlbumArt.setImageBitmap(null);
        playerBG.setImageBitmap(null);

        neXPlayerService = null;

        Log.e(LOG_TAG, "onDestroy");
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The IBinder is the service's own MyBinder, which hands back the service instance for
        // direct calls.
        binder = (NeXPlayerService.MyBinder) iBinder;
        neXPlayerService = binder.getService();

        isServiceConnected = true;

        // Android 13 and above grants READ_MEDIA_AUDIO instead of READ_EXTERNAL_STORAGE
        int permissionStatus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                : ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionStatus == PackageManager.PERMISSION_GRANTED && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)){
            try {
                // The current track is resolved from the service playlist; an empty list or bad
                // index throws and hides the track views below.
                currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);

                updateUI();
            }catch (Exception e){
                currentTrackViewContainer.setVisibility(View.GONE);
                navHeadertrackDetailsContainer.setVisibility(View.GONE);
                navHeaderAppIconContainer.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.e(LOG_TAG, "Service Disconnected");

        // Called when the service is lost unexpectedly; clearing the flag makes the handlers
        // ignore taps until the next bind.
        isServiceConnected = false;
    }

    /**
     * Refreshes the bar and drawer header from currentTrack, but only while bound and while the
     * service is running or holds saved details; otherwise it just logs.
     */
    private void updateUI(){
        if(isServiceConnected){
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded){

                Log.e(LOG_TAG, "Updating UI");

                if (!ImageLoader.getInstance().isInited()){
                    ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
                    ImageLoader.getInstance().init(config);
                }

                Uri sArtworkUri = Uri
                        .parse("content://media/external/audio/albumart");

                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, currentTrack.getAlbumId());

                // Unlike initTrack, the art is loaded asynchronously and crossfaded in by
                // loadAlbumArt's listener.
                loadAlbumArt(albumArtUri);

                currentTrackTitle.setText(currentTrack.getTitle());
                currentTrackArtist.setText(currentTrack.getArtist());

                navHeaderCurrentTrackTitle.setText(currentTrack.getTitle());
                navHeaderCurrentTrackArtist.setText(currentTrack.getArtist());

                // Max is set from the new track's duration so later progress broadcasts are scaled
                // to this track.
                currentTrackProgressBar.setMax((int)currentTrack.getDuration());

                setTheme(currentTrack);

                /*
                 * Current Track Info is displayed and navDrawer header accent is changed based on following condition
                 * 1. If NeXPlayer Service is running
                 * 2. If NeXPlayer Service is not running but Track details of a previously playing track are loaded from SharedPreferences
                 *
                 * If both of these conditions are false, there is no track information currently available to display.
                 */

                if (!(neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)){
                    currentTrackViewContainer.setVisibility(View.GONE);
                    navHeadertrackDetailsContainer.setVisibility(View.GONE);
                    navHeaderAppIconContainer.setVisibility(View.VISIBLE);
                }else {
                    currentTrackViewContainer.setVisibility(View.VISIBLE);
                    navHeadertrackDetailsContainer.setVisibility(View.VISIBLE);
                    navHeaderAppIconContainer.setVisibility(View.GONE);

                    Log.e("TrackPaused", String.valueOf(neXPlayerService.isTrackPaused));
                    // The icon mirrors the service's paused flag: pause while playing, play while
                    // paused.
                    if(!neXPlayerService.isTrackPaused){
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
                    }else{
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
                    }

                }

            }else {
                Log.e(LOG_TAG, "NeX Service not running");
            }

        }else {
            Log.e(LOG_TAG, "NeX Service not connected");
        }
    }

    /**
     * The drawables currently shown become layer 0 of each crossfade and the loaded art becomes
     * layer 1. Failure clears all three images and loads the default art; cancellation restores
     * the old images and loads the same URI again.
     */
    private void loadAlbumArt(Uri uri){
        // The arrays are final so the anonymous listener can capture them and fill in the second
        // layer once the bitmap arrives.
        final Drawable[] albumArtBackgrounds = new Drawable[2];
        final Drawable[] albumArtBgBackgrounds = new Drawable[2];

        albumArtBackgrounds[0] = null;
        albumArtBgBackgrounds[0] = null;

        albumArtBackgrounds[1] = null;
        albumArtBgBackgrounds[1] = null;

        albumArtBackgrounds[0] = currentTrackAlbumArt.getDrawable();
        albumArtBgBackgrounds[0] = playerBG.getDrawable();


        ImageLoader.getInstance().loadImage(uri.toString(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                navHeaderAlbumArtBg.setImageBitmap(null);
                playerBG.setImageBitmap(null);
                currentTrackAlbumArt.setImageBitmap(null);

                loadDefaultAlbumArt();
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                Log.e("MainActivityImageLoader", "Completed");

                navHeaderAlbumArtBg.setImageBitmap(null);
                playerBG.setImageBitmap(null);
                currentTrackAlbumArt.setImageBitmap(null);

                // The blur is made from the freshly decoded bitmap, and both versions are
                // crossfaded in together.
                Bitmap blurredAlbumArt = BlurBuilder.blur(MainActivity.this, bitmap);

                setBackgroundsAndTheme(bitmap, blurredAlbumArt, albumArtBackgrounds, albumArtBgBackgrounds);

            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                Log.e("MainActivityImageLoader", "Cancelled");

                playerBG.setImageDrawable(albumArtBgBackgrounds[0]);
                currentTrackAlbumArt.setImageDrawable(albumArtBackgrounds[0]);
                // The URI string from the callback is parsed back and the whole load starts over
                // with the restored drawables as the new start layers.
                loadAlbumArt(Uri.parse(s));
            }
        });

    }

    /**
     * Loads the fallback art synchronously into the bar and drawer header; the blurred background
     * is cleared rather than blurred.
     */
    private void loadDefaultAlbumArt(){
        Bitmap albumArt = ImageLoader.getInstance().loadImageSync("drawable://2131230864");
        playerBG.setImageDrawable(null);
        currentTrackAlbumArt.setImageBitmap(albumArt);
        navHeaderAlbumArtBg.setImageBitmap(albumArt);
    }

    /**
     * A missing start layer becomes black, so the first art after launch fades up from black; a
     * null blurred bitmap gives a black background layer.
     */
    private void setBackgroundsAndTheme(Bitmap bitmap, Bitmap blurredAlbumArt, Drawable[] albumArtBackgrounds, Drawable[] albumArtBgBackgrounds){
        if(albumArtBackgrounds[0] == null)
            albumArtBackgrounds[0] = new ColorDrawable(Color.BLACK);
        if(albumArtBgBackgrounds[0] == null)
            albumArtBgBackgrounds[0] = new ColorDrawable(Color.BLACK);
        albumArtBackgrounds[1] = new BitmapDrawable(getResources(), bitmap);
        if (blurredAlbumArt != null)
            albumArtBgBackgrounds[1] = new BitmapDrawable(getResources(), blurredAlbumArt);
        else
            albumArtBgBackgrounds[1] = new ColorDrawable(Color.BLACK);
        try {
            TransitionDrawable albumArtCrossfader = new TransitionDrawable(albumArtBackgrounds);
            TransitionDrawable albumArtBgCrossfader = new TransitionDrawable(albumArtBgBackgrounds);
            // Both crossfades run over 100 milliseconds; a start layer may itself be the previous
            // crossfade, since it came from the view's current drawable.
            albumArtCrossfader.startTransition(100);
            albumArtBgCrossfader.startTransition(100);
            currentTrackAlbumArt.setImageDrawable(albumArtCrossfader);
            playerBG.setImageDrawable(albumArtBgCrossfader);

        }catch (Exception e){
            e.printStackTrace();

            // If the crossfade cannot be built, the bitmaps are set directly with no fade.
            currentTrackAlbumArt.setImageBitmap(bitmap);
            playerBG.setImageBitmap(blurredAlbumArt);

        }
        // The drawer header always gets the sharp bitmap, with no fade.
        navHeaderAlbumArtBg.setImageBitmap(bitmap);
    }
}
