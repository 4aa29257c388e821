package com.lanlano.nexmusicplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Placeholder fragment showing a single text view; it uses the queue menu for its options.
 */
public class FragmentDummy extends Fragment {

    /**
     * Creates the fragment
     *
     * @param inflater           LayoutInflater to inflate view from the XML
     * @param container          ViewGroup container that contains the main View
     *                           Hierarchy of the MainActivity
     * @param savedInstanceState Bundle to restore/save app state
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare TextView built in code serves as the whole view, so no layout file is inflated.
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.hello_blank_fragment);
        return tv;
    }

    /**
     * Enables the options menu for the fragment
     *
     * @param savedInstanceState Bundle to restore/save app state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without this call the fragment's menu is never added to the host's options menu.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Creates menu for the fragment
     *
     * @param menu     Menu to be inflated
     * @param inflater Inflater for the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_queue, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
