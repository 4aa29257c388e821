/*
 * Lists genres as RecyclerView rows showing each name and a track count, with multi-selection
 * through a shared MultiSelector whose action mode runs in the host MainActivity. A plain tap
 * opens ActivityGenre for that genre, unless the tap is taken as a selection change. The more
 * button opens a popup that loads the genre's tracks through NeX and then plays, queues or deletes
 * them. The genres list is held by reference and can be swapped whole with setGenres, which
 * redraws every row.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.ActivityGenre;
import com.lanlano.nexmusicplayer.FragmentGenres;
import com.lanlano.nexmusicplayer.MainActivity;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Genre;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.SwappingHolder;

import java.util.ArrayList;

public class GenresRecyclerViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set to the holder most recently bound in onBindViewHolder.
     */
    private ViewHolder viewHolder;
    /**
     * Null until setNeXPlayerService is called. The popup's play, queue and delete actions pass it
     * to NeX as it is.
     */
    private NeXPlayerService neXPlayerService = null;

    /**
     * Held by reference from the constructor or setGenres. Positions, item ids and the delete
     * action all work on this same list.
     */
    public ArrayList<Genre> genres;
    private final FragmentGenres parentFragment;
    private final MultiSelector multiSelector;
    private final ModalMultiSelectorCallback multiSelectorCallback;
    private final SharedPreferences prefs;


    public class ViewHolder extends SwappingHolder implements
            View.OnClickListener, View.OnLongClickListener, MultiSelector.OnSelectionChangedListener {
        final RelativeLayout container;
        final TextView genreName;
        final TextView genreTracks;
        final ImageView more;


        ViewHolder(View view) {
            super(view, multiSelector);
            container = view.findViewById(R.id.genreContainer);
            genreName = view.findViewById(R.id.genreName);
            genreTracks = view.findViewById(R.id.genreTracks);
            more = view.findViewById(R.id.more);

            view.setOnClickListener(this);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);

            // Registers this holder with the shared selector so the action mode title follows the
            // selection count.
            multiSelector.setSelectionChangeListner(this);

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is resolved at click time. It is -1, and the tap is left, when
                    // the row is not bound.
                    if (ViewHolder.this.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Genre genre = genres.get(ViewHolder.this.getBindingAdapterPosition());
                    openPopupMenu(v, genre);
                }
            });


        }

        @Override
        public void onClick(View v) {
            if (ViewHolder.this.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
            // If the tap is not taken as a selection change, ActivityGenre is started from the
            // fragment. It receives the genre's id, name and track count as the "genreId",
            // "genreName" and "genreTracksCount" extras.
            if (!multiSelector.tapSelection(ViewHolder.this)) {
                Log.e("AdapterPosition", String.valueOf(ViewHolder.this.getBindingAdapterPosition()));

                Genre genre = genres.get(ViewHolder.this.getBindingAdapterPosition());
                Intent goToGenreIntent = new Intent(v.getContext(), ActivityGenre.class);
                goToGenreIntent.putExtra("genreId", genre.getId());
                goToGenreIntent.putExtra("genreName", genre.getName());
                goToGenreIntent.putExtra("genreTracksCount", genre.getTracksCount());
                parentFragment.startActivity(goToGenreIntent);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // The hosting activity must be a MainActivity, or this cast throws. Action mode is
            // started there before the row is marked selected, since onSelectionChanged retitles
            // the callback's actionMode.
            MainActivity mainActivity = (MainActivity) parentFragment.getActivity();

            mainActivity.startSupportActionMode(multiSelectorCallback);
            multiSelector.setSelected(ViewHolder.this, true);
            return true;
        }

        @Override
        public void onSelectionChanged(int selectionCount) {

            // 1 gives "1 Genre Selected", 4 gives "4 Genres Selected", and 0 gives "Select Genre".
            if (selectionCount > 0) {
                if (selectionCount == 1) {
                    multiSelectorCallback.actionMode.setTitle(selectionCount + " Genre Selected");
                } else {
                    multiSelectorCallback.actionMode.setTitle(selectionCount + " Genres Selected");
                }
            } else {
                multiSelectorCallback.actionMode.setTitle("Select Genre");
            }

        }
    }


    public GenresRecyclerViewAdapter(ArrayList<Genre> genres,
                                     FragmentGenres fragment,
                                     MultiSelector multiSelector,
                                     ModalMultiSelectorCallback multiSelectorCallback) {


        if (this.genres != null) {
            this.genres.clear();
        }

        this.genres = genres;
        this.parentFragment = fragment;
        this.multiSelector = multiSelector;
        this.multiSelectorCallback = multiSelectorCallback;
        // Preferences come from the fragment's context and are read only for the "shuffle" flag,
        // which defaults to false.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.genres_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof  ViewHolder){

            viewHolder = (ViewHolder) holder;
            Genre genre = genres.get(position);
            viewHolder.genreName.setText(genre.getName());

            // Only a count of exactly one is singular: 1 shows "1 Track", while 0 shows "0 Tracks"
            // and 7 shows "7 Tracks".
            viewHolder.genreTracks.setText(genre.getTracksCount()==1?
                    genre.getTracksCount() + " Track" :
                    genre.getTracksCount() + " Tracks");

        }

    }

    @Override
    public long getItemId(int position) {
        // Row ids are genre ids, the values getItemPosition searches for.
        return genres.get(position).getId();
    }

    /**
     * Returns the index of the first genre with the given id, or 0 when none matches, just as for
     * a match on the first row.
     */
    private int getItemPosition(long id) {

        int pos = 0;

        for (int i = 0; i < genres.size(); i++) {
            if (genres.get(i).getId() == id) {
                pos = i;
                break;
            }
        }

        return pos;
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }


    private void openPopupMenu(View view, final Genre genre) {

        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.genre_more_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // The genre's tracks are queried on every menu click, whichever item was chosen. A
                // null result means there are no tracks, and the play and queue actions then show
                // a toast instead of calling NeX.
                final ArrayList<Track> tracks = NeX.getTracksForGenre(parentFragment.getActivity(), genre);

                int id = menuItem.getItemId();

                if (id == R.id.actionPlay) {
                    if (tracks != null) {
                        NeX.selectAndPlayTrackList(parentFragment.getActivity(), neXPlayerService, tracks, prefs.getBoolean("shuffle", false));
                    } else {
                        Toast.makeText(parentFragment.getActivity(), "No tracks available in the genre", Toast.LENGTH_SHORT).show();
                    }
                }
                if (id == R.id.actionPlayNext) {
                    if (tracks != null) {
                        NeX.playTrackListNext(parentFragment.getActivity(), neXPlayerService, tracks);
                    } else {
                        Toast.makeText(parentFragment.getActivity(), "No tracks available in the genre", Toast.LENGTH_SHORT).show();
                    }
                }
                if (id == R.id.actionAddToQueue) {
                    if (tracks != null) {
                        NeX.addTrackListToQueue(parentFragment.getActivity(), neXPlayerService, tracks);
                    } else {
                        Toast.makeText(parentFragment.getActivity(), "No tracks available in the playlist", Toast.LENGTH_SHORT).show();
                    }
                }
                // Delete asks for confirmation. Yes passes the genre's tracks to NeX.deleteTracks
                // tagged "genre", then removes the genre from this list and redraws all rows,
                // since the positions after it shift.
                if (id == R.id.actionDelete) {

                    AlertDialog.Builder builder = new AlertDialog.Builder
                            (new ContextThemeWrapper(parentFragment.getActivity(), R.style.MyAlertDialog3));
                    builder.setTitle("Delete " + genre.getName() + " ?")
                            .setMessage("Are you sure you want to delete all the tracks in this genre?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    NeX.deleteTracks(parentFragment, neXPlayerService, tracks, parentFragment, "genre");
                                    genres.remove(genre);
                                    notifyDataSetChanged();
                                    Toast.makeText(parentFragment.getActivity(), "Genre Deleted", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();


                }

                return false;
            }
        });

        popupMenu.show();
    }


    public void setNeXPlayerService(NeXPlayerService neXPlayerService) {
        // Stored only for later menu actions. No rows are rebound, because genre rows show no
        // playing state.
        this.neXPlayerService = neXPlayerService;
        Log.e("NeXPlayer", "NeX Service set");
    }

    public void setGenres(ArrayList<Genre> genres) {
        // Replaces the list reference instead of copying into the old list, then redraws every row
        // because the size and positions may differ.
        this.genres = genres;
        this.notifyDataSetChanged();
    }
}
