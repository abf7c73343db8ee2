package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import javax.swing.event.MouseInputAdapter;

/**
 * Handles the mouse in a navigator's tree: selection, double click and the popup menu.
 */
public abstract class AbstractNavMouseAdapter extends MouseInputAdapter
{
    protected WhiteboardContext context;
    protected AbstractNavigator navigator;

    public AbstractNavMouseAdapter(WhiteboardContext context, AbstractNavigator navigator)
    {
        this.context = context;
        this.navigator = navigator;
    }

    /**
     * @param enable whether the adapter acts on the mouse (and offers its popup menu)
     */
    public abstract void setEnabled(boolean enable);
}
