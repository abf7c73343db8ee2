/*
 * Forwards drag events from the west side strip to ExplorerPane's westBorder_mouseDragged. Other
 * motion events keep MouseMotionAdapter's empty defaults.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ExplorerPane_westBorder_mouseMotionAdapter extends MouseMotionAdapter
{
    ExplorerPane adaptee;

    ExplorerPane_westBorder_mouseMotionAdapter(ExplorerPane adaptee)
    {
        this.adaptee = adaptee;
    }

    public void mouseDragged(MouseEvent e)
    {
        adaptee.westBorder_mouseDragged(e);
    }
}
