/*
 * Hands the File Exit menu action, with its event, to the owner's fileExit_actionPerformed, doing
 * no other work itself.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the "File.Exit" menu item.
 */
class FileExitListener implements ActionListener {
    private final VClass owner;
    FileExitListener(VClass owner) {
        this.owner = owner;
    }
    public void actionPerformed(ActionEvent e) {
        owner.fileExit_actionPerformed(e);
    }
}
