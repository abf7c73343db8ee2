/*
 * Switches the chooser dialog to URL entry: shows the text field and button panel, hides the file
 * chooser, then repacks so the dialog fits its new contents.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowUrlEntryListener implements ActionListener {
    private final PlayerModule.ChooseVCR dialog;

    ShowUrlEntryListener(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.urlText.setVisible(true);
        dialog.chooser.setVisible(false);
        dialog.buttonPanel.setVisible(true);
        dialog.pack();
    }
}
