package com.lanlano.nexmusicplayer.core;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.h6ah4i.android.media.audiofx.IPreAmp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.lanlano.nexmusicplayer.MainActivity;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.equalizer.NeXEqualizerUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The player state is kept in public fields, which bound clients read and write directly through
 * the instance returned by MyBinder, so the rules noted on each field hold for them as well.
 */
@SuppressWarnings("deprecation")
public class NeXPlayerService extends Service {

    private static final String TAG = "NeXPlayerService";
    /**
     * These values go into fromWho and out as the "from" extra of the "change_track" broadcast,
     * telling receivers what caused the track change; setNewTrackAndPlay passes
     * FROM_USER_SELECTION, while skips, completions and deletions pass FROM_MUSIC_CONTROLLER.
     */
    public static final int FROM_USER_SELECTION = 0, FROM_MUSIC_CONTROLLER = 1, FROM_VIEW_PAGER = -1;
    /**
     * The same id is used by every startForeground call and by the cancel in onDestroy, so each
     * rebuild replaces the one player notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 777;
    public AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /**
     * -1 means "none" for TRACK_ID, ALBUM_ID and ARTIST_ID. ALBUM_ID and ARTIST_ID decide which
     * MediaStore query createPlayList runs, and TRACK_ID is the MediaStore _ID of the entry at
     * PLAYLIST_POSITION.
     */
    public long PREVIOUS_TRACK_ID = 0, TRACK_ID = -1, ALBUM_ID = -1, ARTIST_ID = -1;
    /**
     * PLAYLIST_POSITION is an index into PLAY_LIST; TRACK_PLAY_POSITION is the offset in
     * milliseconds within the current track, refreshed by the progress task and savePlayerParams
     * and used to resume.
     */
    public int PLAYLIST_POSITION = -1, TRACK_PLAY_POSITION = 0;
    public ArrayList<Track> PLAY_LIST = new ArrayList<>();
    /**
     * Set to null only in onDestroy; playCurrentTrack, the progress task and the focus listener
     * test for null before using it.
     */
    public MediaPlayer NeXPlayer;
    public Virtualizer NeXVirtualizer;
    public NeXEqualizerUtil NeXEQUtils;
    public Handler ProgressBarHandler;
    public BassBoost NeXBassBoost;
    public IPreAmp NeXPreAmp;
    @SuppressWarnings("FieldCanBeLocal")
    public Visualizer visualizer;
    private TelephonyManager telephoneManager;
    private PhoneStateListener phoneStateListener;
    private CallStateListener callStateListener;
    private NotificationManager nm;
    private PlaybackState mediaSessionPlaybackState;
    private MediaSession mediaSession;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * fromWho, mediaStartPosition and overridePause are written by playNewTrack just before
     * prepare and read back by the OnPreparedListener, which has no other way to learn why the
     * track was loaded.
     */
    private int fromWho;
    private int mediaStartPosition;
    private boolean isEQSwitchOn;
    private boolean overridePause;

    /**
     * isTrackPaused and isTrackStopped together give three states: playing (both false), paused
     * (paused only) and stopped (both true); showNotification keeps, demotes or removes the
     * foreground notification according to this pair.
     */
    public boolean isServiceRunning = false, isTrackPaused = true, isTrackStopped = true;
    /**
     * isFocused becomes false only when a focus change paused or ducked a playing track, and a
     * later focus gain resumes only in that case; isPausedFromCall plays the same part for phone
     * calls, so a track the user paused is not restarted by either.
     */
    private boolean isFocused = true, isPausedFromCall = false;
    /**
     * True when loadPlayerParams restored a saved track; it lets seek, next and previous act
     * before any start command has set isServiceRunning.
     */
    public boolean isSavedTrackDetailsLoaded = false;

    /**
     * The order matters: the handler must exist before loadPlayerParams posts to it, the player
     * must exist before the visualizer and the equalizer attach to its audio session, and the
     * image loader must be set up before any notification loads album art.
     */
    @Override
    public void onCreate() {
        Log.e(TAG, "CREATED");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ProgressBarHandler = new Handler();
        // The progress task begins at once and re-posts itself every 200 ms, so position
        // broadcasts run even before anything plays.
        ProgressBarHandler.post(ProgressBarUpdateTask);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int audioSessionId = audioManager.generateAudioSessionId();

        PLAY_LIST = new ArrayList<>();
        NeXPlayer = new MediaPlayer();
        // generateAudioSessionId returns -1 (AudioManager.ERROR) on failure; the player then keeps
        // the session it was created with, which is the id the effects below read back.
        if (audioSessionId != -1) NeXPlayer.setAudioSessionId(audioSessionId);
        // The partial wake lock keeps the CPU running while the player plays with the screen off.
        NeXPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        NeXPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer media) {
                NeXPlayer = media;

                // A non-zero mediaStartPosition resumes a saved offset; new tracks, skips and
                // deletions pass 0 and start from the beginning.
                if (mediaStartPosition != 0) NeXPlayer.seekTo(mediaStartPosition);

                // overridePause is true for setNewTrackAndPlay and for the resume in
                // onStartCommand, which start playback even when the player was paused and ask for
                // focus again; skips and deletions pass false, so while paused they only load the
                // new track and playback stays paused.
                if (overridePause) {
                    audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    isFocused = true;
                    NeXPlayer.start();
                    isTrackPaused = false;
                    isTrackStopped = false;
                } else {
                    // check to make sure the player is not paused
                    if (!isTrackPaused) {
                        NeXPlayer.start();
                        isTrackStopped = false;
                    }
                }

                // Receivers get the entry now at PLAYLIST_POSITION together with the cause of the
                // change.
                Intent broadcastToActivity = new Intent("change_track");
                broadcastToActivity.putExtra("from", fromWho);
                broadcastToActivity.putExtra("track", PLAY_LIST.get(PLAYLIST_POSITION));
                sendBroadcast(broadcastToActivity);

                // Update the notification info
                newNotification();

                // Start progress update task
                ProgressBarHandler.post(ProgressBarUpdateTask);
            }
        });
        NeXPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {
                // A track that ends only moves on while not paused. With the "repeat" preference
                // set, setNewTrackAndPlay reloads the same id from the start with override on;
                // otherwise nextTrack moves to the next entry, wrapping to the first after the
                // last.
                if (!isTrackPaused) {
                    // If repeat mode is on simply replay the same track
                    if (prefs.getBoolean("repeat", false)) {
                        setNewTrackAndPlay(TRACK_ID);
                    } else {
                        nextTrack(FROM_MUSIC_CONTROLLER);
                    }
                }
            }
        });

        // The visualizer is bound to the player's audio session id, so it sees this player's
        // output; destroyPlayer releases it.
        visualizer = new Visualizer(NeXPlayer.getAudioSessionId());

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Restores the saved queue and may prepare the saved track at its saved offset, which
        // needs the player and the handler created above.
        loadPlayerParams();
        setUpMediaSession();
        setUpAudioFocus();
        setUpPhoneStateListener();
        setUpNotificationsBroadcastReceiver();
        setUpEqualizer();

        super.onCreate();
    }

    /**
     * Each bind returns a new MyBinder for the same instance. The editor made here is what lets
     * the progress task store the play position, and saved state is reloaded only while nothing is
     * running, so a bind during playback does not replace the live queue.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder iBinder = new MyBinder();
        Log.e("NeXPlayerService", "BOUND");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        if (!isServiceRunning) {
            loadPlayerParams();
        }
        return iBinder;
    }

    /**
     * Three kinds of request arrive here: a "list" extra plays a queue stored as JSON, a missing
     * or zero "playSaved" extra starts a new selection, and any other "playSaved" value resumes
     * the current queue. START_STICKY asks the system to recreate the service after it is killed,
     * with a null intent, which skips all three.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "COMMAND STARTED");
        if (intent != null) {

            // A saved track list is to be played
            if (intent.hasExtra("list")) {
                // A list request clears the ids and starts at position 0. The queue is read from
                // the "tracklist" key, not from the "playlist" key that savePlayerParams writes.
                // An "id" extra selects the track, and "previousId", when present, overrides the
                // previous id taken from "id".
                TRACK_ID = -1;
                ALBUM_ID = -1;
                ARTIST_ID = -1;
                PLAYLIST_POSITION = 0;
                if (intent.hasExtra("id")) {
                    PREVIOUS_TRACK_ID = intent.getLongExtra("id", -1);
                    TRACK_ID = intent.getLongExtra("id", -1);
                }
                if (intent.hasExtra("previousId")) {
                    PREVIOUS_TRACK_ID = intent.getLongExtra("previousId", -1);
                }
                TypeToken<ArrayList<Track>> type = new TypeToken<ArrayList<Track>>() {
                };
                Gson gson = new Gson();
                // Gson returns null for a missing key, and the empty check below then leaves an
                // empty queue with nothing played, although isServiceRunning is still set.
                ArrayList<Track> retrievedTrackList = gson.fromJson(prefs.getString("tracklist", null), type.getType());

                if (retrievedTrackList == null || retrievedTrackList.size() == 0) {
                    PLAY_LIST = new ArrayList<>();
                } else {
                    PLAY_LIST = retrievedTrackList;
                    // With no id the first entry plays; setNewTrackAndPlay looks the id up, and if
                    // the id is not in the list PLAYLIST_POSITION keeps the 0 set above.
                    if (TRACK_ID == -1) TRACK_ID = PLAY_LIST.get(0).getId();
                    setNewTrackAndPlay(TRACK_ID);
                }
                isServiceRunning = true;
            } else if (intent.getIntExtra("playSaved", 0) == 0) {
                // A new selection: with a track id, the queue is that track's album, its artist or
                // the whole library (createPlayList picks the query from which ids are -1),
                // shuffled when the "shuffle" preference is set; with no track id, the whole
                // library is shuffled and its first entry plays.
                TRACK_ID = intent.getLongExtra("trackID", -1);
                ALBUM_ID = intent.getLongExtra("albumID", -1);
                ARTIST_ID = intent.getLongExtra("artistID", -1);
                isServiceRunning = true;

                // Build the playlist for the selected track
                try {
                    if (TRACK_ID != -1) {
                        // createPlayList also sets PLAYLIST_POSITION to the selected track's index
                        // as a side effect; setNewTrackAndPlay searches by id again, so both
                        // agree.
                        PLAY_LIST = createPlayList(prefs.getBoolean("shuffle", false), ALBUM_ID, ARTIST_ID, null);
                    } else {
                        PLAY_LIST = createPlayList(true, -1, -1, null);
                        // With no music on the device the queue stays empty and nothing plays.
                        if (PLAY_LIST == null) {
                            PLAY_LIST = new ArrayList<>();
                            isServiceRunning = false;
                            return START_STICKY;
                        }
                        // With TRACK_ID -1 the shuffle loop in createPlayList matches nothing, so
                        // the first entry is made current here and setNewTrackAndPlay finds it at
                        // index 0.
                        TRACK_ID = PLAY_LIST.get(0).getId();
                    }
                    setNewTrackAndPlay(TRACK_ID);
                } catch (Exception e) {
                    // Any failure while building or playing is only logged; the service stays
                    // started with whatever queue was assigned.
                    Log.e(TAG, e.toString());
                }
            }
            // If value is not 0 then the request is for reload saved state
            else {
                // Just play the current track if no new track id is passed
                if (intent.getLongExtra("trackID", -1) == -1) {
                    // A resume: without "trackID", the entry at PLAYLIST_POSITION restarts at
                    // TRACK_PLAY_POSITION with override on, so it plays even if it was paused;
                    // with "trackID", that track plays from its start.
                    playNewTrack(PLAY_LIST.get(PLAYLIST_POSITION).getPath(), true, FROM_MUSIC_CONTROLLER, TRACK_PLAY_POSITION);
                } else {
                    TRACK_ID = intent.getLongExtra("trackID", -1);
                    setNewTrackAndPlay(TRACK_ID);
                }
                isServiceRunning = true;
            }

        }

        return START_STICKY;
    }

    // Create the playlist to be played
    public ArrayList<Track> createPlayList(boolean shuffle, long albumId, long artistId, Bundle sortingDetails) {

        // Builds a queue from MediaStore music rows and returns null when the query gives no
        // cursor or no rows. The ids pick the query: both -1 gives the whole library in the
        // requested sort, an album id alone gives that album by track number, an artist id alone
        // gives that artist in the provider's order, and both set runs no query and returns null.
        // It also changes service state: PLAYLIST_POSITION becomes the index of TRACK_ID when
        // found, and shuffling clears the current PLAY_LIST.
        Cursor tracksCursor = null;
        Uri externalContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ArrayList<Track> retrievedTrackList = new ArrayList<>();

        if (albumId == -1 && artistId == -1) {
            String sortBy = "title";
            String sortOrder = "ASC";

            // "sort_option" picks the column: artist, album, duration, year or date_added, and any
            // other or unknown value gives title. "sort_order" is used as given, and null falls
            // back to ASC. For example, "sort_by_year" with "DESC" orders by the year term
            // descending.
            if (sortingDetails != null) {
                String sortOption = sortingDetails.getString("sort_option");
                sortOrder = sortingDetails.getString("sort_order");

                if (sortOption != null) {
                    if (sortOption.equals("sort_by_artist")) {
                        // Change sort by title to artist
                        sortBy = "artist";
                    } else {
                        sortBy = "title";
                    }

                    if (sortOption.equals("sort_by_album")) {
                        // Change sort by title to album
                        sortBy = "album";
                    }

                    if (sortOption.equals("sort_by_duration")) {
                        // Change sort by title to duration
                        sortBy = "duration";
                    }

                    if (sortOption.equals("sort_by_year")) {
                        // Change sort by title to year
                        sortBy = "year";
                    }

                    if (sortOption.equals("sort_by_date_added")) {
                        // Change sort by title to date_added
                        sortBy = "date_added";
                    }
                }

                if (sortOrder == null) {
                    sortOrder = "ASC";
                }
            }

            // The sort order text is appended to the ORDER BY clause as given, after the term
            // built from the chosen column.
            tracksCursor = getContentResolver()
                    .query(externalContent,
                            null,
                            MediaStore.Audio.Media.IS_MUSIC + " != 0",
                            null,
                            // In the tracks tab's order: text ignoring case, numbers as numbers.
                            NeX.trackSortTerm(sortBy) + " " + sortOrder);
        }

        // The album id is appended to the selection as a number, and TRACK (the track number
        // column) gives album order.
        if (albumId != -1 && artistId == -1) {
            tracksCursor = getContentResolver()
                    .query(externalContent,
                            null,
                            MediaStore.Audio.Media.IS_MUSIC + " != 0" +
                                    " AND " +
                                    MediaStore.Audio.Media.ALBUM_ID + " = " +
                                    albumId,
                            null,
                            MediaStore.Audio.Media.TRACK + " ASC");
        }

        // No sort order is passed, so artist queues come in whatever order the provider returns.
        if (albumId == -1 && artistId != -1) {
            tracksCursor = getContentResolver()
                    .query(externalContent,
                            null,
                            MediaStore.Audio.Media.IS_MUSIC + " != 0" +
                                    " AND " +
                                    MediaStore.Audio.Media.ARTIST_ID + " = " +
                                    artistId,
                            null,
                            null);
        }

        if (tracksCursor != null) {
            if (tracksCursor.getCount() > 0) {
                // Puts the cursor before the first row, so the first moveToNext lands on row 0 and
                // no row is skipped.
                tracksCursor.moveToPosition(-1); // Very crucial

                while (tracksCursor.moveToNext()) {
                    Track track = new Track();
                    long id = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String title = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String artist = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    long trackArtistId = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                    String album = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    long trackAlbumId = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    long duration = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String path = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    // Theme colours are stored per track under "<id>_c1", "_c2" and "_c3" (track
                    // 42 uses "42_c1"), and tracks that have none get the resource defaults.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    int themeColor1 = prefs.getInt(id + "_c1", ContextCompat.getColor(this, R.color.colorAccent));
                    int themeColor2 = prefs.getInt(id + "_c2", ContextCompat.getColor(this, R.color.white));
                    int themeColor3 = prefs.getInt(id + "_c3", ContextCompat.getColor(this, R.color.visualizer_default));

                    track.setId(id);
                    track.setTitle(title);
                    track.setAlbum(album);
                    track.setAlbumId(trackAlbumId);
                    track.setArtist(artist);
                    track.setArtistId(trackArtistId);
                    track.setDuration(duration);
                    track.setPath(path);
                    track.setThemeColor1(themeColor1);
                    track.setThemeColor2(themeColor2);
                    track.setThemeColor3(themeColor3);
                    retrievedTrackList.add(track);
                }
                tracksCursor.close();
                Log.e("SIZE", "SIZE: " + retrievedTrackList.size());

                // This reads the tracks tab's sort preference, not sortingDetails, and it is
                // applied to every query mode: with "sort_by_date_added" the order the query
                // produced is reversed.
                String tracksSortOption = prefs.getString("tracks_sort_option", "sort_by_title");
                if (tracksSortOption.equals("sort_by_date_added")) {
                    Log.e(TAG, "Reversing playlist");
                    Collections.reverse(retrievedTrackList);
                }

                // The shuffled list has the selected track swapped to the front, so a shuffled
                // queue starts with the chosen song. Example: [A,B,C] shuffles to [C,A,B],
                // TRACK_ID is B at index 2, and swapping 2 and 0 gives [B,A,C] with position 0. If
                // TRACK_ID is not in the list, nothing is swapped and the position is left
                // unchanged.
                if (shuffle) {
                    PLAY_LIST.clear();
                    Collections.shuffle(retrievedTrackList);
                    for (int i = 0; i < retrievedTrackList.size(); i++) {
                        Track track = retrievedTrackList.get(i);
                        if (TRACK_ID == track.getId()) {
                            Collections.swap(retrievedTrackList, i, 0);
                            PLAYLIST_POSITION = 0;
                            break;
                        }
                    }
                    return retrievedTrackList;
                } else {
                    // Without shuffle the position is the selected track's index; when TRACK_ID is
                    // not in the list, PLAYLIST_POSITION keeps its earlier value.
                    for (int i = 0; i < retrievedTrackList.size(); i++) {
                        Track track = retrievedTrackList.get(i);
                        if (TRACK_ID == track.getId()) {
                            PLAYLIST_POSITION = i;
                            break;
                        }
                    }
                    return retrievedTrackList;
                }
            } else {
                Log.e("Playlist Create", "Tracks cursor size is 0");
                return null;
            }
        } else {
            Log.e("Playlist Create", "Tracks cursor is null");
            return null;
        }
    }

    // Load values of the last state of the player
    private void loadPlayerParams() {
        // Restores the queue, ids and offsets written by savePlayerParams, drops queued tracks
        // that are no longer in the library, keeps the position on the saved track, and prepares
        // that track at its saved offset when there is one.
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Track>>() {
        }.getType();
        // The stored JSON is parsed twice: once to test for null, once to assign.
        if (gson.fromJson(prefs.getString("playlist", null), type) != null) {
            PLAY_LIST = gson.fromJson(prefs.getString("playlist", null), type);
        } else {
            PLAY_LIST = new ArrayList<>();
        }
        TRACK_ID = prefs.getLong("trackId", -1);
        ALBUM_ID = prefs.getLong("albumId", -1);
        ARTIST_ID = prefs.getLong("artistId", -1);
        PLAYLIST_POSITION = prefs.getInt("playlistPosition", 0);
        TRACK_PLAY_POSITION = prefs.getInt("trackPlayPosition", 0);
        // A saved track id counts as loaded state, which lets next, previous and seek work before
        // a start command arrives.
        isSavedTrackDetailsLoaded = TRACK_ID != -1;

        ArrayList<Track> availableTracks = getAllTracks();

        // Remove tracks from the saved playlist that are no longer on the device;
        // if there is no music at all, reset the saved state
        if (PLAY_LIST != null) {
            // getAllTracks returns null only when the query fails; then nothing is pruned and the
            // saved queue is used as stored.
            if (availableTracks != null) {
                try {
                    // An empty library means nothing saved can play, so the queue and all ids and
                    // offsets are reset.
                    if (availableTracks.size() == 0) {
                        PLAY_LIST = new ArrayList<>();
                        TRACK_ID = -1;
                        ALBUM_ID = -1;
                        ARTIST_ID = -1;
                        PLAYLIST_POSITION = 0;
                        TRACK_PLAY_POSITION = 0;
                        isSavedTrackDetailsLoaded = false;
                        savePlayerParams();
                    } else {
                        // contains uses Track.equals, so which saved tracks count as still present
                        // depends on how Track defines equality.
                        Iterator<Track> iterator = PLAY_LIST.iterator();
                        while (iterator.hasNext()) {
                            Track track = iterator.next();
                            // If file is not available
                            // remove from playlist
                            if (!availableTracks.contains(track)) {
                                Log.e(TAG, "Track not available on device anymore, removing from playlist");
                                iterator.remove();
                            }
                        }
                        // The saved position follows the saved track through the removals. When
                        // the saved track itself is gone, the track now at its position (or the
                        // first) is current, from its start; with none left nothing is loaded.
                        if (PLAYLIST_POSITION >= PLAY_LIST.size()) PLAYLIST_POSITION = 0;
                        // The last matching index wins. Example: saved [A,B,C] at position 2 (C);
                        // B is gone, giving [A,C], and 2 is no longer a valid index, so position
                        // 0, then C is found at 1. If C itself were gone, [A,B] has no match, so A
                        // at 0 becomes current from offset 0.
                        for (int i = 0; i < PLAY_LIST.size(); i++)
                            if (PLAY_LIST.get(i).getId() == TRACK_ID) PLAYLIST_POSITION = i;
                        if (PLAY_LIST.size() == 0) {
                            TRACK_ID = -1;
                            isSavedTrackDetailsLoaded = false;
                        } else if (PLAY_LIST.get(PLAYLIST_POSITION).getId() != TRACK_ID) {
                            TRACK_ID = PLAY_LIST.get(PLAYLIST_POSITION).getId();
                            TRACK_PLAY_POSITION = 0;
                        }
                    }
                } catch (Exception e) {
                    // An exception leaves the state as far as the pruning had got, and the restore
                    // below still runs.
                    e.printStackTrace();
                }
            }

            // Restore last played playlist if any and is available on the device
            if (PLAY_LIST.size() != 0 && TRACK_PLAY_POSITION != 0) {
                // Only a saved mid-track offset prepares the player here; with offset 0 the player
                // is left unprepared until a play command loads a track. isTrackPaused starts
                // true, so this does not start playback, and mediaStartPosition is set so a
                // prepared callback seeks to the same offset.
                NeXPlayer.reset();
                try {
                    NeXPlayer.setDataSource(PLAY_LIST.get(PLAYLIST_POSITION).getPath());
                    mediaStartPosition = TRACK_PLAY_POSITION;
                    NeXPlayer.prepare();
                    NeXPlayer.seekTo(TRACK_PLAY_POSITION);
                    ProgressBarHandler.post(ProgressBarUpdateTask);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Get all the music on the device
    private ArrayList<Track> getAllTracks() {
        // Lists every music row sorted by lower-cased title. Unlike createPlayList, it returns an
        // empty list when there are no rows and null only when the query gives no cursor, which is
        // how loadPlayerParams tells an empty library apart from a failed query.
        Cursor tracksCursor;
        Uri externalContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String orderSort = "LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC";
        ArrayList<Track> retrievedTrackList = new ArrayList<>();
        tracksCursor = getContentResolver()
                .query(externalContent,
                        null,
                        MediaStore.Audio.Media.IS_MUSIC + " != 0",
                        null,
                        orderSort);
        if (tracksCursor != null) {
            if (tracksCursor.getCount() > 0) {
                tracksCursor.moveToPosition(-1);
                while (tracksCursor.moveToNext()) {
                    Track track = new Track();
                    long id = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    String title = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    String artist = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                    long artistId = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                    String album = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                    long duration = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                    String path = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    long albumId = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    int themeColor1 = prefs.getInt(id + "_c1", ContextCompat.getColor(this, R.color.colorAccent));
                    int themeColor2 = prefs.getInt(id + "_c2", ContextCompat.getColor(this, R.color.white));
                    int themeColor3 = prefs.getInt(id + "_c3", ContextCompat.getColor(this, R.color.visualizer_default));

                    track.setId(id);
                    track.setTitle(title);
                    track.setAlbum(album);
                    track.setArtist(artist);
                    track.setArtistId(artistId);
                    track.setDuration(duration);
                    track.setPath(path);
                    track.setAlbumId(albumId);
                    track.setThemeColor1(themeColor1);
                    track.setThemeColor2(themeColor2);
                    track.setThemeColor3(themeColor3);
                    retrievedTrackList.add(track);
                }
            }
            tracksCursor.close();
            return retrievedTrackList;
        } else {
            Log.e("NeXPlayer", "Tracks cursor is null");
            return null;
        }
    }

    // Set the current playlist
    public void setPlaylist(ArrayList<Track> playlist) {
        // The reference is stored as given; createPlayList may return null here, and the receiver
        // callers check PLAY_LIST for null right after.
        PLAY_LIST = playlist;
    }

    // Notify callback for media controller on lock screen
    // and header fragments hiding and showing active status view
    private void setUpMediaSession() {
        // The session advertises media-button and transport-control handling, so lock-screen
        // controls, headsets and other controllers arrive in the callback below. Each callback
        // goes to the same methods the notification buttons use, with FROM_MUSIC_CONTROLLER.
        mediaSession = new MediaSession(this, "NeXPlayerService");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackState(getCurrentPlaybackState());

        mediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public void onPlay() {
                super.onPlay();
                Log.e("MediaSession", "Play");
                playCurrentTrack();
            }

            @Override
            public void onPause() {
                super.onPause();
                Log.e("MediaSession", "Pause");
                pauseCurrentTrack();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.e("MediaSession", "Next");
                nextTrack(FROM_MUSIC_CONTROLLER);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.e("MediaSession", "Previous");
                previousTrack(FROM_MUSIC_CONTROLLER);
            }

            @Override
            public void onStop() {
                super.onStop();
                Log.e("MediaSession", "Stop");
                stopCurrentTrack();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                Log.e("MediaSession", "Seek...");
                // Seeking needs a current or saved track. The offset is stored so a later save or
                // resume uses it, and the playback state is published again so the lock-screen
                // position jumps too.
                if (isServiceRunning || isSavedTrackDetailsLoaded) {
                    if (ProgressBarHandler != null) {
                        NeXPlayer.seekTo((int) pos);
                        TRACK_PLAY_POSITION = (int) pos;
                        ProgressBarHandler.post(ProgressBarUpdateTask);
                        mediaSession.setPlaybackState(getCurrentPlaybackState());
                    }
                }
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Only ACTION_DOWN events act, so a key press, which also delivers an ACTION_UP,
                // is handled once. Play/pause toggles on isTrackPaused.
                String intentAction = mediaButtonEvent.getAction();
                if (intentAction != null) {
                    if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    Log.e("MediaButtonEvent", "PlayPause");
                                    if (isTrackPaused) {
                                        playCurrentTrack();
                                    } else {
                                        pauseCurrentTrack();
                                    }
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    Log.e("MediaButtonEvent", "Play");
                                    playCurrentTrack();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    Log.e("MediaButtonEvent", "Pause");
                                    pauseCurrentTrack();
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    Log.e("MediaButtonEvent", "Next");
                                    nextTrack(FROM_MUSIC_CONTROLLER);
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    Log.e("MediaButtonEvent", "Previous");
                                    previousTrack(FROM_MUSIC_CONTROLLER);
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    Log.e("MediaButtonEvent", "Stop");
                                    stopCurrentTrack();
                                    break;
                                default:
                                    // Other keys, such as a wired headset's HEADSETHOOK (play/pause,
                                    // a double press skips), are left to the base handler.
                                    return super.onMediaButtonEvent(mediaButtonEvent);
                            }
                        }
                    }
                } else {
                    Log.e("Media Button Event", "Intent action is null");
                }
                // The keys handled above stay handled once; the base handler would dispatch them
                // again to onPlay, onPause and so on.
                return true;
            }
        });
    }

    /**
     * Removes queue entry i. PLAYLIST_POSITION follows the playing track; when the current track is
     * removed, the following one (or the first) takes its place.
     */
    private void removeFromQueue(int i) {
        PLAY_LIST.remove(i);
        // Example with [A,B,C,D] at position 2 (C): removing A gives position 1, still C; removing
        // C itself leaves position 2, now D; removing D while it is current at position 3 leaves a
        // list of three, so position 3 becomes 0 and A takes over.
        if (i < PLAYLIST_POSITION) PLAYLIST_POSITION--;
        else if (PLAYLIST_POSITION >= PLAY_LIST.size()) PLAYLIST_POSITION = 0;
    }

    /** With no music left on the device the queue is empty, nothing is loaded and the player stops. */
    private void stopWithEmptyQueue() {
        // When the service is not running, only the fields are reset and no teardown happens.
        PLAY_LIST = new ArrayList<>();
        TRACK_ID = -1;
        PLAYLIST_POSITION = 0;
        isSavedTrackDetailsLoaded = false;
        if (isServiceRunning) destroyPlayer();
    }

    private PlaybackState getCurrentPlaybackState() {
        int playbackState;
        // Anything not playing is reported as paused, including a stopped track.
        if (!isTrackPaused) {
            playbackState = PlaybackState.STATE_PLAYING;
        } else {
            playbackState = PlaybackState.STATE_PAUSED;
        }
        Log.e("PlaybackState", String.valueOf(playbackState));
        // The position comes from the player at this moment, with speed 1, and the action mask
        // tells controllers which buttons to offer; the built state is also kept in
        // mediaSessionPlaybackState.
        mediaSessionPlaybackState = new PlaybackState.Builder()
                .setState(playbackState, NeXPlayer.getCurrentPosition(), 1f)
                .setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .build();
        return mediaSessionPlaybackState;
    }

    // Set the player to change volume when different audio source is played
    // While music is playing as soon as audio focus is granted adjust to the current volume
    // ie per application basis instead of system wide volume
    private void setUpAudioFocus() {
        // Permanent and transient loss both pause a playing track and clear isFocused; loss that
        // allows ducking lowers the volume to 0.2 and clears isFocused while the track keeps
        // playing. A gain restores the volume and calls playCurrentTrack only when isFocused is
        // false and the track is paused or stopped. After ducking the track is neither, so only
        // the volume comes back.
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    if (!isTrackPaused) {

                        /* Pause track;
                        playback is resumed when focus is gained again
                        */
                        pauseCurrentTrack();

                        isFocused = false;
                    }
                }
                // Pause track but start playing when interrupting source
                // stops playing
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    if (!isTrackPaused) {
                        pauseCurrentTrack();
                        isFocused = false;
                    }
                }
                // Here reduce the audio volume of the application in particular
                else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    if (!isTrackPaused) {
                        NeXPlayer.setVolume(0.2f, 0.2f);
                        isFocused = false;
                    }
                }
                // Since the interruption stopped or loss of focus is no more
                // reset the volume depending on the current volume in the application
                // and resume playback if it was interrupted
                else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // The player is null after onDestroy, and a late focus callback must not touch
                    // it; the volume is rebuilt from the music stream's volume index.
                    if (NeXPlayer != null)
                        NeXPlayer.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    if (isTrackPaused || isTrackStopped) {
                        if (!isFocused) {
                            playCurrentTrack();
                            isFocused = true;
                        }
                    }
                }
            }
        };

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // The result of this first request is only logged, and playback is not held back on
        // failure; playCurrentTrack and the prepared listener ask again before each start.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "Focus request granted");
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.e(TAG, "Focus request failed");
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
            Log.e(TAG, "Focus request delayed");
        }

    }

    // Check for activities on telephony
    // eg. incoming call, dialing... etc
    private void setUpPhoneStateListener() {
        // Call states are watched so a call pauses playback and its end resumes it.
        telephoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                // Check the state of call in the argument and execute code
                notifyChangedCallState(state);

                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Telephone Manager for Android 12 and above
        callStateListener = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new CallStateListener() {
            @Override
            public void onCallStateChanged(int state) {
                notifyChangedCallState(state);
            }
        } : null;

        // On API 31 and above the TelephonyCallback is registered only when READ_PHONE_STATE is
        // granted, otherwise calls go unnoticed; older versions use PhoneStateListener.listen.
        // callStateListener is null below API 31, which is what onDestroy tests before
        // unregistering.
        if (telephoneManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephoneManager.registerTelephonyCallback(getMainExecutor(), callStateListener);
                }
            } else {
                telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    // Check for state actions according to state of call
    private void notifyChangedCallState(int state) {
        // There is an incoming call
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            // Ringing and off-hook both pause only a playing track and set isPausedFromCall, so a
            // track the user had paused is not resumed by the idle state later. While that flag is
            // set, showNotification keeps the notification in the foreground.
            Log.e(TAG, "Incoming call");
            // In case there is a call when media is playing
            if (!isTrackPaused) {
                pauseCurrentTrack();
                isPausedFromCall = true;
            }
        }
        // No call in progress anymore
        else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Idle resumes only when the pause came from a call, then clears the flag, so ringing
            // followed by an answered call gives a single resume when the call ends.
            Log.e(TAG, "Not in call anymore");

            // Start the track if paused
            if (isTrackPaused || isTrackStopped) {
                // Only resume if the track was paused because of the call
                if (isPausedFromCall) {
                    playCurrentTrack();
                    isPausedFromCall = false;
                }
            }
        }
        // Off-hook: a call is being dialed, is active or on hold
        else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            Log.e(TAG, "A call is dialing, active or on hold");
            if (!isTrackPaused) {
                pauseCurrentTrack();
                isPausedFromCall = true;
            }
        }
    }

    // Intents from controller in notifications
    private void setUpNotificationsBroadcastReceiver() {
        // The actions cover the notification buttons, library deletions and tag updates,
        // headphones being unplugged (becoming noisy) and media buttons.
        IntentFilter filter = new IntentFilter();
        filter.addAction("change_track");
        filter.addAction("cleanup");
        filter.addAction("notify.play");
        filter.addAction("notify.pause");

        filter.addAction("notify.next");
        filter.addAction("notify.previous");
        filter.addAction("notify.delete");
        filter.addAction("notify.track.deleted");
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);

        filter.addAction("update.track");
        filter.addAction("notify.multitrack.delete");
        // Not exported, so only this app's own broadcasts and system broadcasts such as becoming
        // noisy reach it; the notification's PendingIntents set this package, so they arrive.
        ContextCompat.registerReceiver(this, notificationBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Attaches the equalizer, bass boost and virtualizer to the player's audio session and applies
     * the saved levels, or neutral levels when the saved switch is off.
     */
    private void setUpEqualizer() {
        // Initialize the equalizer preset
        // Also its bands
        isEQSwitchOn = prefs.getBoolean("isEQSwitchOn", false);

        // The utility is built on the same player, so its equalizer acts on this session;
        // NUMBER_OF_BANDS and BAND_LEVEL_MAX used below come from it.
        NeXEQUtils = new NeXEqualizerUtil(NeXPlayerService.this, NeXPlayer);
        NeXEQUtils.generateEQInfo();

        // The first argument is the effect priority the AudioEffect constructors take, and the
        // second is the player's session, so the effects apply only to this player.
        NeXBassBoost = new BassBoost(5, NeXPlayer.getAudioSessionId());
        NeXVirtualizer = new Virtualizer(5, NeXPlayer.getAudioSessionId());
        // Transaural virtualization is the mode meant for playback over speakers rather than
        // headphones.
        NeXVirtualizer.forceVirtualizationMode(Virtualizer.VIRTUALIZATION_MODE_TRANSAURAL);
        NeXEQUtils.equalizer.setEnabled(isEQSwitchOn);
        NeXBassBoost.setEnabled(isEQSwitchOn);
        NeXVirtualizer.setEnabled(isEQSwitchOn);
        for (int i = 0; i < NeXEQUtils.NUMBER_OF_BANDS; i++) {
            int raw;
            if (!isEQSwitchOn) {
                raw = NeXEQUtils.BAND_LEVEL_MAX;
            } else {
                raw = prefs.getInt("EQBand" + i, NeXEQUtils.BAND_LEVEL_MAX);
            }

            // Saved band values are shifted down by BAND_LEVEL_MAX before they are sent. The
            // default, or any switched-off band, sends 0, a flat band; with BAND_LEVEL_MAX 1500, a
            // saved 1800 sends 300 and a saved 1200 sends -300.
            int send = raw - NeXEQUtils.BAND_LEVEL_MAX;
            if (NeXEQUtils.equalizer != null) {
                NeXEQUtils.equalizer.setBandLevel((short) i, (short) send);
                Log.e("EQBand" + i + " Raw", String.valueOf(raw));
                Log.e("EQBand" + i + " Send", String.valueOf(send));
            } else {
                Log.e("EQ", "Is Null");
            }
        }

        short bassLevel = 0;
        if (isEQSwitchOn) {
            // Saved bass and virtualizer values are multiplied by 10 before use, so a saved 40
            // gives strength 400; with the switch off both strengths are 0.
            bassLevel = (short) (prefs.getInt("EQBass", 0) * 10);
        }
        short virtLevel = 0;
        if (isEQSwitchOn) {
            virtLevel = (short) (prefs.getInt("EQVirtualizer", 0) * 10);
        }
        NeXBassBoost.setStrength(bassLevel);
        NeXVirtualizer.setStrength(virtLevel);
        NeXVirtualizer.getStrengthSupported();
    }

    /**
     * Does the same work as setUpEqualizer for the given state without writing "isEQSwitchOn", so
     * the logged preference can differ from state; the effects are enabled first, then the levels
     * follow the state.
     */
    public void toggleEQState(boolean state) {
        NeXEQUtils.equalizer.setEnabled(state);
        NeXBassBoost.setEnabled(state);
        NeXVirtualizer.setEnabled(state);

        Log.e("EQState", String.valueOf(prefs.getBoolean("isEQSwitchOn", false)));
        Log.e("EQStateIsEnabled", String.valueOf(state));

        for (int i = 0; i < NeXEQUtils.NUMBER_OF_BANDS; i++) {
            int raw;
            if (!state) {
                raw = NeXEQUtils.BAND_LEVEL_MAX;
            } else {
                raw = prefs.getInt("EQBand" + i, NeXEQUtils.BAND_LEVEL_MAX);
            }

            int send = raw - NeXEQUtils.BAND_LEVEL_MAX;
            if (NeXEQUtils.equalizer != null) {
                NeXEQUtils.equalizer.setBandLevel((short) i, (short) send);
                Log.e("EQBand" + i + " Raw", String.valueOf(raw));
                Log.e("EQBand" + i + " Send", String.valueOf(send));
            } else {
                Log.e("EQ", "Is Null");
            }
        }

        short bassLevel = 0;
        if (state) {
            bassLevel = (short) (prefs.getInt("EQBass", 0) * 10);
        }
        short virtLevel = 0;
        if (state) {
            virtLevel = (short) (prefs.getInt("EQVirtualizer", 0) * 10);
        }
        NeXBassBoost.setStrength(bassLevel);
        NeXVirtualizer.setStrength(virtLevel);
    }

    private void newNotification() {
        // The album art URI is the albumart base with the current entry's album id appended, for
        // example .../albumart/12. Loading is asynchronous, so the notification is built in the
        // callbacks, not here.
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                PLAY_LIST.get(PLAYLIST_POSITION).getAlbumId());
        ImageLoader.getInstance().loadImage(albumArtUri.toString(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Tracks without artwork, or a failed load, get the bundled default image, so
                // showNotification always receives a bitmap.
                Bitmap default_album_art = BitmapFactory.decodeResource(NeXPlayerService.this.getResources(), R.drawable.default_album_art_small1);
                showNotification(default_album_art);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                showNotification(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load starts the whole load again rather than leaving the
                // notification unbuilt.
                newNotification();
            }
        });
    }

    // Notification method
    private void showNotification(Bitmap largeIcon) {
        // Set notification info
        // Use the media session token

        updateMetadata(largeIcon, PLAY_LIST.get(PLAYLIST_POSITION));
        // Session metadata is set first, so the lock screen and the MediaStyle notification show
        // the same track and the same state.
        String title = PLAY_LIST.get(PLAYLIST_POSITION).getTitle();
        String artist = PLAY_LIST.get(PLAYLIST_POSITION).getArtist();

        nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = getContentIntent();

        // Creating the channel on every call is allowed: the same id keeps the one low-importance
        // channel, silent, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "neX";
            CharSequence channelName = "NeX Music Player";
            String channelDescription = "Player notification controller";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationChannel.setDescription(channelDescription);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            notificationChannel.setSound(null, null);
            nm.createNotificationChannel(notificationChannel);
        }

        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        // The indexes refer to the order of the addAction calls below: 0 previous, 1 play or
        // pause, 2 next.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(artist)
            .setContentIntent(contentIntent)
            .setShowWhen(false)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .setVibrate(new long[]{0L})
            .setPriority(Notification.PRIORITY_HIGH)
            .setStyle(mediaStyle);

        Notification.Action previous = getNotificationAction(R.drawable.notification_previous, "notify.previous");
        builder.addAction(previous);

        // The middle button shows the opposite of the current state: play while paused, pause
        // while playing.
        if (isTrackPaused) {
            Notification.Action play = getNotificationAction(R.drawable.notification_play, "notify.play");
            builder.addAction(play);
        } else {
            Notification.Action pause = getNotificationAction(R.drawable.notification_pause, "notify.pause");
            builder.addAction(pause);
        }

        Notification.Action next = getNotificationAction(R.drawable.notification_next, "notify.next");
        builder.addAction(next);

        // Swiping the notification away sends "notify.delete", which tears the player down through
        // destroyPlayer.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("notify.delete");
        deleteIntent.setPackage(getPackageName());
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                deleteIntent,
                PendingIntent.FLAG_IMMUTABLE);

        builder.setDeleteIntent(deletePendingIntent);

        // Color the notification based on the theme of the current album art
        Palette palette = Palette.from(largeIcon).generate();
        // The notification is tinted with the artwork's vibrant colour, or black when Palette
        // finds none.
        int vibrantColor = palette.getVibrantColor(ContextCompat.getColor(this, R.color.black));
        builder.setColor(vibrantColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("neX");
            builder.setColorized(true);
        }

        Notification notification = builder.build();

        // Every rebuild first makes the service foreground again, with the media playback type
        // where the three-argument form exists; the checks below then take it back out of the
        // foreground when it is not playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // While paused from a call it stays foreground. Paused only: stopForeground(false) leaves
        // the notification shown but dismissable; stopped as well: it is removed.
        if (!isPausedFromCall) {
            // If service is paused and notification is not stopped (sticky)
            // remove it from being sticky
            // otherwise stop the notification
            if (isTrackPaused && !isTrackStopped) {
                Log.e(TAG, "Paused && !Stopped");
                stopForeground(false);
            }

            if (isTrackPaused && isTrackStopped) {
                Log.e(TAG, "Paused && Stopped");
                stopForeground(true);
            }
        }
    }

    // Update Media Notification Metadata used for notification heads-up view and header view
    private void updateMetadata(Bitmap largeIcon, Track playingTrack) {

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                // Bmp for notification icon and also for lock screen
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, largeIcon)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, playingTrack.getArtist())
                .putString(MediaMetadata.METADATA_KEY_ALBUM, playingTrack.getAlbum())
                .putString(MediaMetadata.METADATA_KEY_TITLE, playingTrack.getTitle())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, playingTrack.getDuration());
        // The playback state is published together with the metadata, so position and play/pause
        // match the new track.
        mediaSession.setMetadata(metadataBuilder.build());
        mediaSession.setPlaybackState(getCurrentPlaybackState());
    }

    // Return intent for notification click
    private PendingIntent getContentIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // Launcher action and category open MainActivity the way tapping the app icon would.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
    }

    // Return the actions to be added to the notification
    private Notification.Action getNotificationAction(int icon, String intentAction) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.setPackage(getPackageName());
        // All actions use request code 0, but Intent equality includes the action, so each button
        // keeps its own PendingIntent; setPackage makes the broadcast reach this app's
        // non-exported receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        // The empty title leaves only the icon on each button.
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), "", pendingIntent).build();
    }

    public void setNewTrackAndPlay(long trackID) {

        // Remember the current track as the previous one
        PREVIOUS_TRACK_ID = TRACK_ID;

        try {
            TRACK_ID = trackID;

            // When the id is not in the queue, PLAYLIST_POSITION is left as it was, and the entry
            // there plays under the new TRACK_ID.
            for (int i = 0; i < PLAY_LIST.size(); i++) {
                Track passTrack = PLAY_LIST.get(i);
                if (passTrack.getId() == trackID) {
                    PLAYLIST_POSITION = i;
                    break;
                }
            }
            // Override on and offset 0: the chosen track starts from its beginning even when the
            // player was paused.
            playNewTrack(PLAY_LIST.get(PLAYLIST_POSITION).getPath(), true, FROM_USER_SELECTION, 0);
            // Saved right after preparing, so the stored offset is taken from the newly loaded
            // track.
            savePlayerParams();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void playNewTrack(String startTrackPath, boolean override, int from, int playPosition) {
        // These values are handed to the OnPreparedListener, which runs after prepare and decides
        // whether to start and where to seek.
        overridePause = override;
        fromWho = from;
        mediaStartPosition = playPosition;

        // Remove all pending callbacks
        // of the previous progress handler
        ProgressBarHandler.removeCallbacksAndMessages(null);

        try {
            // All pending handler messages, including every queued progress update, are removed
            // first; the prepared listener posts the progress task again.
            NeXPlayer.reset();
            NeXPlayer.setDataSource(startTrackPath);
            NeXPlayer.prepare();
        } catch (Exception e) {
            // A file that cannot be opened is logged with its path, and no prepared callback
            // follows, so nothing starts and progress updates stay stopped.
            Log.e("Path", startTrackPath);
            Log.e(TAG, e.toString());
        }
    }

    public void playCurrentTrack() {
        if (NeXPlayer != null) {
            // Focus is asked for before start, and the notification is rebuilt so its button
            // becomes pause.
            isTrackPaused = false;
            // Focus is asked for again on each play, since another app may have taken it for good.
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            isFocused = true;
            NeXPlayer.start();
            sendBroadcast(new Intent("play"));
            newNotification();
        } else {
            // With the player released, a new one is made and the service is started again in
            // resume mode ("playSaved" 1), which replays the current entry from
            // TRACK_PLAY_POSITION; on API 26+ this goes through startForegroundService, and
            // showNotification then calls startForeground.
            NeXPlayer = new MediaPlayer();
            Intent i = new Intent(this, NeXPlayerService.class);
            i.putExtra("playSaved", 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
        }
    }

    public void pauseCurrentTrack() {
        // Saving before pausing stores the offset where playback stopped.
        savePlayerParams();
        isTrackPaused = true;
        NeXPlayer.pause();
        sendBroadcast(new Intent("pause"));
        newNotification();
    }

    private void stopCurrentTrack() {
        isTrackPaused = true;
        isTrackStopped = true;
        // A stopped MediaPlayer must be prepared again before it can play; setting both flags
        // makes the notification rebuild remove the notification.
        NeXPlayer.stop();
        sendBroadcast(new Intent("stop"));
        newNotification();
    }

    // There is current track already set on the service or it was saved on app start
    public void nextTrack(int from) {
        // Does nothing without a running or saved track. Past the last entry the queue wraps: with
        // three entries, position 2 goes to 0. Override off keeps a paused player paused on the
        // new track, which starts from 0.
        if (!isServiceRunning && !isSavedTrackDetailsLoaded) {
            return;
        }
        // Remember the current track as the previous one
        if (PLAYLIST_POSITION < PLAY_LIST.size() - 1) {
            PREVIOUS_TRACK_ID = PLAY_LIST.get(PLAYLIST_POSITION).getId();
            PLAYLIST_POSITION++;
        } else {
            PREVIOUS_TRACK_ID = PLAY_LIST.get(PLAYLIST_POSITION).getId();
            PLAYLIST_POSITION = 0;
        }

        Track currentTrack = PLAY_LIST.get(PLAYLIST_POSITION);

        TRACK_ID = currentTrack.getId();
        TRACK_PLAY_POSITION = 0;
        String path = currentTrack.getPath();
        try {
            playNewTrack(path, false, from, 0);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        savePlayerParams();
    }

    // There is current track already set on the service or it was saved on app start
    public void previousTrack(int from) {
        // Unlike nextTrack there is no wrap: at position 0 only a "Start of list" toast appears
        // and the current track keeps playing. Otherwise position 3 goes to 2 and that entry loads
        // from its start.
        if (isServiceRunning || isSavedTrackDetailsLoaded) {
            Track currentTrack;

            if (PLAYLIST_POSITION > 0) {
                PREVIOUS_TRACK_ID = PLAY_LIST.get(PLAYLIST_POSITION).getId();
                currentTrack = PLAY_LIST.get(--PLAYLIST_POSITION);

                TRACK_ID = currentTrack.getId();

                TRACK_PLAY_POSITION = 0;

                String startTrackPath = currentTrack.getPath();
                try {
                    playNewTrack(startTrackPath, false, from, 0);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                PREVIOUS_TRACK_ID = PLAY_LIST.get(PLAYLIST_POSITION).getId();
                PLAYLIST_POSITION = 0;
                Toast.makeText(this, "Start of list", Toast.LENGTH_SHORT).show();
            }

            savePlayerParams();

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "Removed from recents list");
        super.onTaskRemoved(rootIntent);
        // Swiping the app out of recents ends the service only while paused; a playing track keeps
        // going in the foreground.
        if (isTrackPaused) {
            destroyPlayer();
        }
    }

    private void destroyPlayer() {
        // State is saved first, while the player can still report its position; the progress task
        // is stopped so it no longer broadcasts, and focus is abandoned.
        savePlayerParams();
        ProgressBarHandler.removeCallbacks(ProgressBarUpdateTask);
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        isServiceRunning = false;
        isTrackPaused = true;
        isTrackStopped = true;
        // The visualizer and the media session are released here for good. The player is only
        // stopped, and onDestroy releases it.
        visualizer.release();

        if (telephoneManager != null) {
            telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        mediaSession.release();
        NeXPlayer.stop();
        sendBroadcast(new Intent("cleanup"));
        // true removes the notification, and stopSelf leads to onDestroy; isServiceRunning is
        // already false by then, so onDestroy does not run this teardown twice.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "DESTROYED");
        // Teardown runs here only if nothing ran it before, for example when the system stops a
        // running service.
        if (isServiceRunning) {
            destroyPlayer();
        }

        PLAYLIST_POSITION = -1;
        PLAY_LIST.clear();
        // After release the reference is nulled, so the null checks in playCurrentTrack, the
        // progress task and the focus listener see the player as gone.
        NeXPlayer.release();
        NeXPlayer = null;
        isTrackPaused = true;
        isTrackStopped = true;

        if (nm != null) {
            nm.cancel(NOTIFICATION_ID);
            nm = null;
        }

        // Unregistering matches the registration in onCreate; a receiver left registered would
        // keep receiving after destruction.
        unregisterReceiver(notificationBroadcastReceiver);
        // The API 31 call state callback stays registered for the service's whole life.
        if (telephoneManager != null && callStateListener != null) {
            telephoneManager.unregisterTelephonyCallback(callStateListener);
        }

        super.onDestroy();
    }

    public void savePlayerParams() {
        // An empty or null queue writes nothing, so earlier saved values stay in the preferences.
        if (PLAY_LIST != null && PLAY_LIST.size() > 0) {
            editor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(PLAY_LIST);

            // The current track is also saved on its own as JSON under "track", next to the whole
            // queue under "playlist".
            if (PLAY_LIST.get(PLAYLIST_POSITION) != null) {
                String jsonTrack = gson.toJson(PLAY_LIST.get(PLAYLIST_POSITION));
                editor.putString("track", jsonTrack);
            }

            editor.putString("playlist", json);
            editor.putLong("trackId", TRACK_ID);
            editor.putLong("albumId", ALBUM_ID);
            editor.putLong("artistId", ARTIST_ID);
            editor.putInt("playlistPosition", PLAYLIST_POSITION);
            // The player may already be released
            // so check
            TRACK_PLAY_POSITION = NeXPlayer != null ? NeXPlayer.getCurrentPosition() : 0;
            // The offset comes from the live player, or 0 once it is gone, and is written with the
            // ids and position that loadPlayerParams reads back.
            editor.putInt("trackPlayPosition", TRACK_PLAY_POSITION);
            // commit writes synchronously, so the saved state is on disk before teardown
            // continues.
            editor.commit();
        }
    }

    /**
     * Broadcasts the position every 200 ms, re-posting itself with that delay.
     * It ends only when its callbacks are removed.
     */
    public final Runnable ProgressBarUpdateTask = new Runnable() {
        // Several places post this task (onCreate, onPrepared, seeks, the restore), and
        // playNewTrack clears them all; the task re-posts itself before broadcasting, so each pass
        // schedules the next one.
        public void run() {
            if (NeXPlayer != null) {
                int currentPosition = NeXPlayer.getCurrentPosition();
                // A negative position reported by the player is sent as 0, so receivers never see
                // an offset below zero.
                if (currentPosition < 0) {
                    currentPosition = 0;
                }
                if (ProgressBarHandler != null) {
                    ProgressBarHandler.postDelayed(this, 200);
                    Intent progressUpdateBroadcast = new Intent("track.progress.update");
                    progressUpdateBroadcast.putExtra("progress", currentPosition);
                    sendBroadcast(progressUpdateBroadcast);

                    // Only once an editor is available
                    if (editor != null) {
                        // The offset is saved every pass with apply, which writes asynchronously;
                        // before onBind has made an editor, only the broadcast happens.
                        TRACK_PLAY_POSITION = currentPosition;
                        editor.putInt("trackPlayPosition", TRACK_PLAY_POSITION);
                        editor.apply();
                    }
                }
            }
        }
    };

    // For incoming calls
    private abstract static class CallStateListener extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {
        /**
         * Declaring onCallStateChanged abstract on an abstract class that joins TelephonyCallback
         * with its call-state interface lets setUpPhoneStateListener create the API 31 listener as
         * one anonymous object with just this method.
         */
        @Override
        public abstract void onCallStateChanged(int state);
    }

    public class MyBinder extends Binder {
        /**
         * The binder hands out the service object itself, so bound clients in the same process
         * call its methods and use its public fields directly.
         */
        public NeXPlayerService getService() {
            return NeXPlayerService.this;
        }
    }

    // Notification broadcast
    private final BroadcastReceiver notificationBroadcastReceiver = new BroadcastReceiver() {

        // Routes notification buttons, becoming noisy and library changes to the playback methods;
        // an intent with no action is only logged.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "notify.play":
                        Log.e("NotificationBroadcastReceiver", "Play");
                        // A running service plays at once. A stopped one with saved state is
                        // started again in resume mode, so the notification's play button works
                        // after teardown; with neither, the press does nothing.
                        if (isServiceRunning) {
                            playCurrentTrack();
                        } else {
                            if (isSavedTrackDetailsLoaded) {
                                Intent i = new Intent(NeXPlayerService.this, NeXPlayerService.class);
                                i.putExtra("playSaved", 1);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(i);
                                } else {
                                    startService(i);
                                }
                            }
                        }
                        break;
                    case "notify.pause":
                        Log.e("NotificationBroadcastReceiver", "Pause");
                        pauseCurrentTrack();
                        break;
                    case "notify.next":
                        Log.e("NotificationBroadcastReceiver", "Next");
                        nextTrack(FROM_MUSIC_CONTROLLER);
                        break;
                    case "notify.previous":
                        Log.e("NotificationBroadcastReceiver", "Previous");
                        previousTrack(FROM_MUSIC_CONTROLLER);
                        break;
                    case "notify.delete":
                        Log.e("NotificationBroadcastReceiver", "Delete");
                        // Dismissing the notification ends playback and the service.
                        destroyPlayer();
                        break;
                    case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                        Log.e("NotificationBroadcastReceiver", "Audio Noisy");
                        // Unplugged headphones pause playback rather than switching output to the
                        // speaker.
                        pauseCurrentTrack();
                        break;
                    case "notify.track.deleted":

                        Log.e("NotificationBroadcastReceiver", "Track Deleted");

                        // The deleted track arrives as a Serializable extra, and only its id is
                        // compared with the queue.
                        Track deletedTrack = (Track) intent.getSerializableExtra("track");
                        long deletedTrackId = deletedTrack.getId();

                        // A track that is not queued is still relayed, so the lists drop it.
                        boolean queued = false;
                        // The OR collects every comparison, so one queued match is enough for
                        // queued to be true.
                        for (Track t : PLAY_LIST) queued |= t.getId() == deletedTrackId;
                        if (!queued) {
                            sendBroadcast(new Intent("track.deleted").putExtra("track", deletedTrack));
                        }
                        // Remove the deleted track from the queue
                        for (int i = 0; i < PLAY_LIST.size(); i++) {
                            // Only the first matching entry is removed. When the current track was
                            // deleted, the entry removeFromQueue moved into its place loads from
                            // the start, still paused if it was; the lists get "track.deleted",
                            // and the new state is saved.
                            if (PLAY_LIST.get(i).getId() == deletedTrackId) {
                                removeFromQueue(i);
                                if (PLAY_LIST.size() > 0) {
                                    if (deletedTrackId == TRACK_ID) {
                                        Track currentTrack = PLAY_LIST.get(PLAYLIST_POSITION);
                                        TRACK_ID = currentTrack.getId();
                                        TRACK_PLAY_POSITION = 0;
                                        String path = currentTrack.getPath();
                                        try {
                                            playNewTrack(path, false, FROM_MUSIC_CONTROLLER, 0);
                                        } catch (Exception e) {
                                            Log.e(TAG, e.toString());
                                        }
                                    }
                                    Intent broadcastToActivity = new Intent("track.deleted");
                                    broadcastToActivity.putExtra("track", deletedTrack);
                                    sendBroadcast(broadcastToActivity);
                                    savePlayerParams();
                                } else {
                                    Intent broadcastToActivity = new Intent("track.deleted");
                                    broadcastToActivity.putExtra("track", deletedTrack);
                                    sendBroadcast(broadcastToActivity);

                                    // Generate a new playlist using the current sort order since
                                    // the list will be empty because there is no songs on it anymore
                                    Bundle sortingDetails = new Bundle();
                                    // The rebuilt queue uses the tracks tab's sort:
                                    // "sort_order_reverse" maps to DESC, and anything else,
                                    // including a missing value, to ASC.
                                    sortingDetails.putString("sort_option", prefs.getString("tracks_sort_option", "sort_by_title"));
                                    sortingDetails.putString("sort_order",
                                            prefs.getString("tracks_sort_order", "")
                                                    .equals("sort_order_reverse") ?
                                                    "DESC" :
                                                    "ASC");

                                    // When the queue empties, a fresh shuffled library list
                                    // replaces it, with its first track as current. With no music
                                    // left the player stops with an empty queue.
                                    setPlaylist(createPlayList(true, -1, -1, sortingDetails));
                                    // createPlayList returns null when the library has no music
                                    // left; then the queue is emptied and a running player is torn
                                    // down.
                                    if (PLAY_LIST == null) {
                                        stopWithEmptyQueue();
                                        break;
                                    }
                                    // The list is shuffled again here and its first entry made
                                    // current, so the rebuilt queue starts at a random track;
                                    // override off keeps a paused player paused.
                                    Collections.shuffle(PLAY_LIST);
                                    TRACK_ID = PLAY_LIST.get(0).getId();
                                    PLAYLIST_POSITION = 0;

                                    try {
                                        playNewTrack(PLAY_LIST.get(0).getPath(), false, FROM_MUSIC_CONTROLLER, 0);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    case "update.track":
                        Log.e("NotificationBroadcastReceiver", "Track Info Updated");
                        // Re-reads the MediaStore row of the given id after a tag edit. A queued
                        // Track is changed in place, so the queue shows the new tags without a
                        // rebuild; otherwise a new Track is built with its saved theme colours.
                        // Duration and theme colours are not re-read, and "track.info.updated"
                        // carries the result.
                        long trackID = intent.getLongExtra("id", -1);
                        if (trackID != -1) {
                            Uri externalContent = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            Cursor tracksCursor = getContentResolver()
                                    .query(externalContent,
                                            null,
                                            MediaStore.Audio.Media._ID + " = " + trackID,
                                            null,
                                            null);
                            if (tracksCursor != null) {
                                tracksCursor.moveToFirst();

                                String title = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                                String artist = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                                String album = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                                String path = tracksCursor.getString(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                                long albumId = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                                long artistId = tracksCursor.getLong(tracksCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));

                                Log.e("Track Info", title + "\n" + artist + "\n" + album + "\n" + path);

                                // A queued track is updated in place; one that is not queued is
                                // sent as a new Track with its saved theme colours.
                                Track track = new Track();
                                // These colours are used only when the track is not queued; a
                                // queued track keeps its own object and colours.
                                track.setThemeColor1(prefs.getInt(trackID + "_c1", ContextCompat.getColor(context, R.color.colorAccent)));
                                track.setThemeColor2(prefs.getInt(trackID + "_c2", ContextCompat.getColor(context, R.color.white)));
                                track.setThemeColor3(prefs.getInt(trackID + "_c3", ContextCompat.getColor(context, R.color.visualizer_default)));
                                for (int i = 0; i < PLAY_LIST.size(); i++) {
                                    if (PLAY_LIST.get(i).getId() == trackID) {
                                        track = PLAY_LIST.get(i);
                                        break;
                                    }
                                }
                                track.setId(trackID);
                                track.setTitle(title);
                                track.setAlbum(album);
                                track.setArtist(artist);
                                track.setArtistId(artistId);
                                track.setPath(path);
                                track.setAlbumId(albumId);

                                tracksCursor.close();
                                Intent broadcastToActivity = new Intent("track.info.updated");
                                broadcastToActivity.putExtra("track", track);
                                sendBroadcast(broadcastToActivity);
                            } else {
                                Log.e(intent.getAction(), "Tracks cursor is null");
                            }
                        }
                        break;
                    case "notify.multitrack.delete":
                        // Remove the ids from play list
                        Log.e("NotificationBroadcastReceiver", "Multiple Tracks Deleted");
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        ArrayList<Track> selectedTracks;
                        Gson gson = new Gson();
                        Type selectedTracksType = new TypeToken<ArrayList<Track>>() {
                        }.getType();
                        // The deleted tracks come as a JSON list under "multiple_deletable_tracks"
                        // in the default preferences; the local prefs shadows the field but reads
                        // the same store.
                        selectedTracks = gson.fromJson(prefs.getString("multiple_deletable_tracks", null), selectedTracksType);

                        boolean deletedTrackOnQueue = false;

                        for (Track selectedTrack : selectedTracks) {
                            // deletedTrackOnQueue is set when the current id is in the selection,
                            // and each id removes at most one queue entry. Example: [A,B,C,D] at
                            // position 1 (B), deleting B and D: B goes, position stays 1, now C; D
                            // goes from index 2, and C plays from its start.
                            long trackIdToRemove = selectedTrack.getId();

                            // If current playing track was deleted mark it
                            if (trackIdToRemove == TRACK_ID) {
                                deletedTrackOnQueue = true;
                            }

                            // Remove the deleted track from the queue
                            for (int i = 0; i < PLAY_LIST.size(); i++) {
                                if (PLAY_LIST.get(i).getId() == trackIdToRemove) {
                                    removeFromQueue(i);
                                    break;
                                }
                            }
                        }

                        // Like the single-delete case, PLAYLIST_POSITION now picks the playing
                        // track, or the remaining track that took the deleted current one's place.
                        if (PLAY_LIST.size() > 0) {
                            // Only when the current track was among the deleted does a new track
                            // load; otherwise playback goes on and only the queue shrinks.
                            if (deletedTrackOnQueue) {
                                Track currentTrack = PLAY_LIST.get(PLAYLIST_POSITION);
                                TRACK_ID = currentTrack.getId();
                                TRACK_PLAY_POSITION = 0;
                                String path = currentTrack.getPath();
                                try {
                                    playNewTrack(path, false, FROM_MUSIC_CONTROLLER, 0);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                            Intent broadcastToActivity = new Intent("tracks.multiple.deleted");
                            sendBroadcast(broadcastToActivity);
                            savePlayerParams();

                        } else {
                            Intent broadcastToActivity = new Intent("tracks.multiple.deleted");
                            sendBroadcast(broadcastToActivity);

                            // Generate a new playlist using the current sort order since
                            // the list will be empty because there is no songs on it anymore
                            Bundle sortingDetails = new Bundle();
                            sortingDetails.putString("sort_option", prefs.getString("tracks_sort_option", "sort_by_title"));
                            sortingDetails.putString("sort_order",
                                    prefs.getString("tracks_sort_order", "")
                                            .equals("sort_order_reverse") ?
                                            "DESC" :
                                            "ASC");

                            // As with a single deletion, an emptied queue is rebuilt from the
                            // whole library in the tracks tab's sort, or the player stops when no
                            // music remains.
                            setPlaylist(createPlayList(true, -1, -1, sortingDetails));
                            if (PLAY_LIST == null) {
                                stopWithEmptyQueue();
                                break;
                            }
                            Collections.shuffle(PLAY_LIST);
                            TRACK_ID = PLAY_LIST.get(0).getId();
                            PLAYLIST_POSITION = 0;

                            try {
                                playNewTrack(PLAY_LIST.get(0).getPath(), false, FROM_MUSIC_CONTROLLER, 0);
                            } catch (Exception e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                        break;
                }
            } else {
                Log.e("NeXPlayer", "No action sent with intent");
            }
        }
    };
}
