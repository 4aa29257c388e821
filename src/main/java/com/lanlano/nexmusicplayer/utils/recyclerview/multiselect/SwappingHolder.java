package com.lanlano.nexmusicplayer.utils.recyclerview.multiselect;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder that shows its MultiSelector state. While the selector is selectable the item view's
 * background is swapped for one that tints activated rows with the theme's accent colour, and the
 * view is activated when its position is selected; afterwards the original background returns.
 * The state is redrawn on every selection change and whenever the row is attached again.
 */
public class SwappingHolder extends RecyclerView.ViewHolder {
    /**
     * Alpha of the accent tint over a selected row.
     */
    private static final int SELECTED_ALPHA = 0x66;

    private final MultiSelector multiSelector;
    private final Drawable defaultBackground;
    private final Drawable selectionModeBackground;
    private boolean isInSelectionMode = false;

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        this.multiSelector = multiSelector;
        // The background as inflated is kept so it can be restored when selection mode ends.
        defaultBackground = itemView.getBackground();

        TypedValue accent = new TypedValue();
        itemView.getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true);
        StateListDrawable background = new StateListDrawable();
        // For example, an accent of 0xFF112233 becomes 0x66112233, about 40% opaque.
        background.addState(new int[]{android.R.attr.state_activated},
                new ColorDrawable((accent.data & 0x00ffffff) | (SELECTED_ALPHA << 24)));
        // A StateListDrawable uses the first state that matches, so this empty catch-all must be
        // added last.
        background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        selectionModeBackground = background;

        // Registering lets the selector redraw this row on every change.
        multiSelector.addHolder(this);
        // A recycled or cached row is attached again at its new position.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                refreshSelectionState();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    void refreshSelectionState() {
        boolean isSelectable = multiSelector.isSelectable();
        // The background is swapped only when the mode flips, not on every refresh.
        if (isSelectable != isInSelectionMode) {
            isInSelectionMode = isSelectable;
            itemView.setBackground(isSelectable ? selectionModeBackground : defaultBackground);
        }
        int position = getBindingAdapterPosition();
        // Rows are never shown activated outside selection mode, even if their position is still
        // selected.
        itemView.setActivated(isSelectable && position != RecyclerView.NO_POSITION
                && multiSelector.isSelected(position));
    }
}
