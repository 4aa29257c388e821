/*
 * Binds an artist's tracks to rows that show title, artist, album, formatted duration and album
 * art, the art loaded by Universal Image Loader from the media store's albumart content URI. Rows
 * consult the player service passed to setNeXPlayerService: while it is running or has saved track
 * details loaded, the row whose track id matches the service's TRACK_ID gets theme-coloured text
 * and a linked visualizer, and other rows get white text with their indicator released and hidden.
 * A tap goes first to the MultiSelector and starts playback of the whole list only when the tap is
 * not taken as a selection; a long press opens action mode, and the "more" icon opens a per-track
 * menu. The tracks list is the caller's own reference, and updateTrack and removeTrack change it
 * in place.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.ActivityArtist;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.util.ArrayList;

public class ArtistTracksRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Track> tracks;
    private final ActivityArtist activity;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    private final SharedPreferences prefs;
    private final DisplayImageOptions options;
    /**
     * Stays null until setNeXPlayerService is called; while null, onBindViewHolder skips all
     * now-playing styling, and menu actions and taps pass null on to NeX.
     */
    private NeXPlayerService neXPlayerService = null;

    public ArtistTracksRecyclerViewAdapter(ArrayList<Track> tracks, ActivityArtist activity,
                                           MultiSelector multiSelector, ModalMultiSelectorCallback multiSelectorCallback) {
        this.tracks = tracks;
        this.activity = activity;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;
        // Read on each play action for the "shuffle" flag, defaulting to false, so a change to the
        // setting applies to the next tap without rebuilding the adapter.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The same default art covers loading, an empty URI and a failed load, and results are
        // cached in memory and on disk because rows rebind often while scrolling.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The ImageLoader singleton is initialised here with a default configuration so that
        // displayImage in onBindViewHolder has a configuration to work with.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(activity);
        ImageLoader.getInstance().init(config);
        L.writeLogs(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_track_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final Track track = tracks.get(position);
            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));

            // Styling runs only with a service that is either running or has restored saved track
            // details; otherwise rows keep whatever colour and indicator state they already had.
            if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                if (track.getId() == neXPlayerService.TRACK_ID) {
                    if (neXPlayerService.NeXPlayer != null) {
                        // When NeXPlayer is null, the matching row is left untouched: it is
                        // neither highlighted nor reset.
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    }
                } else {
                    viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    // The indicator is released only when linked, so rows that never showed a
                    // visualizer skip release.
                    if (viewHolder.playerIndicator.isLinked()) {
                        viewHolder.playerIndicator.release();
                    }
                    viewHolder.playerIndicator.setVisibility(View.GONE);
                }
            }

            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri trackAlbumUri = ContentUris.withAppendedId(sArtworkUri, track.getAlbumId());
            ImageLoader.getInstance().displayImage(trackAlbumUri.toString(), viewHolder.songAlbumArt, options);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Clearing the bitmap and unlinking the visualizer stops a reused row from showing the
            // previous track's art or an indicator still fed by the player.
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
        // The item id is the track id, which getItemPosition and updateTrack also match on.
        return tracks.get(position).getId();
    }

    /**
     * A linear scan by track id; an id that is not found returns 0, the same value as a match at
     * the first row.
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

    private void openPopupMenu(final View view, final Track track) {

        // Create a PopupMenu, giving it the clicked view for an anchor
        final PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.track_more_menu);
        // The Go-to-artist entry is removed from the shared track menu for this adapter.
        popup.getMenu().removeItem(R.id.actionGoToArtist);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();
                if (id == R.id.actionPlay) {
                    // Plays the whole list, not just this track, starting from the chosen track's
                    // id, with the current shuffle setting.
                    NeX.selectAndPlayTrackListWithTrack(activity,
                            neXPlayerService,
                            tracks,
                            track.getId(),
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

                if (id == R.id.actionGoToAlbum) {
                    NeX.goToAlbum(activity, track);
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
                    // Deletion waits for confirmation: only the Yes button calls NeX.deleteTrack,
                    // and No just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyAlertDialog3));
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
                    builder.create().show();
                }
                // Returns false for every item, including the ones handled above.
                return false;
            }
        });
        popup.show();
    }

    public void updateTrack(Track track) {
        // The loop does not stop at the first hit, so every entry with this id is replaced and
        // each of those positions is rebound.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getId() == track.getId()) {
                tracks.set(i, track);
                android.util.Log.e("RVTrack", "Updated " + i);
                notifyItemChanged(i);
            }
        }
    }

    public void removeTrack(Track track) {
        // Removes the first element equal to this track and sends no notification, so the
        // RecyclerView sees the change only after a later notify call.
        tracks.remove(track);
    }

    /**
     * The title uses theme colour 1 unless it equals the accent colour, then colour 2 unless it
     * equals white; if both match their defaults, colour 1 (the accent) is used. For example,
     * colour 1 = accent and colour 2 = a blue gives a blue title.
     */
    private void setActiveTrackPalette(ViewHolder holder, Track track, Visualizer visualizer) {
        if (track.getThemeColor1() != ContextCompat.getColor(activity, R.color.colorAccent)) {
            holder.songTitle.setTextColor(track.getThemeColor1());
        } else if (track.getThemeColor2() != ContextCompat.getColor(activity, R.color.white)) {
            holder.songTitle.setTextColor(track.getThemeColor2());
        } else {
            holder.songTitle.setTextColor(track.getThemeColor1());
        }

        // The visualizer is drawn in theme colour 3 when it differs from visualizer_default,
        // otherwise in visualizer_default, fed by the service's Visualizer.
        if (track.getThemeColor3() != ContextCompat.getColor(activity, R.color.visualizer_default)) {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, ContextCompat.getColor(activity, R.color.visualizer_default), visualizer);
        }
    }

    /**
     * After storing the service, every position is notified one at a time so each row rebinds and
     * picks up the now-playing highlight.
     */
    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        this.neXPlayerService = neXPlayerService;
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    public NeXPlayerService getNeXPlayerService() {
        return neXPlayerService;
    }

    /**
     * Row holder tied to the shared MultiSelector, which handles tap-to-select and the selected
     * look; it also updates the action mode title as the selection count changes.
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

            // Each new holder registers itself with the MultiSelector as the selection-change
            // listener.
            multiSelector.setSelectionChangeListner(this);


            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row is being removed or the adapter has pending
                    // changes, so the click is ignored rather than indexing the list with -1.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Track track = tracks.get(getBindingAdapterPosition());
                    openPopupMenu(v, track);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // handle clicks here
            if (!multiSelector.tapSelection(this)) {
                Log.e("AdapterPosition", String.valueOf(getBindingAdapterPosition()));
                NeX.selectAndPlayTrackListWithTrack(activity,
                        neXPlayerService,
                        tracks,
                        tracks.get(getBindingAdapterPosition()).getId(),
                        prefs.getBoolean("shuffle", false));
            }

        }

        @Override
        public boolean onLongClick(View v) {
            // Action mode is started before the row is selected, because onSelectionChanged writes
            // to multiSelectorCallback.actionMode. Returning true consumes the long press so no
            // plain click follows.
            activity.startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(ViewHolder.this, true);
            return true;
        }

        @Override
        public void onSelectionChanged(int count) {
            // Title by count: 1 gives "1 Track Selected", 3 gives "3 Tracks Selected", and 0 gives
            // "Select Track".
            if (count > 0) {
                if (count == 1) {
                    multiSelectorCallback.actionMode.setTitle(count + " Track Selected");
                } else {
                    multiSelectorCallback.actionMode.setTitle(count + " Tracks Selected");
                }
            } else {
                multiSelectorCallback.actionMode.setTitle("Select Track");
            }
        }
    }
}
