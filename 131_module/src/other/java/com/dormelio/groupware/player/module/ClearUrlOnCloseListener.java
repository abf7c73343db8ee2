/*
 * Sets the dialog's url to null when its window is closed, so a closed window counts like a
 * cancel.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ClearUrlOnCloseListener extends WindowAdapter {
    private final PlayerModule.ChooseVCR dialog;

    ClearUrlOnCloseListener(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public void windowClosed(WindowEvent e) {
        dialog.url = null;
    }
}
