// The start command: the phone stand-in walks a user through the app (see the class comment).
package com.lanlano.nexmusicplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanlano.nexmusicplayer.ActivitySearch;
import com.lanlano.nexmusicplayer.MainActivity;
import com.lanlano.nexmusicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start command (mvn -B test -Pstart): starts the app on the phone stand-in the way a user
 * does, walks through its screens and writes a PNG of each screen it reaches into target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private Phone phone;

    @Test
    public void start() {
        phone = Phone.boot();
        phone.launch();
        shot("01-splash");
        MainActivity main = (MainActivity) phone.pass(Duration.ofSeconds(3));
        shot("02-tracks");
        ViewPager pager = main.findViewById(R.id.container);
        // A tap on a track plays it; the mini player shows it.
        phone.tapRow(phone.shownList(pager), 1);
        phone.pass(Duration.ofSeconds(1));
        shot("03-playing");
        phone.tap(main.findViewById(R.id.currentTrackAlbumArt));
        shot("04-player");
        phone.back();

        pager.setCurrentItem(1, false);
        shot("05-albums");
        pager.setCurrentItem(2, false);
        shot("06-artists");
        pager.setCurrentItem(0, false);

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        shot("07-drawer");
        navigate(main, R.id.nav_queue, "08-queue");
        navigate(main, R.id.nav_playlists, "09-playlists");
        // A new playlist, then a track added to it from the tracks tab.
        phone.tap(main.findViewById(R.id.createPlaylist));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.playlistName)).setText("Evening");
        shot("09a-create-playlist");
        phone.tap(dialog.findViewById(R.id.create));
        navigate(main, R.id.nav_library, null);
        more(phone.shownList(pager), 2);
        phone.choose(R.id.actionAdd);
        View addDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        phone.tapRow(phone.shownList(addDialog), 0);
        shot("09b-add-to-playlist");
        phone.tap(addDialog.findViewById(R.id.add));
        navigate(main, R.id.nav_playlists, null);
        phone.tapRow(phone.shownList(main.findViewById(R.id.content)), 1);
        shot("09c-playlist");
        phone.back();
        navigate(main, R.id.nav_genres, "10-genres");
        phone.tapRow(phone.shownList(main.findViewById(R.id.content)), 0);
        shot("11-genre");
        phone.back();
        navigate(main, R.id.nav_library, null);


        pager.setCurrentItem(1, false);
        phone.settle();
        phone.tapRow(phone.shownList(pager), 0);
        shot("12-album");
        phone.back();
        more(phone.shownList(pager), 0);
        phone.choose(R.id.actionDetails);
        shot("12a-album-details");
        ShadowDialog.getLatestDialog().dismiss();
        pager.setCurrentItem(2, false);
        phone.settle();
        phone.tapRow(phone.shownList(pager), 0);
        shot("13-artist");
        phone.back();

        // A track's details, and the tag editor from there, with artwork and auto-tag results.
        pager.setCurrentItem(0, false);
        phone.settle();
        more(phone.shownList(pager), 2);
        phone.choose(R.id.actionDetails);
        shot("13a-track-details");
        phone.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.edit));
        Activity editor = phone.top();
        phone.tap(editor.findViewById(R.id.btnSearchArtwork));
        phone.tap(editor.findViewById(R.id.btnAutoTag));
        shot("13b-tag-editor");
        phone.back();

        shadowOf(main).clickMenuItem(R.id.action_search);
        phone.settle();
        ActivitySearch search = phone.top(ActivitySearch.class);
        search.onQueryTextChange("tide");
        phone.settle();
        shot("14-search");
        phone.back();

        navigate(main, R.id.nav_equalizer, "15-equalizer");
        phone.back();
        navigate(main, R.id.nav_about, "16-about");
        phone.back();
    }

    private void shot(String name) {
        // Animations (the drawer closing, list changes) end before the picture is taken.
        phone.pass(Duration.ofMillis(500));
        System.out.println("Screen " + name + ": " + phone.screenshot(name));
    }

    /** Opens the "more" menu of a row. */
    private void more(RecyclerView list, int position) {
        phone.tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.more));
    }

    private void navigate(Activity main, int item, String name) {
        phone.navigate(item);
        if (name != null) shot(name);
    }
}
