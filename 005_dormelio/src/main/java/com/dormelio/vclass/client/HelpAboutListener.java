package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Dispatch listener for the Help => about menu item. */
class HelpAboutListener
    implements ActionListener
{
    private final VClass owner;

    HelpAboutListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Forwards the Help => About action to the owning VClass, with the event unchanged.
        owner.helpAbout_actionPerformed(e);
    }
}
