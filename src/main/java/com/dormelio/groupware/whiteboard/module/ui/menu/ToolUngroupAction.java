package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.GroupToolModel;
import java.util.Iterator;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Action to ungroup all selected group tools into individual tools.  This action is disabled when
 * no group tool is selected.
 */
public class ToolUngroupAction extends WBAbstractAction
{
    ScreenModel screen;

    /**
     * Creates a new ToolUngroupAction object.
     *
     * @param context  the context for this Whiteboard
     * @param housing  the menu to install the action
     * @param font     font setting for the menu
     * @param screen   the screen to perform this action on.
     */
    public ToolUngroupAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolUngroupAction");
        this.screen = screen;
        // The enabled state is set only here, from the selection at construction time; this class
        // does not update it when the selection changes later.
        Iterator i = screen.getSelectedToolListIterator();
        boolean enable = false;

        while (i.hasNext()) {
            // One group tool anywhere in the selection is enough to enable the action; an empty
            // selection leaves it disabled.
            if (i.next() instanceof GroupToolModel) {
                enable = true;
                break;
            }
        }

        setEnabled(enable);
    }

    /**
     * Ungroup the selected tools.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e)
    {
        ActionUtilities.ungroupSelectedTools(screen, context);
    }
}
