/*
 * Cancels the chooser dialog by setting its url field to null, so no selection is reported, then
 * hides it.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelChooserListener implements ActionListener {
    private final PlayerModule.ChooseVCR dialog;

    CancelChooserListener(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.url = null;
        dialog.hide();
    }
}
