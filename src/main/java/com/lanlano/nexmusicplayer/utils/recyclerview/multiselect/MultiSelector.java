package com.lanlano.nexmusicplayer.utils.recyclerview.multiselect;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Selection state shared by the rows of one list, kept as adapter positions. Taps select only
 * while the selector is selectable (during the contextual action mode). Every change redraws the
 * live SwappingHolders and then reports the new count to the listener.
 */
public class MultiSelector {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectionCount);
    }

    /**
     * A TreeSet keeps the positions ascending and drops duplicates.
     */
    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    /**
     * Holders made with this selector. They are held weakly so recycled-away rows can be
     * collected.
     */
    private final List<WeakReference<SwappingHolder>> holders = new ArrayList<>();
    private boolean isSelectable;
    private OnSelectionChangedListener onSelectionChangedListener;

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setSelectionChangeListner(OnSelectionChangedListener listener) {
        onSelectionChangedListener = listener;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean isSelectable) {
        this.isSelectable = isSelectable;
        refreshHolders();
    }

    public boolean isSelected(int position) {
        return selectedPositions.contains(position);
    }

    public void setSelected(RecyclerView.ViewHolder holder, boolean isSelected) {
        // A holder with no adapter position (not bound, or its item just removed) changes nothing,
        // and nobody is notified.
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        if (isSelected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        selectionChanged();
    }

    /**
     * Toggles the holder's row when the selector is selectable. Returns whether the tap was used
     * for selection, so that false means the caller should handle it as a normal tap.
     */
    public boolean tapSelection(RecyclerView.ViewHolder holder) {
        if (!isSelectable) {
            return false;
        }
        int position = holder.getBindingAdapterPosition();
        // A holder with no position reaches setSelected(false), which returns at once. The tap
        // still counts as used.
        setSelected(holder, position != RecyclerView.NO_POSITION && !isSelected(position));
        return true;
    }

    /**
     * Returns the selected adapter positions in ascending order, as a new list.
     */
    public List<Integer> getSelectedPositions() {
        // A copy is returned, so callers may change it without touching the selection.
        return new ArrayList<>(selectedPositions);
    }

    public void clearSelections() {
        selectedPositions.clear();
        selectionChanged();
    }

    /**
     * Selects every position of the adapter whose view type is that of a selectable row, so
     * header rows, which are not SwappingHolders, stay unselected.
     */
    public void selectAll(RecyclerView.Adapter<?> adapter) {
        Set<Integer> selectableTypes = new HashSet<>();
        // View types are learned only from holders created so far. With none alive, nothing is
        // selected, but the listener still hears the count.
        for (SwappingHolder holder : liveHolders()) {
            // INVALID_TYPE (-1) marks a holder that was never bound, so its type is not taken.
            if (holder.getItemViewType() != RecyclerView.INVALID_TYPE) {
                selectableTypes.add(holder.getItemViewType());
            }
        }
        for (int position = 0; position < adapter.getItemCount(); position++) {
            if (selectableTypes.contains(adapter.getItemViewType(position))) {
                // Positions that are already selected are not added twice, because the set ignores
                // duplicates.
                selectedPositions.add(position);
            }
        }
        selectionChanged();
    }

    void addHolder(SwappingHolder holder) {
        // No duplicate check is made; each holder registers once, from its constructor.
        holders.add(new WeakReference<>(holder));
    }

    private void selectionChanged() {
        // Rows are redrawn before the listener runs, so a title it sets matches what is shown.
        refreshHolders();
        if (onSelectionChangedListener != null) {
            onSelectionChangedListener.onSelectionChanged(selectedPositions.size());
        }
    }

    private void refreshHolders() {
        for (SwappingHolder holder : liveHolders()) {
            holder.refreshSelectionState();
        }
    }

    private List<SwappingHolder> liveHolders() {
        List<SwappingHolder> live = new ArrayList<>();
        Iterator<WeakReference<SwappingHolder>> iterator = holders.iterator();
        // References whose holder has been collected are pruned here, on every pass.
        while (iterator.hasNext()) {
            SwappingHolder holder = iterator.next().get();
            if (holder == null) {
                iterator.remove();
            } else {
                live.add(holder);
            }
        }
        return live;
    }
}
