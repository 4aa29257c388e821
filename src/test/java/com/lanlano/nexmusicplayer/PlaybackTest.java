/*
 * Robolectric tests that drive playback through a simulated phone and check it end to end. Each
 * test calls start() first, which sets the shared phone and main fields that the other helpers
 * use. Taps, drags, notification actions and media-session calls go through Phone and the views,
 * and phone.settle() runs the work they post. The tests then read NeXPlayerService's public queue
 * fields and player and compare them with the views. closeTheApp and openTheAppAgain are used as a
 * pair: they destroy the service and bind a fresh one, which lets the tests check what it
 * restores.
 */
package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.host.Phone;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback as the user and the system drive it: a tap in the tracks tab, the mini player, the
 * now-playing screen, repeat and shuffle, the notification, the media session, the headphone
 * unplug, the saved queue, multi-selection and the playing row's visualizer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** The tracks tab's order (by title); adapter position = index + 1. */
    private static final List<String> LIBRARY = Arrays.asList("Etude in Blue", "Harbour Lights", "Northbound",
            "Quiet Engines", "Saltwater Static", "Slow Parade", "Tunnel Hum");

    /**
     * Set by start(), and main is replaced by openTheAppAgain. drag, send and session call
     * phone.settle(), so they throw a NullPointerException if start() has not run first.
     */
    private Phone phone;
    private MainActivity main;

    /** Boots the phone, starts the app and returns the tracks tab's list. */
    private RecyclerView start() {
        phone = Phone.boot();
        main = phone.open();
        return phone.shownList(main.findViewById(R.id.container));
    }

    /**
     * The id must name a TextView in that activity, or the cast fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the title at the service's current index, so it throws on an empty queue instead of
     * returning null.
     */
    private static String playing(NeXPlayerService s) {
        return s.PLAY_LIST.get(s.PLAYLIST_POSITION).getTitle();
    }

    /**
     * Keeps the queue's order, so comparing the result with LIBRARY checks the order as well as
     * the contents.
     */
    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track t : tracks) titles.add(t.getTitle());
        return titles;
    }

    /** The user drags the seek bar's thumb to the position and lets go. */
    private void drag(SeekBar bar, int to) {
        // The app's own listener is fetched from the shadow. setProgress alone reports fromUser as
        // false, so the start and stop tracking calls around it are what make this look like a
        // user's drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(to);
        listener.onStopTrackingTouch(bar);
        // Lets the seek the listener posted reach the player before the caller reads the position.
        phone.settle();
    }

    /** The user taps an action of the notification. */
    private void send(PendingIntent action) throws Exception {
        // Fires the notification's intent and then settles, so the receiver has acted before the
        // caller asserts.
        action.send();
        phone.settle();
    }

    /**
     * Returns the intent action saved in the shadow, such as "notify.pause", so an action can be
     * identified without sending it.
     */
    private static String actionOf(Notification.Action action) {
        return shadowOf(action.actionIntent).getSavedIntent().getAction();
    }

    /**
     * The system calls the media session as a controller (lock screen, watch, car) asks it to:
     * through the session's own callback binder, which the system's media session service calls.
     * (Robolectric's MediaController does not reach the session.)
     */
    private void session(NeXPlayerService s, String call, Object... args) throws Exception {
        // Both fields are private, so they are read by reflection. If either name changes, this
        // throws NoSuchFieldException.
        Field field = NeXPlayerService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(field.get(s));
        for (Method m : stub.getClass().getMethods()) {
            // The stub's methods take three caller arguments before the call's own. onSeekTo with
            // 1200L therefore needs four parameters, and onMediaButton with three arguments needs
            // six.
            if (m.getName().equals(call) && m.getParameterCount() == 3 + args.length) {
                Object[] all = new Object[3 + args.length];
                // The leading slots carry a caller package name and two ids, so the call looks as
                // if the system made it.
                all[0] = "com.android.systemui";
                all[1] = 1000;
                all[2] = 1000;
                System.arraycopy(args, 0, all, 3, args.length);
                m.invoke(stub, all);
                // The stub hands the call to the session's handler, so settling is what makes it
                // reach the service's callback.
                phone.settle();
                return;
            }
        }
        // Thrown when no method has that name and argument count, for example if a call is given
        // too many or too few arguments.
        throw new NoSuchMethodException(call);
    }

    @Test
    public void tapOnATrackPlaysItAndTheMiniPlayerShowsIt() {
        RecyclerView rv = start();

        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();
        assertTrue(s.isServiceRunning);
        // Tapping a row queues the whole library in tab order. The tapped row at adapter position
        // 2 becomes index 1.
        assertEquals(LIBRARY, titles(s.PLAY_LIST));
        assertEquals(1, s.PLAYLIST_POSITION);
        Track track = s.PLAY_LIST.get(1);
        assertEquals(track.getId(), s.TRACK_ID);
        assertEquals(DataSource.toDataSource(track.getPath()), shadowOf(s.NeXPlayer).getDataSource());
        assertTrue(track.getPath().endsWith("01-harbour-lights.mp3"));
        assertTrue(s.NeXPlayer.isPlaying());
        assertEquals("Harbour Lights", text(main, R.id.currentTrackTitle));
        assertEquals("Marlow Vane", text(main, R.id.currentTrackArtist));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottomView).getVisibility());

        // A tap while the service plays switches to that track.
        phone.tapRow(rv, 4);
        assertEquals(3, s.PLAYLIST_POSITION);
        assertEquals(DataSource.toDataSource(s.PLAY_LIST.get(3).getPath()), shadowOf(s.NeXPlayer).getDataSource());
        assertTrue(s.NeXPlayer.isPlaying());
        assertEquals("Quiet Engines", text(main, R.id.currentTrackTitle));
    }

    @Test
    public void nowPlayingScreenAndMiniPlayerControlThePlayer() {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();

        // phone.tap returns the activity the tap started. Here the mini player's art opens the
        // now-playing screen.
        ActivityPlayer player = (ActivityPlayer) phone.tap(main.findViewById(R.id.currentTrackAlbumArt));
        assertEquals("Harbour Lights", text(player, R.id.trackTitle));
        assertEquals("Marlow Vane", text(player, R.id.trackArtist));
        // Harbour Lights lasts 3056 ms (the bar's maximum in the progress test), and it shows as
        // whole seconds, "00:03".
        assertEquals("00:03", text(player, R.id.totalTime));

        phone.tap(player.findViewById(R.id.btnNext));
        assertEquals("Northbound", playing(s));
        assertEquals("Northbound", text(player, R.id.trackTitle));
        assertTrue(s.NeXPlayer.isPlaying());
        phone.tap(player.findViewById(R.id.btnPrevious));
        assertEquals("Harbour Lights", playing(s));
        assertEquals("Harbour Lights", text(player, R.id.trackTitle));

        // A swipe on the album art goes to the next track too.
        ViewPager art = player.findViewById(R.id.albumArtPager);
        // The album-art pager's page follows the queue position, so page 2 is "Northbound".
        assertEquals(1, art.getCurrentItem());
        art.setCurrentItem(2, true);
        phone.settle();
        assertEquals("Northbound", playing(s));
        assertEquals("Northbound", text(player, R.id.trackTitle));
        // Goes back to Harbour Lights so the seek and pause steps below act on the same track as
        // before.
        phone.tap(player.findViewById(R.id.btnPrevious));

        drag(player.findViewById(R.id.seekBar), 2000);
        assertEquals(2000, s.NeXPlayer.getCurrentPosition());
        phone.tap(player.findViewById(R.id.btnPlayPause));
        assertFalse(s.NeXPlayer.isPlaying());
        assertTrue(s.isTrackPaused);
        phone.tap(player.findViewById(R.id.btnPlayPause));
        assertTrue(s.NeXPlayer.isPlaying());

        // Back from the now-playing screen returns to the main activity. Its mini player is tested
        // next with the same service.
        assertSame(main, phone.back());
        phone.tap(main.findViewById(R.id.btnNext));
        assertEquals("Northbound", playing(s));
        assertEquals("Northbound", text(main, R.id.currentTrackTitle));
        phone.tap(main.findViewById(R.id.btnPrevious));
        assertEquals("Harbour Lights", playing(s));
        assertEquals("Harbour Lights", text(main, R.id.currentTrackTitle));
        phone.tap(main.findViewById(R.id.btnPlayPause));
        assertFalse(s.NeXPlayer.isPlaying());
        drag(main.findViewById(R.id.currentTrackProgressBar), 1500);
        assertEquals(1500, s.NeXPlayer.getCurrentPosition());
        phone.tap(main.findViewById(R.id.btnPlayPause));
        assertTrue(s.NeXPlayer.isPlaying());
    }

    @Test
    public void progressOfThePlayingTrackReachesTheMiniPlayer() {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        SeekBar bar = main.findViewById(R.id.currentTrackProgressBar);
        // The bar's maximum is the track's duration in milliseconds, and its progress is in the
        // same unit.
        assertEquals(3056, bar.getMax());

        phone.pass(Duration.ofMillis(1000));
        int first = bar.getProgress();
        // A window of ±300 ms allows for how often the progress is updated, without tying the test
        // to the exact interval.
        assertTrue("progress " + first, first >= 700 && first <= 1300);
        phone.pass(Duration.ofMillis(1000));
        int second = bar.getProgress();
        assertTrue("progress " + first + " then " + second, second - first >= 700 && second - first <= 1300);
    }

    @Test
    public void repeatReplaysTheTrackAndShuffleShufflesTheNextQueue() {
        RecyclerView rv = start();
        // Adapter position 6 is "Slow Parade". Its 2064 ms plus 300 ms of slack runs past its end,
        // so completion moves on to "Tunnel Hum".
        phone.tapRow(rv, 6);
        NeXPlayerService s = phone.service();
        long slowParade = s.TRACK_ID;

        // Without repeat the end of a track moves on to the next.
        phone.pass(Duration.ofMillis(2064 + 300));
        assertEquals("Tunnel Hum", playing(s));
        assertTrue(s.NeXPlayer.isPlaying());

        ActivityPlayer player = (ActivityPlayer) phone.tap(main.findViewById(R.id.currentTrackAlbumArt));
        phone.tap(player.findViewById(R.id.btnRepeat));
        // Repeat and shuffle are read back from the default shared preferences under "repeat" and
        // "shuffle".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("repeat", false));
        long tunnelHum = s.TRACK_ID;
        assertNotEquals(slowParade, tunnelHum);
        phone.pass(Duration.ofMillis(2064));
        assertEquals(tunnelHum, s.TRACK_ID);
        assertEquals("Tunnel Hum", playing(s));
        assertTrue(s.NeXPlayer.isPlaying());
        // With repeat on, completion restarts the same track. A position under one second shows it
        // started again rather than carried on.
        assertTrue("replayed from the start: " + s.NeXPlayer.getCurrentPosition(), s.NeXPlayer.getCurrentPosition() < 1000);

        phone.tap(player.findViewById(R.id.btnShuffle));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(player).getBoolean("shuffle", false));
        phone.back();
        phone.tapRow(rv, 1);
        assertEquals("Etude in Blue", playing(s));
        // Same set and same size means the shuffled queue is a permutation, with nothing dropped
        // or doubled. The tapped track still plays.
        assertEquals(new HashSet<>(LIBRARY), new HashSet<>(titles(s.PLAY_LIST)));
        assertEquals(LIBRARY.size(), s.PLAY_LIST.size());
        // A shuffle can come out in library order by chance (1 in 720); a second tap shuffles anew.
        if (LIBRARY.equals(titles(s.PLAY_LIST))) phone.tapRow(rv, 1);
        assertNotEquals(LIBRARY, titles(s.PLAY_LIST));
    }

    @Test
    public void notificationShowsTheTrackAndItsActionsWork() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Harbour Lights", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Marlow Vane", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The three actions sit in a fixed order. Index 1 is the play/pause toggle and changes its
        // action with the state.
        assertEquals(Arrays.asList("notify.previous", "notify.pause", "notify.next"),
                Arrays.asList(actionOf(n.actions[0]), actionOf(n.actions[1]), actionOf(n.actions[2])));
        // The actions and the swipe go to the app itself, and no other app can alter them.
        for (PendingIntent p : Arrays.asList(n.actions[0].actionIntent, n.actions[1].actionIntent,
                n.actions[2].actionIntent, n.deleteIntent)) {
            assertTrue(shadowOf(p).isImmutable());
            assertEquals(phone.app.getPackageName(), shadowOf(p).getSavedIntent().getPackage());
        }

        // Taps "next" at index 2. The notification is then posted again with the new title, so it
        // is read afresh.
        send(n.actions[2].actionIntent);
        assertEquals("Northbound", playing(s));
        assertTrue(s.NeXPlayer.isPlaying());
        n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Northbound", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        send(n.actions[0].actionIntent);
        assertEquals("Harbour Lights", playing(s));

        send(shadowOf(s).getLastForegroundNotification().actions[1].actionIntent);
        assertFalse(s.NeXPlayer.isPlaying());
        assertTrue(s.isTrackPaused);
        n = shadowOf(s).getLastForegroundNotification();
        // While paused, the middle action becomes "notify.play". Sending it resumes and switches
        // the action back to "notify.pause".
        assertEquals("notify.play", actionOf(n.actions[1]));
        // Paused, the notification stays but may be swiped away.
        assertFalse(shadowOf(s).getNotificationShouldRemoved());

        send(n.actions[1].actionIntent);
        assertTrue(s.NeXPlayer.isPlaying());
        assertEquals("notify.pause", actionOf(shadowOf(s).getLastForegroundNotification().actions[1]));
    }

    @Test
    public void mediaSessionAndHeadphoneUnplugActOnThePlayer() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();

        session(s, "onNext");
        assertEquals("Northbound", playing(s));
        assertEquals("Northbound", text(main, R.id.currentTrackTitle));
        session(s, "onPrevious");
        assertEquals("Harbour Lights", playing(s));
        session(s, "onPause");
        assertFalse(s.NeXPlayer.isPlaying());
        // The position is a long in milliseconds and is passed as the fourth stub argument.
        session(s, "onSeekTo", 1200L);
        assertEquals(1200, s.NeXPlayer.getCurrentPosition());
        session(s, "onPlay");
        assertTrue(s.NeXPlayer.isPlaying());

        // Another app takes the audio focus for good: the player pauses, and play asks for it again.
        ShadowAudioManager audio = shadowOf((AudioManager) s.getSystemService(Context.AUDIO_SERVICE));
        // The app's most recent focus request supplies the listener. Calling it imitates another
        // app taking focus.
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        phone.settle();
        assertFalse(s.NeXPlayer.isPlaying());
        phone.tap(main.findViewById(R.id.btnPlayPause));
        assertTrue(s.NeXPlayer.isPlaying());
        // Resuming makes a new focus request with the same listener rather than reusing the old
        // request.
        assertNotSame(focus, audio.getLastAudioFocusRequest());
        assertSame(focus.listener, audio.getLastAudioFocusRequest().listener);

        // The headphones are unplugged while playing.
        phone.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        phone.settle();
        assertFalse(s.NeXPlayer.isPlaying());
        assertTrue(s.isTrackPaused);
    }

    /**
     * The user pauses, leaves the app (Back) and swipes the notification away: the service stops
     * and, with no client bound, is destroyed. Returns the position the player was paused at.
     */
    private int closeTheApp(NeXPlayerService s) throws Exception {
        // Pauses first, so pausedAt is a position the restored service must return to.
        phone.tap(main.findViewById(R.id.btnPlayPause));
        int pausedAt = s.NeXPlayer.getCurrentPosition();
        // Back leaves no activity, so nothing stays bound. Swiping the notification then stops the
        // service, and it is destroyed.
        assertNull(phone.back());
        send(shadowOf(s).getLastForegroundNotification().deleteIntent);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // The destroyed service has let go of its player, which shows onDestroy ran.
        assertNull("the old service is destroyed", s.NeXPlayer);
        return pausedAt;
    }

    /** The user opens the app again; the service it binds is a new one. */
    private NeXPlayerService openTheAppAgain(NeXPlayerService old) {
        // Reassigns main, so later taps and text reads use the new activity.
        main = phone.open();
        NeXPlayerService again = phone.service();
        assertNotSame(old, again);
        return again;
    }

    private static List<Long> ids(List<Track> tracks) {
        List<Long> ids = new ArrayList<>();
        for (Track t : tracks) ids.add(t.getId());
        return ids;
    }

    @Test
    public void savedQueueComesBackWhenTheServiceIsCreatedAgain() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();
        phone.tap(main.findViewById(R.id.btnNext));
        // A second of playback makes the paused position greater than zero, which gives the
        // restore check a real value.
        phone.pass(Duration.ofSeconds(1));
        List<Track> saved = new ArrayList<>(s.PLAY_LIST);
        int position = s.PLAYLIST_POSITION;
        long trackId = s.TRACK_ID;
        assertEquals("Northbound", playing(s));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) s.getSystemService(Context.TELEPHONY_SERVICE));
        // Kept so the test can check the callback is unregistered once the service is destroyed.
        Object callState = telephony.getLastTelephonyCallback();
        int pausedAt = closeTheApp(s);
        assertTrue(pausedAt > 0);
        // The destroyed service no longer listens to the call state.
        Field callbacks = ShadowTelephonyManager.class.getDeclaredField("telephonyCallbackRegistrations");
        callbacks.setAccessible(true);
        assertFalse(((List<?>) callbacks.get(telephony)).contains(callState));

        NeXPlayerService again = openTheAppAgain(s);
        assertEquals(ids(saved), ids(again.PLAY_LIST));
        for (int i = 0; i < saved.size(); i++) {
            // Ids alone could match while the paths differ, so each restored track's file path is
            // checked too.
            assertEquals(saved.get(i).getPath(), again.PLAY_LIST.get(i).getPath());
        }
        assertEquals(position, again.PLAYLIST_POSITION);
        assertEquals(trackId, again.TRACK_ID);
        assertEquals("Northbound", text(main, R.id.currentTrackTitle));
        // The track is ready where it was left, and the play button resumes it.
        assertEquals(DataSource.toDataSource(saved.get(position).getPath()), shadowOf(again.NeXPlayer).getDataSource());
        assertEquals(pausedAt, again.NeXPlayer.getCurrentPosition());
        phone.tap(main.findViewById(R.id.btnPlayPause));
        assertTrue(again.NeXPlayer.isPlaying());
        assertEquals("Northbound", playing(again));
        assertTrue(again.NeXPlayer.getCurrentPosition() >= pausedAt);
    }

    @Test
    public void savedQueueLosesOnlyTheTracksNoLongerOnThePhone() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();
        phone.pass(Duration.ofSeconds(1));
        List<Long> saved = ids(s.PLAY_LIST);
        closeTheApp(s);

        // Another app (a file manager) deletes "Tunnel Hum" while the player is closed.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "07-tunnel-hum.mp3");
        assertTrue(file.delete());

        NeXPlayerService again = openTheAppAgain(s);
        List<Long> expected = new ArrayList<>(saved);
        // The int literal selects List.remove(int index) rather than remove(Object). It drops
        // index 6, "Tunnel Hum", the last track in library order.
        expected.remove(6);
        assertEquals(expected, ids(again.PLAY_LIST));
        assertFalse(titles(again.PLAY_LIST).contains("Tunnel Hum"));
        // The playing track survives, so its position and title carry over unchanged after the
        // missing track is dropped.
        assertEquals("Harbour Lights", playing(again));
        assertEquals("Harbour Lights", text(main, R.id.currentTrackTitle));

        // The playing track, last in the queue, goes too: the first track takes its place.
        phone.tapRow(phone.shownList(main.findViewById(R.id.container)), 6); // Slow Parade
        phone.pass(Duration.ofSeconds(1));
        closeTheApp(again);
        assertTrue(new File(file.getParentFile(), "02-slow-parade.mp3").delete());
        NeXPlayerService third = openTheAppAgain(again);
        assertEquals(Arrays.asList("Etude in Blue", "Harbour Lights", "Northbound", "Quiet Engines",
                "Saltwater Static"), titles(third.PLAY_LIST));
        // The queue falls to five tracks and the saved position no longer has a track, so the
        // restore falls back to index 0.
        assertEquals("Etude in Blue", playing(third));
        assertEquals("Etude in Blue", text(main, R.id.currentTrackTitle));
        phone.tap(main.findViewById(R.id.btnPlayPause));
        assertTrue(third.NeXPlayer.isPlaying());
        assertEquals("Etude in Blue", playing(third));
    }

    @Test
    public void shuffleAllWithTheMusicGoneStartsNothing() throws Exception {
        RecyclerView rv = start();
        // Another app deletes all the music while the list still shows it.
        for (File f : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles()) {
            assertTrue(f.delete());
        }
        // The shuffle-all button lives in the header row at adapter position 0.
        phone.tap(rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shuffleAll));
        NeXPlayerService s = phone.service();
        // Every file is gone, so nothing is queued and the service does not count as running.
        assertFalse(s.isServiceRunning);
        assertTrue(s.PLAY_LIST.isEmpty());
        // The headset's next key finds nothing to skip to.
        press(s, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(s.PLAY_LIST.isEmpty());
    }

    @Test
    public void headsetButtonActsOncePerPress() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();

        // Each press sends a down and an up. Landing on the next track, not the one after, shows
        // the pair acts once.
        press(s, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Northbound", playing(s));
        press(s, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Harbour Lights", playing(s));
        press(s, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // A second passes before each check, so any delayed handling of the key has run.
        phone.pass(Duration.ofSeconds(1));
        assertFalse(s.NeXPlayer.isPlaying());
        assertTrue(s.isTrackPaused);

        // A wired headset's own button resumes and pauses.
        press(s, KeyEvent.KEYCODE_HEADSETHOOK);
        phone.pass(Duration.ofSeconds(1));
        assertTrue(s.NeXPlayer.isPlaying());
        press(s, KeyEvent.KEYCODE_HEADSETHOOK);
        phone.pass(Duration.ofSeconds(1));
        assertFalse(s.NeXPlayer.isPlaying());
    }

    /** A button of wired headphones is pressed and let go; the system hands it to the session. */
    private void press(NeXPlayerService s, int keyCode) throws Exception {
        // Down then up, the way a real button press arrives. Each event travels as a media-button
        // intent.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            // The intent is followed by two further arguments, 0 and null, which together with the
            // intent make the six parameters matched above.
            session(s, "onMediaButton", button, 0, null);
        }
    }

    @Test
    public void selectedTracksAreAddedToTheQueue() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();

        // A long press on "Northbound" starts selection mode. A tap on "Saltwater Static" then
        // adds it to the selection.
        rv.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        phone.settle();
        phone.tap(rv.findViewHolderForAdapterPosition(5).itemView);
        // The contextual action bar's mode; the user picks "Add to queue" from its menu.
        Field modeField = Class.forName("androidx.appcompat.app.AppCompatDelegateImpl").getDeclaredField("mActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(main.getDelegate());
        assertEquals("2 Tracks Selected", mode.getTitle().toString());

        mode.getMenu().performIdentifierAction(R.id.actionAddToQueue, 0);
        phone.settle();
        // The selected tracks are appended after the existing queue in row order, while the
        // current track keeps playing.
        assertEquals(LIBRARY.size() + 2, s.PLAY_LIST.size());
        assertEquals(Arrays.asList("Northbound", "Saltwater Static"),
                titles(s.PLAY_LIST.subList(LIBRARY.size(), LIBRARY.size() + 2)));
        assertEquals("Harbour Lights", playing(s));
        assertTrue(s.NeXPlayer.isPlaying());
    }

    @Test
    public void playingRowShowsTheServicesVisualizer() throws Exception {
        RecyclerView rv = start();
        phone.tapRow(rv, 2);
        NeXPlayerService s = phone.service();
        // VisualizerView keeps its linked visualizer in a private field. The test compares it with
        // the service's own instance.
        Field linked = VisualizerView.class.getDeclaredField("visualizer");
        linked.setAccessible(true);

        // Only the playing row shows the indicator, linked to the service's enabled visualizer.
        // The other rows hide it.
        VisualizerView indicator = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.playingIndicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertSame(s.visualizer, linked.get(indicator));
        assertTrue(s.visualizer.getEnabled());
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.playingIndicator).getVisibility());

        // After "next", the indicator moves from row 2 to row 3, still linked to the same service
        // visualizer.
        phone.tap(main.findViewById(R.id.btnNext));
        VisualizerView next = rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.playingIndicator);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertSame(s.visualizer, linked.get(next));
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.playingIndicator).getVisibility());
    }
}
