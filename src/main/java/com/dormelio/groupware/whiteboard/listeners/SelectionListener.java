package com.dormelio.groupware.whiteboard.listeners;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

/**
 * Told when a tool is selected on the canvas.
 */
public interface SelectionListener
{
    /**
     * @param accessed whether the tool was opened for editing
     */
    void onSelect(AbstractToolModel tool, boolean accessed);
}
