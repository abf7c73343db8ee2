package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * This class contains the tool editing menu.
 */
public class EditToolsMenu extends WBAbstractJMenu
{
    /**
     * Create a new menu instance.
     */
    public EditToolsMenu(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "EditToolsMenu");
        // The enabled state is computed once, from the selection at construction: at least one
        // selected tool.
        setEnabled(screen.getSelectedToolCount() > 0);

        // The actions are created with this menu as their housing and are not stored here.
        new ToolCopyAction(context, this, screen);
        new ToolCutAction(context, this, screen);
        new ToolPasteAction(context, this, screen);
        new ToolDeleteAction(context, this, screen);
        new ToolSelectAllAction(context, this, screen);
    }

}
