/*
 * Robolectric tests that drive the library screens as a user would, with taps, menus, dialogs and
 * scrolling, and then check the media store, the files on disk, the playlists and the player
 * service. Helpers in the first half turn gestures into calls on a Phone and read back rows by
 * their text. Tests that need their own music call musicAddedAt or musicWithCopies before start.
 * Those copy the sample mp3 files to a temporary directory and set the nex.music property.
 * restoreMusic removes both after every test.
 */
package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.host.Phone;
import com.lanlano.nexmusicplayer.models.Track;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Booted once by start and kept for the rest of the test, so later starts open on the same
     * phone; startLaterSession replaces it with a fresh one.
     */
    private Phone phone;
    /**
     * The activity from the latest start; tab, pick and the tests find their views in it.
     */
    private MainActivity main;
    /**
     * Static because the static music helpers set it; restoreMusic deletes the directory it names
     * and sets it back to null so the next test starts without it.
     */
    private static Path musicCopy;

    @After
    public void restoreMusic() throws Exception {
        // Cleared first, so a test that set no music of its own never sees another test's
        // directory.
        System.clearProperty("nex.music");
        if (musicCopy != null) {
            // listFiles only reaches the top level, which is enough here: the helpers copy plain
            // mp3 files into the directory and make no subdirectories. The directory must be empty
            // before Files.delete will remove it.
            for (File f : musicCopy.toFile().listFiles()) f.delete();
            Files.delete(musicCopy);
            musicCopy = null;
        }
    }

    // ---- the user's gestures and what the screen shows ----

    private MainActivity start() {
        // Only the first call of a test boots a phone; later calls reopen the app on it, so the
        // media store, files and service keep their state between opens.
        if (phone == null) phone = Phone.boot();
        main = phone.open();
        return main;
    }

    /** A phone on which the app has run before: the first-run write grant of a past session is gone. */
    private MainActivity startLaterSession() {
        phone = Phone.boot();
        // commit writes synchronously, so the flag is stored before start opens the activity that
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("is_first_time", false).commit();
        return start();
    }

    /**
     * Pages as the tests use them: 0 is tracks, 1 albums, 2 artists.
     */
    private RecyclerView tab(int page) {
        ViewPager pager = main.findViewById(R.id.container);
        // Passing false skips the smooth scroll, and the pass that follows lets the new page lay
        // out before its shown list is fetched.
        pager.setCurrentItem(page, false);
        phone.pass(Duration.ofMillis(300));
        RecyclerView list = phone.shownList(pager);
        assertNotNull("the tab's list is shown", list);
        return list;
    }

    /** The texts of one view of each row, in list order, from adapter position FROM on. */
    private List<String> column(RecyclerView list, int from, int viewId) {
        // Time is passed first so that any pending sort or data change has reached the rows before
        // they are read.
        phone.pass(Duration.ofMillis(300));
        List<String> texts = new ArrayList<>();
        // The tracks tab calls this with FROM 1, because adapter position 0 there holds the
        // shuffle-all row and not a track. Each row is fetched through holder, so rows below the
        // screen are scrolled in one by one.
        for (int i = from; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) holder(list, i).itemView.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** The row at the adapter position, scrolled onto the screen. */
    private RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // A RecyclerView only has holders for rows it has laid out. An off-screen position gives
        // null here until the list is scrolled to it.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Only one scroll and one wait are tried. A row still missing after that fails the
            // assertion instead of looping.
            list.scrollToPosition(position);
            phone.pass(Duration.ofMillis(100));
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("row " + position + " is on screen", holder);
        return holder;
    }

    private int row(RecyclerView list, int from, int viewId, String text) {
        // indexOf gives -1 for a missing text, so the result is FROM - 1. For example, with FROM 1
        // a missing title returns 0, the shuffle-all row, and the caller's tap goes there and not
        // to a track.
        return column(list, from, viewId).indexOf(text) + from;
    }

    /** Picks an item of the options menu as it is shown (with its checked state). */
    private void pick(int itemId) {
        phone.pass(Duration.ofMillis(200));
        // Checked before acting because performIdentifierAction on an id the menu lacks returns
        // false with no error. Without this, a sort the menu does not offer would pass silently.
        assertNotNull("menu item shown", main.toolbar.getMenu().findItem(itemId));
        main.toolbar.getMenu().performIdentifierAction(itemId, 0);
        phone.settle();
    }

    /** Opens the "more" menu of a row. */
    private void more(RecyclerView list, int position) {
        phone.tap(holder(list, position).itemView.findViewById(R.id.more));
    }

    /** Picks a popup menu item and returns the activity it asked to start (other apps' screens). */
    private Intent chooseStarting(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's own click listener is called with the menu item, the same path a tap on the
        // item takes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Read before settle: getNextStartedActivity takes the recorded intent off Robolectric's
        // queue and returns null when the pick started no activity.
        Intent started = shadowOf(phone.app).getNextStartedActivity();
        phone.settle();
        return started;
    }

    /** Picks an item of the contextual (selection) bar's overflow. */
    private void actionModeItem(Activity activity, int itemId) {
        // The decor view is searched because the selection bar is added to the window and is not
        // reachable from the toolbar.
        ActionMenuView bar = actionMenu(activity.getWindow().getDecorView());
        assertNotNull("selection bar shown", bar);
        bar.getMenu().performIdentifierAction(itemId, 0);
        phone.settle();
    }

    private ActionMenuView actionMenu(View view) {
        // Depth-first search of the view tree. The parent check keeps the toolbar's own
        // ActionMenuView out, and only a menu view inside the contextual bar and currently shown
        // matches.
        if (view instanceof ActionMenuView && view.isShown()
                && view.getParent().getClass().getSimpleName().equals("ActionBarContextView"))
            return (ActionMenuView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags the list's fast-scroll thumb from the top to the bottom, as a finger does. */
    private void fastScroll(RecyclerView list) {
        FastScrollRecyclerView fast = (FastScrollRecyclerView) list;
        // The screen draws the list, which places the thumb.
        fast.draw(new Canvas(Bitmap.createBitmap(fast.getWidth(), fast.getHeight(), Bitmap.Config.ARGB_8888)));
        // x is the middle of the scrollbar strip at the right edge. For example, a list 480 wide
        // with a bar 8 wide gives x = 476.
        float x = fast.getWidth() - fast.getScrollBarWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The press starts at half the thumb's height, on the thumb while it is still at the top.
        fast.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fast.getScrollBarThumbHeight() / 2f, 0));
        // Moves in 10-pixel steps from the top to the full height, each stamped y milliseconds
        // after the press, as a continuous drag.
        for (int y = 0; y <= fast.getHeight(); y += 10)
            fast.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        fast.dispatchTouchEvent(MotionEvent.obtain(t, t + fast.getHeight(), MotionEvent.ACTION_UP, x, fast.getHeight(), 0));
        phone.pass(Duration.ofMillis(300));
    }

    /** The list of a dialog, laid out as the dialog shows it. */
    private RecyclerView laidOut(RecyclerView list) {
        // Measure specs of 0 mean unspecified with no size. The layout at 500 by 500 then gives
        // the rows room, so findViewHolderForAdapterPosition finds the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        return list;
    }

    /** Runs the phone's tasks one by one until the list's data has changed, before it is laid out again. */
    private void untilChanged(RecyclerView list) {
        // One main-looper task per step, at most 100, stopping as soon as the adapter reports a
        // change that no layout pass has taken in yet. The test can then act on rows that still
        // show the old data.
        for (int i = 0; i < 100 && !list.hasPendingAdapterUpdates(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("the list changed", list.hasPendingAdapterUpdates());
    }

    // ---- the phone's side: media store, files, player ----

    private List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track t : tracks) titles.add(t.getTitle());
        return titles;
    }

    /**
     * Reads straight from the media store, without the app's screens. Each title maps to the value
     * of COLUMN, so rows sharing a title keep only the last value read.
     */
    private Map<String, String> library(String column) {
        Map<String, String> values = new HashMap<>();
        try (Cursor c = phone.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, column}, null, null, null)) {
            while (c.moveToNext()) values.put(c.getString(0), c.getString(1));
        }
        return values;
    }

    private String pathOf(String title) {
        // Gives null once the track is gone from the media store, which the delete tests assert
        // on.
        return library(MediaStore.Audio.Media.DATA).get(title);
    }

    private void assertSortedBy(List<String> shown, Map<String, String> key, boolean descending) {
        // The set comparison first makes sure the list shows exactly the library's titles, so a
        // dropped or extra row fails here and not as an odd ordering.
        assertEquals(new HashSet<>(key.keySet()), new HashSet<>(shown));
        List<String> keys = new ArrayList<>();
        // Keys are compared as lowercase strings, so the check is case-insensitive; numeric
        // columns are compared as text too. A title missing from KEY would fail with a
        // NullPointerException here.
        for (String title : shown) keys.add(key.get(title).toLowerCase());
        List<String> sorted = new ArrayList<>(keys);
        Collections.sort(sorted);
        if (descending) Collections.reverse(sorted);
        assertEquals("list " + shown, sorted, keys);
    }

    /** The sample music with distinct "date added" times: file NN was added OFFSETS[NN-1] thousand seconds in. */
    private static void musicAddedAt(int... offsets) throws Exception {
        Path dir = musicCopy = Files.createTempDirectory("music");
        // The files are sorted by name so that OFFSETS lines up with the numbered file names.
        File[] files = new File("stubs/music").listFiles((d, n) -> n.endsWith(".mp3"));
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File copy = dir.resolve(files[i].getName()).toFile();
            Files.copy(files[i].toPath(), copy.toPath());
            // setLastModified takes milliseconds: offset 7 gives 1_700_007_000 seconds, times
            // 1000. A larger offset means a later time. There must be at least as many offsets as
            // mp3 files, or the loop throws.
            copy.setLastModified((1_700_000_000L + offsets[i] * 1000L) * 1000L);
        }
        System.setProperty("nex.music", dir.toString());
    }

    /** The sample music with COPIES more copies of the file NAME. */
    private static void musicWithCopies(String name, int copies) throws Exception {
        Path dir = musicCopy = Files.createTempDirectory("music");
        for (File f : new File("stubs/music").listFiles((d, n) -> n.endsWith(".mp3")))
            Files.copy(f.toPath(), dir.resolve(f.getName()));
        for (int i = 1; i <= copies; i++)
            Files.copy(Path.of("stubs/music", name), dir.resolve(name.replace(".mp3", "-" + i + ".mp3")));
        System.setProperty("nex.music", dir.toString());
    }

    // ---- the tracks tab ----

    @Test
    public void tapOnATrackPlaysItWithTheListAsQueue() {
        start();
        RecyclerView list = tab(0);
        // From position 1, past the shuffle-all row.
        List<String> shown = column(list, 1, R.id.songTitle);
        assertEquals(Arrays.asList("Etude in Blue", "Harbour Lights", "Northbound", "Quiet Engines",
                "Saltwater Static", "Slow Parade", "Tunnel Hum"), shown);

        // Position 3 is the third track, because position 0 is the shuffle-all row: here
        // Northbound.
        phone.tapRow(list, 3);
        phone.pass(Duration.ofSeconds(1));

        NeXPlayerService service = phone.service();
        assertTrue(service.isServiceRunning);
        // The queue must be the whole shown list in its shown order, not just the tapped track.
        assertEquals(shown, titles(service.PLAY_LIST));
        assertEquals("Northbound", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        assertTrue(service.NeXPlayer.isPlaying());
        assertEquals("Northbound", ((TextView) main.findViewById(R.id.currentTrackTitle)).getText().toString());
    }

    @Test
    public void sortOptionsAndReverseOrderTheTracksList() throws Exception {
        // Quiet Engines was added last, then Etude in Blue, Harbour Lights, Tunnel Hum, ... Slow Parade first.
        musicAddedAt(5, 1, 7, 3, 2, 6, 4);
        start();
        tab(0);
        Map<String, String> title = library(MediaStore.Audio.Media.TITLE);

        pick(R.id.action_sort_by_artist);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), library(MediaStore.Audio.Media.ARTIST), false);
        pick(R.id.action_sort_by_album);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), library(MediaStore.Audio.Media.ALBUM), false);
        pick(R.id.action_sort_by_duration);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), library(MediaStore.Audio.Media.DURATION), false);
        pick(R.id.action_sort_by_year);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), library(MediaStore.Audio.Media.YEAR), false);
        // Date added lists the newest first; reversed, the oldest first.
        pick(R.id.action_sort_by_date_added);
        assertEquals(Arrays.asList("Quiet Engines", "Etude in Blue", "Harbour Lights", "Tunnel Hum",
                "Saltwater Static", "Northbound", "Slow Parade"), column(tab(0), 1, R.id.songTitle));
        // Sort by order switches the reverse on and off. Picked after date added it gives the
        // oldest first. After title it gives titles from Z to A, and picked again it switches back
        // to A to Z.
        pick(R.id.action_sort_by_order);
        assertEquals(Arrays.asList("Slow Parade", "Northbound", "Saltwater Static", "Tunnel Hum",
                "Harbour Lights", "Etude in Blue", "Quiet Engines"), column(tab(0), 1, R.id.songTitle));
        pick(R.id.action_sort_by_title);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), title, true);
        pick(R.id.action_sort_by_order);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), title, false);
    }

    @Test
    public void sortingTheTracksStillWorksAfterThePlaylistsScreen() {
        start();
        // Going to the playlists screen and back checks that the library's options menu still
        // sorts the tracks tab after the screen has been replaced.
        phone.navigate(R.id.nav_playlists);
        phone.navigate(R.id.nav_library);
        pick(R.id.action_sort_by_artist);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), library(MediaStore.Audio.Media.ARTIST), false);
        pick(R.id.action_sort_by_duration);
        assertSortedBy(column(tab(0), 1, R.id.songTitle), library(MediaStore.Audio.Media.DURATION), false);
    }

    @Test
    public void rowMenuPlaysNextAndAddsToTheQueue() {
        start();
        RecyclerView list = tab(0);
        // Position 1 is the first track, Etude in Blue.
        phone.tapRow(list, 1); // Etude in Blue, the queue is the list
        NeXPlayerService service = phone.service();

        // Position 7 is the last of the seven tracks.
        more(list, 7); // Tunnel Hum
        phone.choose(R.id.actionPlayNext);
        assertEquals("Tunnel Hum", service.PLAY_LIST.get(service.PLAYLIST_POSITION + 1).getTitle());
        // The size stays 7 because Tunnel Hum was already queued: play next moves it after the
        // playing track instead of adding a second one.
        assertEquals(7, service.PLAY_LIST.size());

        more(list, 2); // Harbour Lights
        phone.choose(R.id.actionAddToQueue);
        // Add to queue appends even a track already queued, so the queue grows to 8 and the new
        // entry is the last index.
        assertEquals(8, service.PLAY_LIST.size());
        assertEquals("Harbour Lights", service.PLAY_LIST.get(7).getTitle());
        assertEquals("Etude in Blue", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        assertTrue(service.NeXPlayer.isPlaying());

        // The track that is playing cannot be put next: the queue stays as it is.
        List<String> queue = titles(service.PLAY_LIST);
        more(list, 1); // Etude in Blue
        phone.choose(R.id.actionPlayNext);
        assertEquals(queue, titles(service.PLAY_LIST));
        assertEquals("Track is currently active in queue", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playNextAfterTheLastTrackOfTheQueue() {
        start();
        RecyclerView albums = tab(1);
        // Playing from the album makes the queue just its three tracks, so the track tapped next
        // is the last one queued.
        phone.tapRow(albums, row(albums, 0, R.id.albumName, "Paper Lanterns"));
        // Position 2 of the album list, which has no header row.
        phone.tapRow(phone.top().findViewById(R.id.rv), 2); // Quiet Engines, last of the album
        NeXPlayerService service = phone.service();
        phone.back();

        // A track that is not queued goes after the last one.
        RecyclerView list = tab(0);
        more(list, row(list, 1, R.id.songTitle, "Northbound"));
        phone.choose(R.id.actionPlayNext);
        // Northbound is not queued, so play next puts it after Quiet Engines, the last track, at
        // index 3.
        assertEquals(Arrays.asList("Harbour Lights", "Slow Parade", "Quiet Engines", "Northbound"),
                titles(service.PLAY_LIST));
        assertEquals("\"Northbound\" is next in queue", ShadowToast.getTextOfLatestToast());

        // Northbound plays, last: a queued track moves after it.
        phone.tap(main.findViewById(R.id.btnNext));
        more(list, row(list, 1, R.id.songTitle, "Harbour Lights"));
        phone.choose(R.id.actionPlayNext);
        // Harbour Lights leaves index 0, which moves the others up by one: Northbound now sits at
        // index 2 and Harbour Lights after it at index 3.
        assertEquals(Arrays.asList("Slow Parade", "Quiet Engines", "Northbound", "Harbour Lights"),
                titles(service.PLAY_LIST));
        assertEquals("Northbound", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
    }

    private List<String> playlist(String name) {
        List<String> titles = new ArrayList<>();
        try (Cursor p = phone.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, "name = ?", new String[]{name}, null)) {
            // Null tells the caller no playlist has that name. A playlist that exists but has no
            // members gives an empty list.
            if (!p.moveToFirst()) return null;
            try (Cursor m = phone.app.getContentResolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", p.getLong(0)),
                    new String[]{MediaStore.Audio.Media.TITLE}, null, null, "play_order")) {
                while (m.moveToNext()) titles.add(m.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void addToPlaylistCreatesAPlaylistOrAddsToAChosenOne() {
        start();
        RecyclerView list = tab(0);
        // No playlist yet: the dialog offers to create one.
        more(list, 2); // Harbour Lights
        phone.choose(R.id.actionAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no playlist to tick, the add button is hidden and only create is offered.
        assertEquals(View.GONE, dialog.findViewById(R.id.add).getVisibility());
        phone.tap(dialog.findViewById(R.id.create));
        Dialog create = ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.playlistName)).setText("Road Trip");
        // Creating the playlist also adds the track the dialog was opened for, and closes the
        // dialog.
        phone.tap(create.findViewById(R.id.create));
        assertEquals(Arrays.asList("Harbour Lights"), playlist("Road Trip"));
        assertFalse(create.isShowing());

        // Now the dialog lists it: tick it and add.
        more(list, 6); // Slow Parade
        phone.choose(R.id.actionAdd);
        dialog = ShadowDialog.getLatestDialog();
        // The dialog's list has not been laid out by the test runner, so laidOut gives it a size
        // before its rows are read.
        RecyclerView playlists = laidOut(dialog.findViewById(R.id.rv));
        assertEquals("Road Trip", ((TextView) playlists.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.playlistName)).getText().toString());
        // A tap on the row's container ticks that playlist; the add button then adds the track to
        // every ticked one.
        phone.tap(playlists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container));
        phone.tap(dialog.findViewById(R.id.add));
        assertEquals(Arrays.asList("Harbour Lights", "Slow Parade"), playlist("Road Trip"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addToPlaylistRowsKeepTheirOwnTicksWhenScrolled() {
        start();
        for (int i = 1; i <= 16; i++) {
            ContentValues values = new ContentValues();
            // The %02d format gives names such as List 01 and List 16.
            values.put(MediaStore.Audio.Playlists.NAME, String.format("List %02d", i));
            phone.app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        }
        more(tab(0), 2); // Harbour Lights
        phone.choose(R.id.actionAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView playlists = laidOut(dialog.findViewById(R.id.rv));
        // Ticks only the first playlist, List 01.
        phone.tap(playlists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container));

        // Scrolled to the end, the rows there show no tick, and the last one is ticked too.
        playlists.scrollBy(0, 10_000);
        assertNull(playlists.findViewHolderForAdapterPosition(0));
        for (int i = 0; i < playlists.getChildCount(); i++)
            assertFalse(((CheckBox) playlists.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        phone.tap(playlists.findViewHolderForAdapterPosition(15).itemView.findViewById(R.id.container));
        phone.tap(dialog.findViewById(R.id.add));
        // Both ticked playlists get the track, List 01 from before the scroll and List 16 after
        // it, while an unticked one such as List 02 gets nothing.
        assertEquals(Arrays.asList("Harbour Lights"), playlist("List 01"));
        assertEquals(Arrays.asList("Harbour Lights"), playlist("List 16"));
        assertEquals(Arrays.asList(), playlist("List 02"));
    }

    @Test
    public void shareSendsTheTracksFileThroughTheFileProvider() throws Exception {
        start();
        RecyclerView list = tab(0);
        more(list, 2); // Harbour Lights
        Intent chooser = chooseStarting(R.id.actionSend);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.lanlano.nexmusicplayer.fileprovider", uri.getAuthority());
        // The bytes read through the provider's content URI must match the file on disk exactly.
        byte[] expected = Files.readAllBytes(new File(pathOf("Harbour Lights")).toPath());
        try (InputStream in = phone.app.getContentResolver().openInputStream(uri)) {
            assertTrue(Arrays.equals(expected, in.readAllBytes()));
        }
    }

    @Test
    public void setAsRingtoneAfterConfirmingOrAsksForTheSettingsPermission() {
        start();
        RecyclerView list = tab(0);
        // The media store id builds the track's content URI, which is the value expected as the
        // default ringtone.
        long id = Long.parseLong(library(MediaStore.Audio.Media._ID).get("Harbour Lights"));
        Uri track = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

        more(list, 2); // Harbour Lights
        phone.choose(R.id.actionRingtone);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(track, RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
        // The media store row is also marked as a ringtone.
        assertEquals("1", library(MediaStore.Audio.Media.IS_RINGTONE).get("Harbour Lights"));

        // Without "modify system settings" the app sends the user to that setting instead.
        AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the app op to errored removes the write-settings grant, which canWrite then
        // reports.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(phone.app));
        more(list, 6); // Slow Parade
        Intent settings = chooseStarting(R.id.actionRingtone);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + phone.app.getPackageName()), settings.getData());
        // The ringtone must still be Harbour Lights: without the grant, Slow Parade is not set.
        assertEquals(track, RingtoneManager.getActualDefaultRingtoneUri(phone.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void deleteOneTrackOrASelectionAfterAllow() {
        startLaterSession();
        RecyclerView list = tab(0);

        // One track from its row menu before anything plays: the phone asks for access (557), the
        // user allows, and the tab drops it, also after leaving and coming back.
        String northbound = pathOf("Northbound");
        more(list, row(list, 1, R.id.songTitle, "Northbound"));
        phone.choose(R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(northbound).exists());
        assertNull(pathOf("Northbound"));
        List<String> left = Arrays.asList("Etude in Blue", "Harbour Lights", "Quiet Engines",
                "Saltwater Static", "Slow Parade", "Tunnel Hum");
        // The tab must drop the track at once and also after the screen is rebuilt, which the
        // switch to genres and back checks next.
        assertEquals(left, column(tab(0), 1, R.id.songTitle));
        phone.navigate(R.id.nav_genres);
        phone.navigate(R.id.nav_library);
        assertEquals(left, column(tab(0), 1, R.id.songTitle));

        // The track before the playing one: the queue stays on the playing track and its next.
        list = tab(0);
        // Position 2 is Harbour Lights now that Northbound is gone.
        phone.tapRow(list, 2); // Harbour Lights plays, the queue is the list
        NeXPlayerService service = phone.service();
        more(list, 1); // Etude in Blue
        phone.choose(R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        // Etude in Blue sat before the playing track. After removing it, the position must still
        // point at Harbour Lights and not at the track that moved into its old index.
        assertFalse(titles(service.PLAY_LIST).contains("Etude in Blue"));
        assertEquals("Harbour Lights", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        phone.tap(main.findViewById(R.id.btnNext));
        assertEquals("Quiet Engines", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());

        // A selection holding the playing last track: long-press one row, tap another, Delete
        // from the bar (556). The first track left takes the playing one's place.
        String slow = pathOf("Slow Parade"), tunnel = pathOf("Tunnel Hum");
        list = tab(0);
        // Tunnel Hum is now playing and last in the queue.
        phone.tapRow(list, row(list, 1, R.id.songTitle, "Tunnel Hum"));
        holder(list, row(list, 1, R.id.songTitle, "Slow Parade")).itemView.performLongClick();
        phone.settle();
        // While the selection is open, a tap adds the row to it instead of playing it.
        phone.tapRow(list, row(list, 1, R.id.songTitle, "Tunnel Hum"));
        actionModeItem(main, R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(slow).exists());
        assertFalse(new File(tunnel).exists());
        assertNull(pathOf("Slow Parade"));
        assertNull(pathOf("Tunnel Hum"));
        assertEquals(Arrays.asList("Harbour Lights", "Quiet Engines", "Saltwater Static"),
                column(tab(0), 1, R.id.songTitle));
        assertEquals(Arrays.asList("Harbour Lights", "Quiet Engines", "Saltwater Static"),
                titles(service.PLAY_LIST));
        // The playing track was deleted, so the first one left in the queue becomes the playing
        // track.
        assertEquals("Harbour Lights", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        assertTrue(service.NeXPlayer.isPlaying());

        // The two others as a selection, then the playing one from its row menu: with no music
        // left, the player stops with an empty queue.
        list = tab(0);
        holder(list, row(list, 1, R.id.songTitle, "Quiet Engines")).itemView.performLongClick();
        phone.settle();
        phone.tapRow(list, row(list, 1, R.id.songTitle, "Saltwater Static"));
        actionModeItem(main, R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        // Position 1 is now Harbour Lights, the only track left and the one playing.
        more(tab(0), 1); // Harbour Lights
        phone.choose(R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertNull(pathOf("Harbour Lights"));
        assertTrue(service.PLAY_LIST.isEmpty());
        assertFalse(service.isServiceRunning);
    }

    @Test
    public void fastScrollPassesATrackWhoseArtistWasCleared() {
        start();
        RecyclerView list = tab(0);
        more(list, row(list, 1, R.id.songTitle, "Northbound"));
        phone.choose(R.id.actionDetails);
        // Details opens a dialog whose edit button starts the editor screen, which phone.top
        // returns.
        phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.edit));
        ((TextView) phone.top().findViewById(R.id.editArtist)).setText("");
        phone.tap(phone.top().findViewById(R.id.btnSave));

        pick(R.id.action_sort_by_artist);
        list = tab(0);
        // With an empty artist, the track sorts first by artist, at position 1 right after the
        // shuffle-all row.
        assertEquals("", ((TextView) holder(list, 1).itemView.findViewById(R.id.songArtist)).getText().toString());
        fastScroll(list);
        // Position 7 is the last of the seven tracks: the drag must carry past the row with the
        // empty artist all the way to the end.
        assertNotNull("the thumb reached the end", list.findViewHolderForAdapterPosition(7));

        // The artists tab lists that artist by the empty name.
        list = tab(2);
        // The empty name also sorts first among the artists.
        assertEquals("", ((TextView) holder(list, 0).itemView.findViewById(R.id.artistName)).getText().toString());
        fastScroll(list);
        assertNotNull("the thumb reached the end", list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1));
    }

    @Test
    public void shuffleAllAfterTheMusicLeftThePhoneKeepsTheQueue() {
        start();
        RecyclerView list = tab(0);
        phone.tapRow(list, 2); // Harbour Lights plays, the queue is the list
        NeXPlayerService service = phone.service();
        List<String> queue = titles(service.PLAY_LIST);

        // The files are removed from the phone by another app; the tab still shows them.
        for (String path : library(MediaStore.Audio.Media.DATA).values()) new File(path).delete();
        phone.tap(holder(list, 0).itemView.findViewById(R.id.shuffleAll));
        // With every file gone, shuffle all must leave the queue and the playing track unchanged.
        assertEquals(queue, titles(service.PLAY_LIST));
        assertEquals("Harbour Lights", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
    }

    @Test
    public void artistScreenLeavesTapsOnRowsWhoseListIsChangingUntilItIsLaidOut() {
        start();
        RecyclerView artists = tab(2);
        phone.tapRow(artists, row(artists, 0, R.id.artistName, "Marlow Vane"));
        RecyclerView tracks = phone.top().findViewById(R.id.tracksRv);
        assertEquals(Arrays.asList("Harbour Lights", "Slow Parade", "Quiet Engines"), column(tracks, 0, R.id.songTitle));

        // Harbour Lights is deleted; the user taps Slow Parade and its "more" as the list changes.
        more(tracks, 0);
        // The row's popup is kept, to show later that no new one was opened.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        phone.choose(R.id.actionDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilChanged(tracks);
        // Child 1 is still the view showing Slow Parade from the old layout, while the adapter
        // already has Harbour Lights removed.
        View slowParade = tracks.getChildAt(1);
        slowParade.performClick();
        slowParade.findViewById(R.id.more).performClick();
        phone.settle();
        // Both the row tap and the more tap were ignored: the latest popup is still the earlier
        // one, and nothing started playing.
        assertEquals(menu, ShadowPopupMenu.getLatestPopupMenu());
        assertFalse(phone.service().isServiceRunning);

        // Laid out, the row plays.
        assertEquals(Arrays.asList("Slow Parade", "Quiet Engines"), column(tracks, 0, R.id.songTitle));
        phone.tapRow(tracks, 0);
        assertEquals("Slow Parade", phone.service().PLAY_LIST.get(phone.service().PLAYLIST_POSITION).getTitle());
    }

    // ---- the albums and artists tabs ----

    @Test
    public void albumsTabShowsAListOrAGridAndSorts() {
        start();
        RecyclerView list = tab(1);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Glasshouse Etudes", "Low Tide Radio", "Night Transit", "Paper Lanterns"),
                column(list, 0, R.id.albumName));

        pick(R.id.action_view_as_list);
        list = tab(1);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // The row counts use the singular for one track.
        assertEquals(Arrays.asList("1 Track", "2 Tracks", "1 Track", "3 Tracks"), column(list, 0, R.id.albumTracks));

        pick(R.id.action_sort_by_album_year);
        assertEquals(Arrays.asList("Glasshouse Etudes", "Paper Lanterns", "Low Tide Radio", "Night Transit"),
                column(tab(1), 0, R.id.albumName));
        // Order reverses the year sort. The reverse stays on for the track-count sort, which then
        // shows the most tracks first.
        pick(R.id.action_sort_by_order);
        assertEquals(Arrays.asList("Night Transit", "Low Tide Radio", "Paper Lanterns", "Glasshouse Etudes"),
                column(tab(1), 0, R.id.albumName));
        pick(R.id.action_sort_by_no_of_tracks);
        assertEquals(Arrays.asList("3 Tracks", "2 Tracks", "1 Track", "1 Track"), column(tab(1), 0, R.id.albumTracks));
        // Picking order again switches the reverse off, so album artists come out A to Z.
        pick(R.id.action_sort_by_order);
        pick(R.id.action_sort_by_album_artist);
        assertEquals(Arrays.asList("Ida Mertens", "Ida Mertens", "Marlow Vane", "The Copper Tides"),
                column(tab(1), 0, R.id.albumArtist));

        pick(R.id.action_view_as_grid);
        list = tab(1);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The sort picked before the switch still holds in the grid view.
        assertEquals(Arrays.asList("Ida Mertens", "Ida Mertens", "Marlow Vane", "The Copper Tides"),
                column(list, 0, R.id.albumArtist));
    }

    @Test
    public void artistsTabShowsAListOrAGridAndSorts() {
        start();
        RecyclerView list = tab(2);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Ida Mertens", "Marlow Vane", "The Copper Tides"), column(list, 0, R.id.artistName));

        pick(R.id.action_view_as_list);
        list = tab(2);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Ida Mertens", "Marlow Vane", "The Copper Tides"), column(list, 0, R.id.artistName));

        pick(R.id.action_sort_by_order);
        // Order reverses the name sort. Marlow Vane, with three tracks against two each, then
        // comes first under the track-count sort while the reverse is still on.
        assertEquals(Arrays.asList("The Copper Tides", "Marlow Vane", "Ida Mertens"), column(tab(2), 0, R.id.artistName));
        pick(R.id.action_sort_by_no_of_artist_tracks);
        assertEquals("Marlow Vane", column(tab(2), 0, R.id.artistName).get(0));
        pick(R.id.action_sort_by_order);
        pick(R.id.action_sort_by_no_of_albums);
        // Once order has switched the reverse off, the counts go up, so Ida Mertens, with two
        // albums against one each, is last.
        assertEquals("Ida Mertens", column(tab(2), 0, R.id.artistName).get(2));
        pick(R.id.action_sort_by_artist_name);
        assertEquals(Arrays.asList("Ida Mertens", "Marlow Vane", "The Copper Tides"), column(tab(2), 0, R.id.artistName));

        pick(R.id.action_view_as_grid);
        list = tab(2);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void artistsSortByTheirNumberOfTracksAsNumbers() throws Exception {
        // Marlow Vane has ten tracks (Harbour Lights seven more times), the other two artists two each.
        musicWithCopies("01-harbour-lights.mp3", 7);
        start();
        tab(2);
        pick(R.id.action_sort_by_no_of_artist_tracks);
        // Without reverse the counts go up, so 10 must come after 2 and 2. Compared as text, "10"
        // would sort before "2" and put Marlow Vane first.
        assertEquals("Marlow Vane", column(tab(2), 0, R.id.artistName).get(2));
    }

    @Test
    public void anAlbumOpensAndATapPlaysFromItWithTheAlbumAsQueue() {
        start();
        RecyclerView albums = tab(1);
        phone.tapRow(albums, row(albums, 0, R.id.albumName, "Paper Lanterns"));
        Activity album = phone.top();
        // phone.top is the screen now in front, which the tap on the album opened.
        assertTrue(album instanceof ActivityAlbum);
        RecyclerView tracks = album.findViewById(R.id.rv);
        List<String> shown = column(tracks, 0, R.id.songTitle);
        assertEquals(Arrays.asList("Harbour Lights", "Slow Parade", "Quiet Engines"), shown);

        // The album list has no header row, so position 1 is the second track.
        phone.tapRow(tracks, 1);
        phone.pass(Duration.ofSeconds(1));
        NeXPlayerService service = phone.service();
        assertEquals(shown, titles(service.PLAY_LIST));
        assertEquals("Slow Parade", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        assertTrue(service.NeXPlayer.isPlaying());
    }

    @Test
    public void anArtistOpensAndATapPlaysFromItWithTheArtistAsQueue() {
        start();
        RecyclerView artists = tab(2);
        phone.tapRow(artists, row(artists, 0, R.id.artistName, "Ida Mertens"));
        Activity artist = phone.top();
        assertTrue(artist instanceof ActivityArtist);
        RecyclerView tracks = artist.findViewById(R.id.tracksRv);
        List<String> shown = column(tracks, 0, R.id.songTitle);
        // Only the set of the artist's tracks is checked; the queue below is compared with
        // whatever order the screen shows.
        assertEquals(new HashSet<>(Arrays.asList("Etude in Blue", "Tunnel Hum")), new HashSet<>(shown));

        phone.tapRow(tracks, shown.indexOf("Tunnel Hum"));
        phone.pass(Duration.ofSeconds(1));
        NeXPlayerService service = phone.service();
        assertEquals(shown, titles(service.PLAY_LIST));
        assertEquals("Tunnel Hum", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        assertTrue(service.NeXPlayer.isPlaying());
    }

    @Test
    public void albumRowMenuPlaysQueuesSharesAndDeletesTheAlbum() {
        start();
        RecyclerView albums = tab(1);
        more(albums, row(albums, 0, R.id.albumName, "Low Tide Radio"));
        phone.choose(R.id.actionPlay);
        NeXPlayerService service = phone.service();
        // Playing an album replaces the queue with the album's tracks, and playback starts.
        assertEquals(Arrays.asList("Saltwater Static", "Northbound"), titles(service.PLAY_LIST));
        assertTrue(service.NeXPlayer.isPlaying());

        more(albums, row(albums, 0, R.id.albumName, "Night Transit"));
        phone.choose(R.id.actionAddToQueue);
        // Adding an album to the queue appends its tracks after the current ones.
        assertEquals(Arrays.asList("Saltwater Static", "Northbound", "Tunnel Hum"), titles(service.PLAY_LIST));

        more(albums, row(albums, 0, R.id.albumName, "Paper Lanterns"));
        Intent chooser = chooseStarting(R.id.actionSend);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // A whole album is shared as a multiple send, with one stream URI per track.
        assertEquals(3, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Paths are read before the delete, because pathOf gives null afterwards.
        List<String> files = Arrays.asList(pathOf("Harbour Lights"), pathOf("Slow Parade"), pathOf("Quiet Engines"));
        more(albums, row(albums, 0, R.id.albumName, "Paper Lanterns"));
        phone.choose(R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        for (String f : files) assertFalse(f, new File(f).exists());
        assertEquals(new HashSet<>(Arrays.asList("Etude in Blue", "Northbound", "Saltwater Static", "Tunnel Hum")),
                library(MediaStore.Audio.Media.DATA).keySet());
        assertEquals(Arrays.asList("Glasshouse Etudes", "Low Tide Radio", "Night Transit"),
                column(tab(1), 0, R.id.albumName));
        assertEquals(Arrays.asList("Etude in Blue", "Northbound", "Saltwater Static", "Tunnel Hum"),
                column(tab(0), 1, R.id.songTitle));
    }

    @Test
    public void artistRowMenuPlaysQueuesAddsToPlaylistsAndDeletesTheArtist() {
        start();
        RecyclerView artists = tab(2);
        more(artists, row(artists, 0, R.id.artistName, "The Copper Tides"));
        phone.choose(R.id.actionPlay);
        NeXPlayerService service = phone.service();
        assertEquals(new HashSet<>(Arrays.asList("Saltwater Static", "Northbound")), new HashSet<>(titles(service.PLAY_LIST)));
        assertTrue(service.NeXPlayer.isPlaying());

        more(artists, row(artists, 0, R.id.artistName, "Ida Mertens"));
        phone.choose(R.id.actionAddToQueue);
        // The appended tracks take indexes 2 and 3, after the two already queued.
        assertEquals(new HashSet<>(Arrays.asList("Etude in Blue", "Tunnel Hum")),
                new HashSet<>(titles(service.PLAY_LIST.subList(2, 4))));

        // Add to playlist: a new playlist with the artist's tracks, then another artist's tracks after them.
        more(artists, row(artists, 0, R.id.artistName, "Ida Mertens"));
        phone.choose(R.id.actionAdd);
        phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.create));
        Dialog create = ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.playlistName)).setText("Mix");
        phone.tap(create.findViewById(R.id.create));
        more(artists, row(artists, 0, R.id.artistName, "The Copper Tides"));
        phone.choose(R.id.actionAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView playlists = laidOut(dialog.findViewById(R.id.rv));
        // Position 0 is Mix, the only playlist, which this tap ticks.
        phone.tap(playlists.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container));
        phone.tap(dialog.findViewById(R.id.add));
        List<String> mix = playlist("Mix");
        assertEquals(4, mix.size());
        // The first artist's tracks stay first and the second artist's are added after them, with
        // the order inside each artist not checked.
        assertEquals(new HashSet<>(Arrays.asList("Etude in Blue", "Tunnel Hum")), new HashSet<>(mix.subList(0, 2)));
        assertEquals(new HashSet<>(Arrays.asList("Saltwater Static", "Northbound")), new HashSet<>(mix.subList(2, 4)));

        List<String> files = Arrays.asList(pathOf("Harbour Lights"), pathOf("Slow Parade"), pathOf("Quiet Engines"));
        more(artists, row(artists, 0, R.id.artistName, "Marlow Vane"));
        phone.choose(R.id.actionDelete);
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        for (String f : files) assertFalse(f, new File(f).exists());
        assertEquals(new HashSet<>(Arrays.asList("Etude in Blue", "Northbound", "Saltwater Static", "Tunnel Hum")),
                library(MediaStore.Audio.Media.DATA).keySet());
        // An artist with no tracks left drops from the artists tab.
        assertEquals(Arrays.asList("Ida Mertens", "The Copper Tides"), column(tab(2), 0, R.id.artistName));
        assertEquals(Arrays.asList("Etude in Blue", "Northbound", "Saltwater Static", "Tunnel Hum"),
                column(tab(0), 1, R.id.songTitle));
    }
}

