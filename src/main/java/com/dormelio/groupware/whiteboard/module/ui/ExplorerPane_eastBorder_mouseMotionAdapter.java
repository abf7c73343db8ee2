/*
 * Forwards drag events from the east side strip to ExplorerPane's eastBorder_mouseDragged. Other
 * motion events keep MouseMotionAdapter's empty defaults.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ExplorerPane_eastBorder_mouseMotionAdapter extends MouseMotionAdapter
{
    ExplorerPane adaptee;

    ExplorerPane_eastBorder_mouseMotionAdapter(ExplorerPane adaptee)
    {
        this.adaptee = adaptee;
    }

    public void mouseDragged(MouseEvent e)
    {
        adaptee.eastBorder_mouseDragged(e);
    }
}
