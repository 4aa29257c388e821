/*
 * Drives the now-playing screen from NeXPlayerService. It binds in onStart, reads the service's
 * public queue, position, play position and pause flag, and redraws in updateUI. Events come
 * through a NeXActionBroadcastReceiver registered in onCreate and unregistered in onDestroy: track
 * changes, deletions and info updates call updateUI, play, pause and stop swap the button image,
 * and progress events move the seek bar. User actions are direct calls on the bound service, each
 * guarded by isServiceConnected. updateUI needs both the connection and the pager adapter, so
 * whichever comes last does the first full draw.
 */
package com.lanlano.nexmusicplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.AppActivity;

import java.util.ArrayList;

/**
 * The now-playing screen: a pager of album art over the service's queue, the current track's
 * title and artist, a seek bar with elapsed and total time, the transport buttons and the
 * shuffle and repeat toggles.
 */
public class ActivityPlayer extends AppActivity implements ServiceConnection, NeXActionBroadcastReceiver.NeXPlayerActionListener {

    /**
     * Holds the shuffle and repeat flags under the keys "shuffle" and "repeat".
     */
    private SharedPreferences prefs;

    private NeXPlayerService neXPlayerService;
    /**
     * Guards every use of neXPlayerService; false before the first connection and after onStop or
     * a disconnect.
     */
    private boolean isServiceConnected = false;

    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;

    private ViewPager albumArtPager;
    private TextView trackTitle;
    private TextView trackArtist;
    private TextView elapsedTime;
    private TextView totalTime;
    private SeekBar seekBar;
    private FloatingActionButton btnPlayPause;

    /**
     * The pager's copy of the queue. Because Track.equals compares ids only, a change of another
     * field alone does not make updateUI refresh it.
     */
    private final ArrayList<Track> pages = new ArrayList<>();
    private FragmentStatePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(this, neXActionBroadcastReceiver);

        albumArtPager = findViewById(R.id.albumArtPager);
        trackTitle = findViewById(R.id.trackTitle);
        trackArtist = findViewById(R.id.trackArtist);
        elapsedTime = findViewById(R.id.elapsedTime);
        totalTime = findViewById(R.id.totalTime);
        seekBar = findViewById(R.id.seekBar);
        btnPlayPause = findViewById(R.id.btnPlayPause);
        ImageView btnPrevious = findViewById(R.id.btnPrevious);
        ImageView btnNext = findViewById(R.id.btnNext);
        ToggleButton btnShuffle = findViewById(R.id.btnShuffle);
        ToggleButton btnRepeat = findViewById(R.id.btnRepeat);
        final LinearLayout controls = findViewById(R.id.controls);

        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                AlbumArtPlaceHolderFragment fragment = new AlbumArtPlaceHolderFragment();
                // Each page is a new fragment built from the album id of that queue entry.
                fragment.setAlbumId(pages.get(position).getAlbumId());
                // The album art pages leave room for the controls over them.
                fragment.setAlbumArtMarginHeight(controls.getHeight(), ActivityPlayer.this);
                return fragment;
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        };
        // The pages are made once the controls have their height.
        controls.post(new Runnable() {
            @Override
            public void run() {
                albumArtPager.setAdapter(pagerAdapter);
                // This call covers a service that connected before the adapter was set, when the
                // call from onServiceConnected returned early.
                updateUI();
            }
        });

        // A swipe to another page plays that page's track.
        albumArtPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The programmatic setCurrentItem in updateUI selects the service's own position
                // and so plays nothing; a swipe to a higher index plays the next track and a lower
                // one the previous, one call per selection.
                if (isServiceConnected && position != neXPlayerService.PLAYLIST_POSITION) {
                    if (position > neXPlayerService.PLAYLIST_POSITION)
                        neXPlayerService.nextTrack(NeXPlayerService.FROM_VIEW_PAGER);
                    else
                        neXPlayerService.previousTrack(NeXPlayerService.FROM_VIEW_PAGER);
                }
            }
        });

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the service is running or saved details are loaded. If it is not
                // running it is started in the foreground with "playSaved" set to 1; otherwise
                // isTrackPaused picks play or pause.
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                    if (!neXPlayerService.isServiceRunning) {
                        Intent intent = new Intent(ActivityPlayer.this, NeXPlayerService.class);
                        intent.putExtra("playSaved", 1);
                        startForegroundService(intent);
                    } else if (neXPlayerService.isTrackPaused) {
                        neXPlayerService.playCurrentTrack();
                    } else {
                        neXPlayerService.pauseCurrentTrack();
                    }
                }
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected)
                    neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isServiceConnected)
                    neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and service updates alike, so the elapsed time always
                // follows the bar.
                elapsedTime.setText(NeX.milliSecondsToTimer(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Removes the service's pending ProgressBarUpdateTask during the drag;
                // onStopTrackingTouch posts it again.
                if (isServiceConnected)
                    neXPlayerService.ProgressBarHandler.removeCallbacks(neXPlayerService.ProgressBarUpdateTask);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isServiceConnected && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                    // The new position is stored in TRACK_PLAY_POSITION as well, so a later
                    // updateUI shows it, then the progress task is restarted.
                    neXPlayerService.NeXPlayer.seekTo(seekBar.getProgress());
                    neXPlayerService.TRACK_PLAY_POSITION = seekBar.getProgress();
                    neXPlayerService.ProgressBarHandler.post(neXPlayerService.ProgressBarUpdateTask);
                }
            }
        });

        // The toggles start from the stored values and save each change at once with apply; this
        // screen only stores them.
        btnShuffle.setChecked(prefs.getBoolean("shuffle", false));
        btnShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putBoolean("shuffle", checked).apply();
            }
        });

        btnRepeat.setChecked(prefs.getBoolean("repeat", false));
        btnRepeat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.edit().putBoolean("repeat", checked).apply();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, NeXPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only when connected and clears the flag itself, since onServiceDisconnected is
        // not called for an unbind.
        if (isServiceConnected) {
            unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(neXActionBroadcastReceiver);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder is cast to the service's MyBinder to reach the service object directly.
        neXPlayerService = ((NeXPlayerService.MyBinder) iBinder).getService();
        isServiceConnected = true;
        updateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        isServiceConnected = false;
    }

    /**
     * Shows the service's queue in the pager and its current track in the views.
     */
    private void updateUI() {
        // Returns early unless the service is bound, the pager has its adapter and
        // PLAYLIST_POSITION is a valid index; position 5 in a queue of 5 tracks is skipped.
        if (!isServiceConnected || albumArtPager.getAdapter() == null || neXPlayerService.PLAYLIST_POSITION < 0
                || neXPlayerService.PLAYLIST_POSITION >= neXPlayerService.PLAY_LIST.size())
            return;

        if (!pages.equals(neXPlayerService.PLAY_LIST)) {
            pages.clear();
            pages.addAll(neXPlayerService.PLAY_LIST);
            pagerAdapter.notifyDataSetChanged();
        }
        // false jumps without animation; onPageSelected then sees the service's own position and
        // plays nothing.
        albumArtPager.setCurrentItem(neXPlayerService.PLAYLIST_POSITION, false);

        Track track = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
        trackTitle.setText(track.getTitle());
        trackArtist.setText(track.getArtist());
        // Duration is in milliseconds, cast to int for the bar, the same unit as
        // TRACK_PLAY_POSITION and the timer text.
        seekBar.setMax((int) track.getDuration());
        seekBar.setProgress(neXPlayerService.TRACK_PLAY_POSITION);
        totalTime.setText(NeX.milliSecondsToTimer(track.getDuration()));
        btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this,
                neXPlayerService.isTrackPaused ? R.drawable.btn_play : R.drawable.btn_pause));
    }

    @Override
    public void onChangeTrack(Track track, int from) {
        updateUI();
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
    public void onTrackDeleted(Track track) {
        updateUI();
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks) {
        updateUI();
    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        updateUI();
    }

    @Override
    public void onDestroyPlayer() {
        // The service's player has shut down, so the screen closes.
        finish();
    }

    @Override
    public void onUpdateTrackProgress(int progress) {
        seekBar.setProgress(progress);
    }
}
