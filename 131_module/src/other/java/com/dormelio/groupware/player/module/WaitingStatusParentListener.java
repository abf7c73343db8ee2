/*
 * Keeps the waiting-status window centered on its parent by recentering it whenever the parent
 * moves or is resized.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class WaitingStatusParentListener extends ComponentAdapter {
    private final WaitingStatus status;

    WaitingStatusParentListener(WaitingStatus status) {
        this.status = status;
    }

    public void componentMoved(ComponentEvent e) {
        status.center();
    }

    public void componentResized(ComponentEvent e) {
        status.center();
    }
}
