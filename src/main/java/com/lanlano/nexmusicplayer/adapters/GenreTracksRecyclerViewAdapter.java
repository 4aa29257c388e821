/*
 * Shows the tracks of one genre as RecyclerView rows with title, artist, album, duration and album
 * art. The row for the track the player service is on gets the track's theme colours and a live
 * visualizer. A plain tap either toggles multi-selection through the shared MultiSelector or plays
 * the whole list from the tapped track, and a long tap opens the activity's action mode. Each
 * row's more button opens a popup whose actions pass the track to NeX helpers. Highlighting needs
 * the service, so setNeXPlayerService rebinds every row once it arrives.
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
import com.lanlano.nexmusicplayer.ActivityGenre;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.util.ArrayList;

public class GenreTracksRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Stays null until setNeXPlayerService is called. Bind only highlights the playing track once
     * it is set, and the play actions pass it to NeX as it is.
     */
    private NeXPlayerService neXPlayerService = null;

    /**
     * Built once in the constructor and shared by every row. The default album art shows while
     * loading, for an empty URI and on failure, and loaded art is cached in memory and on disk.
     */
    private final DisplayImageOptions options;

    /**
     * The caller's list is kept by reference, so edits made through updateTrack and removeTrack
     * are visible to the caller. Positions, item ids and the NeX play calls all index into this
     * same list.
     */
    private ArrayList<Track> tracks;
    private final ActivityGenre activity;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    /**
     * Read only for the "shuffle" flag, which defaults to false when it is absent.
     */
    private final SharedPreferences prefs;


    /**
     * Row holder that is its own tap, long-tap and selection listener. Every action resolves the
     * track through the holder's binding position at the moment it fires.
     */
    private class ViewHolder extends SwappingHolder implements
            View.OnClickListener, View.OnLongClickListener, MultiSelector.OnSelectionChangedListener {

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

            // Registers this holder with the shared selector so the action mode title follows the
            // selection count.
            multiSelector.setSelectionChangeListner(this);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not bind time, so it follows later
                    // inserts and removals. If the row has no binding position, the value is -1
                    // and the tap is left.
                    if (ViewHolder.this.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Track track = tracks.get(ViewHolder.this.getBindingAdapterPosition());
                    openPopupMenu(v, track);
                }
            });

        }

        @Override
        public void onClick(View v) {
            if (ViewHolder.this.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // When tapSelection returns false the tap is not taken as a selection change. The
            // whole tracks list then goes to the player, starting at this row's track id and
            // shuffled if the stored preference says so.
            if (!multiSelector.tapSelection(ViewHolder.this)) {
                Log.e("AdapterPosition", String.valueOf(ViewHolder.this.getBindingAdapterPosition()));
                NeX.selectAndPlayTrackListWithTrack
                        (activity, neXPlayerService, tracks, tracks.get(ViewHolder.this.getBindingAdapterPosition()).getId(), prefs.getBoolean("shuffle", false));
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // Action mode is started before the row is marked selected, since onSelectionChanged
            // retitles the callback's actionMode. Returning true consumes the long press, so no
            // plain click follows it.
            activity.startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(ViewHolder.this, true);
            return true;
        }

        @Override
        public void onSelectionChanged(int selectionCount) {

            // The title follows the count: 1 gives "1 Track Selected", 3 gives "3 Tracks
            // Selected", and 0 falls back to "Select Track".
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

    public GenreTracksRecyclerViewAdapter(ArrayList<Track> tracks,
                                          ActivityGenre genreActivity,
                                          MultiSelector multiSelector,
                                          ModalMultiSelectorCallback multiSelectorCallback) {

        if (this.tracks != null) {
            this.tracks.clear();
        }

        this.tracks = tracks;
        this.activity = genreActivity;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(genreActivity);

        // Display options for the album art
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Init the ImageLoader with its config
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(genreActivity);
        // Sets up the library's process-wide ImageLoader singleton with default settings before
        // any row asks it for art, then turns off the library's logging.
        ImageLoader.getInstance().init(config);
        L.writeLogs(false);


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracks_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            Track track = tracks.get(position);


            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));

            // Playing state is drawn only once a service is attached and is either running or has
            // its saved track loaded. Otherwise this bind leaves the title colour and the
            // indicator unchanged.
            if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                // The row matching the service's current TRACK_ID gets the track's palette and a
                // visualizer, but only while the service holds a player instance.
                if (track.getId() == neXPlayerService.TRACK_ID) {
                    if (neXPlayerService.NeXPlayer != null) {
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    }
                } else {
                    // Every other row is reset to white text with its visualizer unlinked and
                    // hidden, because a reused view may have shown the playing track before.
                    viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    if (viewHolder.playerIndicator.isLinked()) {
                        viewHolder.playerIndicator.release();
                    }
                    viewHolder.playerIndicator.setVisibility(View.GONE);

                }
            }
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri aArtUri = ContentUris.withAppendedId(sArtworkUri, track.getAlbumId());
            ImageLoader.getInstance().displayImage(aArtUri.toString(), viewHolder.songAlbumArt, options);

        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Clearing the bitmap stops a reused view from showing the previous row's art before
            // the new load lands. Unlinking the visualizer stops an off-screen row from keeping
            // its visualizer link.
            viewHolder.songAlbumArt.setImageBitmap(null);

            if (viewHolder.playerIndicator.isLinked()) {
                viewHolder.playerIndicator.release();
            }
            viewHolder.playerIndicator.setVisibility(View.GONE);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are track ids, the same values getItemPosition searches for.
        return tracks.get(position).getId();
    }

    /**
     * Linear search for the first row whose track id matches. When none matches it returns 0, just
     * as for a match on the first row.
     */
    public int getItemPosition(long id) {

        int pos = 0;

        for (int i = 0; i < getItemCount(); i++) {
            if (tracks.get(i).getId() == id) {

                pos = i;
                break;
            }
        }

        return pos;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }


    /**
     * Builds the overflow menu anchored on the tapped view. The track was looked up when the more
     * button was tapped, so every action applies to that track even if the list shifts afterwards.
     */
    private void openPopupMenu(View view, final Track track) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.track_more_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                int id = menuItem.getItemId();

                // Each item id is checked in its own if, and only one can match. Play starts the
                // whole genre list at this track, the same as a plain row tap.
                if (id == R.id.actionPlay) {
                    NeX.selectAndPlayTrackListWithTrack(activity, neXPlayerService, tracks, track.getId(), prefs.getBoolean("shuffle", false));
                }
                if (id == R.id.actionPlayNext) {
                    NeX.playTrackNext(activity, neXPlayerService, track);
                }
                if (id == R.id.actionAddToQueue) {
                    NeX.addTrackToQueue(activity, neXPlayerService, track);
                }
                if (id == R.id.actionGoToAlbum) {
                    NeX.goToAlbum(activity, track);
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
                // Delete asks for confirmation first. Only Yes passes the track to
                // NeX.deleteTrack, and this adapter's list is not changed here.
                if (id == R.id.actionDelete) {


                    AlertDialog.Builder builder = new AlertDialog.Builder
                            (new ContextThemeWrapper(activity, R.style.MyAlertDialog3));
                    builder.setTitle("Delete '" + track.getTitle() + "'?")
                            .setMessage("Are you sure you want to permanently delete this track?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                    NeX.deleteTrack(activity, neXPlayerService, track, activity);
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

        popupMenu.show();
    }

    // Sets the active track's title color from the track's theme colors and the visualizer color
    // from its third theme color, falling back to the accent color
    private void setActiveTrackPalette(ViewHolder viewHolder, Track track, Visualizer visualizer) {

        // Title colour trace: a first theme colour other than the accent is used as it is. If it
        // equals the accent, the second colour is used unless it is white, in which case the title
        // falls back to the first colour, that is, the accent.
        if (track.getThemeColor1() != ContextCompat.getColor(activity, R.color.colorAccent)) {
            viewHolder.songTitle.setTextColor(track.getThemeColor1());
        } else {
            if (track.getThemeColor2() != ContextCompat.getColor(activity, R.color.white)) {
                viewHolder.songTitle.setTextColor(track.getThemeColor2());
            } else {
                viewHolder.songTitle.setTextColor(track.getThemeColor1());
            }
        }

        // The visualizer takes the third theme colour unless it equals the default visualizer
        // colour, in which case the darker accent is used instead.
        if (track.getThemeColor3() != ContextCompat.getColor(activity, R.color.visualizer_default)) {
            NeX.setVisualizerWithColor(neXPlayerService, viewHolder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, viewHolder.playerIndicator, ContextCompat.getColor(activity, R.color.colorAccentDark), visualizer);
        }

    }

    public void updateTrack(int position, Track track) {
        // Copies the metadata and theme colours into the existing Track object in place, leaving
        // its id, duration and path as they were. No change is signalled here, so the row redraws
        // only when the caller notifies it.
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

    public void removeTrack(Track track) {
        // Removes the track by equality from the shared list without notifying, so rows after it
        // shift down by one until the caller signals the change.
        tracks.remove(track);
    }

    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        this.neXPlayerService = neXPlayerService;

        // Every row is rebound so onBindViewHolder can now find and highlight the playing track
        // using the new service.
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);

        }

    }

    public NeXPlayerService getNeXPlayerService() {
        return neXPlayerService;
    }
}
