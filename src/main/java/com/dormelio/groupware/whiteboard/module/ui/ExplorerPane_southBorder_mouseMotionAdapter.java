/*
 * Forwards drag events from the south side strip to ExplorerPane's southBorder_mouseDragged. Other
 * motion events keep MouseMotionAdapter's empty defaults.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ExplorerPane_southBorder_mouseMotionAdapter extends MouseMotionAdapter
{
    ExplorerPane adaptee;

    ExplorerPane_southBorder_mouseMotionAdapter(ExplorerPane adaptee)
    {
        this.adaptee = adaptee;
    }

    public void mouseDragged(MouseEvent e)
    {
        adaptee.southBorder_mouseDragged(e);
    }
}
