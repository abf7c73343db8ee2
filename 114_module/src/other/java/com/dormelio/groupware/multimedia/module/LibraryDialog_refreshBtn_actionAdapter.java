/*
 * Forwards action events to LibraryDialog.refreshBtn_actionPerformed, which replaces the table's
 * whole data vector with fresh rows from the library.
 */
package com.dormelio.groupware.multimedia.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LibraryDialog_refreshBtn_actionAdapter
    implements ActionListener
{
    LibraryDialog adaptee;

    LibraryDialog_refreshBtn_actionAdapter(LibraryDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.refreshBtn_actionPerformed(e);
    }
}
