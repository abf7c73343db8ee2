/*
 * Forwards each action event it receives to the cancelBtn_actionPerformed method of the
 * LibraryDialog it was built with, passing the event unchanged.
 */
package com.dormelio.groupware.multimedia.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LibraryDialog_cancelBtn_actionAdapter implements ActionListener
{
    /**
     * The dialog that receives each forwarded event; it is set once by the constructor.
     */
    LibraryDialog adaptee;

    LibraryDialog_cancelBtn_actionAdapter(LibraryDialog adaptee)  {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)  {
        adaptee.cancelBtn_actionPerformed(e);
    }
}
