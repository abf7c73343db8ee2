/*
 * Menu action that asks the ScreenModel to select all of its tools when fired. The base class
 * takes its label, icon, tooltip and keys from the "ToolSelectAllAction" resource entries.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.event.ActionEvent;

/**
 * ToolSelectAllAction selects all tools.
 */
public class ToolSelectAllAction extends WBAbstractAction
{
    ScreenModel screen;

    public ToolSelectAllAction(WhiteboardContext context, Object housing,
                               ScreenModel screen)
    {
        super(context, housing, "ToolSelectAllAction");
        this.screen = screen;
        // The enabled state is computed once here from ActionUtilities, and this class never
        // updates it afterwards.
        setEnabled(ActionUtilities.hasSelectableTools(context, screen));
    }

    /**
     * Select all of the tools
     */
    public void actionPerformed(ActionEvent actionEvent)
    {
        screen.selectAllTools(false);
    }
}
