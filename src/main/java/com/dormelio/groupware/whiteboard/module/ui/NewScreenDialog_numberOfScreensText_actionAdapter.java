/*
 * Relays each received action event to the number-of-screens text handler of the held dialog.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewScreenDialog_numberOfScreensText_actionAdapter implements ActionListener {
    NewScreenDialog adaptee;

    NewScreenDialog_numberOfScreensText_actionAdapter(NewScreenDialog adaptee) {
        this.adaptee = adaptee;
    }

    /**
     * The same event object is passed on unchanged, with no filtering or copying.
     */
    public void actionPerformed(ActionEvent e) {
        adaptee.numberOfScreensText_actionPerformed(e);
    }
}
