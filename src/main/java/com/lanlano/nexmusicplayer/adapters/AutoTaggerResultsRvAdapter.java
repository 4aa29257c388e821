/*
 * Lists candidate track matches from the auto tagger, each row showing its artwork, title, artist
 * and album. Artwork comes through the ImageLoader singleton, with the default album art used
 * while loading, for an empty URL and on failure. A tap on a row's container hands that row's
 * AutoTaggerTrack to the listener set through setOnTrackSelectedListener. The tracks list is held
 * by reference and read on each bind and each click.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.models.AutoTaggerTrack;

import java.util.ArrayList;

public class AutoTaggerResultsRvAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * In the code shown, the context is used only to build the ImageLoader configuration.
     */
    private final Context context;
    private final ArrayList<AutoTaggerTrack> tracks;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions options;
    /**
     * Optional; when null, row taps are ignored.
     */
    private OnTrackSelectedListener onTrackSelectedListener;

    public AutoTaggerResultsRvAdapter(Context context, ArrayList<AutoTaggerTrack> tracks) {
        this.context = context;
        this.tracks = tracks;
        imageLoader = ImageLoader.getInstance();
        // The singleton must have a configuration before displayImage runs in onBindViewHolder, so
        // it is initialised here from the given context.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art1)
                .showImageForEmptyUri(R.drawable.default_album_art1)
                .showImageOnFail(R.drawable.default_album_art1)
                .build();
        L.writeLogs(false);
    }

    public void setOnTrackSelectedListener(OnTrackSelectedListener onTrackSelectedListener) {
        this.onTrackSelectedListener = onTrackSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_tagger_result_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            AutoTaggerTrack track = tracks.get(position);
            // A null or empty artwork URL falls back to the default album art through
            // showImageForEmptyUri, as does a failed download.
            ImageLoader.getInstance().displayImage(track.getArtworkUrl(), viewHolder.songAlbumArt, options);
            viewHolder.songTitle.setText(track.getTitle());
            viewHolder.songArtist.setText(track.getArtist());
            viewHolder.songAlbum.setText(track.getAlbum());

        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        final ImageView songAlbumArt;
        final TextView songTitle;
        final TextView songArtist;
        final TextView songAlbum;
        final TextView songGenreYear;

        ViewHolder(View convertView) {
            super(convertView);
            container = convertView.findViewById(R.id.trackContainer);
            songAlbumArt = convertView.findViewById(R.id.songAlbumArt);
            songTitle = convertView.findViewById(R.id.songTitle);
            songArtist = convertView.findViewById(R.id.songArtist);
            songAlbum = convertView.findViewById(R.id.songAlbum);
            songGenreYear = convertView.findViewById(R.id.songGenreYear);

            // The listener is attached to the container view, so a tap anywhere inside it selects
            // the track.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder with no bound position, such as one being removed, ignores the tap
                    // instead of indexing the list with -1.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (onTrackSelectedListener != null) {
                        Log.e("Track", tracks.get(getBindingAdapterPosition()).getTitle());
                        AutoTaggerTrack track = tracks.get(getBindingAdapterPosition());
                        onTrackSelectedListener.onTrackSelected(track);
                    }
                }
            });

        }
    }

    /**
     * Callback that receives the chosen AutoTaggerTrack object from the list, not its position.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(AutoTaggerTrack track);
    }
}
