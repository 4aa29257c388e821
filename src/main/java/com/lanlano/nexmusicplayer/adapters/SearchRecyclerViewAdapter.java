/*
 * Shows one RecyclerView list of search results that mixes albums, artists, tracks and String
 * section headers, and picks each row's layout from the runtime class of its entry.
 * getItemViewType maps the entry to a view type, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder hands off to a per-type bind method that reads the same shared results
 * list. Album and artist taps open their own screens, and track taps and menu actions go to NeX
 * helpers along with the player service. Any navigation then hides the keyboard and finishes the
 * search activity. The service arrives later through setNeXPlayerService, which rebinds every row
 * so the playing track can be highlighted.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.lanlano.nexmusicplayer.ActivityAlbum;
import com.lanlano.nexmusicplayer.ActivityArtist;
import com.lanlano.nexmusicplayer.ActivitySearch;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Artist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class SearchRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View types for the mixed search result list
    private static final int ALBUM_VIEW_TYPE = 1;
    private static final int ARTIST_VIEW_TYPE = 2;
    private static final int TRACK_VIEW_TYPE = 3;
    /**
     * Negative, so it cannot clash with the positive content types; String entries in results map
     * here.
     */
    private static final int SECTION_HEADER_VIEW_TYPE = -1;

    /**
     * Serves as the Context for inflating, colours and image paths, starts the follow-up
     * activities, and is finished by closeActivity.
     */
    private final ActivitySearch activity;
    private final DisplayImageOptions albumArtDisplayOptions;
    private final DisplayImageOptions artistImageDisplayOptions;
    /**
     * Passed to NeX.selectAndPlayTrack as the caller's name each time a track is played from this
     * list.
     */
    private final String className = this.getClass().getName();
    /**
     * Read only for the "shuffle" flag, which defaults to false, at the moment a track is played,
     * so a change in settings applies to the next tap.
     */
    private final SharedPreferences prefs;

    /**
     * Null until setNeXPlayerService is called; bindTracks skips highlighting while it is null,
     * but the NeX calls still receive whatever value is held here.
     */
    private NeXPlayerService neXPlayerService = null;
    /**
     * Display order is list order; the caller places the header Strings before the items they
     * introduce.
     */
    private List<Object> results;

    public SearchRecyclerViewAdapter(ActivitySearch activity, List<Object> results) {
        this.activity           = activity;
        this.results            = results;
        this.prefs              = PreferenceManager.getDefaultSharedPreferences(activity);
        // The same placeholder covers loading, a missing URI and a failed load, so an album row
        // always shows some art; results are cached in memory and on disk for fast rebinding while
        // scrolling.
        this.albumArtDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_album_art_small1) //default imgView resource
                .showImageForEmptyUri(R.drawable.default_album_art_small1)
                .showImageOnFail(R.drawable.default_album_art_small1) //image resource to show if loading from URI failed
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        this.artistImageDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_artist_art_small1) //default imgView resource
                .showImageForEmptyUri(R.drawable.default_artist_art_small1)
                .showImageOnFail(R.drawable.default_artist_art_small1) //image resource to show if loading from URI failed
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // Sets up the global ImageLoader with default settings before any bind method calls
        // displayImage on it.
        ImageLoader.getInstance().init(
                ImageLoaderConfiguration.createDefault(activity));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType; its fallback value 0 matches none of these branches
        // and ends in the final else.
        if (viewType == ALBUM_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.albums_list_row, parent, false);
            return new AlbumViewHolder(view);
        } else if (viewType == ARTIST_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_row, parent, false);
            return new ArtistViewHolder(view);
        } else if (viewType == TRACK_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracks_list_row, parent, false);
            return new TrackViewHolder(view);
        } else if (viewType == SECTION_HEADER_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_section_header, parent, false);
            return new SectionHeaderViewHolder(view);
        } else
            return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The four holder classes are distinct, so at most one of these independent checks matches
        // any holder.
        if (holder instanceof AlbumViewHolder) {
            bindAlbums(holder, position);
        }
        if (holder instanceof ArtistViewHolder) {
            bindArtists(holder, position);
        }
        if (holder instanceof TrackViewHolder) {
            bindTracks(holder, position);
        }
        if (holder instanceof SectionHeaderViewHolder) {
            bindSections(holder, position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Clears the old bitmap so a reused row does not flash the previous item's image while the
        // new one loads.
        if (holder instanceof AlbumViewHolder) {
            ((AlbumViewHolder)holder).albumArt.setImageBitmap(null);
        } else if (holder instanceof ArtistViewHolder) {
            ((ArtistViewHolder)holder).image.setImageBitmap(null);
        } else if (holder instanceof TrackViewHolder) {
            TrackViewHolder viewHolder = (TrackViewHolder)holder;
            viewHolder.songAlbumArt.setImageBitmap(null);
            // Resets the highlight and unlinks the visualizer so a reused track row neither shows
            // nor drives the playing indicator for a different track.
            viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
            if (viewHolder.playerIndicator.isLinked()) {
                viewHolder.playerIndicator.release();
            }
            viewHolder.playerIndicator.setVisibility(View.GONE);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type is decided by checking the entry's class in this order; for example the list
        // ["Albums", Album, "Tracks", Track] yields -1, 1, -1, 3.
        if (results.get(position) instanceof Album) {
            return ALBUM_VIEW_TYPE;
        } else if (results.get(position) instanceof Artist) {
            return ARTIST_VIEW_TYPE;
        } else if (results.get(position) instanceof Track) {
            return TRACK_VIEW_TYPE;
        } else if (results.get(position) instanceof String) {
            return SECTION_HEADER_VIEW_TYPE;
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids come from separate id spaces, so an album and a track can return the same number,
        // and every header returns 0.
        if (results.get(position) instanceof Album) {
            return ((Album) results.get(position)).getAlbumId();
        } else if (results.get(position) instanceof Artist) {
            return ((Artist) results.get(position)).getId();
        } else if (results.get(position) instanceof Track) {
            return ((Track) results.get(position)).getId();
        } else {
            return 0L;
        }
    }

    public Object getItem(int position) {
        return results.get(position);
    }

    /**
     * Only swaps the reference; nothing is notified, so the caller must tell the adapter that the
     * data changed before the rows reflect it.
     */
    public void updateSearchResults(List<Object> results) {
        this.results = results;
    }

    private void bindAlbums(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder)holder;
        final Album album = (Album) results.get(position);
        viewHolder.albumName.setText(album.getName());
        viewHolder.albumArtist.setText(album.getArtist());
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album.getAlbumId());
        ImageLoader.getInstance().displayImage(albumArtUri.toString(), viewHolder.albumArt, albumArtDisplayOptions);
        // The listener is set again on every bind and captures this bind's album, so a reused row
        // always opens the album it currently shows.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityAlbum.class);
                intent.putExtra("id", album.getAlbumId());
                activity.startActivity(intent);
                closeActivity();
            }
        });
    }

    private void bindArtists(RecyclerView.ViewHolder holder, int position) {
        ArtistViewHolder viewHolder = (ArtistViewHolder)holder;
        final Artist artist = (Artist) results.get(position);
        viewHolder.name.setText(artist.getName());
        // Counts are held as Strings and parsed here; a count above 1 takes the plural word and
        // any other count the singular. For example albums "0" and tracks "1" give "1 Track", and
        // albums "2" and tracks "15" give "2 Albums", a bullet, then "15 Tracks".
        if (Integer.parseInt(artist.getNoOfAlbums()) == 0) {
            viewHolder.albumsTracks.setText(Integer.parseInt(artist.getNoOfTracks()) > 1 ? artist.getNoOfTracks() + " Tracks" : artist.getNoOfTracks() + " Track");
        } else {
            viewHolder.albumsTracks.setText(String.format(Locale.getDefault(), "%s %s %s",
                    Integer.parseInt(artist.getNoOfAlbums()) > 1 ? artist.getNoOfAlbums() + " Albums" : artist.getNoOfAlbums() + " Album",
                    activity.getString(R.string.bullet_point),
                    Integer.parseInt(artist.getNoOfTracks()) > 1 ? artist.getNoOfTracks() + " Tracks" : artist.getNoOfTracks() + " Track"
            ));
        }
        // Artist images are looked up as image_<id>.png in the app's external files folder, for
        // example artist 7 gives .../Files/ArtistImages/image_7.png; if no such file exists the
        // artist placeholder from the fail option is shown.
        File cacheDir = activity.getExternalFilesDir("Files/ArtistImages");
        File file = new File(cacheDir.getPath() + File.separator + "image_" + artist.getId() + ".png");
        Uri artistImageUri = Uri.fromFile(file);
        ImageLoader.getInstance().displayImage(artistImageUri.toString(), viewHolder.image, artistImageDisplayOptions);
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ActivityArtist.class);
                intent.putExtra("id", artist.getId());
                intent.putExtra("name", artist.getName());
                activity.startActivity(intent);
                closeActivity();
            }
        });
    }

    private void bindSections(RecyclerView.ViewHolder holder, int position) {
        SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
        // Header text is shown exactly as it appears in the list.
        String section = (String) results.get(position);
        viewHolder.headerText.setText(section);
    }

    private void bindTracks(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder viewHolder = (TrackViewHolder)holder;
        Track track = (Track) results.get(position);
        viewHolder.songTitle.setText(track.getTitle());
        viewHolder.songArtist.setText(track.getArtist());
        viewHolder.songAlbum.setText(track.getAlbum());
        viewHolder.songDuration.setText(NeX.milliSecondsToTimer(track.getDuration()));
        // Highlighting happens only once the service is bound, running, playing this track and
        // holding a player. While the service is null or not running, the title colour and
        // indicator are left as they were, plain on a recycled row.
        if (neXPlayerService != null) {
            if (neXPlayerService.isServiceRunning) {
                // TRACK_ID and isTrackStopped are read straight from the service, so a row is
                // highlighted only when its id matches and playback has not been stopped.
                if (track.getId() == neXPlayerService.TRACK_ID && !neXPlayerService.isTrackStopped) {
                    if (neXPlayerService.NeXPlayer != null) {
                        setActiveTrackPalette(viewHolder, track, neXPlayerService.visualizer);
                    }
                } else {
                    // Resets any highlight left over from a previous bind of this reused row,
                    // because this track is not the one playing.
                    viewHolder.songTitle.setTextColor(ContextCompat.getColor(activity, R.color.white));
                    if (viewHolder.playerIndicator.isLinked()) {
                        viewHolder.playerIndicator.release();
                    }
                    viewHolder.playerIndicator.setVisibility(View.GONE);
                }
            }
        }
        // Same art URI scheme as album rows, keyed by the track's album id.
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), track.getAlbumId());
        ImageLoader.getInstance().displayImage(albumArtUri.toString(), viewHolder.songAlbumArt, albumArtDisplayOptions);
    }

    /**
     * Not static, because its click listeners read the adapter's results, activity, service and
     * prefs.
     */
    private class TrackViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout    container;
        final ImageView         songAlbumArt;
        final TextView          songTitle;
        final TextView          songArtist;
        final TextView          songAlbum;
        final TextView          songDuration;
        final ImageView         more;
        final VisualizerView playerIndicator;

        TrackViewHolder(View view) {
            super(view);
            container       = view.findViewById(R.id.trackContainer);
            songAlbumArt    = view.findViewById(R.id.songAlbumArt);
            songTitle       = view.findViewById(R.id.songTitle);
            songArtist      = view.findViewById(R.id.songArtist);
            songAlbum       = view.findViewById(R.id.songAlbum);
            songDuration    = view.findViewById(R.id.songDuration);
            more            = view.findViewById(R.id.more);
            playerIndicator = view.findViewById(R.id.playingIndicator);
            // Listeners are attached once per holder, not on each bind, which is why they look up
            // the current track by position instead of capturing one.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not captured at bind time, so clicks
                    // follow later list changes. It can be NO_POSITION (-1) during layout changes,
                    // and the tap is then left.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Track track = (Track) results.get(getBindingAdapterPosition());
                    // The shuffle flag is read at tap time, and the search screen closes right
                    // after playback is requested.
                    NeX.selectAndPlayTrack(activity, neXPlayerService, track, prefs.getBoolean("shuffle", false), className);
                    closeActivity();
                }
            });
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same position guard as the row tap; the menu is built for the track at the
                    // current position.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    openPopupMenu(v, (Track) results.get(getBindingAdapterPosition()));
                }
            });
        }
    }

    /**
     * Not static, though it uses no adapter state.
     */
    private class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView headerText;

        SectionHeaderViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.sectionHeader);
        }
    }

    /**
     * Static because it needs no adapter state; its click listener is set in bindAlbums instead.
     */
    private static class AlbumViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout    container;
        final ImageView         albumArt;
        final TextView          albumName;
        final TextView          albumArtist;

        AlbumViewHolder(View view) {
            super(view);
            container       = view.findViewById(R.id.container);
            albumArt        = view.findViewById(R.id.albumArt);
            albumName       = view.findViewById(R.id.albumName);
            albumArtist     = view.findViewById(R.id.albumArtist);
        }
    }

    private class ArtistViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout    container;
        final ImageView         image;
        final TextView          name;
        final TextView          albumsTracks;

        ArtistViewHolder(View view) {
            super(view);
            container       = view.findViewById(R.id.container);
            image           = view.findViewById(R.id.artistImage);
            name            = view.findViewById(R.id.artistName);
            albumsTracks    = view.findViewById(R.id.artistAlbumsTracks);
        }
    }

    /**
     * Builds the per-track overflow menu; every action except delete runs at once through a NeX
     * helper with the track captured when the menu opened, and delete first asks for confirmation.
     */
    private void openPopupMenu(View view, final Track track) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.track_more_menu);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.actionPlay) {
                    NeX.selectAndPlayTrack(activity, neXPlayerService, track, prefs.getBoolean("shuffle", false), className);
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
                if (id == R.id.actionGoToArtist) {
                    NeX.goToArtist(activity, track);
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
                    // The dialog is themed through a ContextThemeWrapper around the activity, not
                    // through the plain activity theme.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            new ContextThemeWrapper(activity,
                                    R.style.MyAlertDialog3));
                    builder.setTitle("Delete '" + track.getTitle() + "'?")
                            .setMessage("Are you sure you want to permanently delete this track?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The track is deleted only after "Yes"; the activity is
                                    // passed in two argument positions of the helper.
                                    NeX.deleteTrack(activity, neXPlayerService, track, activity);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // "No" only dismisses the dialog, leaving the track and the
                                    // list untouched.
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                // Returns false for every item, including those it handled.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Copies edited fields onto the Track object already in the list, so the entry keeps its
     * identity; path, id and duration are not copied. The position must hold a Track or the cast
     * throws, and nothing is notified here.
     */
    public void updateTrack(int position, Track track) {
        Track currentTrack = (Track) results.get(position);
        currentTrack.setTitle(track.getTitle());
        currentTrack.setAlbum(track.getAlbum());
        currentTrack.setAlbumId(track.getAlbumId());
        currentTrack.setArtist(track.getArtist());
        currentTrack.setArtistId(track.getArtistId());
        currentTrack.setThemeColor1(track.getThemeColor1());
        currentTrack.setThemeColor2(track.getThemeColor2());
        currentTrack.setThemeColor3(track.getThemeColor3());
    }

    public void removeTrack(Track track) {
        // Removes the first entry equal to the given track under Track's equals, or nothing if
        // none matches; there is no notification, and headers are left even if their section
        // becomes empty.
        results.remove(track);
    }

    /**
     * Picks the title colour from the track's palette, skipping colours that match the app
     * defaults. If themeColor1 differs from colorAccent it is used; otherwise themeColor2 is used
     * unless it equals white; if both match their defaults, themeColor1, which then equals
     * colorAccent, is used. The indicator takes themeColor3 unless it equals visualizer_default,
     * in which case colorAccentDark is used.
     */
    private void setActiveTrackPalette(TrackViewHolder holder, Track track, Visualizer visualizer) {
        if (track.getThemeColor1() != ContextCompat.getColor(activity, R.color.colorAccent)) {
            holder.songTitle.setTextColor(track.getThemeColor1());
        } else if (track.getThemeColor2() != ContextCompat.getColor(activity, R.color.white)) {
            holder.songTitle.setTextColor(track.getThemeColor2());
        } else {
            holder.songTitle.setTextColor(track.getThemeColor1());
        }
        if (track.getThemeColor3() != ContextCompat.getColor(activity, R.color.visualizer_default)) {
            // The service's visualizer is passed in so the row's indicator can be linked to
            // current playback.
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, track.getThemeColor3(), visualizer);
        } else {
            NeX.setVisualizerWithColor(neXPlayerService, holder.playerIndicator, ContextCompat.getColor(activity, R.color.colorAccentDark), visualizer);
        }
    }

    public void setNeXPlayerService(final NeXPlayerService neXPlayerService) {
        this.neXPlayerService = neXPlayerService;
        // Rebinds every visible row so bindTracks can now highlight the playing track.
        notifyDataSetChanged();
    }

    public NeXPlayerService getNeXPlayerService() {
        return neXPlayerService;
    }

    /**
     * Hides the soft keyboard through the content view's window token before finishing the search
     * activity, so it does not stay open over the next screen; if the input service is
     * unavailable, the activity is still finished.
     */
    private void closeActivity() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }
        activity.finish();
    }

}
