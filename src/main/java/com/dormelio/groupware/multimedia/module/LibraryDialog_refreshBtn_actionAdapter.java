/*
 * Passes each ActionEvent it receives, unchanged, to the held LibraryPanel's
 * refreshBtn_actionPerformed method.
 */
package com.dormelio.groupware.multimedia.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LibraryDialog_refreshBtn_actionAdapter implements ActionListener
{
    /**
     * Set only by the constructor; every event goes to this panel.
     */
    LibraryPanel adaptee;

    LibraryDialog_refreshBtn_actionAdapter(LibraryPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.refreshBtn_actionPerformed(e);
    }
}
