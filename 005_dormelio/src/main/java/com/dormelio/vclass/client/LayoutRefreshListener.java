package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Direct redispatch listener for the Layouts => Refresh    menu item.
 */
class LayoutRefreshListener
    implements ActionListener
{
    private final VClass owner;

    LayoutRefreshListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Re-applies the current layout by name; currentLayout must be set before this fires.
        owner.doLayout(owner.currentLayout.name);
    }
}
