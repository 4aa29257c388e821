/*
 * Feeds a RecyclerView of tracks with one header row at adapter position 0 and one row per track
 * after it, so every track lookup subtracts one from the adapter position. Rows show title,
 * artist, album, duration and album art loaded through Universal Image Loader. The row whose track
 * matches the player service's current id, or the fragment's current track when no service is set,
 * gets theme colours and, with a service, a visualizer. Taps go through the shared MultiSelector
 * first and start playback only when it does not take them. The service arrives later through
 * setNeXPlayerService and is null until then.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.FragmentTracks;
import com.lanlano.nexmusicplayer.MainActivity;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class TracksRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Null until setNeXPlayerService runs; onBindViewHolder and selectRandomAndPlay take different
     * branches on that.
     */
    private NeXPlayerService neXPlayerService = null;
    private final Context context;
    /**
     * Backing list where adapter position p maps to tracks.get(p - 1). setTracks replaces it,
     * while addTrack, removeTrack and updateTrack change it in place without notifying the
     * RecyclerView.
     */
    private ArrayList<Track> tracks;
    private final MultiSelector multiSelector;
    private final SharedPreferences prefs;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    private final FragmentTracks parentFragment;

    /**
     * Holder for the row at position 0, whose button shuffles the whole library through
     * selectRandomAndPlay.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView totalTracks;
        final LinearLayout shuffleAll;

        HeaderViewHolder(View view) {
            super(view);
            totalTracks = view.findViewById(R.id.totalTracks);
            shuffleAll = view.findViewById(R.id.shuffleAll);

            shuffleAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectRandomAndPlay();
                }
            });
        }
    }

    /**
     * Holder for a track row: a tap plays or toggles selection, a long press starts the action
     * mode, and the overflow icon opens the per-track menu.
     */
    private class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener, MultiSelector.OnSelectionChangedListener {
        final RelativeLayout container;
        final ImageView songAlbumArt;
        final TextView songTitle;
        final TextView songArtist;
        final TextView songAlbum;
        final TextView songDuration;
        final ImageView more;
        final VisualizerView playerIndicator;

        ViewHolder(View view) {
            super(view, multiSelector);

            container = view.findViewById(R.id.trackContainer);
            songAlbumArt = view.findViewById(R.id.songAlbumArt);
            songTitle = view.findViewById(R.id.songTitle);
            songArtist = view.findViewById(R.id.songArtist);
            songAlbum = view.findViewById(R.id.songAlbum);
            songDuration = view.findViewById(R.id.songDuration);
            more = view.findViewById(R.id.more);
            playerIndicator = view.findViewById(R.id.playingIndicator);


            view.setOnClickListener(this);

            view.setLongClickable(true);
            view.setOnLongClickListener(this);

            // The holder is handed to the shared selector as its listener, so onSelectionChanged
            // can retitle the action mode.
            multiSelector.setSelectionChangeListner(this);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click can arrive while the row has no adapter position; without this guard
                    // NO_POSITION (-1) would become tracks.get(-2).
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Minus one skips the header, so adapter position 1 is tracks.get(0).
                    Track selectedItem = tracks.get(getBindingAdapterPosition() - 1);
                    openPopupMenu(v, selectedItem);
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Only when tapSelection reports false is the tap treated as a play request.
            if (!multiSelector.tapSelection(this)) {
                Log.e("AdapterPosition", String.valueOf(getBindingAdapterPosition()));
                // Hands over the whole visible list together with the tapped track's id, with
                // shuffle taken from preferences and off by default.
                NeX.selectAndPlayTrackListWithTrack(
                        context,
                        neXPlayerService,
                        tracks,
                        tracks.get(getBindingAdapterPosition() - 1).getId(),
                        prefs.getBoolean("shuffle", false)
                );
            }
        }

        /**
         * Starts the action mode on the hosting MainActivity with the shared callback, then marks
         * this row selected; returning true consumes the long press so no click follows it.
         */
        @Override
        public boolean onLongClick(View view) {
            ((MainActivity) parentFragment.getActivity()).startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(this, true);
            return true;
        }

        @Override
        public void onSelectionChanged(int count) {
            // Example: a count of 1 gives "1 Track Selected", 3 gives "3 Tracks Selected", and 0
            // gives "Select Track".
            if (count > 0) {
                if (count == 1)
                    multiSelectorCallback.actionMode.setTitle(count + " Track" + " Selected");
                else
                    multiSelectorCallback.actionMode.setTitle(count + " Tracks" + " Selected");
            } else {
                multiSelectorCallback.actionMode.setTitle("Select Track");
            }
        }
    }

    /**
     * Stores the collaborators and builds display options that show the default small art while
     * loading, for an empty URI and on failure, and cache results in memory and on disk.
     */
    public TracksRecyclerViewAdapter(
            ArrayList<Track> tracks,
            Context context,
            FragmentTracks fragment,
            MultiSelector multiSelector,
            ModalMultiSelectorCallback callback
    ) {
        if (this.tracks != null) {
            this.tracks.clear();
        }

        this.tracks = tracks;
        this.context = context;
        this.parentFragment = fragment;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = callback;
        if (multiSelector == null) {
            Log.e("MultiSelector", "Is Null");
        }

        // The app's cache directory; whether it already exists decides below whether the loader is
        // configured.
        File cacheDir = StorageUtils.getCacheDirectory(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);


        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art_small1)
                .showImageForEmptyUri(R.drawable.default_album_art_small1)
                .showImageOnFail(R.drawable.default_album_art_small1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();


        // The global ImageLoader is configured, and library art preloaded, only when this
        // directory does not exist yet.
        if (!cacheDir.exists()) {
            // A 2 MB LRU memory cache keeping one size per image, disk copies capped at 512 by 512
            // pixels, and an unlimited disk cache with files named by hash code.
            imageLoader.init(
                    new ImageLoaderConfiguration
                    .Builder(context)
                    .threadPriority(Thread.MAX_PRIORITY)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .diskCacheExtraOptions(512, 512, null)
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build());

            // Runs straight after init, so the disk cache it checks is the one configured just
            // above.
            preLoadImages();
        }


        // Turns off the image library's own logging.
        L.writeLogs(false);
    }

    /**
     * Label shown in the fast-scroll bubble: the upper-cased first character of the field chosen
     * by the sort preference, or "#". Example: "beatles" gives "B" and "2Pac" gives "#". The
     * header and any unknown sort option give "".
     */
    @Override
    public String getSectionName(int position) {
        if (position <= 0)
            return "";

        if (prefs.getString("tracks_sort_option", "sort_by_title").equals("sort_by_title")) {
            // Anything that is not a letter is grouped under "#", and so is an empty title, whose
            // first character is then the appended "#".
            char c = (tracks.get(position - 1).getTitle() + "#").charAt(0);
            return (Character.isLetter(c) && !Character.isDigit(c)) ? String.valueOf(c).toUpperCase() : "#";
        } else if (prefs.getString("tracks_sort_option", "sort_by_title").equals("sort_by_artist")) {
            char c = (tracks.get(position - 1).getArtist() + "#").charAt(0);
            return (Character.isLetter(c) && !Character.isDigit(c)) ? String.valueOf(c).toUpperCase() : "#";

        } else if (prefs.getString("tracks_sort_option", "sort_by_title").equals("sort_by_album")) {
            char c = (tracks.get(position - 1).getAlbum() + "#").charAt(0);
            return (Character.isLetter(c) && !Character.isDigit(c)) ? String.valueOf(c).toUpperCase() : "#";

        } else {
            return "";
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 for the header layout, 1 for a track row.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tracks_list_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tracks_list_row, parent, false);
            return new ViewHolder(view);
        }
        // Any other view type yields no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // numberOfTracks equals tracks.size(); example: 1 gives "1 Track", and 0 or 5 give "0
        // Tracks" or "5 Tracks".
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            final int numberOfTracks = getItemCount() - 1;
            headerViewHolder.totalTracks.setText(
                    numberOfTracks == 1
                            ? numberOfTracks + " Track"
                            : numberOfTracks + " Tracks"
            );
        }

        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // position is at least 1 here, because only position 0 is bound as a header.
            Track track = tracks.get(position - 1);

            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));

            // With a service, highlighting is decided only once it is running or has loaded saved
            // track details; before that the row's colour and indicator are left as the recycled
            // view had them.
            if (neXPlayerService != null) {
                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    // The row whose id equals the service's TRACK_ID gets theme colours and the
                    // service's visualizer.
                    if (track.getId() == neXPlayerService.TRACK_ID) {
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    } else {
                        viewHolder.songTitle.setTextColor(ContextCompat.getColor(context, R.color.white));


                        // A recycled row may still be drawing for the previously active track, so
                        // its renderers are cleared before it is hidden.
                        if (viewHolder.playerIndicator.isLinked()) {
                            viewHolder.playerIndicator.clearRenderers();
                        }

                        viewHolder.playerIndicator.setVisibility(View.GONE);
                    }
                }
            } else {
                // Without a service, the fragment's currentTrack decides, and no visualizer is
                // passed, so only the title colour changes.
                if (parentFragment.currentTrack != null) {
                    if (track.getId() == parentFragment.currentTrack.getId()) {
                        setActiveTrackPalette(viewHolder, track, null);
                    } else {
                        viewHolder.songTitle.setTextColor(ContextCompat.getColor(context, R.color.white));


                        if (viewHolder.playerIndicator.isLinked()) {
                            viewHolder.playerIndicator.clearRenderers();
                        }

                        viewHolder.playerIndicator.setVisibility(View.GONE);
                    }
                }
            }

            // Art is fetched from the media store's album art URI for the track's album id;
            // preLoadImages builds the same string, so both use the same cache key.
            final Uri trackAlbumUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), track.getAlbumId());
            imageLoader.displayImage(trackAlbumUri.toString(), viewHolder.songAlbumArt, options);

        }
    }

    /**
     * Clears the art bitmap and releases a linked visualizer so a row leaving the screen keeps
     * neither.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if(holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.songAlbumArt.setImageBitmap(null);

            if (viewHolder.playerIndicator.isLinked()) {
                viewHolder.playerIndicator.release();
            }
            viewHolder.playerIndicator.setVisibility(View.GONE);
        }

        super.onViewRecycled(holder);
    }

    /**
     * The header gets id 0 and each track row gets its track id; setNeXPlayerService passes this
     * id as the change payload.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0)
            return 0;
        else
            return tracks.get(position - 1).getId();
    }

    /**
     * Returns an index into tracks, not an adapter position, so callers add one to reach the row.
     * It returns 0 when no track has the id.
     */
    public int getTrackPosition(long trackId) {
        for (int i = 1; i < getItemCount(); i++) {
            if (tracks.get(i - 1).getId() == trackId)
                return i - 1;
        }

        return 0;
    }

    /**
     * One extra item for the header, so an empty list still shows one row.
     */
    @Override
    public int getItemCount() {
        return tracks.size() + 1;
    }


    /**
     * Starts a background load for each track whose file has art, per NeX.hasAlbumArt, and whose
     * art URI is not yet in the disk cache, so later binds can read from cache.
     */
    private void preLoadImages() {
        for (Track track : tracks) {
            if (NeX.hasAlbumArt(track.getPath())) {
                final Uri trackAlbumUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), track.getAlbumId());
                if (DiskCacheUtils.findInCache(trackAlbumUri.toString(), ImageLoader.getInstance().getDiskCache()) == null) {

                    // Logged at error level although it only reports a preload.
                    Log.e("Cache Image Loader", "Loading image for Track: " + track.getId());

                    loadImage(trackAlbumUri.toString());
                }
            }
        }
    }

    /**
     * Loads at 120 by 120 with the shared options, so the result lands in both caches. The
     * listener only logs, except on cancellation.
     */
    private void loadImage(final String url) {
        ImageLoader.getInstance().loadImage(url, new ImageSize(120, 120), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("Preload", "Failed: " + (failReason.getCause() != null
                        ? failReason.getCause().getMessage()
                        : failReason.getType()));
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.e("Preload", "Complete");
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Log.e("Preload", "Canceled");
                // A cancelled load is started again for the same URI, each time it is cancelled.
                loadImage(imageUri);
            }
        });
    }

    /**
     * Each menu id is checked on its own and dispatched to a NeX helper with this row's track;
     * Play starts the current list at this track.
     */
    private void openPopupMenu(View view, final Track track) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.track_more_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.actionPlay) {
                    NeX.selectAndPlayTrackListWithTrack(
                            context,
                            neXPlayerService,
                            tracks,
                            track.getId(),
                            prefs.getBoolean("shuffle", false)
                    );
                }
                if (id == R.id.actionPlayNext) {
                    NeX.playTrackNext(context, neXPlayerService, track);
                }
                if (id == R.id.actionAddToQueue) {
                    NeX.addTrackToQueue(context, neXPlayerService, track);
                }
                if (id == R.id.actionAdd) {
                    NeX.addToPlaylistDialog(context, track);
                }
                if (id == R.id.actionGoToAlbum) {
                    NeX.goToAlbum(context, track);
                }
                if (id == R.id.actionGoToArtist) {
                    NeX.goToArtist(context, track);
                }
                if (id == R.id.actionDetails) {
                    NeX.openTrackDetailsDialog(parentFragment.hostActivity, track);
                }
                if (id == R.id.actionSend) {
                    NeX.shareTrack(context, track.getPath());
                }
                if (id == R.id.actionRingtone) {
                    NeX.setAsRingtone(context, track);
                }
                // Delete asks for confirmation in a themed dialog first, and only "Yes" calls
                // NeX.deleteTrack with the fragment.
                if (id == R.id.actionDelete) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(context, R.style.MyAlertDialog3)
                    );
                    builder.setTitle("Delete '" + track.getTitle() + "'?")
                            .setMessage("Are you sure you want to permanently delete this track?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NeX.deleteTrack(parentFragment, neXPlayerService, track, parentFragment);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * With a running service, rebuilds the library in the current sort, shuffles it and plays its
     * first track. With a stopped service it only starts the service, and with no service it does
     * nothing.
     */
    private void selectRandomAndPlay() {
        if (neXPlayerService != null) {
            if (neXPlayerService.isServiceRunning) {

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                final Bundle extras = new Bundle();
                // The sort order pref maps "sort_order_reverse" to "DESC" and anything else,
                // including unset, to "ASC".
                extras.putString("sort_option", preferences.getString("tracks_sort_option", "sort_by_title"));
                extras.putString(
                        "sort_order",
                        preferences.getString("tracks_sort_order", "").equals("sort_order_reverse")
                                ? "DESC"
                                : "ASC"
                );
                // The library is null when the phone holds no tracks; the queue is then kept.
                ArrayList<Track> library = neXPlayerService.createPlayList(true, -1L, -1L, extras);
                if (library == null) return;
                neXPlayerService.setPlaylist(library);
                // Shuffles the service's PLAY_LIST in place, so whatever lands first is the track
                // played.
                Collections.shuffle(neXPlayerService.PLAY_LIST);

                // TRACK_ID and PLAYLIST_POSITION are set before setNewTrackAndPlay is given that
                // id.
                neXPlayerService.TRACK_ID = neXPlayerService.PLAY_LIST.get(0).getId();
                neXPlayerService.PLAYLIST_POSITION = 0;

                neXPlayerService.setNewTrackAndPlay(neXPlayerService.TRACK_ID);
            } else {
                Intent intent = new Intent(context, NeXPlayerService.class);
                // From Android O on, the service is started with startForegroundService; older
                // versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * The title takes themeColor1 unless it equals the accent colour, then themeColor2 unless it
     * equals white, and otherwise themeColor1. With a visualizer, the indicator is drawn in
     * themeColor3, or in the default visualizer colour when they match.
     */
    private void setActiveTrackPalette(ViewHolder holder, Track track, Visualizer visualizer) {
        if (track.getThemeColor1() != ContextCompat.getColor(context, R.color.colorAccent)) {
            holder.songTitle.setTextColor(track.getThemeColor1());
        } else if (track.getThemeColor2() != ContextCompat.getColor(context, R.color.white)) {
            holder.songTitle.setTextColor(track.getThemeColor2());
        } else {
            holder.songTitle.setTextColor(track.getThemeColor1());
        }

        if (visualizer != null) {
            if (track.getThemeColor3() != ContextCompat.getColor(context, R.color.visualizer_default)) {
                NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, track.getThemeColor3(), visualizer);
            } else {
                NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, ContextCompat.getColor(context, R.color.visualizer_default), visualizer);
            }
        }
    }

    /**
     * position is an adapter position, so it is shifted by one. Name, album, artist and colour
     * fields are copied into the existing object, which keeps its id, path and duration; nothing
     * is notified here, so the caller must refresh the row.
     */
    public void updateTrack(int position, Track track) {
        Track currentTrack = tracks.get(position - 1);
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
     * Removes by equality from the live list without notifying the view.
     */
    public void removeTrack(Track track) {
        tracks.remove(track);
    }

    /**
     * Appends at the end whatever the sort order, without notifying the view.
     */
    public void addTrack(Track track) {
        tracks.add(track);
    }

    /**
     * The service must not be null, since its flags are read right away. When it is running with
     * saved details loaded, notify rebinds every track row, passing the track id as payload if the
     * fragment has a current track. In every other state the whole list is refreshed regardless of
     * notify.
     */
    public void setNeXPlayerService(NeXPlayerService neXPlayerService, boolean notify) {
        this.neXPlayerService = neXPlayerService;

        if(this.neXPlayerService.isServiceRunning && this.neXPlayerService.isSavedTrackDetailsLoaded) {
            if(notify) {
                for(int i = 1; i < getItemCount(); i++) {
                    if(parentFragment.currentTrack != null) {
                        notifyItemChanged(i, getItemId(i));
                    } else {
                        notifyItemChanged(i);
                    }
                }
            }
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * With notify false, the list is swapped and refreshed only when the two lists differ as sets:
     * containsAll runs both ways, so a mere reordering, or a change only in duplicates, keeps the
     * old list. With notify true it is always replaced and refreshed.
     */
    public void setTracks(ArrayList<Track> tracks, boolean notify) {
        if(!notify) {
            if(!this.tracks.containsAll(tracks) || !tracks.containsAll(this.tracks)) {
                Log.e("TracksAdapter", "List is not the same");
                this.tracks = tracks;
                notifyDataSetChanged();
            }
        } else {
            this.tracks = tracks;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the live list itself, so changes made by the caller show up in the adapter.
     */
    public ArrayList<Track> getTracks() {
        return this.tracks;
    }

    public NeXPlayerService getNeXPlayerService() {
        return this.neXPlayerService;
    }

    // Position 0 is the header row, the rest are tracks
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
