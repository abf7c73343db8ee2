/*
 * Relays each received action event to the OK handler of the held dialog.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewScreenDialog_okButton_actionAdapter implements ActionListener {
    NewScreenDialog adaptee;

    NewScreenDialog_okButton_actionAdapter(NewScreenDialog adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * The constructor does not check for null, so a null dialog makes each event throw
     * NullPointerException here.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.okButton_actionPerformed(e);
    }
}
