package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Direct redispatch listener for the Tools => hotkeys menu item    .
 */
class ToolsHotKeyListener
    implements ActionListener
{
    private final VClass owner;

    ToolsHotKeyListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Forwards the Tools => hotkeys action to the owning VClass, with the event unchanged.
        owner.toolsHotKey_actionPerformed(e);
    }
}
