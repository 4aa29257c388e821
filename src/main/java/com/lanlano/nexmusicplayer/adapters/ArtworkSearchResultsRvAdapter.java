/*
 * Shows a grid of artwork image URLs for the tag editor screen. Each cell is loaded through the
 * ImageLoader singleton, with the default album art shown while loading, for an empty URI and on
 * failure. A tap on a card passes that cell's URL to the listener set through
 * setOnArtworkSelectedListener. The URL list is kept by reference, so the caller's later changes
 * to it are what the adapter reads.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.ActivityEditTags;
import com.lanlano.nexmusicplayer.R;

import java.util.ArrayList;

public class ArtworkSearchResultsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ActivityEditTags activity;
    private final ArrayList<String> artworkUrls;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    /**
     * Optional; while null, taps on a card do nothing.
     */
    private OnArtworkSelectedListener artworkSelectedListener;

    public ArtworkSearchResultsRvAdapter(ActivityEditTags activity, ArrayList<String> artworkUrls) {
        this.activity = activity;
        this.artworkUrls = artworkUrls;
        imageLoader = ImageLoader.getInstance();
        // Initialises the singleton with a default configuration before any bind calls
        // displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        // Unlike the track list, this builder sets no memory or disk cache flags.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .build();
        L.writeLogs(false);
    }

    public void setOnArtworkSelectedListener(OnArtworkSelectedListener artworkSelectedListener) {
        this.artworkSelectedListener = artworkSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artwork_search_results_grid_item, parent, false);
        return new GridViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GridViewHolder) {
            final GridViewHolder viewHolder = (GridViewHolder) holder;
            String artworkUrl = artworkUrls.get(position);
            // Of the four loading callbacks, only completion acts: the ImageView is asked to lay
            // out again so the cell can resize to the loaded bitmap.
            ImageLoader.getInstance().displayImage(artworkUrl, viewHolder.image, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    viewHolder.image.requestLayout();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return artworkUrls.size();
    }

    class GridViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final CardView artworkCard;
        final ImageView image;

        GridViewHolder(View convertView) {
            super(convertView);
            container = convertView.findViewById(R.id.container);
            artworkCard = convertView.findViewById(R.id.artworkCard);
            image = convertView.findViewById(R.id.artwork);

            // The click is set on the card, not on the whole item, so only taps on the artwork
            // select it.
            artworkCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the holder has no bound position, which would otherwise
                    // index the list with -1.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Log.e("artworkCard", "Clicked");
                    if (artworkSelectedListener != null) {
                        String artworkUrl = artworkUrls.get(getBindingAdapterPosition());
                        Log.e("artworkUrl", artworkUrl);
                        artworkSelectedListener.onArtworkSelected(artworkUrl);
                    }
                }
            });

        }
    }

    /**
     * Callback that receives the chosen artwork URL string exactly as it appears in the list.
     */
    public interface OnArtworkSelectedListener {
        void onArtworkSelected(String artworkUrl);
    }
}
