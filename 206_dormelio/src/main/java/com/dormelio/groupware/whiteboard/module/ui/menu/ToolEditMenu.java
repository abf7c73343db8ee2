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
    private static I18n i18n = new I18n(new Object() {
    });

    WhiteboardContext context;

    public ToolEditMenu(WhiteboardContext context, Object housing,
                        Font font, ScreenModel screen)
    {
        super(context, housing, "ToolEditMenu", font);
        // Enable the menu when the selected tool list is not empty or the
        // tools clipboard is not empty.
        setEnabled(!screen.selectedToolListIsEmpty()
                || (context.getToolClipboard() != null
                && context.getToolClipboard().length > 0));
        // The action objects are not stored; each is given this menu as its housing and a null
        // font.
        new ToolCutAction(context, this, null, screen);
        new ToolCopyAction(context, this, null, screen);
        new ToolPasteAction(context, this, null, screen);
        new ToolDeleteAction(context, this, null, screen);
        new ToolSelectAllAction(context, this, null, screen);
        // Separators split the items into editing, stacking order and clipboard groups.
        addSeparator();
        new MoveToolTopAction(context, this, null, screen);
        new MoveToolForwardAction(context, this, null, screen);
        new MoveToolBackwardAction(context, this, null, screen);
        new MoveToolBottomAction(context, this, null, screen);
        addSeparator();
        new ToolEmptyClipboardAction(context, this, null);
        // This replaces the enablement set above: the menu ends up enabled exactly when the
        // context is accessible, whatever the selection or clipboard.
        setEnabled(context != null && context.isAccessible());
    }
}
