/*
 * Menu action that, when triggered, passes its screen and context to
 * ActionUtilities.groupSelectedToolsToBackground.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * This action moves all selected tools to the background.
 */
public class ToolBackgroundAction extends WBAbstractAction {
    ScreenModel screen = null;

    public ToolBackgroundAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolBackgroundAction");
        this.screen = screen;
        // Enablement is decided once, here, and needs both a non-empty tool selection and
        // screen.canEditBackground(); a null screen throws NullPointerException before either
        // test.
        setEnabled(!screen.getSelectedToolList().isEmpty()
                && screen.canEditBackground());
    }

    public void actionPerformed(ActionEvent e) {
        ActionUtilities.groupSelectedToolsToBackground(screen, context);
    }
}
