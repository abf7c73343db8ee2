package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * This action empties all tools in the clipboard in the whiteboard context. It
 * is enabled only if the clipboard is neither null nor empty.
 *
 */
public class ToolEmptyClipboardAction extends WBAbstractAction {

    /**
     * Create the empty tool clipboard action.
     */
    public ToolEmptyClipboardAction(WhiteboardContext context, Object housing)
    {
        super(context, housing, "ToolEmptyClipboardAction");
        // A null clipboard and an empty one both disable the action. The state is fixed at
        // construction.
        setEnabled(context.getToolClipboard() != null
                && context.getToolClipboard().length > 0);
    }

    public void actionPerformed(ActionEvent e) {
        ActionUtilities.emptyToolClipboard(context);
    }
}
