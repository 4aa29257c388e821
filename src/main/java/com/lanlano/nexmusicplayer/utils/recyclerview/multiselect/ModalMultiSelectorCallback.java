package com.lanlano.nexmusicplayer.utils.recyclerview.multiselect;

import android.view.Menu;

import androidx.appcompat.view.ActionMode;

/**
 * Contextual action mode that puts its MultiSelector in selection mode while it is shown.
 * Subclasses call super in the lifecycle methods they override and handle the menu items.
 */
public abstract class ModalMultiSelectorCallback implements ActionMode.Callback {

    private final MultiSelector multiSelector;
    /**
     * The mode of the latest onCreateActionMode; row holders set its title from the selection
     * count.
     */
    public ActionMode actionMode;

    public ModalMultiSelectorCallback(MultiSelector multiSelector) {
        this.multiSelector = multiSelector;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The mode is kept so row holders can set its title.
        this.actionMode = actionMode;
        multiSelector.setSelectable(true);
        // Returning true shows the mode; returning false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false means the menu is left as onCreateActionMode built it.
        return false;
    }

    /**
     * Leaves selection mode and clears the selection. actionMode keeps the ended mode, so a title
     * set on it while the selection clears does no harm.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Selection mode is left first, so the cleared selection redraws rows with their default
        // backgrounds, and the listener then sees a count of 0.
        multiSelector.setSelectable(false);
        multiSelector.clearSelections();
    }
}
