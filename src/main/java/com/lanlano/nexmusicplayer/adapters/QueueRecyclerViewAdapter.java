/*
 * Shows the player's queue as a reorderable list of Track rows, each with title, artist, album,
 * duration and album art, and highlights the row of the playing track with its theme colors and a
 * visualizer indicator. The rows and the player service can share one list object: when the
 * service is running or has loaded saved details, drags and swipe dismissals change `tracks`,
 * assign it to the service's PLAY_LIST, find PLAYLIST_POSITION again by matching TRACK_ID, and
 * save the player parameters. The service reference arrives later through setNeXPlayerService,
 * which rebinds every row. Until it arrives, rows show no highlight and edits change only the
 * local list. A popup menu on each row passes the other actions to NeX helpers.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.ActivityQueue;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.adapters.helpers.ItemTouchHelperAdapter;
import com.lanlano.nexmusicplayer.adapters.helpers.OnStartDragListener;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.util.ArrayList;
import java.util.Collections;

public class QueueRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements  ItemTouchHelperAdapter{

    /**
     * Null until setNeXPlayerService supplies it. Binding, Play Next, dismissal and move check it
     * for null before they read or change the service's queue fields.
     */
    private NeXPlayerService neXPlayerService = null;

    private final ActivityQueue activity;

    /**
     * Not final, because setTracks and Play Next replace it. After a move or dismissal while the
     * service is active, this same object becomes the service's PLAY_LIST, so later edits here
     * also change the service's queue.
     */
    private ArrayList<Track> tracks;
    private final OnStartDragListener mDragStartListener;
    private final SharedPreferences prefs;

    private final DisplayImageOptions options;
    /**
     * Passed to NeX.selectAndPlayTrack as the tag of the caller that started playback.
     */
    private final String className = getClass().getName();


    public QueueRecyclerViewAdapter(ArrayList<Track> tracks, ActivityQueue activity, OnStartDragListener dragStartListener) {
        this.mDragStartListener = dragStartListener;
        this.tracks = tracks;
        this.activity = activity;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Every image request falls back to the default album art while loading, for an empty URI
        // and on failure. Results are cached in memory and on disk, so rebinding a row does not
        // decode the art again.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();
        // Initialises the shared ImageLoader singleton with default settings from the activity
        // each time an adapter is built, then turns the loader's own logging off.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        L.writeLogs(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself, while the
        // layout params still come from the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_track_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolder) {
            final ViewHolder viewHolder = (ViewHolder) holder;

            final Track track = tracks.get(position);
            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());
            viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));


            // A row is highlighted only when the service exists and is either running or has
            // restored saved track details. Without that, no highlight is shown.
            if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                // The active row is found by track id, not by position. Its palette and visualizer
                // are applied only when the player object exists.
                if (track.getId() == neXPlayerService.TRACK_ID) {
                    if (neXPlayerService.NeXPlayer != null) {
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    }
                } else {
                    // A recycled view may have been the active row before, so a non-playing row
                    // resets the title to white and unlinks any visualizer.
                    viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    if(viewHolder.playerIndicator.isLinked()) viewHolder.playerIndicator.release();
                    viewHolder.playerIndicator.setVisibility(View.GONE);
                }
            }

            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            final Uri uri = ContentUris.withAppendedId(sArtworkUri, track.getAlbumId());
            ImageLoader.getInstance().displayImage(uri.toString(), viewHolder.songAlbumArt, options);


            // Pressing the handle starts a drag at once through the listener, with no long press
            // needed. Returning false leaves the event to other handlers.
            viewHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });

            // Replaces the click listener set in the ViewHolder constructor. This one uses the
            // Track captured at bind time instead of the current binding position.
            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NeX.selectAndPlayTrack(activity, neXPlayerService, track, prefs.getBoolean("shuffle", false), className);
                }
            });


            viewHolder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPopupMenu(view, track);
                }
            });

        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if(holder instanceof ViewHolder){
            ViewHolder viewHolder = (ViewHolder) holder;
            // Clears the old bitmap so the reused row does not show the previous track's art while
            // the new image loads.
            viewHolder.songAlbumArt.setImageBitmap(null);
            // Stop Player Indicator.
            if(viewHolder.playerIndicator.isLinked()) viewHolder.playerIndicator.release();
            viewHolder.playerIndicator.setVisibility(View.GONE);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are track ids. onItemDismiss and onItemMove compare them with the service's
        // TRACK_ID to find the playing row.
        Track track = tracks.get(position);
        return track.getId();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    private void openPopupMenu(View view, final Track track){
        // Create a PopupMenu, giving it the clicked view for an anchor
        PopupMenu popup = new PopupMenu(view.getContext() , view);
        // Inflate the menu from xml
        popup.inflate(R.menu.track_more_menu);
        // Add to Queue is removed from the menu because every track listed here is already in the
        // queue.
        popup.getMenu().removeItem(R.id.actionAddToQueue);
        // Setup menu item selection
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Each action is checked with its own if rather than else-if. A menu item has a
                // single id, so only one branch runs.
                if (id == R.id.actionPlay) {
                    // Play Now
                    NeX.selectAndPlayTrack(activity, neXPlayerService, track, prefs.getBoolean("shuffle", false), className);
                }
                // Only applies when the service has a queue. The chosen track trades places with
                // whatever sits right after the playing one, or moves to the end after the playing
                // last one.
                if (id == R.id.actionPlayNext && neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
                    // Play Next
                    if (!(track.getId() == neXPlayerService.TRACK_ID)) {
                        for (int i = 0; i < neXPlayerService.PLAY_LIST.size(); i++) {
                            if (neXPlayerService.PLAY_LIST.get(i).getId() == track.getId()) {
                                // When the playing track is last, the chosen track moves to the
                                // end instead. With [a,b,c,d,e] playing e at 4 and choosing b at
                                // 1, the list becomes [a,c,d,e,b]. e now sits at 3, so the
                                // position drops to 3 and b follows it.
                                if (neXPlayerService.PLAYLIST_POSITION + 1 == neXPlayerService.PLAY_LIST.size()) {
                                    neXPlayerService.PLAY_LIST.add(neXPlayerService.PLAY_LIST.remove(i));
                                    neXPlayerService.PLAYLIST_POSITION--;
                                    break;
                                }
                                // Otherwise the chosen track swaps with the one right after the
                                // playing track. With [a,b,c,d] playing b at 1, choosing d at 3
                                // swaps indices 3 and 2, giving [a,b,d,c].
                                Collections.swap(neXPlayerService.PLAY_LIST,
                                        i,
                                        neXPlayerService.PLAYLIST_POSITION + 1);
                                break;
                            }
                        }
                        neXPlayerService.savePlayerParams();

                        // The adapter takes the service's list object, so the rows show the new
                        // order. notifyDataSetChanged rebinds every row.
                        tracks = neXPlayerService.PLAY_LIST;
                        notifyDataSetChanged();
                        Toast.makeText(activity, "\"" + track.getTitle() + "\" is next in queue", Toast.LENGTH_SHORT).show();
                    } else {
                        // Reached when the chosen track is the one now playing.
                        Toast.makeText(activity, "Track is already first in queue", Toast.LENGTH_SHORT).show();
                    }
                }

                if (id == R.id.actionAdd) {
                    // Add to playlist
                    NeX.addToPlaylistDialog(activity, track);
                }

                if (id == R.id.actionGoToAlbum) {
                    // Go to Album
                    NeX.goToAlbum(activity, track);
                }

                if (id == R.id.actionGoToArtist) {
                    // Go to Artist
                    NeX.goToArtist(activity, track);
                }

                if (id == R.id.actionDetails) {
                    // Details
                    NeX.openTrackDetailsDialog(activity, track);
                }

                if (id == R.id.actionRingtone) {
                    // Set as Ringtone
                    NeX.setAsRingtone(activity, track);
                }

                if (id == R.id.actionDelete) {
                    // Delete Track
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

                if(id == R.id.actionSend){
                    NeX.shareTrack(activity, track.getPath());
                }

                // Returning false reports the item as not consumed. The actions above have already
                // run at this point.
                return false;
            }
        });
        popup.show();
    }

    public void updateTrack(int position, Track updatedTrack) {
        // Copies the edited metadata and theme colors into the Track object already at this
        // position instead of replacing it. Any list sharing that object sees the change. No
        // notify call is made here, so the row redraws only when the caller notifies.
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
        // Removes the first element that Track's equals matches, and does not notify the adapter.
        tracks.remove(track);
    }


    @Override
    public void onItemDismiss(int position) {

        if (neXPlayerService != null) {
            if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {

                // When the dismissed row is the playing track, the player moves on to the next
                // track before the row is removed from the list.
                if (neXPlayerService.TRACK_ID == getItemId(position)) {
                    neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
                }
                tracks.remove(position);
                notifyItemRemoved(position);
                // The service's queue becomes this list object. PLAYLIST_POSITION is then found
                // again by scanning for TRACK_ID. For example, removing index 1 while the playing
                // track sat at 3 moves it to 2. If the id is not found, the position stays as it
                // was.
                neXPlayerService.PLAY_LIST = tracks;
                for (int i = 0; i < getItemCount(); i++) {
                    if (getItemId(i) == neXPlayerService.TRACK_ID) {
                        neXPlayerService.PLAYLIST_POSITION = i;
                    }
                }
                neXPlayerService.savePlayerParams();
            } else {
                // With the service inactive, only the displayed list changes.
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
        // Swaps exactly the two positions given. For example, dragging row 0 onto row 1 while row
        // 0 plays puts the playing track at 1, and the scan below then sets PLAYLIST_POSITION to
        // 1.
        Collections.swap(tracks, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        if (neXPlayerService != null && (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded)) {
            neXPlayerService.PLAY_LIST = tracks;
            for(int i = 0; i < getItemCount(); i++){
                if(getItemId(i) == neXPlayerService.TRACK_ID){
                    neXPlayerService.PLAYLIST_POSITION = i;
                }
            }
            neXPlayerService.savePlayerParams();
        }

        // Returning true tells the touch helper the move was accepted.
        return true;
    }








    // Palettes
    private void setActiveTrackPalette(ViewHolder holder, Track track, Visualizer visualizer){

        // The title uses themeColor1 unless it equals the accent color. Then it uses themeColor2
        // unless that equals white. If both are defaults, it falls back to themeColor1, which is
        // the accent color.
        if(track.getThemeColor1() != ContextCompat.getColor(activity, R.color.colorAccent)){
            holder.songTitle.setTextColor(track.getThemeColor1());
        } else if(track.getThemeColor2() != ContextCompat.getColor(activity, R.color.white)){
            holder.songTitle.setTextColor(track.getThemeColor2());
        } else {
            holder.songTitle.setTextColor(track.getThemeColor1());
        }

        // The visualizer uses themeColor3 unless it is the default visualizer color, in which case
        // it uses the dark accent color.
        if(track.getThemeColor3() != ContextCompat.getColor(activity, R.color.visualizer_default)){
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, ContextCompat.getColor(activity, R.color.colorAccentDark), visualizer);
        }
    }







    // Setters and Getters
    public void setNeXPlayerService(NeXPlayerService neXPlayerService){
        this.neXPlayerService = neXPlayerService;
        // Notifies each row one at a time, so the playing row is rebound and highlighted now that
        // the service is known.
        for(int i = 0; i < getItemCount(); i++){
            notifyItemChanged(i);
        }
    }

    public NeXPlayerService getNeXPlayerService(){
        return neXPlayerService;
    }

    public void setTracks(ArrayList<Track> tracks){
        // Keeps the caller's list object without copying it, so later edits here change that list
        // too.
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
        final ImageView more;
        final VisualizerView playerIndicator;

        ViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.trackContainer);
            dragHandle = itemView.findViewById(R.id.dragHandle);
            songAlbumArt = itemView.findViewById(R.id.songAlbumArt);
            songTitle = itemView.findViewById(R.id.songTitle);
            songArtist = itemView.findViewById(R.id.songArtist);
            songAlbum = itemView.findViewById(R.id.songAlbum);
            songDuration = itemView.findViewById(R.id.songDuration);
            more = itemView.findViewById(R.id.more);

            // This VisualizerView is linked by NeX.setVisualizerWithColor for the active row, and
            // released when the row is bound to another track or recycled.
            playerIndicator = itemView.findViewById(R.id.playingIndicator);


            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Default listener, which onBindViewHolder overrides. It looks up the track by
                    // the current binding position and ignores clicks while the holder has
                    // NO_POSITION, such as just after its item was removed.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    final Track track = tracks.get(getBindingAdapterPosition());
                    NeX.selectAndPlayTrack(activity, neXPlayerService, track, prefs.getBoolean("shuffle", false), className);
                }
            });



            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores the click while the holder is not bound to an adapter position, so
                    // `tracks.get` is never called with NO_POSITION.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Create a PopupMenu, giving it the clicked view for an anchor
                    final Track track = tracks.get(getBindingAdapterPosition());
                    openPopupMenu(view, track);
                }
            });

        }
    }
}
