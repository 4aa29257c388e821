/*
 * Binds a list of Artist models into list rows or square grid cards for a fast-scroll
 * RecyclerView, with section letters for the scrollbar, album and track counts, and a per-row
 * popup menu whose actions are handed to NeX helpers. Artist pictures come from PNG files already
 * saved under the app's "Files/ArtistImages" directory; otherwise a Spotify artist search by name
 * runs in FetchArtistImage, shows the first match's first image and saves it through
 * NeX.saveArtistImage so later binds read it from storage. Searches need an access token: the
 * constructor reuses the one stored in SharedPreferences while it is unexpired, or else starts
 * GetAccessToken, which stores a new token and expiry and sets isAccessTokenSet. Rows bound before
 * a token is set show a fixed drawable and start no search.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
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
import com.lanlano.nexmusicplayer.ActivityArtist;
import com.lanlano.nexmusicplayer.FragmentArtists;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Artist;
import com.wrapper.spotify.Api;
import com.wrapper.spotify.methods.ArtistSearchRequest;
import com.wrapper.spotify.methods.authentication.ClientCredentialsGrantRequest;
import com.wrapper.spotify.models.ClientCredentials;
import com.wrapper.spotify.models.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter whose layout for every row is fixed by the type passed to the constructor, and whose
 * getSectionName feeds the fast-scroll bubble.
 */
@SuppressWarnings("FieldCanBeLocal")
public class ArtistsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter{

    /**
     * Replaced by setArtists. Click handlers and rowShowsArtist index into whatever list is
     * current at that moment, not the list seen at bind time.
     */
    private ArrayList<Artist> artists;
    private final Context context;
    /**
     * Stays null until setNeXPlayerService is called. The popup menu actions pass whatever value
     * it holds when the item is tapped.
     */
    private NeXPlayerService neXPlayerService=null;

    /**
     * Set to true either in the constructor from a stored token or in
     * GetAccessToken.onPostExecute. loadArtistImage checks it before starting a search, so rows
     * bound earlier keep the fixed drawable until they are bound again.
     */
    private boolean isAccessTokenSet=false;
    /**
     * Width in pixels, measured once and cached in preferences under "screen_width"; only grid
     * rows use it, to size their image cards.
     */
    private int screenWidth=0;

    private final ImageLoader imageLoader;
    /**
     * One option set shared by every display and preload call: default_artist_art1 is shown while
     * loading, for an empty URI and on failure. resetViewBeforeLoading clears a recycled view's
     * old bitmap, and results are cached both in memory and on disk.
     */
    private final DisplayImageOptions options;

    /**
     * 0 selects list rows; any other value selects grid rows. loadArtistImage and FetchArtistImage
     * cast holders by this same value, so it must match the holders that onCreateViewHolder
     * created.
     */
    private final int type;
    private final FragmentArtists parentFragment;
    private final SharedPreferences prefs;
    private final Api spotifyApi;

    /**
     * The order of steps matters: the image loader is configured before preLoadImages uses it, and
     * spotifyApi is built before the token branch either sets a token on it or starts a fetch that
     * sets one later.
     */
    public ArtistsRecyclerViewAdapter(ArrayList<Artist> artists, Context context, FragmentArtists parentFragment, int type){
        this.artists=artists;
        this.context=context;
        this.parentFragment=parentFragment;

        this.type=type;                                                                             // Whether grid or list view

        prefs= PreferenceManager.getDefaultSharedPreferences(context);
        // The loader's cache directory from StorageUtils; whether it exists decides whether the
        // loader is configured here.
        File cacheDir = StorageUtils.getCacheDirectory(context);
        imageLoader=ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_artist_art1)
                .showImageForEmptyUri(R.drawable.default_artist_art1)
                .showImageOnFail(R.drawable.default_artist_art1)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The singleton loader is configured and the preload runs only when the cache directory
        // does not exist yet. When it already exists, this constructor calls neither init nor
        // preLoadImages.
        if(!cacheDir.exists()){
            // Memory cache limit is 2 * 1024 * 1024 = 2,097,152 bytes. Disk entries are resized to
            // at most 512x512 before saving, with no extra processor, and file names come from the
            // hash code of the URI.
            ImageLoaderConfiguration imgLoaderConfig = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.MAX_PRIORITY)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                    .memoryCacheSize(2 * 1024 * 1024)
                    .diskCacheExtraOptions(512, 512, null)
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                    .build();
            imageLoader.init(imgLoaderConfig);
            preLoadImages();
        }
        // Turns off the image library's own logging.
        L.writeLogs(false);

        // Client id and secret are read from string resources. The client is shared by the token
        // request and by every artist search.
        spotifyApi = Api.builder()
                .clientId(context.getResources().getString(R.string.spotify_client_id))
                .clientSecret(context.getResources().getString(R.string.spotify_client_secret))
                .build();

        // The expiry is stored as wall-clock milliseconds. The default of 0 means that on a first
        // run the current time is always later, so a token is fetched.
        long expiry=prefs.getLong("spotify_access_token_expiry",0);                    // Checking if current access token is expired
        if(System.currentTimeMillis() > expiry){                                                    // If so, fetch new access token
            new GetAccessToken().execute();
        }
        else{                                                                                       // If not, set the access token
            // The token branch trusts the stored string as it is; the expiry check above is the
            // only test it gets.
            spotifyApi.setAccessToken(prefs.getString("spotify_access_token",null));
            isAccessTokenSet=true;
        }

        // 0 means no width has been saved yet. The width is measured from the host activity's
        // default display, and later constructions reuse the stored value without measuring again.
        if(prefs.getInt("screen_width",0)==0){                                                      // Load screen width (in pixels)
            DisplayMetrics displayMetrics = new DisplayMetrics();
            parentFragment.hostActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth=displayMetrics.widthPixels;
            prefs.edit().putInt("screen_width",screenWidth).apply();
        }
        else{
            screenWidth=prefs.getInt("screen_width",0);
        }
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // The scrollbar gets letters only under the "sort_by_name" option, which is also the
        // default when nothing is stored. The label is the first character of the name,
        // upper-cased.
        if(prefs.getString("artists_sort_option","sort_by_name").equals("sort_by_name")){           // If artists are sorted by name
            // An empty name reads as the appended "#".
            char c = (artists.get(position).getName() + "#").charAt(0);
            // Examples: "beatles" gives "B"; "2Pac" and "!ndie" give "#"; an empty name gives "#"
            // through the appended character.
            if(Character.isLetter(c) && !Character.isDigit(c))
                return String.valueOf(c).toUpperCase();

            return "#";
        }
        // Other sort orders show an empty label in the scroll bubble.
        return "";                                                                        // Artists aren't sorted by name
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // List rows keep the layout's own sizes.
        if(type==0){                                                                                // List view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_row, parent, false);
            return new ListViewHolder(view);
        }
        else{                                                                                       // Grid view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_grid_item, parent, false);
            CardView imageCv = view.findViewById(R.id.artistImageCv);
            // A square half the screen wide minus 16dp. For example, with a 1080 px screen and
            // NeX.dpToPx returning 44 px for 16dp, each side is 540 - 44 = 496 px.
            int width = (screenWidth/2) - NeX.dpToPx(context,16);                         // Setting desired width
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width,width);  // Setting layout parameter
            imageCv.setLayoutParams(llp);
            return new GridViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The list branch reads album and track sizes directly, without the null checks that the
        // grid branch makes.
        if(viewHolder instanceof ListViewHolder){
            ListViewHolder holder = (ListViewHolder) viewHolder;
            Artist artist = artists.get(position);
            holder.name.setText(artist.getName());
            // With no albums only tracks are shown: 1 track gives "1 Track", 7 give "7 Tracks".
            // With 3 albums and 12 tracks the text is "3 Albums", the bullet_point string, then
            // "12 Tracks".
            if(artist.getAlbums().size()==0){                                                       // If there are no albums for this artist, then display only tracks
                holder.albumsTracks.setText(artist.getTracks().size() > 1 ? artist.getTracks().size() + " Tracks" : artist.getTracks().size() + " Track");
            }
            else{
                holder.albumsTracks.setText(String.format(Locale.getDefault(),"%s %s %s",(artist.getAlbums().size() > 1 ? artist.getAlbums().size() + " Albums" : artist.getAlbums().size() + " Album"),(context.getString(R.string.bullet_point)),(artist.getTracks().size() > 1 ? artist.getTracks().size() + " Tracks" : artist.getTracks().size() + " Track")));
            }
            // Called last, so the image work starts after the text fields are filled.
            loadArtistImage(viewHolder,artist);
        }
        if(viewHolder instanceof GridViewHolder){
            GridViewHolder holder = (GridViewHolder) viewHolder;
            Artist artist = artists.get(position);
            holder.name.setText(artist.getName());

            ArrayList<Album> albums=artist.getAlbums();

            // The grid branch tolerates null lists: null albums fall back to the track text, and
            // null tracks show "0 Tracks".
            if(albums!=null){
                if(artist.getAlbums().size()==0){                                                   // If there are no albums for this artist, then display only tracks
                    holder.albumsTracks.setText(artist.getTracks()!=null ? (artist.getTracks().size() > 1 ? artist.getTracks().size() + " Tracks":artist.getTracks().size() + " Track"): ("0 Tracks"));
                }
                else{
                    holder.albumsTracks.setText(String.format(Locale.getDefault(),"%s %s %s",(artist.getAlbums().size() > 1 ? artist.getAlbums().size() + " Albums" : artist.getAlbums().size() + " Album"),(context.getString(R.string.bullet_point)),(artist.getTracks()!=null ? (artist.getTracks().size() > 1 ? artist.getTracks().size() + " Tracks" : artist.getTracks().size() + " Track") : ("0 Tracks"))));
                }
            }
            else{
                holder.albumsTracks.setText(artist.getTracks()!=null ? (artist.getTracks().size() > 1 ? artist.getTracks().size() + " Tracks":artist.getTracks().size() + " Track"): ("0 Tracks"));
            }

            loadArtistImage(viewHolder,artist);
        }
    }

    /**
     * Warms the image cache for artists whose pictures are already saved. Each saved file's URI is
     * looked up in the disk cache, and only URIs not found there are loaded, so later displayImage
     * calls can be served from cache.
     */
    private void preLoadImages(){
        File cacheDir = context.getExternalFilesDir("Files/ArtistImages");
        for(Artist artist : artists){
            if(NeX.isArtistImageOnSaved(context,artist.getId())){
                // The path scheme "image_<id>.png" in this directory must match the one used in
                // loadArtistImage for the lookups to find the same files.
                File file=new File(cacheDir.getPath()+ File.separator + "image_"+artist.getId()+".png");
                String uri = Uri.fromFile(file).toString();
                File cachedFile = DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());

                if(cachedFile==null){
                    loadImage(uri);
                }
            }
        }
    }

    /**
     * Loads into the cache only, at a 120x120 target size with the shared options. Success and
     * failure need no handling because nothing is shown.
     */
    private void loadImage(final String uri){
        ImageLoader.getInstance().loadImage(uri,new ImageSize(120,120),options, new ImageLoadingListener() {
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
                // Retry when the preload gets cancelled
                loadImage(uri);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count always follows the current list, including after setArtists replaces it.
        return artists.size();
    }

    /**
     * Row holder for list mode. Both click handlers read the position at click time and return on
     * NO_POSITION, which the binding position gives while the row is detached or has been removed.
     */
    class ListViewHolder extends RecyclerView.ViewHolder{
        final RelativeLayout container;
        final ImageView image;
        final TextView name;
        final TextView albumsTracks;
        final ImageView more;

        ListViewHolder(View itemView){
            super(itemView);
            container = itemView.findViewById(R.id.container);
            image = itemView.findViewById(R.id.artistImage);
            name = itemView.findViewById(R.id.artistName);
            albumsTracks = itemView.findViewById(R.id.artistAlbumsTracks);
            more=itemView.findViewById(R.id.more);

            container.setOnClickListener(new View.OnClickListener() {                               // Handling click on the container
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    int i = getBindingAdapterPosition();                                                           // Get position in the binding adapter
                    Artist artistToOpen = artists.get(i);                                        // Get artist at that index
                    // The whole Artist model, including its albums and tracks, is serialized to
                    // JSON and passed as the string extra "artist".
                    String json = new Gson().toJson(artistToOpen);                                 // Convert artist to string
                    Intent intent = new Intent(context, ActivityArtist.class);            // Pass that data to ActivityArtist
                    intent.putExtra("artist",json);
                    context.startActivity(intent);
                }
            });

            more.setOnClickListener(new View.OnClickListener() {                                          // Handling click on the more options
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Artist artist = artists.get(getBindingAdapterPosition());
                    openPopupMenu(v,artist);
                }
            });
        }
    }

    /**
     * Grid mode's holder; it behaves like the list holder. Its image card has already been sized
     * to a square in onCreateViewHolder.
     */
    class GridViewHolder extends RecyclerView.ViewHolder{
        final LinearLayout container;
        final CardView imageCv;
        final ImageView image;
        final TextView name;
        final TextView albumsTracks;
        final ImageView more;

        GridViewHolder(View itemView){
            super(itemView);
            container = itemView.findViewById(R.id.container);
            imageCv =  itemView.findViewById(R.id.artistImageCv);
            image = itemView.findViewById(R.id.artistImage);
            name = itemView.findViewById(R.id.artistName);
            albumsTracks = itemView.findViewById(R.id.artistAlbumsTracks);
            more=itemView.findViewById(R.id.more);

            container.setOnClickListener(new View.OnClickListener() {                               // Handling click on the container
                @Override
                public void onClick(View v) {
                    // Same position guard and JSON hand-off as in list mode.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    int i = getBindingAdapterPosition();                                                           // Get position in the binding adapter
                    Artist artistToOpen = artists.get(i);                                        // Get artist at that index
                    String json = new Gson().toJson(artistToOpen);                                 // Convert artist to string
                    Intent intent = new Intent(context, ActivityArtist.class);            // Pass that data to ActivityArtist
                    intent.putExtra("artist",json);
                    context.startActivity(intent);
                }
            });

            more.setOnClickListener(new View.OnClickListener() {                                          // Handling click on the more options
                @Override
                public void onClick(View v) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Artist artist = artists.get(getBindingAdapterPosition());
                    openPopupMenu(v,artist);
                }
            });
        }
    }

    /**
     * Each item is matched by an independent if, and every action receives the artist captured
     * when the menu opened, not a position looked up later.
     */
    private void openPopupMenu(View v, final Artist artist){
        // This method is called when user taps more options for an artist
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.inflate(R.menu.artist_more_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if(id == R.id.actionPlay){
                    // Play and Shuffle play differ only in the last argument: false for
                    // actionPlay, true for actionShufflePlay.
                    NeX.selectAndPlayTrackList(context, neXPlayerService, artist.getTracks(), false);
                }
                if(id == R.id.actionShufflePlay){
                    NeX.selectAndPlayTrackList(context, neXPlayerService, artist.getTracks(), true);
                }
                if(id == R.id.actionAddToQueue){
                    NeX.addTrackListToQueue(context, neXPlayerService, artist.getTracks());
                }
                if(id == R.id.actionAdd){
                    // The "Artist" label is passed as the source name of the tracks that are
                    // added.
                    NeX.addToPlaylistDialog(context, artist.getTracks(),"Artist");
                }
                if(id == R.id.actionSend){
                    NeX.shareTracks(context, artist.getTracks());
                }
                if(id == R.id.actionDelete){
                    // Deleting asks for confirmation first. Only Yes calls NeX.deleteTracks,
                    // passing the parent fragment in two argument positions and the label
                    // "artist"; No only dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialog3));
                    builder.setTitle("Delete")
                            .setMessage("Are you sure you want to permanently delete all tracks by '" + artist.getName() + "'?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NeX.deleteTracks(parentFragment, neXPlayerService, artist.getTracks(),parentFragment,"artist");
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

                // Returning false tells PopupMenu the click was not consumed, even for the handled
                // items.
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Chooses the image source for one row: the name "<unknown>" always gets the fixed drawable; a
     * saved file is shown from storage; otherwise the fixed drawable is shown and, if a token is
     * set, a search starts.
     */
    private void loadArtistImage(RecyclerView.ViewHolder viewHolder, Artist artist){
        Log.e("loadArtistImage","Called");
        if(!artist.getName().equals("<unknown>")){
            if(NeX.isArtistImageOnSaved(context,artist.getId())){                                         // If art is already on device's storage
                File cacheDir = context.getExternalFilesDir("Files/ArtistImages");                        // Fetch storage directory
                File file=new File(cacheDir.getPath()+ File.separator + "image_"+artist.getId()+".png");
                // The ImageView is picked by casting through type, which must agree with the
                // holder class created for this adapter.
                ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(),type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
            }
            else{                                                                                   // If not on device's storage, download artist image
                // Shown at once so a recycled row does not keep the previous artist's picture
                // while the search runs.
                imageLoader.displayImage("drawable://2131230865",type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
                if(isAccessTokenSet){
                    new FetchArtistImage(viewHolder,artist).execute();
                }
                else{
                    // No search is queued here; the row only gets a search when it is bound again
                    // after the token arrives.
                    Log.e("Spotify API","Access Token isn't set");
                }
            }
        }
        else{
            imageLoader.displayImage("drawable://2131230865",type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
        }
    }

    /**
     * Stored for later menu actions; rows that are already bound are not refreshed.
     */
    public void setNeXPlayerService(NeXPlayerService neXPlayerService){
        this.neXPlayerService=neXPlayerService;
    }
    public void setArtists(ArrayList<Artist> artists){
        // The new list is held by reference, and notifyDataSetChanged rebinds every visible row,
        // which restarts image loading for each.
        this.artists=artists;
        notifyDataSetChanged();                                                                     // Let the adapter know that dataset has changed
    }

    /**
     * One task per bind of a row without a saved image, holding the row's holder and the local
     * Artist it was bound to.
     */
    private class FetchArtistImage extends AsyncTask<String, String, com.wrapper.spotify.models.Artist> {
        final String TAG="FetchArtistImage";
        final RecyclerView.ViewHolder viewHolder;
        final Artist artist;

        ArtistSearchRequest request;

        FetchArtistImage(RecyclerView.ViewHolder viewHolder, Artist artist){
            this.viewHolder=viewHolder;
            this.artist=artist;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the background work starts, searching by the artist's
            // display name and asking for at most 10 results.
            request = spotifyApi.searchArtists(artist.getName()).limit(10).build();
        }

        @Override
        protected com.wrapper.spotify.models.Artist doInBackground(String... artistName) {
            try {
                // A blocking network call on the background thread. The first item is taken as the
                // match; an empty result or any exception makes the task return null.
                Page<com.wrapper.spotify.models.Artist> foundArtists = request.get();
                List<com.wrapper.spotify.models.Artist> items = foundArtists.getItems();
                System.out.println("I've found " + foundArtists.getTotal() + " artists!");

                Log.e(TAG,"Found " + foundArtists.getTotal() + " artists");

                if(items.size()!=0){
                    for(com.wrapper.spotify.models.Artist a : items){
                        Log.e(TAG,a.getName());
                    }
                    return items.get(0);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e(TAG,"Cancelled");
        }

        /** Whether the row still shows this task's artist; a recycled row shows another one. */
        boolean rowShowsArtist(){
            // Example: a task started for the artist with id 5 whose row has been rebound to id 9
            // finds id 9 at the holder's position and returns false. Ids are compared with ==.
            int position = viewHolder.getBindingAdapterPosition();
            return position != RecyclerView.NO_POSITION && artists.get(position).getId() == artist.getId();
        }

        @Override
        protected void onPostExecute(com.wrapper.spotify.models.Artist artist) {
            // The parameter artist is the search result and shadows the field.
            // FetchArtistImage.this.artist below is the local model whose id is used for saving.
            super.onPostExecute(artist);
            // A row recycled for another artist while the search ran is left to that artist.
            if(!rowShowsArtist()) return;
            if(artist!=null){
                if(artist.getImages().size()>0){
                    // Only the first image URL of the matched artist is used.
                    String uri = artist.getImages().get(0).getUrl();
                    ImageLoader.getInstance().displayImage(uri,type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            Log.e("Spotify API","Loading started");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.e(" ",failReason.toString());
                            // A failed download falls back to the fixed drawable on the same row.
                            imageLoader.displayImage("drawable://2131230865",type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if(loadedImage!=null){
                                // Saving under the local artist id makes the next bind take the
                                // stored-file branch in loadArtistImage and makes preLoadImages
                                // pick the file up.
                                NeX.saveArtistImage(context,loadedImage,FetchArtistImage.this.artist.getId());
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            Log.e(" ","Cancelled");
                            // A row recycled for another artist cancels this load; it keeps its own image.
                            if(!rowShowsArtist()) return;
                            imageLoader.displayImage("drawable://2131230865",type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
                        }
                    });
                }
                else{
                    // A match with no images gets the fixed drawable.
                    imageLoader.displayImage("drawable://2131230865",type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
                }
            }
            else{
                // A null result, from no match or from an error, also gets the fixed drawable.
                imageLoader.displayImage("drawable://2131230865",type==0 ? (((ListViewHolder) viewHolder).image) : (((GridViewHolder) viewHolder).image), options);
            }

        }
    }

    /**
     * Fetches an application token through the client-credentials grant. It is started only from
     * the constructor, when the stored token has expired or none was stored.
     */
    private class GetAccessToken extends AsyncTask<String, String, String> {

        final String TAG = "GetAccessToken";
        ClientCredentialsGrantRequest request;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            request = spotifyApi.clientCredentialsGrant().build();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A blocking network call on the background thread. The token and its expiry are
                // written to preferences there, before onPostExecute runs.
                ClientCredentials clientCredentials = request.get();
                if(clientCredentials.getAccessToken()!=null){
                    Log.e(TAG,"Successfully retrieved an access token!");
                    Log.e(TAG,"The access token expires in " + clientCredentials.getExpiresIn() + " seconds");

                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putString("spotify_access_token",clientCredentials.getAccessToken());
                    // expiresIn is given in seconds, so it is converted to milliseconds. For
                    // example, 3600 seconds stores now + 3,600,000.
                    editor.putLong("spotify_access_token_expiry",System.currentTimeMillis()+(clientCredentials.getExpiresIn()*1000));
                    editor.apply();

                    return clientCredentials.getAccessToken();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e(TAG,"Cancelled");
        }

        @Override
        protected void onPostExecute(String accessToken) {
            super.onPostExecute(accessToken);
            // On null the flag stays false and the stored expiry is unchanged, so the next adapter
            // construction tries again.
            if(accessToken!=null){
                spotifyApi.setAccessToken(accessToken);
                isAccessTokenSet=true;
            }
        }
    }
}
