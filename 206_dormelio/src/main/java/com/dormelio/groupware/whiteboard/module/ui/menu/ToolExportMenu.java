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
    private static I18n i18n = new I18n(new Object() {
    });

    WhiteboardContext context;

    public ToolExportMenu(WhiteboardContext context, Object housing,
                          Font font, ScreenModel screen)
    {
        super(context, housing, "ToolExportMenu", font);
        // The menu needs selected tools. ToolExportImageAction also requires permission to save.
        setEnabled(!screen.selectedToolListIsEmpty());
        new ToolExportWBDAction(context, this, null, screen);
        new ToolExportPDFAction(context, this, null, screen);
        new ToolExportImageAction(context, this, null, screen);
    }
}
