/*
 * Shows the user's playlists in a RecyclerView. Adapter position 0 is a header that counts the
 * playlists and offers to create one, and every position p above 0 shows playlists.get(p - 1).
 * Tapping a row opens ActivityPlaylist, and a long press starts multi-selection through the shared
 * MultiSelector and its action-mode callback. Each row's popup menu runs play, queue, rename and
 * delete actions through NeX helpers, using the player service passed to setNeXPlayerService. The
 * create, rename and delete dialogs write to MediaStore through NeX, then update the in-memory
 * list and notify the adapter. Creating a playlist rebuilds the whole list from MediaStore
 * playlists, their members and album ids.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.ActivityPlaylist;
import com.lanlano.nexmusicplayer.FragmentPlaylists;
import com.lanlano.nexmusicplayer.MainActivity;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Playlist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter with two view types: type 0 for the single header and type 1 for playlist rows, both
 * built over the same playlists list.
 */
public class PlaylistsRecyclerViewAdapter1 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list, indexed one below the adapter position because of the header; getPlaylists
     * hands out this same reference.
     */
    public ArrayList<Playlist> playlists;
    private final FragmentPlaylists parentFragment;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    private final DisplayImageOptions options;
    /**
     * Default shared preferences, read only for the "shuffle" flag when a playlist is played from
     * its menu.
     */
    private final SharedPreferences prefs;
    /**
     * Stays null until setNeXPlayerService is called, and the menu actions pass whatever value it
     * holds at click time.
     */
    private NeXPlayerService neXPlayerService = null;
    /**
     * Set to the most recently bound row holder in onBindViewHolder.
     */
    private ViewHolder viewHolder;

    // Constructor accepting ArrayList of Playlists
    public PlaylistsRecyclerViewAdapter1(ArrayList<Playlist> playlists, FragmentPlaylists parentFragment,
                                         MultiSelector multiSelector, ModalMultiSelectorCallback multiSelectorCallback) {

        // Clear the list of playlists if it contains items
        if (this.playlists != null) {
            this.playlists.clear();
        }

        // Set the variables
        this.playlists = playlists;
        this.parentFragment = parentFragment;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;
        // The fragment must already have a context here, because both the preferences and the
        // image loader configuration are built from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(parentFragment.getContext());

        // Built display image options
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_playlist_art)
                .showImageForEmptyUri(R.drawable.default_playlist_art)
                .showImageOnFail(R.drawable.default_playlist_art)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Initialize image loader for image display
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(parentFragment.getContext());
        // Configures the process-wide ImageLoader singleton with the library's default settings,
        // built from the fragment's context.
        ImageLoader.getInstance().init(config);

        // Turns off the image loader library's internal logging.
        L.writeLogs(false);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Needs to inflate a different layout for the header
        if (viewType == 0) {
            // The header layout holds the playlist count and the create-playlist button wired in
            // HeaderViewHolder.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playlists_list_header, parent, false);

            return new HeaderViewHolder(view);
        } else if (viewType == 1) { // Inflate a different layout for the rest of the list
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playlists_list_row, parent, false);

            return new ViewHolder(view);
        }
        // getItemViewType returns only 0 or 1, so one of the two branches above handles every row
        // the RecyclerView asks for.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Set data for the header View
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            // The header is excluded from the count: with 3 playlists getItemCount is 4,
            // totalItems is 3, and the text reads "3 Playlists"; exactly 1 gives the singular "1
            // Playlist".
            int totalItems = getItemCount() - 1;

            headerViewHolder.totalPlaylists.setText((totalItems == 1) ? totalItems + " Playlist" : totalItems + " Playlists");
        }
        if (viewHolder instanceof ViewHolder) {
            // Row positions start at 1, so position 1 shows playlists.get(0) and position 3 shows
            // playlists.get(2).
            this.viewHolder = (ViewHolder) viewHolder;
            // Set the viewHolder data
            Playlist playlist = playlists.get(position - 1);
            this.viewHolder.playlistName.setText(playlist.getName());
            // Uses the singular "Track" only for a count of exactly 1. The artwork below is looked
            // up in the album-art provider by the playlist's art id, and the placeholder from
            // options is shown while loading, for an empty URI, or on failure.
            this.viewHolder.playlistTracks.setText((playlist.getTracksCount() == 1) ? playlist.getTracksCount() + " Track" : playlist.getTracksCount() + " Tracks");

            // Create URI for the playlist artwork
            Uri coverUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playlist.getArtId());
            // Load the artwork with image loader
            ImageLoader.getInstance().displayImage(coverUri.toString(), this.viewHolder.playlistArt, options);
        }
    }

    // Called when the list is scrolled
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder viewHolder) {
        // Only playlist rows carry artwork, so the header holder is left untouched.
        if (viewHolder instanceof ViewHolder) {
            // Clear the playlistArt ImageView's Bitmap
            ((ViewHolder) viewHolder).playlistArt.setImageBitmap(null);
        }
        // Clearing the bitmap first keeps a reused row from briefly showing the previous
        // playlist's art before the new image loads.
        super.onViewRecycled(viewHolder);
    }

    @Override
    public long getItemId(int position) {
        // If the position is 0 we are returning the header ID which is 0
        if (position == 0) {
            // The header always reports id 0.
            return 0;
        }
        // Rows report their MediaStore playlist id, looked up one index below the position.
        return playlists.get(position - 1).getId();
    }

    // Returns the position of the item in the List
    private int getItemPosition(long playlistId) {

        // Linear scan by id that converts a list index back to an adapter position: a match at
        // index 2 returns 3.
        for (int i = 0; i < playlists.size(); i ++) {

            if (playlists.get(i).getId() == playlistId) {
                // Adding position with 1 because 0 adapter position is reserved for header
                return i + 1;
            }

        }

        // When no playlist has the id, 0 comes back, which is the header's position.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // If the position of the item to be drawn is 0 then we are at our header view
        if (position == 0){
            // Only position 0 is the header view type.
            return 0;
        } else { // For all other positions return 1
            // Every other position is a playlist row.
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // Increasing count by 1 to account for the header view that is at position 0
        return playlists.size() + 1;
    }

    // Method to open the PopupMenu with playlist actions when more icon is clicked
    private void openPopupMenu(View view, Playlist playlist) {
        // The menu is anchored to the tapped "more" icon and built from playlist_more_menu.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.playlist_more_menu);

        // Set the click listener on the PopupMenu
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ArrayList<Track> playlistTracks;

                // The tracks are fetched once so a null result can trigger the "No tracks" toast;
                // the play and queue actions below fetch the tracks again for the actual call.
                playlistTracks = NeX.getTracksForPlaylist(parentFragment.getActivity(), playlist);

                int itemId = item.getItemId();

                // Plays the whole playlist, shuffled when the stored "shuffle" preference is true
                // (false if it was never set).
                if (itemId == R.id.actionPlay) {
                    if (playlistTracks != null) {
                        NeX.selectAndPlayTrackList(parentFragment.getActivity(), neXPlayerService,
                                NeX.getTracksForPlaylist(parentFragment.getActivity(), playlist), prefs.getBoolean("shuffle", false));
                    } else {
                        Toast.makeText(parentFragment.getActivity(), "No tracks available in the playlist", Toast.LENGTH_SHORT).show();
                    }
                }

                // Queues the playlist's tracks to play right after the current track.
                if (itemId == R.id.actionPlayNext) {
                    if (playlistTracks != null) {
                        NeX.playTrackListNext(parentFragment.getActivity(), neXPlayerService, NeX.getTracksForPlaylist(parentFragment.getActivity(), playlist));
                    } else {
                        Toast.makeText(parentFragment.getActivity(), "No tracks available in the playlist", Toast.LENGTH_SHORT).show();
                    }
                }

                // Appends the playlist's tracks to the end of the queue.
                if (itemId == R.id.actionAddToQueue) {
                    if (playlistTracks != null) {
                        NeX.addTrackListToQueue(parentFragment.getActivity(), neXPlayerService, NeX.getTracksForPlaylist(parentFragment.getActivity(), playlist));
                    } else {
                        Toast.makeText(parentFragment.getActivity(), "No tracks available in the playlist", Toast.LENGTH_SHORT).show();
                    }
                }

                if (itemId == R.id.actionRename) {
                    // Passes the adapter position (list index + 1), which updatePlaylistName
                    // converts back to an index.
                    renamePlaylist(playlist, getItemPosition(playlist.getId()));
                }

                if (itemId == R.id.actionDelete) {
                    // Deletion runs only after the user confirms with "Yes" in this dialog; "No"
                    // just dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(parentFragment.getActivity(), R.style.MyAlertDialog3));
                    builder.setTitle("Delete " + playlist.getName() + " ?")
                            .setMessage("Are you sure you want to delete this playlist?").setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The playlist is removed from MediaStore first, then dropped
                                    // from the in-memory list.
                                    NeX.deletePlaylist(parentFragment.getActivity().getContentResolver(), playlist.getId());
                                    playlists.remove(playlist);
                                    // A full refresh is used because every row after the deleted
                                    // one shifts up a position and the header count changes.
                                    notifyDataSetChanged();
                                    Toast.makeText(parentFragment.getActivity(), "Playlist Deleted", Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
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

        // Finally show the PopupMenu
        popupMenu.show();
    }

    // Creates a new playlist
    private void createPlaylist() {
        // The same dialog layout is reused by renamePlaylist with a different title and button
        // label.
        View view = View.inflate(parentFragment.getActivity(), R.layout.dialog_create_playlist, null);
        final EditText input = view.findViewById(R.id.playlistName);
        TextView cancelView = view.findViewById(R.id.cancel);
        TextView createView = view.findViewById(R.id.create);

        // Build an alert dialog from the view
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(parentFragment.getActivity(), R.style.MyAlertDialog3))
                .setView(view)
                .create();

        // Show the dialog
        dialog.show();

        // The listener is set after show() and does not dismiss on validation failures, so the
        // dialog stays open for another try.
        createView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String playlistName = input.getText().toString();

                // Return if playlistName string is empty
                if (playlistName.isEmpty()) {
                    // An empty name is rejected with a toast; whitespace-only names are not
                    // trimmed and so pass this check.
                    Toast.makeText(parentFragment.getActivity(), "Name cannot be empty", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // A false result is reported to the user as a name that already exists.
                    if (NeX.createPlaylist(parentFragment.getActivity(), playlistName)) {
                        // Check if the playlist was created successfully
                        long createdPlaylistId = NeX.getPlaylistId(parentFragment.getActivity().getContentResolver(), playlistName);

                        // The new playlist is looked up by name, and -1 means no playlist id was
                        // found for it.
                        if (createdPlaylistId != -1) {
                            dialog.dismiss();

                            // Query the ContentResolver for updated playlists cursor
                            Cursor playlistsCursor = NeX.getPlaylists(parentFragment.getActivity().getContentResolver());
                            // Clear the current playlists
                            playlists.clear();

                            // Temporary Playlist Object
                            Playlist playlist;
                            // Cursor to query the Artwork
                            Cursor trackCursor;

                            // Fill the updated playlists list
                            playlistsCursor.moveToPosition(-1);
                            // Rebuilds the list from every MediaStore playlist in cursor order, so
                            // the new playlist appears wherever that query places it.
                            while (playlistsCursor.moveToNext()) {
                                // Create a new instance of Playlist class
                                playlist = new Playlist();
                                // Data to send to the Playlist object
                                long id, artId;
                                int tracks;
                                String pName;
                                Date dateCreated;

                                // Fill the data from the Playlist cursor
                                id = playlistsCursor.getLong(playlistsCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                                // fetch the artwork
                                trackCursor = parentFragment.getActivity().getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                                        id), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                                // The track count is the number of member rows in the playlist.
                                tracks = trackCursor.getCount();

                                if (tracks > 0) {
                                    // Move to first track and extract the album Id of the track
                                    trackCursor.moveToFirst();
                                    // The artwork comes from the first member in play order: its
                                    // audio id leads to its album id.
                                    long trackId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                                    // Looks up that audio row in the external media table to read
                                    // its ALBUM_ID.
                                    Cursor albumCursor = parentFragment.getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                            null, MediaStore.Audio.AudioColumns._ID + " = " + trackId, null, null);
                                    albumCursor.moveToFirst();
                                    artId = albumCursor.getLong(albumCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
                                    albumCursor.close();
                                } else {
                                    // If no tracks found in the playlist set artwork Id to -1
                                    artId = -1;
                                }
                                // The members cursor is closed whether or not the playlist had
                                // tracks.
                                trackCursor.close();

                                pName = playlistsCursor.getString(playlistsCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                                // DATE_ADDED is stored in seconds and Date expects milliseconds,
                                // so a value of 60 becomes 60000.
                                dateCreated = new Date(playlistsCursor.getLong(playlistsCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_ADDED)) * 1000);

                                playlist.setArtId(artId);
                                playlist.setId(id);
                                playlist.setName(pName);
                                playlist.setTracksCount(tracks);
                                playlist.setDateCreated(dateCreated);

                                // After the loop, the list holds exactly one entry per row of the
                                // playlists cursor.
                                playlists.add(playlist);
                            }
                            // Notify the Adapter with the updated List of playlists
                            notifyDataSetChanged();
                            // Show Toast on playlist created
                            Toast.makeText(parentFragment.getActivity(), "Created Playlist - " + '"' + playlistName + '"', Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(parentFragment.getActivity(), "Failed to create playlist", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Reached when NeX.createPlaylist returns false; the dialog is left open.
                        Toast.makeText(parentFragment.getActivity(), "A playlist with this name already exists.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Set click listener on the cancel TextView
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // Rename the selected playlist
    private void renamePlaylist(Playlist playlist, int itemPosition) {
        // Reuses the create-playlist dialog layout, relabelled below for renaming.
        View view = View.inflate(parentFragment.getActivity(), R.layout.dialog_create_playlist, null);
        TextView titleView = view.findViewById(R.id.title);
        final EditText input = view.findViewById(R.id.playlistName);
        TextView cancelView = view.findViewById(R.id.cancel);
        TextView renameView = view.findViewById(R.id.create);

        // The title, prefilled name and button text turn the create layout into a rename dialog.
        titleView.setText("Rename Playlist");
        input.setText(playlist.getName());
        renameView.setText("Rename");

        // Build an alert dialog from the view
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(parentFragment.getActivity(), R.style.MyAlertDialog3))
                .setView(view)
                .create();

        // Show the dialog
        dialog.show();

        renameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String playlistName = input.getText().toString();

                // Return if playlistName string is empty
                if (playlistName.isEmpty()) {
                    // An empty name is refused and the dialog stays open. Otherwise the playlist
                    // is renamed in MediaStore, and only the name of the in-memory entry at the
                    // position captured when the dialog opened is changed.
                    Toast.makeText(parentFragment.getActivity(), "Name cannot be empty", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // Rename the playlist
                    NeX.renamePlaylist(parentFragment.getActivity(), playlist.getId(), playlistName);
                    // Update the item in the ArrayList and notify the adapter
                    updatePlaylistName(playlistName, itemPosition);
                    // Dismiss the dialog
                    dialog.dismiss();
                }
            }
        });

        // Set click listener on the cancel TextView
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    // Updates the ArrayList and notifies the Adapter
    private void updatePlaylistName(String newPlaylistName, int position) {
        // Adjust the position to account for the header in the RecyclerView
        position = position - 1;
        // Update the name in the ArrayList
        playlists.get(position).setName(newPlaylistName);
        // Notify the Adapter about the changed item at its adapter position
        notifyItemChanged(position + 1);
    }

    // Sets the NeXService
    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        // Stores the service used by the popup menu's play and queue actions; the log entry marks
        // when it arrives.
        this.neXPlayerService = neXPlayerService;
        Log.e("NeXPlayer", "NeX Service set");
    }

    // inserts a new playlist into the List of playlists
    public void addPlaylist(Playlist playlist) {
        // Appends to the backing list without notifying the adapter, so the caller must trigger a
        // notify call for the row to show.
        playlists.add(playlist);
    }

    // updates existing playlists
    public void setPlaylists(ArrayList<Playlist> playlists) {
        // Empties the current list object before switching to the new one; neither step notifies
        // the adapter.
        this.playlists.clear();
        this.playlists = playlists;
    }

    public ArrayList<Playlist> getPlaylists() {
        // Returns the live backing list, not a copy, so changes made through it show up in the
        // adapter.
        return playlists;
    }

    // Header ViewHolder
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView totalPlaylists;
        final LinearLayout createPlaylist;

        /**
         * The header holder looks up its count text and create button once when it is created.
         */
        HeaderViewHolder(View itemView) {
            super(itemView);
            totalPlaylists = itemView.findViewById(R.id.totalPlaylists);
            createPlaylist = itemView.findViewById(R.id.createPlaylist);

            // Set click listener on createPlaylist LinearLayout
            createPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the create dialog, which refreshes the whole list on success.
                    createPlaylist();
                }
            });
        }

    }

    // ViewHolder
    public class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener, MultiSelector.OnSelectionChangedListener {
        final RelativeLayout container;
        final ImageView playlistArt, more;
        final TextView playlistName;
        final TextView playlistTracks;

        /**
         * Each playlist row holder finds its views once, and the click listeners set here read the
         * row's position at click time.
         */
        ViewHolder(View itemView) {
            // SwappingHolder is given the shared MultiSelector so that selection state can be
            // tracked for this row.
            super(itemView, multiSelector);
            container = itemView.findViewById(R.id.playlistContainer);
            playlistArt = itemView.findViewById(R.id.playlistArt);
            playlistName = itemView.findViewById(R.id.playlistName);
            playlistTracks = itemView.findViewById(R.id.playlistTracks);
            more = itemView.findViewById(R.id.more);

            // Set Click and long click listeners on the current view
            itemView.setOnClickListener(this);
            // Enable long click
            itemView.setLongClickable(true);
            // Long presses start the multi-select action mode through onLongClick.
            itemView.setOnLongClickListener(this);
            // Set multiSelector change listener
            multiSelector.setSelectionChangeListner(this);

            // Set click listener on more ImageView
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores taps while the holder has no bound position, such as during removal
                    // or a pending layout update.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Converts the adapter position to a list index by skipping the header.
                    Playlist playlist = playlists.get(getBindingAdapterPosition() - 1);
                    openPopupMenu(view, playlist);
                }
            });
        }

        @Override
        public void onClick(View view) {
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // When tapSelection returns false the tap is treated as a normal open; otherwise the
            // tap is consumed by the selector.
            if (!multiSelector.tapSelection(this)) {
                Log.e("AdapterPosition", String.valueOf(getBindingAdapterPosition()));
                Playlist playlist = playlists.get(getBindingAdapterPosition() - 1);
                Intent intent = new Intent(view.getContext(), ActivityPlaylist.class);
                // ActivityPlaylist receives the playlist's id, name and track count as extras.
                intent.putExtra("playlistId", playlist.getId());
                intent.putExtra("playlistName", playlist.getName());
                intent.putExtra("playlistTracksCount", playlist.getTracksCount());
                // Start the ActivityPlaylist activity
                parentFragment.startActivity(intent);
            }
        }

        /**
         * Assumes the fragment is hosted by MainActivity, since the activity is cast to it before
         * starting the action mode with the shared callback.
         */
        @Override
        public boolean onLongClick(View view) {
            ((MainActivity) parentFragment.getActivity()).startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(this, true);
            // Returning true consumes the long press, so no click is delivered afterwards.
            return true;
        }

        @Override
        public void onSelectionChanged(int count) {
            // Titles the action mode with the selection count: 1 gives "1 Playlist Selected", 3
            // gives "3 Playlists Selected", and 0 resets it to "Select Playlist".
            if (count > 0) {
                if (count == 1) {
                    multiSelectorCallback.actionMode.setTitle(count + " Playlist Selected");
                } else {
                    multiSelectorCallback.actionMode.setTitle(count + " Playlists Selected");
                }
            } else {
                // Set the title to default
                multiSelectorCallback.actionMode.setTitle("Select Playlist");
            }
        }
    }
}
