package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Font;

/**
 * Tool export menu for the Whiteboard Menu. The menu items are the different
 * ways of exporting the selected tools.
 *
 */
public class ToolExportMenu extends WBAbstractJMenu {
    /**
     * The internationalization message manager.
     */
    private static I18n i18n = I18n.create(new Object() {
    });

    WhiteboardContext context;

    public ToolExportMenu(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolExportMenu");
        // The menu needs selected tools. ToolExportImageAction also requires permission to save.
        setEnabled(!screen.selectedToolListIsEmpty());
        new ToolExportWBDAction(context, this, screen);
        new ToolExportPDFAction(context, this, screen);
        new ToolExportImageAction(context, this, screen);
    }
}
