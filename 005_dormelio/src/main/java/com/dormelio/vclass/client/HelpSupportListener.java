/*
 * Hands the Help Support menu action, with its event, to the owner's helpSupport_actionPerformed,
 * doing no other work in the listener itself.
 */
package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Dispatch listener for the Help => Support menu item. */
class HelpSupportListener
    implements ActionListener
{
    private final VClass owner;

    HelpSupportListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        owner.helpSupport_actionPerformed(e);
    }
}
