/*
 * Applies the View Locked item's new state to the owner's lock and mirrors it onto the
 * status-panel lock control.
 */
package com.dormelio.vclass.client;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener attached to the View => Locked menu item.
 */
class ViewLockedItemListener implements ItemListener {
    private final VClass owner;
    ViewLockedItemListener(VClass owner) {
        this.owner = owner;
    }
    public void itemStateChanged(ItemEvent e) {
        boolean locked = (e.getStateChange() == e.SELECTED);
        // Nothing happens when owner.isLocked already equals the new state, such as a SELECTED
        // event while already locked.
        if (owner.isLocked != locked) {
            owner.setViewLocked(locked);
            owner.viewStatusLocked.setSelected(locked);
        }
    }
}
