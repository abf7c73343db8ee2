package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener attached to the lock container lock button in the
 * participant status panel.
 */
class ViewStatusLockListener implements ActionListener {
    private final VClass owner;
    ViewStatusLockListener(VClass owner) {
        this.owner = owner;
    }
    public void actionPerformed(ActionEvent e) {
        // Acts only when the button's state differs from isLocked, then mirrors it onto the View
        // => Locked menu item.
        if (owner.isLocked != owner.viewStatusLocked.isSelected()) {
            owner.setViewLocked(owner.viewStatusLocked.isSelected());
            owner.viewLocked.setSelected(owner.viewStatusLocked.isSelected());
        }
    }
}
