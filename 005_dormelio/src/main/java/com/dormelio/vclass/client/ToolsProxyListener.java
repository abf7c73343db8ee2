package com.dormelio.vclass.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Direct redispatch listener for the Tools => Proxy menu item.
 */
class ToolsProxyListener
    implements ActionListener
{
    private final VClass owner;

    ToolsProxyListener(VClass owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Forwards the Tools => Proxy action to the owning VClass, with the event unchanged.
        owner.toolsProxy_actionPerformed(e);
    }
}
