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
    public EditToolsMenu(WhiteboardContext context, Object housing,
                         java.awt.Font f, ScreenModel screen)
    {
        super(context, housing, "EditToolsMenu", f);
        // The enabled state is computed once, from the selection at construction: more than one
        // selected tool.
        setEnabled(screen.getSelectedToolCount() > 1);

        // The actions are created with this menu as their housing and are not stored here.
        new ToolCopyAction(context, this, f, screen);
        new ToolCutAction(context, this, f, screen);
        new ToolPasteAction(context, this, f, screen);
        new ToolDeleteAction(context, this, f, screen);
        new ToolSelectAllAction(context, this, f, screen);
    }

}
