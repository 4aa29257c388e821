/*
 * Lists playlists as rows with a checkbox each and collects the ones the user ticks. The
 * constructor sizes a Boolean array to the playlist count with every entry false. Each holder's
 * checkbox listener writes into that array at its bound position, and onBindViewHolder reads it
 * back so a recycled row shows the right tick. Tapping anywhere on a row's container flips its
 * checkbox, which goes through the same listener. getCheckedPlaylists walks the list and the array
 * together and returns the ticked playlists in list order.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.models.Playlist;

import java.util.ArrayList;

public class AddToPlaylistItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private ArrayList<Playlist> playlists;
    /**
     * One entry per playlist, at the same index as in playlists; its length is fixed at
     * construction, so it matches the list size given then.
     */
    private final Boolean[] checkboxStates;

    public AddToPlaylistItemRecyclerViewAdapter(ArrayList<Playlist> playlists, Context context) {
        if (this.playlists != null) this.playlists.clear();
        this.playlists = playlists;
        this.context = context;
        checkboxStates = new Boolean[playlists.size()];
        // New Boolean array slots start as null, so each is set to false here; unboxing a null in
        // onBindViewHolder or getCheckedPlaylists would throw.
        for (int i = 0; i < playlists.size(); i++) {
            checkboxStates[i] = false;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_add_to_playlist_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            // Binding the data
            Playlist playlist = playlists.get(position);

            viewHolder.playlistName.setText(playlist.getName());
            // A recycled row shows this playlist's own tick, not the one it had before.
            viewHolder.checkBox.setChecked(checkboxStates[position]);
        }
    }

    @Override
    public long getItemId(int position) {
        return playlists.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    // Inner Class => View Holder
    class ViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout container;
        final CheckBox checkBox;
        final TextView playlistName;


        ViewHolder(View view) {
            super(view);
            // Initialize the item views
            container = view.findViewById(R.id.container);
            checkBox = view.findViewById(R.id.checkbox);
            playlistName = view.findViewById(R.id.playlistName);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling the checkbox rather than the array keeps a single path for state
                    // changes, since the change listener below records the new value.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The state is keyed by the position currently bound to this holder. A
                    // change while the row has NO_POSITION (-1) is left.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    checkboxStates[getBindingAdapterPosition()] = isChecked;
                }
            });
        }
    }

    /**
     * Returns a new list, empty when nothing is ticked; for example, playlists A, B and C with
     * states false, true, true give [B, C].
     */
    public ArrayList<Playlist> getCheckedPlaylists() {
        ArrayList<Playlist> checkedPlaylists = new ArrayList<>();

        for (int i = 0; i < playlists.size(); i++)
            if (checkboxStates[i]) checkedPlaylists.add(playlists.get(i));

        return checkedPlaylists;
    }
}
