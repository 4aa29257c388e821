/*
 * Binds an artist's albums to horizontal list items that show the name, year and album art. The
 * art is loaded through the global Universal Image Loader, which the constructor initializes with
 * default settings before any bind. Tapping an item starts ActivityAlbum with that album's id.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanlano.nexmusicplayer.ActivityAlbum;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.models.Album;

import java.util.ArrayList;

public class ArtistAlbumsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Album> albums;
    private final Context context;

    public ArtistAlbumsRecyclerViewAdapter(ArrayList<Album> albums, Context context) {

        this.albums = albums;
        this.context = context;

        ImageLoader imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this.context);
        imageLoader.init(config);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.albums_horizontal_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof ViewHolder) {

            final Album album = this.albums.get(position);
            ViewHolder vh = (ViewHolder) holder;
            vh.albumName.setText(album.getName());
            // A year of 0 shows as "-". Any other year shows as its number, e.g. 1999 as "1999".
            vh.albumYear.setText(String.valueOf(album.getYear() == 0 ? "-" : album.getYear()));

            // Options are rebuilt on every bind. Default art covers loading, an empty URI and
            // failure, and images are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_album_art1)
                    .showImageForEmptyUri(R.drawable.default_album_art1)
                    .showImageOnFail(R.drawable.default_album_art1)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // Uses the same album-art URI string as the albums list for a given album id.
            Uri path = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getAlbumId());

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(path.toString(), vh.albumArt, options);

            // The listener is set again on each bind and captures this position's album, so a
            // recycled item opens the album last bound to it.
            vh.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open Artist's Album Activity Window
                    Intent intent = new Intent(context, ActivityAlbum.class);
                    // Passes only the numeric id under "id", unlike the albums list, which sends
                    // the whole album as JSON under "album".
                    intent.putExtra("id", album.getAlbumId());
                    context.startActivity(intent);
                }
            });

        }

    }

    /**
     * Clears the art so a reused item does not show the previous album's image until its new load
     * arrives.
     */
    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if(holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            vh.albumArt.setImageBitmap(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return this.albums.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout container;
        final ImageView albumArt;
        final TextView albumName;
        final TextView albumYear;

        ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.albumInfoContainer);
            albumArt = itemView.findViewById(R.id.albumArt);
            albumName = itemView.findViewById(R.id.albumName);
            albumYear = itemView.findViewById(R.id.albumYear);
        }

    }

}
