/*
 * Binds the playback queue's tracks to rows that show title, artist, album, duration and album
 * art, and lets the user reorder rows by dragging a handle and remove them by swiping. Once the
 * player service is supplied through setNeXPlayerService, the row whose track id matches the
 * service's TRACK_ID gets a themed title colour and a visualizer. After that, every move or
 * dismissal assigns this same list object to the service's PLAY_LIST, so both hold one list, then
 * recomputes PLAYLIST_POSITION and saves the player params. Tapping a row passes its track and the
 * stored shuffle preference to NeX.selectAndPlayTrack.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.SharedPreferences;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.FragmentQueue;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.adapters.helpers.ItemTouchHelperAdapter;
import com.lanlano.nexmusicplayer.adapters.helpers.OnStartDragListener;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.util.ArrayList;
import java.util.Collections;

public class QueueRecyclerViewAdapter1 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private final OnStartDragListener mDragStartListener;
    /**
     * Stays null until setNeXPlayerService is called, and every use below checks for null first,
     * so rows bind without highlighting before then.
     */
    private NeXPlayerService neXPlayerService = null;
    /**
     * setTracks can swap this reference, and after any move or dismissal the service's PLAY_LIST
     * points to this same list.
     */
    private ArrayList<Track> tracks;
    private final FragmentQueue fragmentQueue;
    /**
     * Passed to NeX.selectAndPlayTrack as the caller's tag.
     */
    private final String className = this.getClass().getName();
    private final SharedPreferences prefs;
    private final DisplayImageOptions options;

    public QueueRecyclerViewAdapter1(ArrayList<Track> tracks, FragmentQueue fragmentQueue, OnStartDragListener dragStartListener) {

        this.mDragStartListener = dragStartListener;
        this.tracks = tracks;
        this.fragmentQueue = fragmentQueue;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(fragmentQueue.getActivity());

        // The loading, empty-URI and failure states all show the same default album art, and
        // images are cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The global ImageLoader is initialised here because displayImage in onBindViewHolder
        // needs it, and the library's own logging is switched off.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(fragmentQueue.getContext());
        ImageLoader.getInstance().init(config);
        L.writeLogs(false);
    }

    /**
     * There is only one row layout, so viewType is ignored.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.queue_track_list_row1, parent, false);
        return new ViewHolder(view);

    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            final Track track = tracks.get(position);

            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));

            // Highlighting runs only when the service exists and is either running or has restored
            // saved track details; before that, this step leaves rows unthemed.
            if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                // Rows match by track id, not position, so a row that has been dragged elsewhere
                // still finds the playing track.
                if (track.getId() == neXPlayerService.TRACK_ID) {
                    // When the service has no player object, the matching row is left untouched.
                    if (neXPlayerService.NeXPlayer != null) {
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    }
                } else {
                    // Set default theme color to this items
                    viewHolder.songTitle.setTextColor(ContextCompat.getColor(fragmentQueue.getContext(), R.color.white));

                    // A reused holder may still carry the visualizer from a different row, so it
                    // is released before the indicator is hidden.
                    if (viewHolder.playerIndicator.isLinked()) {
                        viewHolder.playerIndicator.release();
                    }
                    viewHolder.playerIndicator.setVisibility(View.GONE);
                }
            }


            Uri trackArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    track.getAlbumId());

            ImageLoader.getInstance().displayImage(trackArtUri.toString(), viewHolder.songAlbumArt, options);


            viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Only the initial touch-down starts a drag, and returning false leaves the
                    // event unconsumed.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the track captured when the row was bound and reads the shuffle flag at
                    // click time.
                    NeX.selectAndPlayTrack(fragmentQueue.getActivity(), neXPlayerService, track, prefs.getBoolean("shuffle", false), className);
                }
            });
        }
    }

    /**
     * Clears the art and detaches the visualizer so a reused row never shows the previous track's
     * state.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.songAlbumArt.setImageBitmap(null);
            if (viewHolder.playerIndicator.isLinked()) {
                viewHolder.playerIndicator.release();
            }
            viewHolder.playerIndicator.setVisibility(View.GONE);
        }

        super.onViewRecycled(holder);
    }

    /**
     * The track id doubles as the item id, and onItemDismiss and onItemMove compare it with
     * TRACK_ID to find the playing track.
     */
    @Override
    public long getItemId(int position) {
        return tracks.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Copies the metadata into the existing Track object, so any list holding that object sees the
     * change. No notify call is made, so the row redraws only on its next bind.
     */
    public void updateTrack(int position, Track track) {
        Track currentTrack = tracks.get(position);
        currentTrack.setTitle(track.getTitle());
        currentTrack.setAlbum(track.getAlbum());
        currentTrack.setAlbumId(track.getAlbumId());
        currentTrack.setArtist(track.getArtist());
        currentTrack.setArtistId(track.getArtistId());
        currentTrack.setThemeColor1(track.getThemeColor1());
        currentTrack.setThemeColor2(track.getThemeColor2());
        currentTrack.setThemeColor3(track.getThemeColor3());
    }

    /**
     * Removes by object and sends no notification to the view.
     */
    public void removeTrack(Track track) {
        this.tracks.remove(track);
    }

    @Override
    public void onItemDismiss(int position) {
        // With no service, or with a service that is neither running nor restored, the row is
        // simply dropped and nothing is saved.
        if (neXPlayerService != null) {
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                // Compare before removing: once the row is gone, getItemId(position) would refer
                // to the following track. If the dismissed track is playing, the service advances
                // with nextTrack(FROM_MUSIC_CONTROLLER) first.
                if (neXPlayerService.TRACK_ID == getItemId(position)) {
                    neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                }
                tracks.remove(position);
                notifyItemRemoved(position);
                // Save playlist and playlist position
                neXPlayerService.PLAY_LIST = tracks;
                // Linear scan for the playing track's new index. For example, with A, B, C and B
                // playing, dismissing A leaves B, C and sets PLAYLIST_POSITION to 0.
                for (int i = 0; i < getItemCount(); i++) {
                    if (getItemId(i) == neXPlayerService.TRACK_ID) {
                        neXPlayerService.PLAYLIST_POSITION = i;
                    }
                }
                neXPlayerService.savePlayerParams();
            } else {
                tracks.remove(position);
                notifyItemRemoved(position);
            }
        } else {
            tracks.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The item touch helper reports a drag as a series of moves, and each one is a swap, so a
        // long drag saves the player params once per step.
        Collections.swap(tracks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
            // Save playlist and playlist position
            neXPlayerService.PLAY_LIST = tracks;
            // For example, dragging the playing track from 2 to 1 swaps it into index 1, and the
            // scan sets PLAYLIST_POSITION to 1.
            for (int i = 0; i < getItemCount(); i++) {
                if (getItemId(i) == neXPlayerService.TRACK_ID) {
                    neXPlayerService.PLAYLIST_POSITION = i;
                }
            }
            neXPlayerService.savePlayerParams();
        }

        // Returning true tells the item touch helper that the move was accepted.
        return true;
    }

    /**
     * The title takes themeColor1 unless it equals the accent colour, then themeColor2 unless it
     * equals white, and otherwise falls back to themeColor1. The indicator uses themeColor3 unless
     * it is the default visualizer colour, in which case it uses the dark accent.
     */
    private void setActiveTrackPalette(ViewHolder holder, Track track, Visualizer visualizer) {
        // Palette for Track title's TextView
        if (track.getThemeColor1() != ContextCompat.getColor(fragmentQueue.getContext(), R.color.colorAccent)) {
            holder.songTitle.setTextColor(track.getThemeColor1());
        } else if (track.getThemeColor2() != ContextCompat.getColor(fragmentQueue.getContext(), R.color.white)) {
            holder.songTitle.setTextColor(track.getThemeColor2());
        } else {
            holder.songTitle.setTextColor(track.getThemeColor1());
        }

        // Set theme color to player indicator
        if (track.getThemeColor3() != ContextCompat.getColor(fragmentQueue.getContext(), R.color.visualizer_default)) {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, ContextCompat.getColor(fragmentQueue.getContext(), R.color.colorAccentDark), visualizer);
        }

    }

    /**
     * Rebinds every row one by one, so onBindViewHolder can now find the current track and attach
     * its visualizer.
     */
    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        this.neXPlayerService = neXPlayerService;
        // Add Visualizer for currently playing track
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    public NeXPlayerService getNeXPlayerService() {
        return this.neXPlayerService;
    }

    /**
     * Replaces the list and redraws everything, but does not update the service's PLAY_LIST.
     */
    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout container;
        final ImageView dragHandle;
        final ImageView songAlbumArt;
        final TextView songTitle;
        final TextView songArtist;
        final TextView songAlbum;
        final TextView songDuration;
        final VisualizerView playerIndicator;

        ViewHolder(View view) {

            super(view);

            container = view.findViewById(R.id.trackContainer);
            dragHandle = view.findViewById(R.id.dragHandle);
            songAlbumArt = view.findViewById(R.id.songAlbumArt);
            songTitle = view.findViewById(R.id.songTitle);
            songArtist = view.findViewById(R.id.songArtist);
            songAlbum = view.findViewById(R.id.songAlbum);
            songDuration = view.findViewById(R.id.songDuration);
            playerIndicator = view.findViewById(R.id.playingIndicator);

            // Item's on click listener
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is NO_POSITION while the row is being removed or is not yet
                    // laid out, and tracks.get would fail with it.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    NeX.selectAndPlayTrack(fragmentQueue.getActivity(), neXPlayerService, tracks.get(getBindingAdapterPosition()), prefs.getBoolean("shuffle", false), className);
                }
            });
        }
    }
}
