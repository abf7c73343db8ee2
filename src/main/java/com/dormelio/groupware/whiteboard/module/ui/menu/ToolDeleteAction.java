/*
 * Menu action that, when triggered, forwards its screen and context to
 * ActionUtilities.deleteSelectedTools.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * This action deletes all selected tool objects from their screen.
 */
public class ToolDeleteAction extends WBAbstractAction {

    ScreenModel screen;

    public ToolDeleteAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolDeleteAction");
        this.screen = screen;
        // Enablement is set once from the screen's selection at construction time: an empty list
        // disables the action, and a null screen throws NullPointerException.
        setEnabled(!screen.getSelectedToolList().isEmpty());
    }

    public void actionPerformed(ActionEvent e) {
        ActionUtilities.deleteSelectedTools(screen, context);
    }
}
