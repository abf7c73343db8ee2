package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Font;

/**
 * This is the Tool Edit menu for the Whiteboard menu bar. It is for editing
 * native tool objects. Most of the work is done through the menu actions.
 *
 */
public class ToolEditMenu extends WBAbstractJMenu {
    /**
     * The internationalization message manager.
     */
    private static I18n i18n = I18n.create(new Object() {
    });

    WhiteboardContext context;

    public ToolEditMenu(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolEditMenu");
        // Enable the menu when the selected tool list is not empty or the
        // tools clipboard is not empty.
        setEnabled(!screen.selectedToolListIsEmpty()
                || (context.getToolClipboard() != null
                && context.getToolClipboard().length > 0));
        // The action objects are not stored; each is given this menu as its housing and a null
        // font.
        new ToolCutAction(context, this, screen);
        new ToolCopyAction(context, this, screen);
        new ToolPasteAction(context, this, screen);
        new ToolDeleteAction(context, this, screen);
        new ToolSelectAllAction(context, this, screen);
        // Separators split the items into editing, stacking order and clipboard groups.
        addSeparator();
        new MoveToolTopAction(context, this, screen);
        new MoveToolForwardAction(context, this, screen);
        new MoveToolBackwardAction(context, this, screen);
        new MoveToolBottomAction(context, this, screen);
        addSeparator();
        new ToolEmptyClipboardAction(context, this);
        // This replaces the enablement set above: the menu ends up enabled exactly when the
        // context is accessible, whatever the selection or clipboard.
        setEnabled(context != null && context.isAccessible());
    }
}
