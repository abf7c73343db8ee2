/*
 * Switches the chooser dialog to file browsing: hides the URL text field and button panel, shows
 * the file chooser, then repacks the dialog to fit.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowFileChooserListener implements ActionListener {
    private final PlayerModule.ChooseVCR dialog;

    ShowFileChooserListener(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.urlText.setVisible(false);
        dialog.chooser.setVisible(true);
        dialog.buttonPanel.setVisible(false);
        dialog.pack();
    }
}
