/*
 * Shows the player service's play list as a reorderable list, with a bottom bar for the current
 * track, and keeps both in step with the service. onCreate only registers the player broadcast
 * receiver. The layout is built by init on the first onServiceConnected, because the adapter and
 * the bar read the service's list, position and flags. Later binds re-attach the service to the
 * adapter, replace the list if the shuffle preference changed, and redraw the bar through
 * updateUI. Player events reach the callbacks below; isActivityCreated keeps those that touch
 * views from running before init.
 */
package com.lanlano.nexmusicplayer;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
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
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.QueueRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.helpers.OnStartDragListener;
import com.lanlano.nexmusicplayer.adapters.helpers.SimpleItemTouchHelperCallback;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Acts as its own service connection, player event listener and drag-start listener for the
 * adapter's rows.
 */
public class ActivityQueue extends AppCompatActivity implements ServiceConnection, NeXActionBroadcastReceiver.NeXPlayerActionListener, OnStartDragListener{

    private RecyclerView.LayoutManager layoutManager;
    private Toolbar toolbar;
    private ActionBar ab;
    private FastScrollRecyclerView rv;
    private ImageView playerBG;
    private RelativeLayout currentTrackViewContainer;
    private ImageView currentTrackAlbumArt;
    private TextView currentTrackTitle;
    private TextView currentTrackArtist;
    private ImageView btnPrevious;
    private FloatingActionButton btnPlayPause;
    private ImageView btnNext;
    private SeekBar currentTrackProgressBar;


    /**
     * Null until the first onServiceConnected runs init, and null again after onDestroy; onStart
     * reads the shuffle flag only while it is null.
     */
    private QueueRecyclerViewAdapter adapter;
    /**
     * Built around the adapter in init; onStartDrag hands row drags to it.
     */
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Set from the binder in onServiceConnected; its public fields are read directly, so most
     * methods below need a prior bind.
     */
    private NeXPlayerService neXPlayerService;
    private NeXPlayerService.MyBinder binder;
    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
    private SharedPreferences prefs;
    private Track currentTrack = null;
    /**
     * True from onServiceConnected until unbind or disconnect; the control handlers check it
     * before calling the service.
     */
    private boolean isServiceConnected = false;
    /**
     * Set only at the end of init, so callbacks that touch views do nothing until the first bind
     * has built the layout.
     */
    private boolean isActivityCreated = false;
    /**
     * The shuffle preference value in effect when the adapter's list was last set.
     */
    private boolean isShuffled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No layout is inflated here, because the adapter needs the service's play list and init
        // waits for the bind.
        isActivityCreated = false;

        // Registered for the activity's whole life and removed in onDestroy, so player events can
        // arrive before the first bind.
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);
    }

    /**
     * Runs once, from the first onServiceConnected; it reads neXPlayerService.PLAY_LIST and
     * position, so the service must already be set.
     */
    private void init(){
        setContentView(R.layout.activity_queue);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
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

        // Called only from onServiceConnected, so the service is bound here and is handed to the
        // adapter unless the adapter already holds one.
        adapter = new QueueRecyclerViewAdapter(neXPlayerService.PLAY_LIST, this, this);
        if(isServiceConnected && adapter.getNeXPlayerService() == null)
            adapter.setNeXPlayerService(neXPlayerService);
        rv.setAdapter(adapter);

        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rv);

        // Selecting the title and artist views lets a marquee ellipsize, if the layout sets one,
        // scroll long text.
        currentTrackTitle.setSelected(true);
        currentTrackArtist.setSelected(true);

        // The shared ImageLoader must be initialised before initTrack calls loadImageSync;
        // writeLogs(false) turns off the library's logging.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        L.writeLogs(false);


        // Both branches fill the bar through initTrack; only a running service also gets updateUI,
        // which itself returns early unless the service is running or has saved details loaded.
        if(!neXPlayerService.isServiceRunning) {
            initTrack();
        }
        else {
            initTrack();
            updateUI();
        }

        setListeners();

        isActivityCreated = true;
    }

    /**
     * Fills the bottom bar synchronously from the service's current position. Any exception, such
     * as an index out of range on an empty play list, hides the whole bar instead.
     */
    private void initTrack() {
        try {
            currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);

            // Max is the track duration cut to int and progress is the service's play position,
            // the same value that seekTo later receives.
            currentTrackProgressBar.setMax((int) currentTrack.getDuration());
            currentTrackProgressBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION);

            Bitmap bitmap;
            Bitmap blurredBitmap;
            final Uri imageUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"),
                    currentTrack.getAlbumId());
            // loadImageSync blocks the calling thread until decoding ends and yields null when no
            // art can be loaded, which selects the fallback branch.
            bitmap = ImageLoader.getInstance().loadImageSync(imageUri.toString());
            if (bitmap != null) {
                blurredBitmap = BlurBuilder.blur(this, bitmap);
            } else {
                // Fall back to the bundled default album art
                bitmap = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                blurredBitmap = BlurBuilder.blur(this, bitmap);
            }
            currentTrackAlbumArt.setImageBitmap(bitmap);
            playerBG.setImageBitmap(blurredBitmap);

            currentTrackTitle.setText(currentTrack.getTitle());
            currentTrackArtist.setText(currentTrack.getArtist());


            setTheme(currentTrack);

            // The button shows the action on offer: pause while a track plays, play while it is
            // paused.
            if (!neXPlayerService.isTrackPaused) {
                btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
            } else {
                btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
            }
        }
        catch (Exception e){
            currentTrackViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Uses theme color 2 for the seek bar, color 3 for the play/pause button and the scroll popup,
     * and color 1 for the fast-scroll thumb. When color 1 equals the app accent, white is used in
     * its place. The thumb is fully opaque while active and alpha 100 of 255, about 39 percent,
     * while inactive; the popup uses color 3 at that same alpha.
     */
    private void setTheme(Track track){
        currentTrackProgressBar.getProgressDrawable().setColorFilter(track.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        currentTrackProgressBar.getThumb().setColorFilter(track.getThemeColor2(), PorterDuff.Mode.SRC_IN);
        btnPlayPause.setBackgroundTintList(ColorStateList.valueOf(track.getThemeColor3()));

        rv.setThumbColor(ColorUtils.setAlphaComponent(track.getThemeColor1() == ContextCompat.getColor(this, R.color.colorAccent) ? ContextCompat.getColor(this, R.color.white) : track.getThemeColor1(), 255));
        rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(track.getThemeColor1() == ContextCompat.getColor(this, R.color.colorAccent) ? ContextCompat.getColor(this, R.color.white) : track.getThemeColor1(), 100));
        rv.setPopupBgColor(ColorUtils.setAlphaComponent(track.getThemeColor3(), 100));
    }

    /**
     * Apart from the album art, which opens the player screen, every control acts only while the
     * service is bound.
     */
    private void setListeners() {
        currentTrackAlbumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ActivityPlayer.class);
                startActivity(intent);
            }
        });

        // A running service toggles play and pause and swaps the icon at once. A stopped service
        // with saved details loaded is started with playSaved set to 1 instead; from Android O on
        // that start must go through startForegroundService.
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isServiceConnected) {
                    if(neXPlayerService.isServiceRunning) {
                        if (neXPlayerService.isTrackPaused) {
                            neXPlayerService.playCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.btn_pause));
                        } else {
                            neXPlayerService.pauseCurrentTrack();
                            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.btn_play));
                        }
                    }
                    else {
                        if (neXPlayerService.isSavedTrackDetailsLoaded) {
                            Intent intent = new Intent(ActivityQueue.this, NeXPlayerService.class);
                            intent.putExtra("playSaved", 1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startForegroundService(intent);
                            } else
                                startService(intent);
                        }
                    }
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next also work when only saved details are loaded, passing
                // FROM_MUSIC_CONTROLLER as the source of the request.
                if(isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded))
                    neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded))
                    neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
            }
        });

        currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Removing the service's progress task while the user drags keeps timed updates
                // from moving the thumb under the finger.
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) && neXPlayerService.ProgressBarHandler != null)
                    neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the player seeks to the thumb position, which is stored as
                // TRACK_PLAY_POSITION; posting the task again restarts progress updates from
                // there.
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) && neXPlayerService.ProgressBarHandler != null) {
                    neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
                    int progress = seekBar.getProgress();
                    neXPlayerService.NeXPlayer.seekTo(progress);
                    neXPlayerService.TRACK_PLAY_POSITION = progress;
                    neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The shuffle flag is read when the list is first built and compared again in
        // onServiceConnected on later starts to decide whether the adapter's list must be replaced.
        if (adapter == null)
            isShuffled = prefs.getBoolean("shuffle", false);

        Intent intent = new Intent(this, NeXPlayerService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if(isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this activity rather than navigating to a parent screen.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE){
            if(resultCode == RESULT_OK) {
                try {
                    NeX.deleteTrackWithoutAccessCheck(this);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
        }
        if(requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE){
            if(resultCode == RESULT_OK) {
                NeX.openTagEditor(this);
            }
            else
                Toast.makeText(this, "Access to file not granted", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * A non-null track becomes current immediately. A user selection then re-syncs with the
     * service, and any other change redraws only the affected rows.
     */
    @Override
    public void onChangeTrack(Track track, int from) {
        if(track != null) {
            currentTrack = track;
        }

        switch (from){
            // A user selection re-attaches the service to the adapter and takes the current track
            // from the service's position. If unbound, it rebinds instead, and the refresh happens in
            // onServiceConnected.
            case NeXPlayerService.FROM_USER_SELECTION: {
                if(isServiceConnected){
                    if(adapter != null)
                        adapter.setNeXPlayerService(neXPlayerService);

                    if(neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                        // The current track is taken from the service's list and position, which
                        // replaces the track passed in.
                        currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
                    }
                }
                else {
                    Intent intent = new Intent(this, NeXPlayerService.class);
                    bindService(intent, this, Context.BIND_AUTO_CREATE);
                }
                break;
            }
            default:{
                // Before the first bind there is no list to redraw.
                if (!isActivityCreated)
                    break;
                // Only rows whose id matches the service's new or previous track id are redrawn,
                // so two rows change rather than the whole list.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (adapter.getItemId(i) == neXPlayerService.TRACK_ID || adapter.getItemId(i) == neXPlayerService.PREVIOUS_TRACK_ID)
                        adapter.notifyItemChanged(i);
                }
                break;
            }
        }

        // Runs for every source; while unbound, updateUI only logs.
        updateUI();
    }

    @Override
    public void onPlayTrack() {
        if (isActivityCreated)
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
    }

    @Override
    public void onPauseTrack() {
        if (isActivityCreated)
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
    }

    @Override
    public void onStopTrack() {
        if (isActivityCreated)
            btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
    }

    @Override
    public void onUpdateTrackProgress(int progress) {
        if(currentTrackProgressBar != null)
            currentTrackProgressBar.setProgress(progress);
    }

    @Override
    public void onTrackDeleted(Track track) {
        if(adapter != null) {
            adapter.removeTrack(track);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracks) {
        if(adapter != null) {
            for(Track track : tracks) {
                adapter.removeTrack(track);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        // Before the first bind there is neither a list nor a bottom bar to update.
        if (!isActivityCreated)
            return;
        // No break, so a track queued more than once has every matching row updated.
        for(int i=0; i < adapter.getItemCount(); i++) {
            if(adapter.getItemId(i) == track.getId()) {
                adapter.updateTrack(i, track);
                adapter.notifyItemChanged(i);
            }
        }
        // The bottom bar changes only when the updated track is the one the service is playing.
        if(neXPlayerService.TRACK_ID == track.getId()){
            this.currentTrack = track;
            currentTrackTitle.setText(track.getTitle());
            currentTrackArtist.setText(track.getArtist());
            setTheme(this.currentTrack);
        }
    }

    @Override
    public void onDestroyPlayer() {
        if (isActivityCreated)
            cleanUp();
    }

    /**
     * Redraws every row and resets the icon to play, then unbinds. The closing updateUI finds the
     * service unbound and only logs, so the bar keeps its last contents.
     */
    private void cleanUp() {
        for(int i=0; i<adapter.getItemCount(); i++)
            adapter.notifyItemChanged(i);
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));

        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }

        updateUI();
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first so no later broadcast reaches this activity while it tears
        // down.
        super.onDestroy();
        if (neXActionBroadcastReceiver != null) {
            this.unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }
        // A binding made by a track change while stopped is released here.
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
        // A screen closed before its first bind has no views to clear.
        if (!isActivityCreated)
            return;
        // Clearing the images and the adapter drops this screen's references to the bitmaps, the
        // list and the service.
        currentTrackAlbumArt.setImageBitmap(null);
        playerBG.setImageBitmap(null);
        neXPlayerService = null;
        rv.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        binder = (NeXPlayerService.MyBinder) iBinder;
        neXPlayerService = binder.getService();
        isServiceConnected = true;
        if(adapter != null) {
            if(isShuffled != prefs.getBoolean("shuffle", false)) {
                Log.e("Shuffle State", "Changed");
                isShuffled = prefs.getBoolean("shuffle", false);
                adapter.setTracks(neXPlayerService.PLAY_LIST);
            }
            adapter.setNeXPlayerService(neXPlayerService);
            ((LinearLayoutManager)layoutManager).scrollToPositionWithOffset(neXPlayerService.PLAYLIST_POSITION, 0);
        }
        if(!isActivityCreated) {
            init();
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(neXPlayerService.PLAYLIST_POSITION, 0);
        }
        else{
            // With the layout already built, only the current track and the bar need refreshing.
            if(neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
                updateUI();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        isServiceConnected = false;
        if(adapter != null && adapter.getNeXPlayerService() != null)
            adapter.setNeXPlayerService(null);
    }

    /**
     * Redraws the bottom bar from currentTrack, which must be set whenever the service is running
     * or has saved details loaded. It reads the service's flags, so it does nothing but log while
     * unbound.
     */
    private void updateUI() {
        if (isServiceConnected) {

            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                Log.e("NeXPlayer", "NeX Service is running");

                // updateUI can run through callbacks before init has set up the image loader, and
                // loadAlbumArt needs it.
                if (!ImageLoader.getInstance().isInited()) {
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
                }

                final Uri imageUri = ContentUris.withAppendedId(
                        Uri.parse("content://media/external/audio/albumart"),
                        currentTrack.getAlbumId());

                loadAlbumArt(imageUri);
                currentTrackTitle.setText(currentTrack.getTitle());
                currentTrackArtist.setText(currentTrack.getArtist());

                // Only the maximum is set here; progress comes from onUpdateTrackProgress.
                currentTrackProgressBar.setMax((int) currentTrack.getDuration());
                setTheme(currentTrack);

                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    currentTrackViewContainer.setVisibility(View.VISIBLE);

                    if (!neXPlayerService.isTrackPaused) {
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
                    } else {
                        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
                    }
                } else
                    currentTrackViewContainer.setVisibility(View.GONE);
            } else {
                Log.e("NeXPlayer", "NeX Service not running");
            }
        }
        else
            Log.e("NeXPlayer", "NeX Service not connected");
    }

    /**
     * Loads the art asynchronously. The current images are kept as the first layers of a
     * cross-fade to the new ones. A failed load uses the fallback image, a load that completes is
     * blurred for the background, and a cancelled load starts again with the same URI.
     */
    private void loadAlbumArt(final Uri imageUri) {
        final Drawable[] albumArtBackgrounds = new Drawable[2];
        final Drawable[] albumArtBgBackgrounds = new Drawable[2];

        albumArtBackgrounds[0] = currentTrackAlbumArt.getDrawable();
        albumArtBgBackgrounds[0] = playerBG.getDrawable();

        ImageLoader.getInstance().loadImage(imageUri.toString(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(final String imageUri, final View view) {

            }

            @Override
            public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                Bitmap loadedImage = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
                Bitmap blurredBitmap = BlurBuilder.blur(ActivityQueue.this, loadedImage);
                setBackgroundsAndTheme(loadedImage,blurredBitmap, albumArtBackgrounds, albumArtBgBackgrounds);
            }

            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                Bitmap blurredBitmap = BlurBuilder.blur(ActivityQueue.this, loadedImage);
                setBackgroundsAndTheme(loadedImage,blurredBitmap, albumArtBackgrounds, albumArtBgBackgrounds);
            }

            @Override
            public void onLoadingCancelled(final String imageUri, final View view) {
                loadAlbumArt(Uri.parse(imageUri));
            }
        });
    }

    /**
     * Builds two-layer fades from the old image to the new one. A missing old layer, or a null
     * blurred bitmap, becomes a black color layer. Both fades run over 100 ms. If building them
     * throws, the new bitmaps are set directly with no fade.
     */
    private void setBackgroundsAndTheme(Bitmap loadedImage, Bitmap blurredBitmap, Drawable[] albumArtBackgrounds, Drawable[] albumArtBgBackgrounds) {
        if(albumArtBackgrounds[0] == null)
            albumArtBackgrounds[0] = new ColorDrawable(Color.BLACK);

        if(albumArtBgBackgrounds[0] == null)
            albumArtBgBackgrounds[0] = new ColorDrawable(Color.BLACK);

        albumArtBackgrounds[1] = new BitmapDrawable(getResources(), loadedImage);

        if (blurredBitmap != null)
            albumArtBgBackgrounds[1] = new BitmapDrawable(getResources(), blurredBitmap);
        else
            albumArtBgBackgrounds[1] = new ColorDrawable(Color.BLACK);

        try {
            final TransitionDrawable albumArtTransition = new TransitionDrawable(albumArtBackgrounds);
            final TransitionDrawable bgTransition = new TransitionDrawable(albumArtBgBackgrounds);

            albumArtTransition.startTransition(100);
            bgTransition.startTransition(100);

            currentTrackAlbumArt.setImageDrawable(albumArtTransition);
            playerBG.setImageDrawable(bgTransition);
        }
        catch (Exception e){
            e.printStackTrace();
            currentTrackAlbumArt.setImageBitmap(loadedImage);
            playerBG.setImageBitmap(blurredBitmap);
        }
    }
}
