/*
 * Lists equalizer presets in a RecyclerView, checking the row whose name equals currentPreset,
 * with tap-to-select and confirm-to-delete for user-created entries. A row tap clears every
 * recorded checkbox, checks the tapped row, calls the listener with its position and only then
 * updates currentPreset. Deleting prompts in a dialog; if the deleted preset is current, "Custom"
 * becomes current and is saved, then the item leaves the shared list and the remaining user
 * presets are stored as JSON. Unlike the equalizer label elsewhere, no on-screen text is updated
 * when the current preset falls back.
 */
package com.lanlano.nexmusicplayer.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanlano.nexmusicplayer.ActivityEqualizer1;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.models.Preset;

import java.util.ArrayList;

public class PresetsAdapter1 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Same list object the caller passed in, so deletions here are visible to the caller too.
     */
    private ArrayList<Preset> presets;
    private String currentPreset;
    private final onItemClickedListener itemClickedListener;
    /**
     * Indexed by adapter position and filled as rows are bound; unbound positions hold null, and
     * the size is taken once from the initial list.
     */
    private final CheckBox[] checkBoxes;
    /**
     * Shared editor writing "currentPreset" and "user_presets" in the default shared preferences.
     */
    private final SharedPreferences.Editor editor;
    private final ActivityEqualizer1 context;


    public PresetsAdapter1(ActivityEqualizer1 context, String currentPreset, ArrayList<Preset> presets, onItemClickedListener itemClickedListener) {
        this.context = context;
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (this.presets != null) {
            this.presets.clear();
        }

        this.presets = presets;
        this.currentPreset = currentPreset;
        this.itemClickedListener = itemClickedListener;
        this.checkBoxes = new CheckBox[presets.size()];
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_presets_item_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            final Preset preset = presets.get(position);
            vh.presetName.setText(preset.getName());
            // Kept so a selection can uncheck rows bound earlier, including ones recycled off
            // screen.
            checkBoxes[position] = vh.checkBox;
            // Checked state depends only on name equality with currentPreset.
            vh.checkBox.setChecked(preset.getName().equals(currentPreset));

            // Edit/delete actions appear only for presets the user created.
            if (preset.isUserCreated()) {
                vh.actionsContainer.setVisibility(View.VISIBLE);
            } else {
                vh.actionsContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final RelativeLayout container;
        final CheckBox checkBox;
        final TextView presetName;
        final LinearLayout actionsContainer;
        final ImageView actionEdit, actionDelete;

        ViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            checkBox = view.findViewById(R.id.checkbox);
            presetName = view.findViewById(R.id.presetName);
            actionsContainer = view.findViewById(R.id.actionsContainer);
            actionEdit = view.findViewById(R.id.actionEdit);
            actionDelete = view.findViewById(R.id.actionDelete);

            // The container handles taps; the checkbox is display only.
            checkBox.setClickable(false);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore taps while the holder has no adapter position.
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // No effect when the tapped preset is already current. E.g. current "Pop", tap
                    // "Bass": boxes cleared, this row checked, listener gets the position,
                    // currentPreset set to "Bass".
                    if (!currentPreset.equals(presets.get(getBindingAdapterPosition()).getName())) {
                        for (CheckBox cb : checkBoxes) {
                            if (cb!=null) {
                                cb.setChecked(false);
                            }
                        }

                        checkBox.setChecked(true);
                        itemClickedListener.onItemClicked(getBindingAdapterPosition());
                        currentPreset = presets.get(getBindingAdapterPosition()).getName();
                    }
                }
            });

            actionDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Dialog built with the app's themed context wrapper around the clicked view's
                    // context.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.MyAlertDialog3));
                    alertDialogBuilder.setMessage("Are you sure you want to delete \"" + presets.get(getBindingAdapterPosition()).getName() + "\"?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removing the active preset makes "Custom" current and
                                    // persists that choice; no label is changed here.
                                    if (presets.get(getBindingAdapterPosition()).getName().equals(currentPreset)) {
                                        currentPreset = "Custom";
                                        editor.putString("currentPreset", currentPreset);
                                        editor.apply();
                                    }

                                    // Positions after the removed item shift, so the full data set
                                    // is rebound.
                                    presets.remove(getBindingAdapterPosition());
                                    notifyDataSetChanged();
                                    dialog.dismiss();

                                    // Saved after removal so stored JSON reflects the shortened
                                    // list.
                                    saveUserPresets();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * Collects user-created presets in list order and stores them as a Gson JSON array. E.g.
     * [Normal (built-in), Custom1 (user)] saves a one-element array; when none remain the key is
     * set to null rather than "[]".
     */
    private void saveUserPresets() {
        ArrayList<Preset> userPresets = new ArrayList<>();

        for (Preset preset : presets) {
            if (preset.isUserCreated()) {
                userPresets.add(preset);
            }
        }

        if (userPresets.size()>0) {
            String userPresetsJson = new Gson().toJson(userPresets);
            editor.putString("user_presets", userPresetsJson);
        } else {
            editor.putString("user_presets", null);

        }

        // apply writes asynchronously; the in-memory preferences update immediately.
        editor.apply();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Callback carrying the adapter position of the newly chosen preset.
     */
    public interface onItemClickedListener {
        void onItemClicked(int position);
    }
}
