/*
 * Shows the device's playlists in a RecyclerView as one header row followed by one row per entry
 * of the playlists list, so every adapter position past 0 maps to list index position minus one.
 * Rows load album art through the Universal Image Loader singleton configured in the constructor.
 * Row taps open a playlist screen, long presses start a multi-select action mode, and a per-row
 * popup menu plays, queues, renames or deletes the playlist through NeX helpers and the player
 * service given by setNeXPlayerService. The header's create button opens a dialog that creates a
 * playlist and then rebuilds the whole list from MediaStore.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.annotation.SuppressLint;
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
import com.lanlano.nexmusicplayer.ActivityPlaylists;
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

public class PlaylistsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Backing list for all rows after the header; it is public, and it is replaced or rebuilt by
     * setPlaylists and createPlaylist.
     */
    public ArrayList<Playlist> playlists;
    /**
     * Null until setNeXPlayerService is called; the popup menu's play and queue actions pass this
     * field on as it stands at click time.
     */
    private NeXPlayerService neXPlayerService = null;
    private final ActivityPlaylists activity;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    private final DisplayImageOptions options;
    private final SharedPreferences prefs;
    /**
     * Holds whichever row holder onBindViewHolder bound most recently.
     */
    private ViewHolder viewHolder;

    public PlaylistsRecyclerViewAdapter(ArrayList<Playlist> playlists, ActivityPlaylists activity,
                                        MultiSelector multiSelector,
                                        ModalMultiSelectorCallback multiSelectorCallback) {

        if(this.playlists!=null)
            this.playlists.clear();
        // The caller's list is kept by reference, so later changes made here are visible through
        // the caller's reference too.
        this.playlists = playlists;
        this.activity = activity;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // The same default playlist art is shown while an image loads, for an empty URI and when
        // loading fails, so a playlist without art still gets an image.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_playlist_art)
                .showImageForEmptyUri(R.drawable.default_playlist_art)
                .showImageOnFail(R.drawable.default_playlist_art)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(activity);
        // Initialises the process-wide ImageLoader singleton with the default configuration before
        // any row calls displayImage.
        ImageLoader.getInstance().init(config);
        // Turns off the image loader library's own logging.
        L.writeLogs(false);


    }
    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View root;

        // View type 0 is the header and 1 is a playlist row, matching getItemViewType; any other
        // type returns null.
        if(viewType==0){
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlists_list_header,
                    parent,false);
            return new HeaderViewHolder(root);
        }
        else if(viewType==1){
            root = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlists_list_row,
                    parent,false);
            return new ViewHolder(root);
        }

        return null;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        if(holder instanceof HeaderViewHolder){

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Item count minus the header equals playlists.size(); for example 1 gives "1
            // Playlist" and 4 gives "4 Playlists".
            int playlistsCount = getItemCount() - 1;
            headerViewHolder.totalPlaylists.setText(playlistsCount==1 ?
            playlistsCount + " Playlist" : playlistsCount + " Playlists");

        }

        if(holder instanceof ViewHolder){

            viewHolder = (ViewHolder) holder;

            // Position 1 is the first playlist, so the list index is position minus one.
            final Playlist playlist = playlists.get(position-1);

            viewHolder.playlistName.setText(playlist.getName());
            viewHolder.playlistTracks.setText(playlist.getTracksCount() == 1 ?
                    playlist.getTracksCount() + " Track" : playlist.getTracksCount() + " Tracks");

            // Builds the MediaStore album-art URI from the playlist's art id; for a playlist built
            // with no tracks the id is -1, and the default art set in the options covers a failed
            // load.
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    playlist.getArtId());

            ImageLoader.getInstance().displayImage(uri.toString(),viewHolder.playlistArt,options);

        }

    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Clears the old bitmap so a reused row does not show the previous playlist's art while
        // the new image loads.
        if(holder instanceof ViewHolder){
            ((ViewHolder) holder).playlistArt.setImageBitmap(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public long getItemId(int position) {

        // The header gets id 0; every other position reports the playlist's MediaStore id.
        if(position==0)
            return 0;
        else
            return playlists.get(position-1).getId();

    }

    // Adapter positions are offset by one because position 0 is the header.
    private int getItemPosition(long id){

        // Linear search by id; for example a match at list index 2 returns adapter position 3, and
        // no match returns 0, the header's position.
        for(int i =0; i < playlists.size() ; i++){

            if(playlists.get(i).getId()==id){
                return i+1;
            }

        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so an empty list still shows the header with "0
        // Playlists".
        return playlists.size() + 1;
    }

    private void openPopupMenu(View v, final Playlist playlist){

        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.playlist_more_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Fetched when a menu item is clicked; a null result is taken to mean the playlist
                // has no tracks and each play or queue action then shows a toast instead.
                ArrayList<Track> playlistTracksList =
                        NeX.getTracksForPlaylist(activity,playlist);


                int id = item.getItemId();
                if(id==R.id.actionPlay){
                    if(playlistTracksList!=null) {
                        // Playback order follows the "shuffle" preference, which is false when
                        // never set.
                        NeX.selectAndPlayTrackList(activity,neXPlayerService, NeX.getTracksForPlaylist(activity,playlist),
                                prefs.getBoolean("shuffle",false));
                    }
                    else{
                        Toast.makeText(activity,"No tracks available in the playlist",
                                Toast.LENGTH_SHORT).show();
                    }
                }

                if(id==R.id.actionPlayNext){
                    if(playlistTracksList!=null) {
                        NeX.playTrackListNext(activity,neXPlayerService, NeX.getTracksForPlaylist(activity,playlist));
                    }
                    else{
                        Toast.makeText(activity,"No tracks available in the playlist", Toast.LENGTH_SHORT).show();
                    }
                }

                if(id==R.id.actionAddToQueue){
                    if(playlistTracksList!=null) {
                        NeX.addTrackListToQueue(activity,neXPlayerService, NeX.getTracksForPlaylist(activity,playlist));
                    }
                    else{
                        Toast.makeText(activity,"No tracks available in the playlist", Toast.LENGTH_SHORT).show();
                    }
                }

                if(id==R.id.actionRename){
                    // Looks up the playlist's current adapter position by id rather than using a
                    // position captured earlier, so the rename updates the row where the playlist
                    // now sits.
                    renamePlaylist(playlist,getItemPosition(playlist.getId()));
                }

                if(id==R.id.actionDelete){
                    // Deletion is only done after the user confirms with Yes; No just dismisses
                    // the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(activity,R.style.MyAlertDialog3));
                    builder.setTitle("Delete " + playlist.getName() + " ?")
                            .setMessage("Are you sure you want to delete this playlist?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Removes the playlist from MediaStore first, then from the
                                    // in-memory list, and notifyDataSetChanged rebinds every row
                                    // so the header count also drops.
                                    NeX.deletePlaylist(activity.getContentResolver(),playlist.getId());
                                    playlists.remove(playlist);
                                    notifyDataSetChanged();
                                    Toast.makeText(activity,"Playlist Deleted",Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                }
                // Returning false reports the menu item click as not consumed.
                return false;
            }
        });

        popup.show();
    }

    private void createPlaylist(){
        // Inflated with a null parent because the view becomes the dialog's content.
        @SuppressLint("InflateParams") final View dialogLayout = View.inflate(activity,R.layout.dialog_create_playlist,null);
        final EditText input = dialogLayout.findViewById(R.id.playlistName);
        final TextView cancel = dialogLayout.findViewById(R.id.cancel);final TextView create = dialogLayout.findViewById(R.id.create);

        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.MyAlertDialog3))
                .setView(dialogLayout).create();

        dialog.show();

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String playlistName = input.getText().toString();

                // An empty name is rejected with a toast and the dialog stays open.
                if(!playlistName.isEmpty()){
                    // A false result from createPlaylist is reported as a duplicate name.
                    if(NeX.createPlaylist(activity,playlistName)){
                        // An id of -1 for the new name counts as a failed creation; only on
                        // success is the dialog dismissed and the list rebuilt.
                        if(NeX.getPlaylistId(activity.getContentResolver(),playlistName)!=-1){
                            dialog.dismiss();

                            Cursor playlistCursor = NeX.getPlaylists(activity.getContentResolver());
                            // The list is emptied and refilled from every playlist the cursor
                            // returns, not just the new one, so positions and counts match
                            // MediaStore afterwards.
                            playlists.clear();
                            // Moving to -1 makes the first moveToNext land on row 0 even if the
                            // cursor was already advanced.
                            playlistCursor.moveToPosition(-1);
                            while(playlistCursor.moveToNext()){
                                Playlist playlist = new Playlist();
                                long playlistId = playlistCursor.getLong(playlistCursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Playlists._ID));

                                // Queries the playlist's members ordered by play order; the member
                                // count becomes the track count and the first member supplies the
                                // art.
                                Cursor trackCursor = activity.getContentResolver().query(
                                        MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                                        null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                                int playlistTracks = trackCursor.getCount();
                                long playlistArtId;
                                // With at least one track, the first member's audio id is looked
                                // up in the media table to get its album id, which the row uses as
                                // its art id.
                                if(playlistTracks>0){
                                    trackCursor.moveToFirst();
                                    long playlistTrackId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow
                                            (MediaStore.Audio.Playlists.Members.AUDIO_ID));
                                    Cursor albumCursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                            null, MediaStore.Audio.Media._ID + " = " + playlistTrackId, null, null);
                                    albumCursor.moveToFirst();
                                    playlistArtId = albumCursor.getLong(albumCursor.getColumnIndexOrThrow
                                            (MediaStore.Audio.Media.ALBUM_ID));
                                    albumCursor.close();
                                }
                                else{
                                    // A playlist with no members gets art id -1.
                                    playlistArtId = -1;
                                }
                                trackCursor.close();

                                String name = playlistCursor.getString(playlistCursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Playlists.NAME));

                                // DATE_ADDED is in seconds since the epoch, and Date(long) reads
                                // milliseconds.
                                long milli = playlistCursor.getLong(playlistCursor.getColumnIndexOrThrow
                                        (MediaStore.Audio.Playlists.DATE_ADDED)) * 1000;
                                Date dateAdded = new Date(milli);

                                playlist.setId(playlistId);
                                playlist.setName(name);
                                playlist.setTracksCount(playlistTracks);
                                playlist.setDateCreated(dateAdded);
                                playlist.setArtId(playlistArtId);

                                // addPlaylist appends without notifying, so the single
                                // notifyDataSetChanged after the loop refreshes all rows at once.
                                addPlaylist(playlist);
                            }
                            notifyDataSetChanged();
                            Toast.makeText(activity,"Created Playlist - \"" + playlistName + "\"",Toast.LENGTH_SHORT).show();

                        }
                        else{
                            Toast.makeText(activity,"Failed to create playlist",Toast.LENGTH_SHORT).show();
                        }

                    }
                    else{
                        Toast.makeText(activity,"A playlist with this name already exists.",Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(activity,"Name cannot be empty",Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    private void renamePlaylist(final Playlist playlist, final int position){
        // Reuses the create-playlist layout; title, prefilled text and the create button's label
        // are changed below to make it a rename dialog.
        @SuppressLint("InflateParams") final View dialogLayout = View.inflate(activity,R.layout.dialog_create_playlist,null);
        final TextView title = dialogLayout.findViewById(R.id.title);
        final EditText input = dialogLayout.findViewById(R.id.playlistName);
        final TextView cancel = dialogLayout.findViewById(R.id.cancel);final TextView rename = dialogLayout.findViewById(R.id.create);

        title.setText("Rename Playlist");
        input.setText(playlist.getName());
        rename.setText("Rename");
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity,R.style.MyAlertDialog3))
                .setView(dialogLayout).create();

        dialog.show();

        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String playlistName = input.getText().toString();

                // As with creation, an empty name only shows a toast and keeps the dialog open;
                // any non-empty name, including the unchanged one, is written.
                if(!playlistName.isEmpty()){
                    NeX.renamePlaylist(activity,playlist.getId(),playlistName);
                    // The position passed in is an adapter position, so updatePlaylistName
                    // converts it back to a list index.
                    updatePlaylistName(playlistName,position);
                    dialog.dismiss();
                }
                else{
                    Toast.makeText(activity,"Name cannot be empty",Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void updatePlaylistName(String name, int position){

        // Adapter position minus one gives the list index; notifyItemChanged rebinds only that
        // row, so the header and other rows are not redrawn.
        playlists.get(position-1).setName(name);
        notifyItemChanged(position);

    }

    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        // Logged at error level so the message shows under the "NeXPlayer" tag whatever the log
        // filter.
        this.neXPlayerService = neXPlayerService;
        Log.e("NeXPlayer","NeX Service set");
    }

    public void addPlaylist(Playlist playlist){
        // Only appends; no change notification is sent, so callers trigger the refresh themselves.
        playlists.add(playlist);
    }

    public void setPlaylists(ArrayList<Playlist> playlists){
        // The previously held list is emptied before the field points at the new one, so anyone
        // still holding the old list sees it empty; no change notification is sent here.
        this.playlists.clear();
        this.playlists = playlists;
    }

    public ArrayList<Playlist> getPlaylists(){
        return this.playlists;
    }

    @Override
    public int getItemViewType(int position) {

        // Only position 0 is the header; every other position is a playlist row.
        if(position==0)
            return 0;
        else
            return 1;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder{

        final TextView totalPlaylists;
        final LinearLayout createPlaylist;

        HeaderViewHolder(View itemView) {
            super(itemView);

            totalPlaylists = itemView.findViewById(R.id.totalPlaylists);
            createPlaylist = itemView.findViewById(R.id.createPlaylist);

            // The header's create area is the only way this adapter starts createPlaylist.
            createPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPlaylist();
                }
            });


        }
    }

    /**
     * Playlist row holder; it acts as its own click, long-click and selection-change listener, and
     * SwappingHolder with the shared multiSelector ties it into multi-select.
     */
    public class ViewHolder extends SwappingHolder implements View.OnClickListener,View.OnLongClickListener,
            MultiSelector.OnSelectionChangedListener {

        final RelativeLayout container;
        final ImageView playlistArt;
        final TextView playlistName;
        final TextView playlistTracks;
        final ImageView more;



        ViewHolder(View itemView) {
            super(itemView, multiSelector);

            container = itemView.findViewById(R.id.playlistContainer);
            playlistArt = itemView.findViewById(R.id.playlistArt);
            playlistName = itemView.findViewById(R.id.playlistName);
            playlistTracks = itemView.findViewById(R.id.playlistTracks);
            more = itemView.findViewById(R.id.more);

            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
            // Each new row holder passes itself to the shared selector as the listener for
            // selection count changes.
            multiSelector.setSelectionChangeListner(this);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder without a bound position, such as one being removed, ignores the
                    // tap instead of indexing the list.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;

                    // Adapter position minus one for the header gives the list index.
                    final Playlist playlist = playlists.get(getBindingAdapterPosition() - 1);
                    openPopupMenu(v,playlist);

                }
            });

        }

        @Override
        public void onClick(View v) {
            if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The tap goes to the selector first; only when tapSelection returns false does it
            // open the playlist screen.
            if(!multiSelector.tapSelection(this)){
                Log.e("AdapterPosition", String.valueOf(getBindingAdapterPosition()));
                final Playlist playlist = playlists.get(getBindingAdapterPosition() - 1);

                Intent intent = new Intent(v.getContext(), ActivityPlaylist.class);
                // The playlist screen receives the id, name and track count as extras under these
                // keys.
                intent.putExtra("playlistId",playlist.getId());
                intent.putExtra("playlistName",playlist.getName());
                intent.putExtra("playlistTracksCount",playlist.getTracksCount());
                activity.startActivity(intent);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The action mode is started before the row is marked selected, so this first
            // selection is counted inside the new mode.
            activity.startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(this,true);
            // Returning true consumes the long press so no ordinary click follows it.
            return true;
        }

        @Override
        public void onSelectionChanged(int selectedItemCount) {


            // The title reads from the callback's actionMode: 1 gives "1 Playlist Selected", 3
            // gives "3 Playlists Selected", and 0 gives "Select Playlist".
            if(selectedItemCount>0){
                if(selectedItemCount==1)
                    multiSelectorCallback.actionMode.setTitle(selectedItemCount + " Playlist Selected");
                else
                    multiSelectorCallback.actionMode.setTitle(selectedItemCount + " Playlists Selected");
            }
            else{
                multiSelectorCallback.actionMode.setTitle("Select Playlist");
            }

        }



    }
}
