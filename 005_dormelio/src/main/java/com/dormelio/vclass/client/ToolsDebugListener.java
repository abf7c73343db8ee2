package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Direct redispatch listener for the Tools => Debug menu item.
 */
class ToolsDebugListener
    implements ActionListener
{
    private final VClass owner;

    ToolsDebugListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Forwards the Tools => Debug action to the owning VClass, with the event unchanged.
        owner.toolsDebug_actionPerformed(e);
    }
}
