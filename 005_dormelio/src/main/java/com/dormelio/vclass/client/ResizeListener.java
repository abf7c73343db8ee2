package com.dormelio.vclass.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * ComponentAdapter that listens for our toplevel frame's resize
 * events and makes sure our layout is still valid.
 */
class ResizeListener extends ComponentAdapter {
    private final VClass owner;
    ResizeListener(VClass owner) {
        this.owner = owner;
    }
    // Any time the window is resized, make sure that we are still
    // laying things out correctly.
    public void componentResized(ComponentEvent e) {
        // viewLocked is null until the menu item exists. An unlocked view is not relaid out on
        // resize.
        if ((owner.viewLocked != null) && owner.viewLocked.isSelected()) {
            // The layout manager gets the new size before the current layout is re-applied.
            owner.layoutMgr.resize();
            owner.doLayout(owner.currentLayout.name);
        }
    }
}
