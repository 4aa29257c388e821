/*
 * Supplies the main screen's three pages (tracks, albums and artists) to a ViewPager through
 * FragmentStatePagerAdapter. The superclass calls getItem to build a page's fragment, giving each
 * one the host activity, and calls instantiateItem to attach it. Both record the fragment by
 * position in activeFragments, so getFragment can return the live page to callers.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lanlano.nexmusicplayer.FragmentAlbums;
import com.lanlano.nexmusicplayer.FragmentArtists;
import com.lanlano.nexmusicplayer.FragmentTracks;
import com.lanlano.nexmusicplayer.MainActivity;

import java.util.HashMap;

public class MainViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page titles in page order; their length sets getCount, so positions run 0 to 2 and must
     * match the cases in getItem.
     */
    private final String[] titles = new String[]{
            "Tracks", "Albums", "Artists"
    };
    private final HashMap<Integer, Fragment> activeFragments = new HashMap<>();
    private final MainActivity hostActivity;

    public MainViewPagerAdapter(FragmentManager fragmentManager, MainActivity activity) {
        // With this behavior only the shown page is resumed, and the other pages are held at
        // STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.hostActivity = activity;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0 : {
                FragmentTracks tracks = new FragmentTracks(hostActivity);
                activeFragments.put(position, tracks);
                return tracks;
            }
            case 1 : {
                FragmentAlbums albums = new FragmentAlbums(hostActivity);
                activeFragments.put(position, albums);
                return albums;
            }
            case 2 : {
                FragmentArtists artists = new FragmentArtists(hostActivity);
                activeFragments.put(position, artists);
                return artists;
            }
            // Not reached while getCount stays at 3.
            default:
                return null;
        }
    }

    /**
     * Records each page's fragment, also one the superclass restores from saved state without
     * calling getItem, as after the activity is recreated.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        activeFragments.put(position, fragment);
        return fragment;
    }

    /**
     * The empty body means the superclass never removes a page's fragment, and its entry stays in
     * activeFragments.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    /**
     * Returns null for a position that no page has yet been built or restored for.
     */
    public Fragment getFragment(int position) {
        return activeFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }
}
