package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import java.awt.Font;

/**
 * Submenu holding the group, background and ungroup items for the selected tools.
 */
public class ToolGroupMenu extends WBAbstractJMenu {
    private static I18n i18n = I18n.create(new Object(){});

    //need to have Action and Menus
   WhiteboardContext context;

    /**
     * Construct the Tools menu
     *
     * @param context common environment for subsystems in the Whiteboard
     *            module.
     * @param housing the object that is housing the menu
     * @param font default font for <I>housing</I>; this font can be changed
     *            during the local operation of this menu but it needs to be put
     *            back to <I>font</I>.
     * @param screen ScreenModel containing selected tools
     */
    public ToolGroupMenu(WhiteboardContext context, Object housing,ScreenModel screen) {

        super(context,housing,"ToolGroupMenu");

        // These are the items under the menu; they get added inside their constructor
        setEnabled(!screen.selectedToolListIsEmpty());
        // Each item adds itself to this menu when constructed, so this order is the order shown.
        new ToolGroupAction(context, this, screen);
        new ToolBackgroundAction(context, this, screen);
        new ToolUngroupAction(context, this, screen);
    }
}
