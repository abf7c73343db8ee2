/*
 * Handles the file chooser's own buttons: an approve command stores the selected file's path in
 * the dialog's url, and any other command sets it to null; both hide the dialog.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

class ChooserActionListener implements ActionListener {
    private final PlayerModule.ChooseVCR dialog;

    ChooserActionListener(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
            dialog.url = dialog.chooser.getSelectedFile().getPath();
        } else {
            dialog.url = null;
        }

        dialog.hide();
    }
}
