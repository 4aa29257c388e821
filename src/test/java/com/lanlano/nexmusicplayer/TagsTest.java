package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.host.Phone;
import com.lanlano.nexmusicplayer.models.Track;
import com.wrapper.spotify.Api;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Track and album details, the tag editor (artwork search, auto-tag, saving) and the Spotify
 * images and token, driven as a user does on the phone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    private Phone phone;
    private MainActivity main;

    private void start() {
        phone = Phone.boot();
        main = phone.open();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(phone.app);
    }

    /** The list shown on the library tab (0 tracks, 1 albums, 2 artists). */
    private RecyclerView tab(int page) {
        ViewPager pager = main.findViewById(R.id.container);
        // false switches off smooth scrolling, so the page is current at once.
        pager.setCurrentItem(page, false);
        phone.settle();
        return phone.shownList(pager);
    }

    /** The row of the list whose text view (id) shows the text. */
    private static View row(RecyclerView list, int id, String text) {
        // Only attached children are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError("No row shows " + text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Lets the image loader's threads and the loopback server work until done, for at most 15 s. */
    private void await(BooleanSupplier done) {
        // A wall-clock deadline of 15 s. Settling happens even on a timeout, so the assertion that
        // follows reports the failure.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) phone.idle();
        phone.settle();
    }

    /** The centre colour of the bitmap an image view shows, or 0 when it shows none. */
    private static int colour(ImageView view) {
        Drawable d = view.getDrawable();
        // 0 is also the value of a transparent black pixel, so an image whose centre is 0 cannot
        // be told apart from no image.
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The centre pixel alone is used to tell images apart.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static int colour(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** What the Spotify stand-in answers: its images for a search, as centre colours. */
    private List<Integer> spotifyColours(String kind, String query) throws Exception {
        // Uses the token the app stored, so these are the same answers the app gets. A missing
        // token is passed as null.
        Api api = Api.builder().accessToken(prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null)).build();
        List<String> urls = new ArrayList<>();
        if (kind.equals("track")) {
            // Only the first image of each result is used. get(0) throws when a result has no
            // images.
            for (com.wrapper.spotify.models.Track t : api.searchTracks(query).build().get().getItems())
                urls.add(t.getAlbum().getImages().get(0).getUrl());
        } else if (kind.equals("artist")) {
            for (com.wrapper.spotify.models.Artist a : api.searchArtists(query).build().get().getItems())
                urls.add(a.getImages().get(0).getUrl());
        } else {
            for (com.wrapper.spotify.models.SimpleAlbum a : api.searchAlbums(query).build().get().getItems())
                urls.add(a.getImages().get(0).getUrl());
        }
        List<Integer> colours = new ArrayList<>();
        for (String url : urls) {
            // decodeStream returns null for data it cannot decode, and colour then throws.
            try (InputStream in = new URL(url).openStream()) {
                colours.add(colour(BitmapFactory.decodeStream(in)));
            }
        }
        return colours;
    }

    private static List<Integer> colours(RecyclerView list, int imageId) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            colours.add(colour((ImageView) list.getChildAt(i).findViewById(imageId)));
        return colours;
    }

    private long trackId(String title) {
        // Exact title match. If titles repeat, the first row wins.
        try (Cursor c = phone.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + " = ?",
                new String[]{title}, null)) {
            assertTrue("no track " + title, c.moveToFirst());
            return c.getLong(0);
        }
    }

    private String column(long id, String column) {
        try (Cursor c = phone.app.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                new String[]{column}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    /** Opens the details dialog of a track row of the tracks tab (its more menu, then Details). */
    private View trackDetails(String title) {
        phone.tap(row(tab(0), R.id.songTitle, title).findViewById(R.id.more));
        phone.choose(R.id.actionDetails);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Details, then Edit: the tag editor on that track. */
    private ActivityEditTags openEditor(String title) {
        phone.tap(trackDetails(title).findViewById(R.id.edit));
        assertTrue("tag editor open", phone.top() instanceof ActivityEditTags);
        return (ActivityEditTags) phone.top();
    }

    /** Searches artwork of the type and waits for the grid to show the expected images. */
    private RecyclerView searchArtwork(ActivityEditTags editor, int type, List<Integer> expected) {
        ((Spinner) editor.findViewById(R.id.artworkSearchType)).setSelection(type);
        phone.tap(editor.findViewById(R.id.btnSearchArtwork));
        RecyclerView grid = editor.findViewById(R.id.artworkResults);
        await(() -> colours(grid, R.id.artwork).equals(expected));
        return grid;
    }

    private void awaitArtwork(ImageView artwork, int colour) {
        await(() -> colour(artwork) == colour);
    }

    // Job 1: a track's details dialog shows the file's real length, codec, size and tags.
    @Test
    public void trackDetailsShowTheFilesLengthCodecSizeAndTags() throws Exception {
        start();
        View dialog = trackDetails("Harbour Lights");

        File file = new File(column(trackId("Harbour Lights"), MediaStore.Audio.Media.DATA));
        assertEquals(file.getPath(), text(dialog, R.id.trackPath));
        assertEquals("Harbour Lights", text(dialog, R.id.trackTitle));
        assertEquals("Marlow Vane", text(dialog, R.id.trackArtist));
        assertEquals("Paper Lanterns", text(dialog, R.id.trackAlbum));
        // An empty field is shown as "-".
        assertEquals("-", text(dialog, R.id.trackAlbumArtist));
        assertEquals("Marlow Vane", text(dialog, R.id.trackComposer));
        assertEquals("2019", text(dialog, R.id.trackYear));
        assertEquals("Indie Pop", text(dialog, R.id.trackGenre));
        assertEquals("-", text(dialog, R.id.trackComment));
        // 3.056 s of 22.05 kHz mono MP3 at 32 kbit/s, 13,829 bytes.
        assertEquals(13829, file.length());
        assertEquals("00:03", text(dialog, R.id.trackLength));
        // 13,829 bytes / 1000 = 13.829, shown as 13.83 kB.
        assertEquals("MP3, 22050 Hz, 16 bit, Mono, 32 kbps, 13.83 kB", text(dialog, R.id.trackExtras));

        // A longer track shows its own length.
        phone.tap(dialog.findViewById(R.id.done));
        assertEquals("00:04", text(trackDetails("Etude in Blue"), R.id.trackLength));
    }

    // Job 2: an album's details dialog shows its total length, size and genre.
    @Test
    public void albumDetailsShowTotalLengthSizeAndGenre() {
        start();
        phone.tap(row(tab(1), R.id.albumName, "Paper Lanterns").findViewById(R.id.more));
        phone.choose(R.id.actionDetails);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        assertEquals("Paper Lanterns", text(dialog, R.id.albumTitle));
        assertEquals("Marlow Vane", text(dialog, R.id.albumArtist));
        assertEquals("2019", text(dialog, R.id.albumYear));
        // 3056 + 2064 + 3056 ms; 13,829 + 8,554 + 12,528 bytes.
        assertEquals("00:08", text(dialog, R.id.albumLength));
        assertEquals("34.91 kB", text(dialog, R.id.albumSize));
        assertEquals("Indie Pop", text(dialog, R.id.albumGenre));
    }

    // Job 3: Edit in the details dialog opens the tag editor on that track (write access was
    // granted for every track when the splash screen asked on first run).
    @Test
    public void editInTrackDetailsOpensTheTagEditorOnThatTrack() {
        start();
        ActivityEditTags editor = openEditor("Northbound");

        assertEquals(trackId("Northbound"), editor.getIntent().getLongExtra("trackId", -1));
        assertEquals("Northbound", text(editor, R.id.editTitle));
        assertEquals("The Copper Tides", text(editor, R.id.editArtist));
        assertEquals("Low Tide Radio", text(editor, R.id.editAlbum));
        assertEquals("2021", text(editor, R.id.editYear));
        assertEquals("Rock", text(editor, R.id.editGenre));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Job 3, the grant path: without write access, Edit asks the user; after Allow the app opens
    // the tag editor on the track it noted before asking.
    @Test
    public void editWithoutWriteAccessAsksTheUserThenOpensTheEditor() {
        phone = Phone.boot();
        // Not the first run: the splash screen asks for no write access this time.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("is_first_time", false).commit();
        main = phone.open();

        ActivityEditTags editor = openEditor("Slow Parade");

        long id = trackId("Slow Parade");
        // Write access was asked for through an IntentSender with the app's request code.
        assertEquals(NeX.AUDIO_FILE_EDIT_REQUEST_CODE, shadowOf(main).getLastIntentSenderRequest().requestCode);
        // The track id was noted before asking, and the editor opens on that same id.
        assertEquals(id, prefs().getLong("editable_track_id", -1));
        assertEquals(id, editor.getIntent().getLongExtra("trackId", -1));
        assertEquals("Slow Parade", text(editor, R.id.editTitle));
    }

    // Job 4: artwork search lists the stand-in's images of the chosen kind; a tap takes one.
    @Test
    public void artworkSearchListsSpotifyImagesAndATapTakesOne() throws Exception {
        start();
        ActivityEditTags editor = openEditor("Harbour Lights");
        ImageView artwork = editor.findViewById(R.id.artwork);
        int fileArt = colour(artwork);

        // Tracks: by title and artist, each track's album image.
        type(editor, R.id.editArtist, "");
        type(editor, R.id.editTitle, "Harbour");
        List<Integer> tracks = spotifyColours("track", "Harbour");
        // Two results, so the order of the grid is checked as well.
        assertEquals(2, tracks.size());
        RecyclerView grid = searchArtwork(editor, 0, tracks);
        assertEquals(tracks, colours(grid, R.id.artwork));

        // Artists: by artist.
        type(editor, R.id.editArtist, "Ida Mertens");
        List<Integer> artists = spotifyColours("artist", "Ida Mertens");
        grid = searchArtwork(editor, 1, artists);
        assertEquals(artists, colours(grid, R.id.artwork));

        // Albums: by album.
        type(editor, R.id.editAlbum, "Low Tide Radio");
        List<Integer> albumColours = spotifyColours("album", "Low Tide Radio");
        grid = searchArtwork(editor, 2, albumColours);
        assertEquals(albumColours, colours(grid, R.id.artwork));

        phone.tap(grid.getChildAt(0).findViewById(R.id.artworkCard));
        awaitArtwork(artwork, albumColours.get(0));
        assertEquals((int) albumColours.get(0), colour(artwork));
        // The picked image must differ from the file's own artwork, or the check above proves
        // nothing.
        assertTrue(fileArt != colour(artwork));
        // The picked image is kept in a temporary file in the app's files.
        assertTrue(new File(editor.getExternalFilesDir("temp_files"), "temp_artwork.png").isFile());
    }

    // Job 4: auto-tag lists the stand-in's matching tracks; a tap fills the fields and artwork.
    @Test
    public void autoTagListsMatchesAndATapFillsTheFields() throws Exception {
        start();
        ActivityEditTags editor = openEditor("Harbour Lights");
        type(editor, R.id.editArtist, "");
        type(editor, R.id.editTitle, "Harbour");

        phone.tap(editor.findViewById(R.id.btnAutoTag));
        RecyclerView results = editor.findViewById(R.id.autoTagResults);
        assertEquals(2, results.getAdapter().getItemCount());
        View wall = row(results, R.id.songTitle, "Harbour Wall");
        assertEquals("The Copper Tides", text(wall, R.id.songArtist));
        assertEquals("Low Tide Radio", text(wall, R.id.songAlbum));
        row(results, R.id.songTitle, "Harbour Lights");

        phone.tap(wall);
        assertEquals("Harbour Wall", text(editor, R.id.editTitle));
        assertEquals("The Copper Tides", text(editor, R.id.editArtist));
        assertEquals("Low Tide Radio", text(editor, R.id.editAlbum));
        assertEquals("The Copper Tides", text(editor, R.id.editAlbumArtist));
        assertEquals("3", text(editor, R.id.editTrackNo));
        int albumArt = spotifyColours("album", "Low Tide Radio").get(0);
        ImageView artwork = editor.findViewById(R.id.artwork);
        awaitArtwork(artwork, albumArt);
        assertEquals(albumArt, colour(artwork));
    }

    // Job 5: saving writes the tags and the picked artwork into the file, updates MediaStore,
    // broadcasts "update.track", and the new title shows in the tracks tab and the queue.
    @Test
    public void saveWritesTheFileMediaStoreTheQueueAndTheTracksTab() throws Exception {
        start();
        // Playing the track first puts it in the queue, so the queue's update can be checked after
        // saving.
        phone.tap(row(tab(0), R.id.songTitle, "Harbour Lights"));
        phone.pass(Duration.ofMillis(500));
        long id = trackId("Harbour Lights");
        File file = new File(column(id, MediaStore.Audio.Media.DATA));

        ActivityEditTags editor = openEditor("Harbour Lights");
        int picked = spotifyColours("track", "Harbour Lights Marlow Vane").get(0);
        // The grid must show exactly one image, the first result for title plus artist.
        RecyclerView grid = searchArtwork(editor, 0, List.of(picked));
        phone.tap(grid.getChildAt(0).findViewById(R.id.artworkCard));
        awaitArtwork(editor.findViewById(R.id.artwork), picked);
        type(editor, R.id.editTitle, "Harbour Lights (Live)");
        type(editor, R.id.editComment, "Recorded at the pier");
        // An empty genre is saved as an empty value.
        type(editor, R.id.editGenre, "");
        phone.tap(editor.findViewById(R.id.btnSave));

        assertEquals("Tags saved", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MainActivity);
        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Harbour Lights (Live)", tag.getFirst(FieldKey.TITLE));
        assertEquals("Recorded at the pier", tag.getFirst(FieldKey.COMMENT));
        assertEquals("Marlow Vane", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Paper Lanterns", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Marlow Vane", tag.getFirst(FieldKey.COMPOSER));
        assertEquals("2019", tag.getFirst(FieldKey.YEAR));
        assertEquals("", tag.getFirst(FieldKey.GENRE));
        // The picked image replaces the file's artwork rather than being added next to it.
        assertEquals(1, tag.getArtworkList().size());
        byte[] art = tag.getFirstArtwork().getBinaryData();
        assertEquals(picked, colour(BitmapFactory.decodeByteArray(art, 0, art.length)));

        assertEquals("Harbour Lights (Live)", column(id, MediaStore.Audio.Media.TITLE));
        Intent update = null;
        // The last matching broadcast is kept.
        for (Intent sent : shadowOf(phone.app).getBroadcastIntents())
            if ("update.track".equals(sent.getAction())) update = sent;
        assertNotNull(update);
        assertEquals(id, update.getLongExtra("id", -1));

        String queued = null;
        for (Track t : phone.service().PLAY_LIST) if (t.getId() == id) queued = t.getTitle();
        assertEquals("Harbour Lights (Live)", queued);
        row(tab(0), R.id.songTitle, "Harbour Lights (Live)");
        // The now-playing title follows the rename as well.
        assertEquals("Harbour Lights (Live)", text(main, R.id.currentTrackTitle));
        phone.navigate(R.id.nav_queue);
        phone.pass(Duration.ofMillis(500));
        row(phone.shownList(main.findViewById(R.id.content)), R.id.songTitle, "Harbour Lights (Live)");
    }

    // A renamed track that is not queued shows in the tracks tab, before anything has played (the
    // editor keeps the service that relays the edit) and while another list plays.
    @Test
    public void aRenamedTrackThatIsNotQueuedShowsInTheTracksTab() {
        start();
        ActivityEditTags editor = openEditor("Slow Parade");
        type(editor, R.id.editTitle, "Slow Parade (Demo)");
        phone.tap(editor.findViewById(R.id.btnSave));
        row(tab(0), R.id.songTitle, "Slow Parade (Demo)");

        phone.navigate(R.id.nav_genres);
        RecyclerView genres = phone.shownList(main.findViewById(R.id.content));
        phone.tap(row(genres, R.id.genreName, "Rock").findViewById(R.id.more));
        // Playing the genre replaces the queue. The track renamed next is not in it, and what
        // plays must not change.
        phone.choose(R.id.actionPlay);
        phone.navigate(R.id.nav_library);
        editor = openEditor("Quiet Engines");
        type(editor, R.id.editTitle, "Quiet Engines (Edit)");
        phone.tap(editor.findViewById(R.id.btnSave));
        row(tab(0), R.id.songTitle, "Quiet Engines (Edit)");
        assertEquals("Saltwater Static", text(main, R.id.currentTrackTitle));
    }

    // A track renamed from an album opened on the albums tab shows in the album, which stays open.
    @Test
    public void aTrackRenamedFromItsAlbumShowsInTheAlbum() {
        start();
        phone.tap(phone.clickable(row(tab(1), R.id.albumName, "Paper Lanterns")));
        Activity album = phone.top();
        phone.pass(Duration.ofMillis(300));
        phone.tap(row(album.findViewById(R.id.rv), R.id.songTitle, "Slow Parade").findViewById(R.id.more));
        phone.choose(R.id.actionDetails);
        phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.edit));
        ActivityEditTags editor = (ActivityEditTags) phone.top();
        type(editor, R.id.editTitle, "Slow Parade (Demo)");
        phone.tap(editor.findViewById(R.id.btnSave));
        // Saving returns to the album screen, which stays open.
        assertTrue(phone.top() == album);
        phone.pass(Duration.ofMillis(300));
        row(album.findViewById(R.id.rv), R.id.songTitle, "Slow Parade (Demo)");
    }

    // Searches renew an expired token (both kinds), and keep it for the next search.
    @Test
    public void searchesRenewAnExpiredToken() throws Exception {
        start();
        ActivityEditTags editor = openEditor("Harbour Lights");
        String first = prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null);
        // An expiry 1 s in the past forces a new token.
        prefs().edit().putLong(NeX.SPOTIFY_ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() - 1000).commit();

        RecyclerView grid = searchArtwork(editor, 0, spotifyColours("track", "Harbour Lights Marlow Vane"));
        assertEquals(1, grid.getAdapter().getItemCount());
        String second = prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null);
        assertFalse(first.equals(second));
        // More than 3,500,000 ms ahead: just under an hour, leaving room for the time the test
        // takes.
        assertTrue(prefs().getLong(NeX.SPOTIFY_ACCESS_TOKEN_EXPIRY, 0) > System.currentTimeMillis() + 3_500_000);

        // A valid token is reused.
        phone.tap(editor.findViewById(R.id.btnAutoTag));
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.autoTagResults)).getAdapter().getItemCount());
        assertEquals(second, prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null));

        // Expired again, so auto-tag must renew the token too.
        prefs().edit().putLong(NeX.SPOTIFY_ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() - 1000).commit();
        type(editor, R.id.editTitle, "Northbound");
        type(editor, R.id.editArtist, "");
        phone.tap(editor.findViewById(R.id.btnAutoTag));
        RecyclerView results = editor.findViewById(R.id.autoTagResults);
        assertEquals(1, results.getAdapter().getItemCount());
        row(results, R.id.songTitle, "Northbound");
        assertFalse(second.equals(prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null)));
    }

    // A search that finds nothing, or that fails (nothing to search for), says so and clears
    // the results shown before.
    @Test
    public void searchesThatFindNothingOrFailSaySo() throws Exception {
        start();
        ActivityEditTags editor = openEditor("Harbour Lights");
        RecyclerView results = editor.findViewById(R.id.autoTagResults);
        RecyclerView grid = searchArtwork(editor, 0, spotifyColours("track", "Harbour Lights Marlow Vane"));
        phone.tap(editor.findViewById(R.id.btnAutoTag));
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemCount());

        type(editor, R.id.editTitle, "Nothing Like This");
        phone.tap(editor.findViewById(R.id.btnAutoTag));
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
        // Both the adapter and the children are emptied; stale rows must not stay drawn.
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(0, results.getChildCount());

        // With no title and no artist there is nothing to search for, so the search fails.
        type(editor, R.id.editTitle, "");
        type(editor, R.id.editArtist, "");
        phone.tap(editor.findViewById(R.id.btnSearchArtwork));
        assertEquals("Search failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(0, grid.getChildCount());
    }

    // Job 6: the artists tab's rows and the artist screen show the stand-in's artist image, which
    // is saved; with no saved image and an expired token, the screen gets a token and the image
    // itself.
    @Test
    public void artistScreenShowsTheSpotifyArtistImage() throws Exception {
        start();
        RecyclerView artists = tab(2);
        int marlow = spotifyColours("artist", "Marlow Vane").get(0);
        ImageView rowImage = row(artists, R.id.artistName, "Marlow Vane").findViewById(R.id.artistImage);
        await(() -> colour(rowImage) == marlow);
        assertEquals(marlow, colour(rowImage));
        // The artist image is saved as "image_" plus the artist id plus ".png".
        File saved = new File(phone.app.getExternalFilesDir(NeX.ARTIST_IMAGE_FILES_DIR),
                "image_" + column(trackId("Harbour Lights"), MediaStore.Audio.Media.ARTIST_ID) + ".png");
        await(saved::isFile);
        assertTrue(saved.isFile());

        // The screen shows the saved image.
        phone.tap(phone.clickable(row(artists, R.id.artistName, "Marlow Vane")));
        assertTrue(phone.top() instanceof ActivityArtist);
        ImageView shown = phone.top().findViewById(R.id.artistImage);
        await(() -> colour(shown) == marlow);
        assertEquals(marlow, colour(shown));
        phone.back();

        // The saved image is gone and the token has expired.
        assertTrue(saved.delete());
        String oldToken = prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null);
        prefs().edit().putLong(NeX.SPOTIFY_ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() - 1000).commit();

        phone.tap(phone.clickable(row(artists, R.id.artistName, "Marlow Vane")));
        ImageView image = phone.top().findViewById(R.id.artistImage);
        // Waits for both the image and the saved file.
        await(() -> colour(image) == marlow && saved.isFile());
        assertEquals(marlow, colour(image));
        assertTrue(saved.isFile());
        assertFalse(oldToken.equals(prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null)));
        assertTrue(prefs().getLong(NeX.SPOTIFY_ACCESS_TOKEN_EXPIRY, 0) > System.currentTimeMillis());
    }

    // An MP3 whose only tag is ID3v1: the details dialog and the tag editor show that tag, and
    // saving keeps its values.
    @Test
    public void id3v1OnlyTrackShowsItsTagInDetailsAndTheEditor() throws Exception {
        // Copies the MP3s to a temporary folder so the files in stubs/music stay untouched.
        // listFiles returns null when the folder is missing.
        File music = Files.createTempDirectory("music").toFile();
        for (File f : new File("stubs/music").listFiles())
            if (f.getName().endsWith(".mp3")) Files.copy(f.toPath(), new File(music, f.getName()).toPath());
        MP3File mp3 = (MP3File) AudioFileIO.read(new File(music, "02-slow-parade.mp3"));
        ID3v11Tag v1 = new ID3v11Tag();
        v1.setField(FieldKey.TITLE, "Slow Parade");
        v1.setField(FieldKey.ARTIST, "Marlow Vane");
        v1.setField(FieldKey.ALBUM, "Paper Lanterns");
        v1.setField(FieldKey.YEAR, "2019");
        v1.setField(FieldKey.TRACK, "2");
        v1.setField(FieldKey.GENRE, "Pop");
        mp3.setID3v1Tag(v1);
        // Removes the ID3v2 tag so ID3v1 is the only one. The cast picks the overload that takes
        // an ID3v2 tag.
        mp3.setID3v2Tag((AbstractID3v2Tag) null);
        mp3.commit();
        // Set before start so the library comes from this folder. defaultMusic clears it after
        // each test.
        System.setProperty("nex.music", music.getPath());
        start();

        View dialog = trackDetails("Slow Parade");
        assertEquals("Marlow Vane", text(dialog, R.id.trackArtist));
        assertEquals("Paper Lanterns", text(dialog, R.id.trackAlbum));
        assertEquals("2", text(dialog, R.id.trackNumber));
        assertEquals("Pop", text(dialog, R.id.trackGenre));
        // ID3v1 has no composer field.
        assertEquals("-", text(dialog, R.id.trackComposer));

        phone.tap(dialog.findViewById(R.id.edit));
        ActivityEditTags editor = (ActivityEditTags) phone.top();
        assertEquals("Slow Parade", text(editor, R.id.editTitle));
        assertEquals("Marlow Vane", text(editor, R.id.editArtist));
        assertEquals("Paper Lanterns", text(editor, R.id.editAlbum));
        assertEquals("2", text(editor, R.id.editTrackNo));
        assertEquals("2019", text(editor, R.id.editYear));
        assertEquals("Pop", text(editor, R.id.editGenre));

        long id = trackId("Slow Parade");
        phone.tap(editor.findViewById(R.id.btnSave));
        assertEquals("Slow Parade", column(id, MediaStore.Audio.Media.TITLE));
        // Saving keeps the ID3v1 values in the file.
        assertEquals("Marlow Vane", AudioFileIO.read(new File(column(id, MediaStore.Audio.Media.DATA)))
                .getTag().getFirst(FieldKey.ARTIST));
    }

    @After
    public void defaultMusic() {
        // Later tests use the default music again.
        System.clearProperty("nex.music");
    }

    // Job 7: the tag editor on an id that finds no track closes with a short message.
    @Test
    public void tagEditorOnNoTrackClosesWithAMessage() {
        start();
        // No track id was noted for editing: openTagEditor passes -1.
        NeX.openTagEditor(main);
        phone.settle();

        assertEquals("Error: Track not found", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof MainActivity);
    }

    // MainActivity's start fetches a Spotify token and keeps it with its expiry (one hour).
    @Test
    public void startFetchesASpotifyToken() throws Exception {
        long before = System.currentTimeMillis();
        start();
        long after = System.currentTimeMillis();

        String token = prefs().getString(NeX.SPOTIFY_ACCESS_TOKEN, null);
        assertNotNull(token);
        long expiry = prefs().getLong(NeX.SPOTIFY_ACCESS_TOKEN_EXPIRY, 0);
        // The expiry lies one hour after a moment between before and after.
        assertTrue(expiry >= before + 3_600_000 && expiry <= after + 3_600_000);
        // The stand-in accepts it.
        assertEquals(1, spotifyColours("artist", "Marlow Vane").size());
    }
}
