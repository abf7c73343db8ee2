/*
 * Relays each received action event to the cancel handler of the held dialog, so the dialog itself
 * need not implement ActionListener.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewScreenDialog_cancelButton_actionAdapter implements ActionListener {
    NewScreenDialog adaptee;

    NewScreenDialog_cancelButton_actionAdapter(NewScreenDialog adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.cancelButton_actionPerformed(e);
    }
}
