/*
 * Boots the simulated phone, opens the main screen and checks that the tracks tab lists the
 * library's titles once started.
 */
package com.lanlano.nexmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTheMusicInTheTracksTab() {
        Phone phone = Phone.boot();
        MainActivity main = phone.open();

        RecyclerView rv = main.findViewById(R.id.container).findViewById(R.id.rv);
        List<String> titles = new ArrayList<>();
        // Only children already laid out are read, and children without a songTitle view are
        // skipped.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.songTitle);
            if (title != null) titles.add(title.getText().toString());
        }
        // All seven track rows must be attached after start for this count to hold.
        assertEquals(7, titles.size());
        assertTrue(titles.contains("Harbour Lights"));
    }
}
