/*
 * Connects RecyclerView drag and swipe gestures to an ItemTouchHelperAdapter. getMovementFlags
 * decides which directions are allowed, based on the layout manager and the item count. onMove and
 * onSwiped pass binding adapter positions on to the adapter, and onChildDraw fades a row while it
 * is swiped. onSelectedChanged and clearView bracket each gesture, calling onItemSelected at its
 * start and onItemClear at its end on holders that implement ItemTouchHelperViewHolder.
 */
package com.lanlano.nexmusicplayer.adapters.helpers;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link ItemTouchHelper.Callback} that forwards drag and swipe events to an
 * {@link ItemTouchHelperAdapter}.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Opacity a row returns to in clearView, and the starting point of the swipe fade.
     */
    private static final float ALPHA_FULL = 1.0f;
    /**
     * Receives every move and dismiss; it is set once in the constructor.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {

        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press on any row starts a drag, with no separate handle needed.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swipe is enabled for all rows here, but getMovementFlags still returns zero swipe flags
        // for grids and one-item lists, which turns swiping off there.
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Grid neighbours sit sideways as well as above and below, so dragging is allowed in all
        // four directions, but nothing can be swiped away.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN |
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            if (recyclerView.getAdapter() != null) {
                // With two or more items, rows can be swiped START or END to dismiss them; START
                // and END follow layout direction. With a count of 1 (or 0) swipeFlags is 0, so
                // the last row can be reordered but not swiped away.
                if (recyclerView.getAdapter().getItemCount() > 1) {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                    return makeMovementFlags(dragFlags, swipeFlags);
                } else {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }
            }
            // No adapter is attached, so neither drag nor swipe is allowed.
            return makeMovementFlags(0,0);
        }
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // Rows of different view types never swap; returning false tells ItemTouchHelper that no
        // move took place.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        // True is returned whenever the view types match, whatever onItemMove reports.
        mAdapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The swipe direction i is not used; either allowed direction dismisses the item at its
        // current binding position.
        mAdapter.onItemDismiss(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls linearly with distance: on a 1000 px row swiped 250 px, alpha = 1 -
            // 250/1000 = 0.75, reaching 0 at full width. The translation is set by hand because
            // super is not called for swipes.
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            // Drags and other states use the default drawing, which translates the view.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The ending call arrives with ACTION_STATE_IDLE, so onItemSelected fires only when a drag
        // or swipe starts; instanceof is false for a null holder.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Swipes set alpha directly in onChildDraw, so it is restored here for rows that snap back
        // or are reused.
        viewHolder.itemView.setAlpha(ALPHA_FULL);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
