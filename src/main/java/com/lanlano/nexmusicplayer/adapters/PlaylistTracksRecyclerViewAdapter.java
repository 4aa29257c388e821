/*
 * Binds a playlist's tracks to list rows that show title, artist, album, duration and album art,
 * and lets the user play, queue, select or remove them. Clicks and each row's menu pass the shared
 * tracks list and the player service to NeX helpers, while a long press starts multi-select
 * through the given MultiSelector and its callback's action mode. After setNeXPlayerService
 * supplies the service, binding marks the track whose id equals the service's TRACK_ID with theme
 * colours and a live visualizer, and resets the other rows. Removing a track from the playlist
 * changes both the stored playlist and the tracks list.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.ActivityPlaylist;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.util.ArrayList;

public class PlaylistTracksRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the caller's list by reference rather than a copy, so removals here also change the
     * caller's list.
     */
    private ArrayList<Track> tracks;
    private final ActivityPlaylist activity;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    /**
     * Null until setNeXPlayerService is called; while it is null, binding applies no playing
     * highlight.
     */
    private NeXPlayerService neXPlayerService = null;
    private final SharedPreferences prefs;
    private final DisplayImageOptions options;

    public PlaylistTracksRecyclerViewAdapter(ArrayList<Track> tracks,
                                             ActivityPlaylist activity,
                                             MultiSelector multiSelector,
                                             ModalMultiSelectorCallback multiSelectorCallback) {
        if (this.tracks != null) {
            this.tracks.clear();
        }
        this.tracks = tracks;
        this.activity = activity;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The default art is shown while loading, for an empty URI and on failure, and loaded
        // images are cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Initialises the shared ImageLoader singleton with the default configuration and turns
        // its logging off; displayImage in onBindViewHolder relies on this setup.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        L.writeLogs(false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tracks_list_row, parent, false);
        return new PlaylistTracksRecyclerViewAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            Track track = tracks.get(position);
            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));
            // Highlighting needs the service and either a running service or restored saved track
            // details; otherwise the row's colour and indicator are left as the view last had
            // them.
            if (neXPlayerService != null) {
                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    // highlight the selected track
                    if (track.getId() == neXPlayerService.TRACK_ID) {
                        // The matching row gets the theme palette and visualizer only while the
                        // service's player object exists.
                        if (neXPlayerService.NeXPlayer != null) {
                            setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                        }
                    } else {
                        // Rows that are not playing go back to white and drop any visualizer,
                        // because a reused view may still carry another track's highlight.
                        viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
                        if (viewHolder.playerIndicator.isLinked()) {
                            viewHolder.playerIndicator.release();
                        }
                        viewHolder.playerIndicator.setVisibility(View.GONE);
                    }
                }
            }

            Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), track.getAlbumId());

            ImageLoader.getInstance().displayImage(artUri.toString(), viewHolder.songAlbumArt, options);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clears the art and releases the visualizer before the view is reused, so the next row
        // bound to it does not show the old track's image or animation.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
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
        // The track's media id serves as the row id.
        return tracks.get(position).getId();
    }

    /**
     * getItemPosition() - Helper method.
     *
     * @param itemId Media ID of the track we want to the find the position for.
     *
     * @return       The RecyclerView list position for the track being searched.
     */
    public int getItemPosition(long itemId) {
        for (int i = 0; i < getItemCount(); i++) {
            if (tracks.get(i).getId() == itemId) {
                return i;
            }
        }
        // When no track has the id the result is 0, which is also what a match on the first row
        // returns, so callers cannot tell the two cases apart.
        return 0;
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Row holder that acts as its own click, long-click and selection-change listener.
     */
    private class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener, MultiSelector.OnSelectionChangedListener {

        final RelativeLayout container;
        final ImageView songAlbumArt;
        final TextView songTitle, songArtist, songAlbum, songDuration;
        final ImageView more;
        final VisualizerView playerIndicator;

        ViewHolder(View itemView) {
            super(itemView, multiSelector);
            container = itemView.findViewById(R.id.trackContainer);
            songAlbumArt = itemView.findViewById(R.id.songAlbumArt);
            songTitle = itemView.findViewById(R.id.songTitle);
            songArtist = itemView.findViewById(R.id.songArtist);
            songAlbum = itemView.findViewById(R.id.songAlbum);
            songDuration = itemView.findViewById(R.id.songDuration);
            more = itemView.findViewById(R.id.more);
            playerIndicator = itemView.findViewById(R.id.playingIndicator);

            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
            // Each new holder registers itself with the selector; the title it sets depends only
            // on the count it is given.
            multiSelector.setSelectionChangeListner(this);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because the row may have moved since
                    // binding; NO_POSITION means the row is no longer bound, so the click is
                    // ignored.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Track track = tracks.get(getBindingAdapterPosition());
                    openPopupMenu(v, track);
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // If tapSelection returns false, the tap did not change a selection, so the whole list
            // plays from this track's id, shuffled when the saved shuffle preference (default
            // false) is on.
            if (!multiSelector.tapSelection(this)) {
                Log.e("AdapterPosition", String.valueOf(getBindingAdapterPosition()));
                NeX.selectAndPlayTrackListWithTrack(activity, neXPlayerService, tracks,
                        tracks.get(getBindingAdapterPosition()).getId(), prefs.getBoolean("shuffle", false));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The action mode is started before the selection, because onSelectionChanged writes
            // its title into multiSelectorCallback.actionMode; returning true consumes the long
            // press.
            activity.startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(this, true);
            return true;
        }

        @Override
        public void onSelectionChanged(int itemCount) {
            // For example, a count of 1 gives "1 Track Selected", 3 gives "3 Tracks Selected" and
            // 0 gives "Select Track".
            if (itemCount > 0) {
                if (itemCount == 1) {
                    multiSelectorCallback.actionMode.setTitle(itemCount + " Track Selected");
                } else {
                    multiSelectorCallback.actionMode.setTitle(itemCount + " Tracks Selected");
                }
            } else {
                multiSelectorCallback.actionMode.setTitle("Select Track");
            }
        }
    }

    private void openPopupMenu(View v, final Track track) {
        PopupMenu popup =  new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.track_more_menu);

        // The shared menu's add entry is relabelled here, and its handler below removes the track
        // from this playlist instead.
        popup.getMenu().findItem(R.id.actionAdd).setTitle("Remove From Playlist");

        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each item id is tested separately; resource ids are distinct, so one
                        // branch runs per click.
                        if (menuItem.getItemId() == R.id.actionPlay) {
                            NeX.selectAndPlayTrackListWithTrack(activity, neXPlayerService, tracks, track.getId(),  prefs.getBoolean("shuffle", false));
                        }

                        if (menuItem.getItemId() == R.id.actionPlayNext) {
                            NeX.playTrackNext(activity, neXPlayerService, track);
                        }

                        if (menuItem.getItemId() == R.id.actionAddToQueue) {
                            NeX.addTrackToQueue(activity, neXPlayerService, track);
                        }

                        if (menuItem.getItemId() == R.id.actionAdd) {
                            // Deletes the track from the stored playlist first, then from the
                            // in-memory list, then refreshes every row and passes the new size to
                            // the activity.
                            NeX.deletePlaylistTrack(activity, track.getId(), activity.playlistId);
                            Toast.makeText(activity, "\"" + track.getTitle() + "\" has been removed to from playlist", Toast.LENGTH_SHORT).show();
                            tracks.remove(track);
                            notifyDataSetChanged();
                            activity.setTracksCount(tracks.size());
                        }

                        if (menuItem.getItemId() == R.id.actionGoToAlbum) {
                            NeX.goToAlbum(activity, track);
                        }

                        if (menuItem.getItemId() == R.id.actionGoToArtist) {
                            NeX.goToArtist(activity, track);
                        }

                        if (menuItem.getItemId() == R.id.actionDetails) {
                            NeX.openTrackDetailsDialog(activity, track);
                        }

                        if (menuItem.getItemId() == R.id.actionSend) {
                            NeX.shareTrack(activity, track.getPath());
                        }

                        if (menuItem.getItemId() == R.id.actionRingtone) {
                            NeX.setAsRingtone(activity, track);
                        }

                        if (menuItem.getItemId() == R.id.actionDelete) {
                            // Permanent deletion waits for confirmation; Yes passes the activity
                            // to NeX.deleteTrack both as the context and as the fourth argument.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyAlertDialog3));
                            builder.setTitle("Delete '" + track.getTitle() + "'?")
                                    .setMessage("Are you sure you want to permanently delete this track?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            NeX.deleteTrack(activity, neXPlayerService, track, activity);
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        // Returning false reports the menu click as not handled.
                        return false;
                    }
                });
        popup.show();
    }

    /**
     * The title uses themeColor1 unless it equals the accent colour; it then uses themeColor2
     * unless that equals white, and if both are defaults it keeps themeColor1. The visualizer uses
     * themeColor3 unless it is the visualizer default, which is replaced by the dark accent.
     */
    private void setActiveTrackPalette(ViewHolder holder, Track track, Visualizer visualizer) {
        if (track.getThemeColor1() != ContextCompat.getColor(activity, R.color.colorAccent)) {
            holder.songTitle.setTextColor(track.getThemeColor1());
        } else {
            if (track.getThemeColor2() != ContextCompat.getColor(activity, R.color.white)) {
                holder.songTitle.setTextColor(track.getThemeColor2());
            } else {
                holder.songTitle.setTextColor(track.getThemeColor1());
            }
        }

        if (track.getThemeColor3() != ContextCompat.getColor(activity, R.color.visualizer_default)) {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, ContextCompat.getColor(activity, R.color.colorAccentDark), visualizer);
        }
    }

    // updateTrack() - Helper method to update tracks that have changed.
    public void updateTrack(int position, Track updatedTrack) {
        // Copies title, album, artist, their ids and the three theme colours onto the stored
        // track, leaving id, path and duration unchanged; nothing is notified, so the row redraws
        // only when the caller notifies or it is bound again.
        Track track = tracks.get(position);
        track.setTitle(updatedTrack.getTitle());
        track.setAlbum(updatedTrack.getAlbum());
        track.setAlbumId(updatedTrack.getAlbumId());
        track.setArtist(updatedTrack.getArtist());
        track.setArtistId(updatedTrack.getArtistId());
        track.setThemeColor1(updatedTrack.getThemeColor1());
        track.setThemeColor2(updatedTrack.getThemeColor2());
        track.setThemeColor3(updatedTrack.getThemeColor3());
    }

    public void removeTrack(Track track) {
        // Removes the track by equality without notifying the view or updating the activity's
        // count.
        tracks.remove(track);
    }

    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        // Stores the service, then marks every row as changed so binding checks again which track
        // to highlight.
        this.neXPlayerService = neXPlayerService;
        for (int i = 0; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }
    }

    public NeXPlayerService getNeXPlayerService() {
        return neXPlayerService;
    }
}
