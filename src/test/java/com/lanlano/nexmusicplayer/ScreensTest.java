/*
 * Tests the search screen, the About screen and the navigation drawer by driving them through a
 * Phone helper that boots the app and opens the main activity. Each test then checks what is shown
 * and which activity ends up on top. Every test calls start first, which sets the phone and main
 * fields that all helpers read. The helpers open the search from the menu and type a query, read
 * result rows by their first text view, scroll off-screen rows into view, capture intents started
 * for other apps, and draw frames until the drawer comes to rest. The expected texts depend on the
 * music library the phone boots with.
 */
package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Search, About and the drawer, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Phone phone;
    private MainActivity main;

    /**
     * Each test must call this first, because phone and main stay null until it runs.
     */
    private void start() {
        phone = Phone.boot();
        main = phone.open();
    }

    @Test
    public void searchFindsAlbumsArtistsAndTracksAndOpensOrPlaysThem() {
        start();
        ActivitySearch search = type("tide");
        // Section headers are interleaved with their rows in order. A section with no match shows
        // no header: the "mertens" query below has no Albums.
        assertEquals(List.of("Albums", "Low Tide Radio", "Artists", "The Copper Tides",
                "Tracks", "Northbound", "Saltwater Static"), results(search));

        // An album opens its screen and the search closes.
        phone.tap(phone.clickable(row(search, "Low Tide Radio")));
        // Tapping an album finishes the search, so after back the main screen is on top and the
        // next search has to be opened again through type.
        assertTrue(search.isDestroyed());
        Activity album = phone.top();
        assertTrue(album instanceof ActivityAlbum);
        assertEquals(2, album.getIntent().getLongExtra("id", -1));
        phone.back();

        // An artist opens its screen.
        search = type("tide");
        phone.tap(phone.clickable(row(search, "The Copper Tides")));
        Activity artist = phone.top();
        assertTrue(artist instanceof ActivityArtist);
        // Both the id and the name are passed as extras to the artist screen.
        assertEquals(2, artist.getIntent().getLongExtra("id", -1));
        assertEquals("The Copper Tides", artist.getIntent().getStringExtra("name"));
        phone.back();

        // A track is played and the search closes; an artist's name finds its tracks too.
        search = type("mertens");
        assertEquals(List.of("Artists", "Ida Mertens", "Tracks", "Etude in Blue", "Tunnel Hum"), results(search));
        phone.tap(phone.clickable(row(search, "Tunnel Hum")));
        // Lets the player service start and begin playback before the queue and player are read.
        phone.pass(Duration.ofMillis(300));
        assertTrue(phone.top() instanceof MainActivity);
        NeXPlayerService service = phone.service();
        // The current track is the PLAY_LIST entry at PLAYLIST_POSITION.
        assertEquals("Tunnel Hum", service.PLAY_LIST.get(service.PLAYLIST_POSITION).getTitle());
        assertTrue(service.NeXPlayer.isPlaying());

        // A blank query hides the results, also when cleared before the search typed last has
        // finished; one that matches nothing shows none.
        search = type("tide");
        search.onQueryTextChange("   ");
        phone.settle();
        assertEquals(View.GONE, search.findViewById(R.id.items).getVisibility());
        // The queries "tid" and "" are sent without settling in between, so the "tid" search is
        // still pending when the query is cleared. The list must stay hidden rather than show
        // those late results.
        search.onQueryTextChange("tid");
        search.onQueryTextChange("");
        phone.settle();
        assertEquals(View.GONE, search.findViewById(R.id.items).getVisibility());
        search.onQueryTextChange("zzz");
        phone.settle();
        // A query with no matches yields an empty list, with no section headers at all.
        assertEquals(List.of(), results(search));
    }

    @Test
    public void aSearchResultTappedAsTheResultsChangeIsLeftUntilTheyAreLaidOut() {
        start();
        ActivitySearch search = type("mertens");
        RecyclerView list = search.findViewById(R.id.items);
        View tunnelHum = row(search, "Tunnel Hum");
        // Kept so the later equality shows that neither tap opened a new popup menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();

        // The user types on and taps Tunnel Hum and its "more" as the new results arrive.
        search.onQueryTextChange("merten");
        // Runs main-looper tasks one at a time, at most 100, until the adapter has pending
        // updates. This makes the taps below land between the new results arriving and the list
        // being laid out; settling here would lay the list out and close that window.
        for (int i = 0; i < 100 && !list.hasPendingAdapterUpdates(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("the results changed", list.hasPendingAdapterUpdates());
        // Clicks the now-stale row view directly instead of going through phone.tap.
        tunnelHum.performClick();
        tunnelHum.findViewById(R.id.more).performClick();
        phone.settle();
        // Neither tap took effect: the search stays open, no menu appeared and the service was not
        // started. The final list matches because "merten" finds the same rows as "mertens".
        assertFalse(search.isFinishing());
        assertEquals(menu, ShadowPopupMenu.getLatestPopupMenu());
        assertFalse(phone.service().isServiceRunning);
        assertEquals(List.of("Artists", "Ida Mertens", "Tracks", "Etude in Blue", "Tunnel Hum"), results(search));
    }

    @Test
    public void aboutShowsVersionAndOpensFeedbackSocialAndLicences() {
        start();
        phone.navigate(R.id.nav_about);
        ActivityAbout about = phone.top(ActivityAbout.class);
        // The version label is the build's version name with a "v" prefix.
        assertEquals("v" + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.appVersion)).getText().toString());

        // Feedback without a mail app only says so; with one it sends a mail to the maker.
        assertNull(tapForIntent(about.findViewById(R.id.feedback)));
        assertEquals("No app to handle the Report. Please install an Email app client.", ShadowToast.getTextOfLatestToast());
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        // addDataType declares a checked exception; turning it into an AssertionError fails the
        // test should the type be rejected.
        try {
            mail.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        // Registers an activity that resolves ACTION_SEND with the message/rfc822 type, so the
        // second feedback tap finds a handler and starts its intent.
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        Intent feedback = tapForIntent(about.findViewById(R.id.feedback));
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertEquals("message/rfc822", feedback.getType());
        assertEquals("feedback@mail.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("NeX v" + BuildConfig.VERSION_NAME + " - Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        // The social icons open their pages.
        int[] icons = {R.id.socialFacebook, R.id.socialTwitter, R.id.socialInstagram, R.id.socialLinkedIn};
        String[] hosts = {"www.facebook.com", "www.twitter.com", "www.instagram.com", "www.linkedin.com"};
        // icons[i] is paired with hosts[i], so both arrays must keep the same length and order.
        for (int i = 0; i < icons.length; i++) {
            Intent view = tapForIntent(about.findViewById(icons[i]));
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(hosts[i], view.getData().getHost());
        }
        // The social links only start intents for other apps, so About is still on top.
        assertTrue(phone.top() instanceof ActivityAbout);

        // The licences open in a dialog showing the bundled page.
        phone.tap(about.findViewById(R.id.licenses));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.webView);
        // The WebView's shadow records the last URL it was asked to load.
        assertEquals("file:///android_asset/third_party_licenses.html", shadowOf(web).getLastLoadedUrl());
        // Reading one byte shows the asset exists and is not empty; read returns -1 on an empty
        // stream.
        try (java.io.InputStream page = about.getAssets().open("third_party_licenses.html")) {
            assertTrue(page.read() != -1);
        } catch (java.io.IOException e) {
            throw new AssertionError("The licences page is not in the app", e);
        }
        // Answering with the positive button is expected to dismiss the dialog.
        phone.answer(Dialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void drawerGoesToEachScreen() {
        start();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // These four arrays are parallel, indexed together by i: drawer item, toolbar title,
        // fragment tag and fragment class.
        int[] items = {R.id.nav_queue, R.id.nav_playlists, R.id.nav_genres};
        String[] titles = {"Queue", "Playlists", "Genres"};
        String[] tags = {"queue", "playlists", "genres"};
        Class<?>[] types = {FragmentQueue.class, FragmentPlaylists.class, FragmentGenres.class};
        for (int i = 0; i < items.length; i++) {
            open(drawer);
            phone.navigate(items[i]);
            // Lets the closing drawer finish sliding before isDrawerOpen is checked.
            frames();
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            assertEquals(titles[i], main.toolbar.getTitle().toString());
            assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
            // Only the chosen screen's fragment is visible. Each other tag either has no fragment
            // yet, which gives null, or its fragment is not visible.
            for (int j = 0; j < tags.length; j++) {
                Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tags[j]);
                if (j == i) {
                    assertTrue(types[j].isInstance(fragment));
                    assertTrue(fragment.isVisible());
                } else {
                    assertTrue(fragment == null || !fragment.isVisible());
                }
            }
        }

        open(drawer);
        phone.navigate(R.id.nav_library);
        frames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("NeX", main.toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabs).getVisibility());
        // Going back to the library hides content as INVISIBLE, not GONE, while the pager and tabs
        // become visible again.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.content).getVisibility());

        open(drawer);
        phone.navigate(R.id.nav_equalizer);
        // The equalizer and About open as separate activities rather than fragments, so back
        // returns to the main screen.
        assertTrue(phone.top() instanceof ActivityEqualizer1);
        phone.back();
        assertTrue(phone.top() instanceof MainActivity);

        open(drawer);
        phone.navigate(R.id.nav_about);
        assertTrue(phone.top() instanceof ActivityAbout);
        phone.back();
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void theDrawerGoesBackToTheLibraryAfterThePhoneIsTurned() {
        start();
        // Turning the phone creates the main screen anew; its tabs come back from the saved state.
        main.recreate();
        phone.settle();
        main = phone.top(MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        open(drawer);
        // Genres and then the library are chosen without drawing frames in between; only the final
        // state is checked.
        phone.navigate(R.id.nav_genres);
        open(drawer);
        phone.navigate(R.id.nav_library);
        frames();
        assertEquals("NeX", main.toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.container).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.content).getVisibility());
    }

    /** The user pulls the drawer open. */
    private void open(DrawerLayout drawer) {
        // Passing false opens the drawer without animation, so it is open as soon as the looper
        // settles.
        drawer.openDrawer(GravityCompat.START, false);
        phone.settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Lets the screen draw its frames for a while, so that a sliding drawer comes to rest. */
    private void frames() {
        View screen = main.getWindow().getDecorView();
        // The bitmap matches the window's current size, so each draw covers the whole screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty passes of 16 ms each advance the clock by 640 ms, and the window is drawn after
        // every step.
        for (int i = 0; i < 40; i++) {
            phone.pass(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /** Opens the search from the main screen's menu and types the query into it. */
    private ActivitySearch type(String query) {
        phone.menu(R.id.action_search);
        ActivitySearch search = phone.top(ActivitySearch.class);
        // Calls the query listener directly rather than typing into a search view, then settles so
        // the search completes.
        search.onQueryTextChange(query);
        phone.settle();
        return search;
    }

    /** Taps the view and returns the intent it started for another app (null when none). */
    private Intent tapForIntent(View view) {
        view.performClick();
        // Read before settling. It returns null when no activity was started, for example feedback
        // with no mail app installed.
        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        phone.settle();
        return intent;
    }

    private List<String> results(ActivitySearch search) {
        RecyclerView list = search.findViewById(R.id.items);
        List<String> texts = new ArrayList<>();
        // Loops to the adapter's item count rather than the child count, so rows that are off
        // screen are also read through holderAt.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(holderAt(list, i).itemView));
        }
        return texts;
    }

    private View row(ActivitySearch search, String text) {
        RecyclerView list = search.findViewById(R.id.items);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = holderAt(list, i).itemView;
            // Returns the first row with that text, so with duplicate texts the earlier row wins.
            if (text.equals(text(row))) return row;
        }
        throw new AssertionError("No row shows " + text);
    }

    private static String text(View row) {
        // Checks the ids in this order: header, album, artist, song title. The first TextView
        // found gives the text, and a row with none of them gives null.
        for (int id : new int[]{R.id.sectionHeader, R.id.albumName, R.id.artistName, R.id.songTitle}) {
            View view = row.findViewById(id);
            if (view instanceof TextView) return ((TextView) view).getText().toString();
        }
        return null;
    }

    /** The row at the adapter position, scrolled into view when it is off screen. */
    private RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // Advancing the clock first lets any pending layout run before the holder is looked up.
        phone.pass(Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // A row not yet laid out is scrolled to and given time to lay out once more; if it is
            // still missing, the assertion below fails.
            list.scrollToPosition(position);
            phone.pass(Duration.ofMillis(100));
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("row " + position + " is not laid out", holder);
        return holder;
    }
}
