/*
 * Shows the device's albums in a RecyclerView, either as list rows or as square grid cards, and
 * supplies a fast-scroll bubble letter drawn from the current album sort preference. Binding a row
 * asks the shared Universal Image Loader for the album's MediaStore album-art URI, with a default
 * drawable shown while loading and on failure. Tapping a row serializes the Album to JSON and
 * starts ActivityAlbum. The more button opens a popup whose actions load the album's tracks and
 * pass them, with the player service given through setNeXPlayerService, to NeX helpers. setAlbums
 * swaps the backing list and redraws every row.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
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
import com.lanlano.nexmusicplayer.ActivityAlbum;
import com.lanlano.nexmusicplayer.FragmentAlbums;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Track;

import java.io.File;
import java.util.ArrayList;

public class AlbumsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Backing list. RecyclerView positions index into it directly, and setAlbums replaces it.
     */
    private ArrayList<Album> albums;
    /**
     * Tracks of the album whose popup menu was used last. It is refilled on each menu click and
     * read later by the delete dialog's Yes handler.
     */
    private ArrayList<Track> albumTracks;
    private final Context context;
    /**
     * Stays null until setNeXPlayerService is called. The popup actions pass it on as it is.
     */
    private NeXPlayerService neXPlayerService = null;
    private final FragmentAlbums parentFragment;
    /**
     * Display width in pixels. It is stored in preferences under screen_width, so the display is
     * measured only while that key is unset or 0.
     */
    private int screenWidth = 0;
    private SharedPreferences prefs;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    /**
     * 0 selects the list layout and any other value selects the grid layout. It is fixed for the
     * adapter's life.
     */
    private final int type;

    public AlbumsRecyclerViewAdapter(ArrayList<Album> albums, Context context, FragmentAlbums parentFragment, int type) {

        this.albums = albums;
        this.context = context;
        this.parentFragment = parentFragment;
        this.type = type;

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Whether this directory exists decides below whether the global loader is configured and
        // pre-warmed.
        File cacheDir = StorageUtils.getCacheDirectory(this.context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.imageLoader = ImageLoader.getInstance();
        // The same default art covers loading, an empty URI and a failed load. Images are kept in
        // both memory and disk caches.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        if(!cacheDir.exists()) {
            // Configures the global loader with a 2 MB LRU memory cache and one size per image in
            // memory. Disk copies are capped at 512x512, named by hash code and not limited in
            // total size.
            this.imageLoader.init(new ImageLoaderConfiguration.Builder(this.context)
                    .threadPriority(Thread.MAX_PRIORITY)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .diskCacheExtraOptions(512, 512, null)
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build());

            // Runs after init, so the disk-cache lookups in preLoadImages go to the cache
            // configured just above.
            preLoadImages();
        }

        // Turns off the image library's own logging.
        L.writeLogs(false);

        // 0 is the fallback for a missing key. In that case the width is measured through the host
        // activity's display and saved, and later adapters read the saved value instead.
        if(this.prefs.getInt("screen_width", 0) == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.parentFragment.hostActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.screenWidth = metrics.widthPixels;
            this.prefs.edit().putInt("screen_width", this.screenWidth).apply();
        }
        else {
            this.screenWidth = this.prefs.getInt("screen_width", 0);
        }

    }

    @NonNull
    @Override
    public String getSectionName(int position) {

        // The bubble letter must follow the active sort key, or it will not match the visible
        // order. Any sort option other than name or artist shows no letter. An empty name or
        // artist reads as the appended "#".
        if(this.prefs.getString("albums_sort_option", "sort_by_name").equals("sort_by_name")) {
            // For example, "Abbey Road" gives "A" and "1989" gives "#" because '1' is not a
            // letter.
            char firstChar = (albums.get(position).getName() + "#").charAt(0);
            return Character.isLetter(firstChar) && !Character.isDigit(firstChar) ? String.valueOf(firstChar).toUpperCase() : "#";
        }
        else if(this.prefs.getString("albums_sort_option", "sort_by_name").equals("sort_by_artist")) {
            char firstChar = (albums.get(position).getArtist() + "#").charAt(0);
            return Character.isLetter(firstChar) && !Character.isDigit(firstChar) ? String.valueOf(firstChar).toUpperCase() : "#";
        }
        else {
            return "";
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout depends only on the constructor's type, not on viewType, so every holder made
        // by one adapter is of the same kind.
        if(this.type == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.albums_list_row, parent, false);
            return new ListViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.albums_grid_item, parent, false);
            CardView cv = v.findViewById(R.id.albumArtCv);
            // Sets square cards sized for two per row: half the screen width minus 16 dp. For
            // example, if NeX.dpToPx turns 16 dp into 48 px, a 1080 px screen gives 540 - 48 = 492
            // px cards.
            int size = (this.screenWidth / 2) - NeX.dpToPx(this.context, 16);
            cv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            return new GridViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof ListViewHolder) {

            ListViewHolder vh = (ListViewHolder) holder;
            Album album = albums.get(position);
            vh.albumName.setText(album.getName());
            vh.albumArtist.setText(album.getArtist());
            int trackCount = album.getTracks().size();
            // A count of 1 reads "1 Track". Every other count, including 0, reads as "N Tracks".
            vh.albumTracks.setText(trackCount == 1 ? String.valueOf(trackCount) + " Track" : String.valueOf(trackCount) + " Tracks");

            Uri path = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getAlbumId());

            this.imageLoader.displayImage(path.toString(), vh.albumArt, this.options);

        }

        if(holder instanceof GridViewHolder) {

            GridViewHolder vh = (GridViewHolder) holder;
            Album album = albums.get(position);
            vh.albumName.setText(album.getName());
            vh.albumArtist.setText(album.getArtist());

            Uri path = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getAlbumId());

            this.imageLoader.displayImage(path.toString(), vh.albumArt, this.options);

        }

    }

    /**
     * Clears the art so a reused holder does not show the previous album's image until its new
     * load arrives.
     */
    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        if(holder instanceof ListViewHolder) {
            ListViewHolder vh = (ListViewHolder) holder;
            vh.albumArt.setImageBitmap(null);
        }

        if(holder instanceof GridViewHolder) {
            GridViewHolder vh = (GridViewHolder) holder;
            vh.albumArt.setImageBitmap(null);
        }

        super.onViewRecycled(holder);
    }

    /**
     * Walks every album and starts a background load for each art URI not yet found in the disk
     * cache, so later binds can be served from cache.
     */
    private void preLoadImages() {

        for(Album album : this.albums) {

            String path = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getAlbumId()).toString();

            if(DiskCacheUtils.findInCache(path, ImageLoader.getInstance().getDiskCache()) == null) {
                loadImage(path);
            }

        }

    }

    private void loadImage(String path) {

        // Loads at 120x120 with no target view, only to fill the caches. The returned bitmap is
        // ignored.
        ImageLoader.getInstance().loadImage(path, new ImageSize(120, 120), this.options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load is requested again for the same path.
                loadImage(path);
            }
        });

    }

    /**
     * Finds the list row's views once and attaches handlers that look up the album from the
     * holder's current adapter position.
     */
    class ListViewHolder extends RecyclerView.ViewHolder {

        final RelativeLayout container;
        final ImageView albumArt;
        final TextView albumName;
        final TextView albumArtist;
        final TextView albumTracks;
        final ImageView more;

        ListViewHolder(View itemView) {

            super(itemView);

            this.container = itemView.findViewById(R.id.container);
            this.albumArt = itemView.findViewById(R.id.albumArt);
            this.albumName = itemView.findViewById(R.id.albumName);
            this.albumArtist = itemView.findViewById(R.id.albumArtist);
            this.albumTracks = itemView.findViewById(R.id.albumTracks);
            this.more = itemView.findViewById(R.id.more);

            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the position at click time, not at bind time, so the click opens the
                    // album now at that row. It returns NO_POSITION (-1) while the row is detached
                    // or being rebound, and such a tap is left.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Album album = albums.get(getBindingAdapterPosition());
                    // The album reaches ActivityAlbum as a Gson JSON string under the "album"
                    // extra.
                    String json = new Gson().toJson(album);
                    Intent intent = new Intent(context, ActivityAlbum.class);
                    intent.putExtra("album", json);
                    context.startActivity(intent);
                }

            });

            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Album album = albums.get(getBindingAdapterPosition());
                    openPopupMenu(v, album);
                }

            });

        }

    }

    /**
     * Behaves like ListViewHolder, but over the grid card's views and without a track count.
     */
    class GridViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout container;
        final CardView albumArtCv;
        final ImageView albumArt;
        final TextView albumName;
        final TextView albumArtist;
        final ImageView more;

        GridViewHolder(View itemView) {

            super(itemView);

            this.container = itemView.findViewById(R.id.container);
            this.albumArtCv = itemView.findViewById(R.id.albumArtCv);
            this.albumArt = itemView.findViewById(R.id.albumArt);
            this.albumName = itemView.findViewById(R.id.albumName);
            this.albumArtist = itemView.findViewById(R.id.albumArtist);
            this.more = itemView.findViewById(R.id.more);

            container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Album album = albums.get(getBindingAdapterPosition());
                    String json = new Gson().toJson(album);
                    Intent intent = new Intent(context, ActivityAlbum.class);
                    intent.putExtra("album", json);
                    context.startActivity(intent);
                }

            });

            more.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Album album = albums.get(getBindingAdapterPosition());
                    openPopupMenu(v, album);
                }

            });

        }

    }

    /**
     * Shows the album's action menu anchored on the tapped button. The album is captured, and its
     * tracks are reloaded from NeX on every menu click.
     */
    private void openPopupMenu(View v, Album album) {

        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.album_more_menu);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Stored in the field so the delete confirmation, which runs later, acts on this
                // same list.
                albumTracks = NeX.getTracksForAlbum(context, album);

                int itemId = item.getItemId();

                if (itemId == R.id.actionPlay) {
                    NeX.selectAndPlayTrackList(context, neXPlayerService, albumTracks, false);
                }

                if (itemId == R.id.actionShufflePlay) {
                    NeX.selectAndPlayTrackList(context, neXPlayerService, albumTracks, true);
                }

                if (itemId == R.id.actionAddToQueue) {
                    NeX.addTrackListToQueue(context, neXPlayerService, albumTracks);
                }

                if (itemId == R.id.actionAdd) {
                    NeX.addToPlaylistDialog(context, albumTracks, "Album");
                }

                if (itemId == R.id.actionGoToArtist) {
                    // Uses the album's first track to find its artist.
                    NeX.goToArtist(context, albumTracks.get(0));
                }

                if (itemId == R.id.actionDetails) {
                    NeX.openAlbumDetailsDialog(context, album);
                }

                if (itemId == R.id.actionSend) {
                    NeX.shareTracks(context, albumTracks);
                }

                if (itemId == R.id.actionDelete) {

                    // Deletion runs only after the user confirms in a themed dialog. No just
                    // dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialog3));
                    builder.setTitle("Delete '" + album.getName() + "'?")
                            .setMessage("Are you sure you want to permanently delete this album?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    NeX.deleteTracks(parentFragment, neXPlayerService, albumTracks, parentFragment, "album");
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

                // Returns false, reporting the item as not consumed. The chosen action has already
                // run above.
                return false;
            }

        });

        popupMenu.show();

    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        this.neXPlayerService = neXPlayerService;
    }

    /**
     * Replaces the whole list and redraws every row, so positions and fast-scroll letters follow
     * the new data.
     */
    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }

}
