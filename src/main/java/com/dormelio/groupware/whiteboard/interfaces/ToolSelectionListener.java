package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

/**
 * Told when a tool on the canvas is selected or deselected.
 */
public interface ToolSelectionListener
{
    void onSelectTool(AbstractToolModel tool);

    void onDeSelectTool(AbstractToolModel tool);
}
