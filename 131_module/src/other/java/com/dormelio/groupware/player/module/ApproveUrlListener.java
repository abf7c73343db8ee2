/*
 * Stores the user's choice in the dialog's url field: the typed text when the URL button is
 * selected, otherwise the chosen file's path.
 */
package com.dormelio.groupware.player.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ApproveUrlListener implements ActionListener {
    private final PlayerModule.ChooseVCR dialog;

    ApproveUrlListener(PlayerModule.ChooseVCR dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        if (dialog.urlButton.isSelected()) {
            dialog.url = dialog.urlText.getText();
        } else {
            dialog.url = dialog.chooser.getSelectedFile().getPath();
        }

        // An empty result keeps the dialog open so the user can try again.
        if (dialog.url.length() > 0)
            dialog.hide();
    }
}
