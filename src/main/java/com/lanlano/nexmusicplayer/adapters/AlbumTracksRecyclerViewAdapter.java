/*
 * Shows an album's tracks as rows with art, title, artist, album and duration, and sends taps,
 * long presses and each row's menu to playback and track actions in NeX. The player service
 * arrives through setNeXPlayerService, which rebinds every row. Binding then compares each track
 * id with the service's TRACK_ID, tints the playing row and gives it a visualizer, and resets the
 * other rows. onViewRecycled clears the art and indicator of a reused row. A long press starts
 * action mode and selects the row in the shared MultiSelector, and selection changes retitle that
 * mode.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.ActivityAlbum;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.util.ArrayList;

public class AlbumTracksRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ActivityAlbum activity;
    private final ArrayList<Track> tracks;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    /**
     * Default shared preferences, read for the "shuffle" flag each time a track is started from
     * this list.
     */
    private final SharedPreferences prefs;
    // UIL CODE
    private final DisplayImageOptions options;

    // NeXPlayerService Variables
    private NeXPlayerService neXPlayerService = null;

    public AlbumTracksRecyclerViewAdapter(ArrayList<Track> tracks, ActivityAlbum activity,
                                          MultiSelector multiSelector, ModalMultiSelectorCallback multiSelectorCallback) {
        this.tracks = tracks;
        this.activity = activity;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Album art shows default_album_art1 while loading, for an empty uri and on failure, and
        // loaded images are cached in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_album_art1).showImageForEmptyUri(R.drawable.default_album_art1).showImageOnFail(R.drawable.default_album_art1).cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(activity);
        // Configures the shared ImageLoader singleton with default settings; the displayImage call
        // in onBindViewHolder goes through this same singleton.
        ImageLoader.getInstance().init(config);
        L.writeLogs(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_track_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            // Binding the data
            Track track = tracks.get(position);

            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));

            // set colors for active track
            String albumArtUri = "content://media/external/audio/albumart";
            Uri trackAlbumArtUri;
            // Styling runs only when the service exists and is either running or has loaded saved
            // track details; otherwise the row keeps whatever title colour and indicator it had
            // from its last bind.
            if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                // The playing row is matched by track id, not by position, so it is found wherever
                // it sits in the list; its palette is applied only while the service's NeXPlayer
                // is non-null.
                if (track.getId() == neXPlayerService.TRACK_ID) {
                    if (neXPlayerService.NeXPlayer != null) {
                        // Set visualizer
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    }
                } else {
                    // Set Colors to default for track items
                    viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));

                    // A row that is not playing drops any visualizer link kept from an earlier
                    // bind before its indicator is hidden.
                    if (viewHolder.playerIndicator.isLinked()) viewHolder.playerIndicator.release();
                    viewHolder.playerIndicator.setVisibility(View.GONE);
                }
            }

            trackAlbumArtUri = ContentUris.withAppendedId(Uri.parse(albumArtUri), track.getAlbumId());
            ImageLoader.getInstance().displayImage(trackAlbumArtUri.toString(), viewHolder.songAlbumArt, options);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            // Clearing the bitmap and releasing the indicator means a holder reused for another
            // track shows neither the old art nor a visualizer tied to the old row.
            ViewHolder viewHolder = (ViewHolder) holder;
            // Release AndroidUIL Resource
            viewHolder.songAlbumArt.setImageBitmap(null);

            if (viewHolder.playerIndicator.isLinked()) viewHolder.playerIndicator.release();
            viewHolder.playerIndicator.setVisibility(View.GONE);
        }

        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(int position) {
        return tracks.get(position).getId();
    }

    /**
     * Linear search by track id that returns the index of the first match, or 0 when no track has
     * that id, which is also the first row's index.
     */
    public int getItemPosition(long id) {
        for (int i = 0; i < getItemCount(); i++) {
            if (tracks.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    // Inner Class => View Holder
    private class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener, MultiSelector.OnSelectionChangedListener {
        final RelativeLayout container;
        final ImageView songAlbumArt;
        final TextView songTitle;
        final TextView songArtist;
        final TextView songAlbum;
        final TextView songDuration;
        final ImageView more;
        final VisualizerView playerIndicator;

        /**
         * Each row takes taps and long presses on its whole view, registers this holder for
         * selection-count changes, and opens the track menu from its more icon.
         */
        ViewHolder(View view) {
            super(view, multiSelector);
            // Initialize the item views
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
            multiSelector.setSelectionChangeListner(this);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row with NO_POSITION has no track to look up, so the tap is ignored rather
                    // than indexing the list with -1.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final Track track = tracks.get(getBindingAdapterPosition());
                    openPopupMenu(v, track);
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // When tapSelection returns false, the tap plays this album's tracks starting from the
            // tapped one, with shuffle taken from the "shuffle" preference (default false).
            if (!multiSelector.tapSelection(this)) {
                Log.e("AdapterPosition", String.valueOf(getBindingAdapterPosition()));
                NeX.selectAndPlayTrackListWithTrack(activity, neXPlayerService, tracks,
                        tracks.get(getBindingAdapterPosition()).getId(), prefs.getBoolean("shuffle", false));
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Starts the support action mode with the shared callback and then marks this row as
            // selected; returning true consumes the long press, so no ordinary click follows it.
            activity.startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(this, true);

            return true;
        }

        @Override
        public void onSelectionChanged(int selectionCount) {
            // Retitles the callback's action mode from the count: 1 gives "1 Track Selected", 3
            // gives "3 Tracks Selected", and 0 gives "Select Track".
            if (selectionCount > 0) {
                if (selectionCount == 1) {
                    multiSelectorCallback.actionMode.setTitle(selectionCount + " Track Selected");
                } else {
                    multiSelectorCallback.actionMode.setTitle(selectionCount + " Tracks Selected");
                }
            } else {
                multiSelectorCallback.actionMode.setTitle("Select Track");
            }
        }
    }

    private void openPopupMenu(final View v, final Track track) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.track_more_menu);
        // Removing the go-to-album item affects only this inflated popup menu, not the menu
        // resource it was built from.
        popupMenu.getMenu().removeItem(R.id.actionGoToAlbum);

        // Each branch tests the clicked id on its own, and each action works on the track captured
        // for this row when the menu was opened.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.actionPlay) {
                    NeX.selectAndPlayTrackListWithTrack(activity, neXPlayerService, tracks, track.getId(),
                            prefs.getBoolean("shuffle", false));
                }
                if (id == R.id.actionPlayNext) {
                    NeX.playTrackNext(activity, neXPlayerService, track);
                }
                if (id == R.id.actionAddToQueue) {
                    NeX.addTrackToQueue(activity, neXPlayerService, track);
                }
                if (id == R.id.actionAdd) {
                    NeX.addToPlaylistDialog(activity, track);
                }
                if (id == R.id.actionGoToArtist) {
                    NeX.goToArtist(activity, track);
                }
                if (id == R.id.actionDetails) {
                    NeX.openTrackDetailsDialog(activity, track);
                }
                if (id == R.id.actionSend) {
                    NeX.shareTrack(activity, track.getPath());
                }
                if (id == R.id.actionRingtone) {
                    NeX.setAsRingtone(activity, track);
                }
                if (id == R.id.actionDelete) {
                    // Delete asks for confirmation first: only "Yes" calls NeX.deleteTrack, and
                    // "No" just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(activity, R.style.MyAlertDialog3));
                    builder.setTitle("Delete '" + track.getTitle() + "'?")
                            .setMessage("Are you sure you want to permanently delete this track?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    NeX.deleteTrack(activity, neXPlayerService, track, activity);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });

        popupMenu.show();
    }

    public void removeTrack(Track track) {
        // Removes the first element equal to track from the list without notifying the adapter, so
        // the caller must post the matching notify call.
        tracks.remove(track);
    }

    /**
     * The title colour is themeColor1 unless it equals colorAccent, then themeColor2 unless that
     * equals white, and otherwise themeColor1 again, which is then the accent colour.
     */
    private void setActiveTrackPalette(ViewHolder viewHolder, Track track, Visualizer visualizer) {
        // set title color and visualizer
        if (track.getThemeColor1() != ContextCompat.getColor(activity, R.color.colorAccent)) {
            viewHolder.songTitle.setTextColor(track.getThemeColor1());
        } else if (track.getThemeColor2() != ContextCompat.getColor(activity, R.color.white)) {
            viewHolder.songTitle.setTextColor(track.getThemeColor2());
        } else {
            viewHolder.songTitle.setTextColor(track.getThemeColor1());
        }

        // The indicator colour is themeColor3, or visualizer_default when themeColor3 equals it,
        // and NeX.setVisualizerWithColor receives that colour together with the service's
        // visualizer.
        if (track.getThemeColor3() != ContextCompat.getColor(activity, R.color.visualizer_default)) {
            NeX.setVisualizerWithColor(neXPlayerService, viewHolder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, viewHolder.playerIndicator, ContextCompat.getColor(activity,
                    R.color.visualizer_default), visualizer);
        }
    }

    /**
     * Until this is called the service field stays null, and binding skips all active-track
     * styling.
     */
    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        this.neXPlayerService = neXPlayerService;

        // Rebinds every row so onBindViewHolder runs again with the new service, styling the
        // current track's row and resetting the rest; with an empty list nothing is notified.
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    public NeXPlayerService getNeXPlayerService() {
        return neXPlayerService;
    }
}
