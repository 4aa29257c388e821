package com.lanlano.nexmusicplayer.adapters.helpers;

/**
 * Interface to notify a {@link androidx.recyclerview.widget.RecyclerView.ViewHolder ViewHolder}
 * of relevant callbacks for {@link
 * androidx.recyclerview.widget.ItemTouchHelper.Callback}.
 */
interface ItemTouchHelperViewHolder {

    /**
     * Called when the {@link androidx.recyclerview.widget.ItemTouchHelper} first registers an
     * item as being moved or swiped. Implementations may want to change the
     * "selected" state of the ViewHolder's {@code itemView} to indicate this to
     * the user.
     */
    void onItemSelected();

    /**
     * Called when the {@link androidx.recyclerview.widget.ItemTouchHelper} has
     * completely finished
     * moving or swiping an item. Implementations should use this method to undo any visual
     * settings they may have changed in {@link #onItemSelected()}
     */
    void onItemClear();
}
