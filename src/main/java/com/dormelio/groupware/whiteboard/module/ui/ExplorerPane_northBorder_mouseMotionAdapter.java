/*
 * Forwards drag events from the north side strip to ExplorerPane's northBorder_mouseDragged. Other
 * motion events keep MouseMotionAdapter's empty defaults.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ExplorerPane_northBorder_mouseMotionAdapter extends MouseMotionAdapter
{
    ExplorerPane adaptee;

    ExplorerPane_northBorder_mouseMotionAdapter(ExplorerPane adaptee)
    {
        this.adaptee = adaptee;
    }

    public void mouseDragged(MouseEvent e)
    {
        adaptee.northBorder_mouseDragged(e);
    }
}
