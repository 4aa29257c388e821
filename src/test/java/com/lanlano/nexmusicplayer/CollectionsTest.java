/*
 * Each test boots the simulated phone and opens the main screen, drives it through taps, menus and
 * dialogs, and then checks both what the rows show and the state behind them: the media store read
 * through the ContentResolver, the player service's queue fields and the saved preferences. The
 * row helpers settle layout and scroll a row into view before reading it, so off-screen rows are
 * checked too. The phone and main fields are set by start(), or by boot and open, and every later
 * step assumes them.
 */
package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lanlano.nexmusicplayer.adapters.helpers.ItemTouchHelperAdapter;
import com.lanlano.nexmusicplayer.adapters.helpers.SimpleItemTouchHelperCallback;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.host.Phone;
import com.lanlano.nexmusicplayer.models.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Genres, playlists and the queue, driven as a user does from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

    /**
     * Set afresh in each test, since JUnit makes a new instance per test method.
     */
    private Phone phone;
    private MainActivity main;

    private void start() {
        phone = Phone.boot();
        main = phone.open();
    }

    @Test
    public void genresAreListedOpenedPlayedAndDeleted() {
        start();
        phone.tapRow(phone.shownList(main.findViewById(R.id.container)), 4); // Quiet Engines plays
        phone.navigate(R.id.nav_genres);
        RecyclerView genres = phone.shownList(main.findViewById(R.id.content));
        // Genres are listed by name, one row each.
        assertEquals(List.of("Classical", "Electronic", "Indie Pop", "Rock"), texts(genres, R.id.genreName));
        // The count is pluralised, as "3 Tracks".
        assertEquals("3 Tracks", ((TextView) row(genres, R.id.genreName, "Indie Pop").findViewById(R.id.genreTracks)).getText().toString());

        // A tap opens the genre with its tracks.
        phone.tap(phone.clickable(row(genres, R.id.genreName, "Indie Pop")));
        ActivityGenre genre = phone.top(ActivityGenre.class);
        assertEquals("Indie Pop", genre.getSupportActionBar().getTitle().toString());
        // Sorted because the genre screen's own order is not what is checked here.
        assertEquals(List.of("Harbour Lights", "Quiet Engines", "Slow Parade"),
                sorted(texts(genre.findViewById(R.id.rv), R.id.songTitle)));
        phone.back();

        // The row's Play next puts the genre after the playing track, and Next plays it.
        NeXPlayerService service = phone.service();
        phone.tap(row(genres, R.id.genreName, "Rock").findViewById(R.id.more));
        phone.choose(R.id.actionPlayNext);
        // Rock's two tracks are inserted right after the playing Quiet Engines, in this order.
        assertEquals(List.of("Quiet Engines", "Saltwater Static", "Northbound"), titles(service.PLAY_LIST));
        phone.tap(main.findViewById(R.id.btnNext));
        // Next moves to the first inserted track.
        assertEquals("Saltwater Static", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());

        // The row's Play plays every track of the genre (not only the one whose id is the genre's).
        phone.tap(row(genres, R.id.genreName, "Rock").findViewById(R.id.more));
        phone.choose(R.id.actionPlay);
        // Lets 500 ms pass before isPlaying is read.
        phone.pass(Duration.ofMillis(500));
        // The queue is replaced by the genre's tracks alone.
        assertEquals(List.of("Saltwater Static", "Northbound"), titles(service.PLAY_LIST));
        assertTrue(service.NeXPlayer.isPlaying());

        // Delete asks first; after Allow the genre's tracks are gone from the device.
        phone.tap(row(genres, R.id.genreName, "Indie Pop").findViewById(R.id.more));
        phone.choose(R.id.actionDelete);
        // The positive button is the Allow answer.
        phone.answer(Dialog.BUTTON_POSITIVE);
        assertEquals("Selected genre tracks deleted", ShadowToast.getTextOfLatestToast());
        // libraryTitles sorts by genre_id and then _id, so the remaining order follows that sort,
        // not the titles.
        assertEquals(List.of("Saltwater Static", "Northbound", "Etude in Blue", "Tunnel Hum"), libraryTitles());
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The file itself is gone from the public music folder, while another genre's file stays.
        assertFalse(new File(music, "01-harbour-lights.mp3").exists());
        assertTrue(new File(music, "04-saltwater-static.mp3").exists());
        // The open genre list drops Indie Pop without being opened again.
        assertEquals(List.of("Classical", "Electronic", "Rock"), texts(genres, R.id.genreName));

        // Deleted from its own screen: after Allow the screen closes and the list drops the genre.
        phone.tap(phone.clickable(row(genres, R.id.genreName, "Classical")));
        // Delete is taken from the genre screen's own toolbar menu this time.
        phone.menu(R.id.actionDelete);
        phone.answer(Dialog.BUTTON_POSITIVE);
        assertFalse(new File(music, "06-etude-in-blue.mp3").exists());
        // The genre screen has closed, leaving the main screen on top.
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(List.of("Electronic", "Rock"), texts(genres, R.id.genreName));
    }

    @Test
    public void playlistsAreCreatedFilledRenamedAndDeleted() {
        start();
        phone.navigate(R.id.nav_playlists);
        RecyclerView playlists = phone.shownList(main.findViewById(R.id.content));
        // Adapter position 0 is the header row holding the count and the create button.
        assertEquals("0 Playlists", header(playlists));

        // The header's create: an empty name is refused, a new name is created, a taken one refused.
        phone.tap(rowAt(playlists, 0).findViewById(R.id.createPlaylist));
        // The create dialog opened by the header.
        Dialog dialog = ShadowDialog.getLatestDialog();
        phone.tap(dialog.findViewById(R.id.create));
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        // An empty name keeps the dialog open.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.playlistName)).setText("Road Trip");
        phone.tap(dialog.findViewById(R.id.create));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("Road Trip"), playlistNames());
        // The count is singular for one playlist.
        assertEquals("1 Playlist", header(playlists));
        // texts skips the header, which has no playlistName view.
        assertEquals(List.of("Road Trip"), texts(playlists, R.id.playlistName));
        phone.tap(rowAt(playlists, 0).findViewById(R.id.createPlaylist));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlistName)).setText("Road Trip");
        phone.tap(dialog.findViewById(R.id.create));
        // A taken name is refused and the store keeps a single playlist.
        assertEquals("A playlist with this name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Road Trip"), playlistNames());

        // Tracks are added from the tracks tab through each track's more menu, each after the last.
        phone.navigate(R.id.nav_library);
        RecyclerView tracks = phone.shownList(main.findViewById(R.id.container));
        // Road Trip is the only playlist, so the first choice in the add dialog is it.
        addToFirstPlaylist(tracks, "Tunnel Hum");
        addToFirstPlaylist(tracks, "Harbour Lights");
        long id = playlistId("Road Trip");
        // memberTitles orders by PLAY_ORDER, so this checks each track went after the last.
        assertEquals(List.of("Tunnel Hum", "Harbour Lights"), memberTitles(id));

        // Renamed from the row's menu; the store and the row follow.
        phone.navigate(R.id.nav_playlists);
        // The list is fetched again after navigating back to the playlists screen.
        playlists = phone.shownList(main.findViewById(R.id.content));
        View roadTrip = row(playlists, R.id.playlistName, "Road Trip");
        assertEquals("2 Tracks", ((TextView) roadTrip.findViewById(R.id.playlistTracks)).getText().toString());
        phone.tap(roadTrip.findViewById(R.id.more));
        phone.choose(R.id.actionRename);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlistName)).setText("Night Drive");
        // The rename dialog uses the same create button id.
        phone.tap(dialog.findViewById(R.id.create));
        assertEquals(List.of("Night Drive"), playlistNames());
        assertEquals(List.of("Night Drive"), texts(playlists, R.id.playlistName));

        // The row's Play plays the playlist, though nothing has played yet.
        phone.tap(row(playlists, R.id.playlistName, "Night Drive").findViewById(R.id.more));
        phone.choose(R.id.actionPlay);
        phone.pass(Duration.ofMillis(500));
        // The queue becomes the playlist's tracks in their order.
        assertEquals(List.of("Tunnel Hum", "Harbour Lights"), titles(phone.service().PLAY_LIST));
        assertTrue(phone.service().NeXPlayer.isPlaying());

        // Deleted from the row's menu after Yes.
        phone.tap(row(playlists, R.id.playlistName, "Night Drive").findViewById(R.id.more));
        phone.choose(R.id.actionDelete);
        phone.answer(Dialog.BUTTON_POSITIVE);
        assertEquals(List.of(), playlistNames());
        // The playlist's members are gone along with it.
        assertEquals(0, memberTitles(id).size());
        assertEquals("0 Playlists", header(playlists));
    }

    @Test
    public void playlistScreenSortsRemovesAndDeletes() {
        start();
        // A playlist already on the phone: Tunnel Hum, Harbour Lights, Northbound in that order.
        long id = existingPlaylist("Mix", 7, 1, 5);
        phone.navigate(R.id.nav_playlists);
        RecyclerView playlists = phone.shownList(main.findViewById(R.id.content));
        phone.tap(phone.clickable(row(playlists, R.id.playlistName, "Mix")));
        ActivityPlaylist screen = phone.top(ActivityPlaylist.class);
        assertEquals("Mix", screen.getSupportActionBar().getTitle().toString());
        // The subtitle shows the track count.
        assertEquals("3 Tracks", screen.getSupportActionBar().getSubtitle().toString());
        RecyclerView list = screen.findViewById(R.id.rv);
        assertEquals(List.of("Tunnel Hum", "Harbour Lights", "Northbound"), texts(list, R.id.songTitle));

        // Sort by title, reversed and back (the Reverse Order item keeps its check), then default.
        pick(screen, R.id.action_sort_by_title);
        assertEquals(List.of("Harbour Lights", "Northbound", "Tunnel Hum"), texts(list, R.id.songTitle));
        // Reverse Order flips the current title sort; picking it again puts it back.
        pick(screen, R.id.action_sort_by_order);
        assertEquals(List.of("Tunnel Hum", "Northbound", "Harbour Lights"), texts(list, R.id.songTitle));
        pick(screen, R.id.action_sort_by_order);
        assertEquals(List.of("Harbour Lights", "Northbound", "Tunnel Hum"), texts(list, R.id.songTitle));
        // The default sort returns to the playlist's own order.
        pick(screen, R.id.action_sort_by_default);
        assertEquals(List.of("Tunnel Hum", "Harbour Lights", "Northbound"), texts(list, R.id.songTitle));

        // Remove From Playlist takes the track out of the playlist only.
        phone.tap(row(list, R.id.songTitle, "Harbour Lights").findViewById(R.id.more));
        // On this screen the item with id actionAdd is Remove From Playlist.
        phone.choose(R.id.actionAdd);
        assertEquals(List.of("Tunnel Hum", "Northbound"), memberTitles(id));
        assertEquals(List.of("Tunnel Hum", "Northbound"), texts(list, R.id.songTitle));
        assertEquals("2 Tracks", screen.getSupportActionBar().getSubtitle().toString());
        // All seven tracks are still in the library.
        assertEquals(7, libraryTitles().size());

        // Play plays the playlist in its order.
        phone.menu(R.id.actionPlay);
        phone.pass(Duration.ofMillis(500));
        assertEquals(List.of("Tunnel Hum", "Northbound"), titles(phone.service().PLAY_LIST));
        assertTrue(phone.service().NeXPlayer.isPlaying());

        // Delete closes the screen and the playlist is gone.
        phone.menu(R.id.actionDelete);
        phone.answer(Dialog.BUTTON_POSITIVE);
        assertEquals(List.of(), playlistNames());
        // Deleting from the playlist screen closes it and returns to the main screen.
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals("0 Playlists", header(phone.shownList(main.findViewById(R.id.content))));
    }

    @Test
    public void aPlaylistMadeByAnotherAppShowsOnTheOpenPlaylistsScreen() {
        start();
        phone.navigate(R.id.nav_playlists);
        RecyclerView playlists = phone.shownList(main.findViewById(R.id.content));
        assertEquals("0 Playlists", header(playlists));
        // Another app makes a playlist of three tracks while the screen is open.
        existingPlaylist("Mix", 7, 1, 5);
        // Settling alone must be enough for the open list to show the new playlist.
        phone.settle();
        assertEquals("1 Playlist", header(playlists));
        assertEquals("3 Tracks", ((TextView) row(playlists, R.id.playlistName, "Mix")
                .findViewById(R.id.playlistTracks)).getText().toString());
    }

    @Test
    public void aPlaylistOfTenTracksOpensInItsOrder() {
        start();
        // Ten members, three of them repeated, so duplicates must be kept and the order held past
        // the ninth member.
        existingPlaylist("Long", 7, 1, 5, 2, 6, 3, 4, 7, 1, 5);
        phone.navigate(R.id.nav_playlists);
        phone.tap(phone.clickable(row(phone.shownList(main.findViewById(R.id.content)), R.id.playlistName, "Long")));
        assertEquals(List.of("Tunnel Hum", "Harbour Lights", "Northbound", "Slow Parade", "Etude in Blue",
                "Quiet Engines", "Saltwater Static", "Tunnel Hum", "Harbour Lights", "Northbound"),
                texts(phone.top().findViewById(R.id.rv), R.id.songTitle));
    }

    @Test
    public void queueShowsPlaysReordersAndRemoves() {
        start();
        ViewPager pager = main.findViewById(R.id.container);
        // Tapping a track in the tracks tab queues the whole library in title order.
        phone.tap(phone.clickable(row(phone.shownList(pager), R.id.songTitle, "Harbour Lights")));
        phone.navigate(R.id.nav_queue);
        NeXPlayerService service = phone.service();
        RecyclerView queue = phone.shownList(main.findViewById(R.id.content));
        List<String> library = List.of("Etude in Blue", "Harbour Lights", "Northbound", "Quiet Engines",
                "Saltwater Static", "Slow Parade", "Tunnel Hum");
        assertEquals(library, texts(queue, R.id.songTitle));
        assertEquals("Harbour Lights", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());

        // A tap plays that track within the same queue.
        phone.tap(phone.clickable(row(queue, R.id.songTitle, "Quiet Engines")));
        assertEquals("Quiet Engines", titleOf(service.TRACK_ID));
        // Quiet Engines is at index 3 of the title-ordered queue.
        assertEquals(3, service.PLAYLIST_POSITION);
        assertEquals(library, titles(service.PLAY_LIST));
        assertTrue(service.NeXPlayer.isPlaying());

        // Dragging the playing track up one place reorders the queue; the position follows it.
        SimpleItemTouchHelperCallback touch = new SimpleItemTouchHelperCallback((ItemTouchHelperAdapter) queue.getAdapter());
        // Moves the row at position 3, the playing Quiet Engines, to position 2.
        touch.onMove(queue, holderAt(queue, 3), holderAt(queue, 2));
        phone.settle();
        List<String> moved = List.of("Etude in Blue", "Harbour Lights", "Quiet Engines", "Northbound",
                "Saltwater Static", "Slow Parade", "Tunnel Hum");
        assertEquals(moved, titles(service.PLAY_LIST));
        assertEquals(2, service.PLAYLIST_POSITION);
        assertEquals(moved, texts(queue, R.id.songTitle));
        // The reordered queue is also written to the saved preferences.
        assertEquals(moved, titles(savedQueue()));

        // Swiping a row away removes it; swiping the playing one moves on to the next track.
        touch.onSwiped(holderAt(queue, 0), ItemTouchHelper.END);
        phone.settle();
        assertEquals(moved.subList(1, 7), titles(service.PLAY_LIST));
        assertEquals(1, service.PLAYLIST_POSITION);
        // Position 1 now holds the playing Quiet Engines; removing it moves playback to
        // Northbound, which takes its place.
        touch.onSwiped(holderAt(queue, 1), ItemTouchHelper.END);
        phone.settle();
        assertEquals(List.of("Harbour Lights", "Northbound", "Saltwater Static", "Slow Parade", "Tunnel Hum"),
                titles(service.PLAY_LIST));
        assertEquals("Northbound", titleOf(service.TRACK_ID));
        assertEquals(1, service.PLAYLIST_POSITION);
        assertEquals(titles(service.PLAY_LIST), texts(queue, R.id.songTitle));
        assertEquals(titles(service.PLAY_LIST), titles(savedQueue()));
    }

    @Test
    public void queueScreenRowMenuPutsATrackAfterThePlayingLastOne() {
        start();
        ViewPager pager = main.findViewById(R.id.container);
        // Tunnel Hum is last in title order, so it plays at position 6.
        phone.tap(phone.clickable(row(phone.shownList(pager), R.id.songTitle, "Tunnel Hum")));
        // No screen of the app opens the queue screen today; it is opened as its own screen.
        phone.app.startActivity(new Intent(phone.app, ActivityQueue.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        RecyclerView queue = phone.settle().findViewById(R.id.rv);
        NeXPlayerService service = phone.service();
        assertEquals(6, service.PLAYLIST_POSITION);

        // The row's "more" opens its menu; Play next puts the track after the playing last one.
        phone.tap(rowAt(queue, 0).findViewById(R.id.more));
        phone.choose(R.id.actionPlayNext);
        assertEquals(List.of("Harbour Lights", "Northbound", "Quiet Engines", "Saltwater Static",
                "Slow Parade", "Tunnel Hum", "Etude in Blue"), titles(service.PLAY_LIST));
        // Etude in Blue left the place before Tunnel Hum, so the playing position moves from 6 to
        // 5.
        assertEquals(5, service.PLAYLIST_POSITION);
        assertEquals("Tunnel Hum", titleOf(service.TRACK_ID));
        assertEquals(titles(service.PLAY_LIST), texts(queue, R.id.songTitle));
    }

    @Test
    public void anEmptyQueueSurvivesLeavingAndComingBack() {
        start();
        phone.navigate(R.id.nav_queue);
        RecyclerView queue = phone.shownList(main.findViewById(R.id.content));
        // Nothing has played, so the queue is empty.
        assertEquals(List.of(), texts(queue, R.id.songTitle));
        // Nothing was played yet; another screen opens over the queue and is closed again.
        phone.navigate(R.id.nav_about);
        phone.back();
        assertTrue(phone.top() instanceof MainActivity);
        // The main screen still shows the queue after coming back.
        assertEquals("Queue", main.toolbar.getTitle().toString());
        assertEquals(List.of(), texts(phone.shownList(main.findViewById(R.id.content)), R.id.songTitle));
    }

    @Test
    public void tappingASavedQueueWhileStoppedResumesThatQueue() {
        // The phone is booted without opening the app so the saved queue can be written before the
        // app reads it.
        phone = Phone.boot();
        // The last session saved a queue of three tracks, the second one current.
        List<Track> saved = List.of(track(6), track(4), track(7));
        // commit writes synchronously, so the values are in place before open.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
                .putString("playlist", new Gson().toJson(saved))
                .putString("track", new Gson().toJson(saved.get(1)))
                .putLong("trackId", 4).putInt("playlistPosition", 1).putInt("trackPlayPosition", 0)
                .commit();
        main = phone.open();
        phone.navigate(R.id.nav_queue);
        RecyclerView queue = phone.shownList(main.findViewById(R.id.content));
        // The queue screen shows the saved queue before anything plays.
        assertEquals(List.of("Etude in Blue", "Saltwater Static", "Tunnel Hum"), texts(queue, R.id.songTitle));
        // The service has not been started yet.
        assertFalse(phone.service().isServiceRunning);

        // Tunnel Hum sits at position 2 of the saved queue; the same queue must resume, not the
        // library.
        phone.tap(phone.clickable(row(queue, R.id.songTitle, "Tunnel Hum")));
        NeXPlayerService service = phone.service();
        assertTrue(service.isServiceRunning);
        assertEquals(List.of("Etude in Blue", "Saltwater Static", "Tunnel Hum"), titles(service.PLAY_LIST));
        assertEquals(7, service.TRACK_ID);
        assertEquals(2, service.PLAYLIST_POSITION);
        assertTrue(service.NeXPlayer.isPlaying());
    }

    // --- the user's view of lists ---

    /** Lets a frame or two pass, so that lists lay out their rows and end their animations. */
    private void settleLayout() {
        // 100 ms of simulated time.
        phone.pass(Duration.ofMillis(100));
    }

    /** The texts of the given view in each row of the list, in adapter order. */
    private List<String> texts(RecyclerView list, int textId) {
        settleLayout();
        List<String> texts = new ArrayList<>();
        // Walks the adapter's count, not the laid-out children, so off-screen rows are scrolled
        // in; rows without the view are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView text = rowAt(list, i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The row at the adapter position, scrolled into view when it is off screen. */
    private View rowAt(RecyclerView list, int position) {
        return holderAt(list, position).itemView;
    }

    private RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // Returns null for a row that is not laid out, which triggers a scroll and a retry.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            settleLayout();
            holder = list.findViewHolderForAdapterPosition(position);
        }
        // Fails with the position if the row is still not laid out after scrolling.
        assertNotNull("row " + position + " is not laid out", holder);
        return holder;
    }

    private View row(RecyclerView list, int textId, String text) {
        settleLayout();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView view = rowAt(list, i).findViewById(textId);
            // The first row whose text matches is returned.
            if (view != null && view.getText().toString().equals(text)) return rowAt(list, i);
        }
        throw new AssertionError("No row shows " + text);
    }

    /** Picks an item of the screen's toolbar menu (its sort submenu included), as a tap on it does. */
    private void pick(android.app.Activity screen, int itemId) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(itemId));
        // Runs the item as a tap on it does, including items inside the sort submenu.
        menu.performIdentifierAction(itemId, 0);
        phone.settle();
    }

    private String header(RecyclerView playlists) {
        settleLayout();
        // The count lives in the header row at adapter position 0.
        return ((TextView) rowAt(playlists, 0).findViewById(R.id.totalPlaylists))
                .getText().toString();
    }

    private void addToFirstPlaylist(RecyclerView tracks, String title) {
        phone.tap(row(tracks, R.id.songTitle, title).findViewById(R.id.more));
        phone.choose(R.id.actionAdd);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView choices = dialog.findViewById(R.id.rv);
        settleLayout();
        // Picks the first listed playlist, then confirms with the add button.
        phone.tap(rowAt(choices, 0).findViewById(R.id.container));
        phone.tap(dialog.findViewById(R.id.add));
        // The dialog closes once the track is added.
        assertFalse(dialog.isShowing());
    }

    // --- the phone's media store ---

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts by natural string order.
        copy.sort(null);
        return copy;
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track t : tracks) titles.add(t.getTitle());
        return titles;
    }

    private List<String> query(Uri uri, String column, String sort) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor.
        try (Cursor c = phone.app.getContentResolver().query(uri, new String[]{column}, null, null, sort)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    private List<String> libraryTitles() {
        // Ordered by genre, then by row id.
        return query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, "genre_id, _id");
    }

    private List<String> playlistNames() {
        return query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists.NAME, "_id");
    }

    private List<String> memberTitles(long playlistId) {
        // Ordered by the playlist's play order.
        return query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
    }

    private long playlistId(String name) {
        try (Cursor c = phone.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null)) {
            // Fails if no playlist has this name.
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    private long existingPlaylist(String name, long... trackIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri playlist = phone.app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The new playlist's id is the last path segment of the inserted row's uri.
        long id = Long.parseLong(playlist.getLastPathSegment());
        for (long trackId : trackIds) {
            ContentValues member = new ContentValues();
            // Only AUDIO_ID is given; later checks rely on members keeping the order they were
            // inserted in.
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, trackId);
            phone.app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /**
     * Builds a Track from the media row with this id, used to seed a saved queue and to name the
     * playing track.
     */
    private Track track(long id) {
        try (Cursor c = phone.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            Track t = new Track();
            t.setId(id);
            t.setTitle(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
            t.setArtist(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
            t.setArtistId(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)));
            t.setAlbum(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
            t.setAlbumId(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
            t.setDuration(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
            t.setPath(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
            return t;
        }
    }

    private String titleOf(long id) {
        return track(id).getTitle();
    }

    /** The queue as the app saved it for its next start. */
    private List<Track> savedQueue() {
        // Reads the queue stored as a JSON array of tracks under the "playlist" key.
        Track[] saved = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(phone.app)
                .getString("playlist", null), Track[].class);
        return List.of(saved);
    }
}
