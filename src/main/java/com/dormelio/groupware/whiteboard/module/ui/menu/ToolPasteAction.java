package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Pastes the tool clipboard into one screen.
 */
public class ToolPasteAction extends WBAbstractAction {

    ScreenModel screen;
    /**
     * Construct the action
     *
     * @param context common environment for subsystems in the Whiteboard
     *            module.
     * @param housing the object that is housing the action
     * @param font default font for <I>housing</I>; this font can be changed
     *            during the local operation of this action but it needs to be
     *            put back to <I>font</I>.
     * @param screen ScreenModel in which tools are selected
     */
    public ToolPasteAction(WhiteboardContext context, Object housing, ScreenModel screen) {
        this(context, housing, screen, "ToolPasteAction");
    }

    /**
     * @param propertiesName the name the action's text and icon are looked up under
     */
    public ToolPasteAction(WhiteboardContext context, Object housing, ScreenModel screen, String propertiesName) {
        super(context,housing,propertiesName);
        this.screen=screen;
        // A null screen, a ScreenRoot, and a null or empty clipboard all disable the item. The
        // null check comes first so length is never read from null.
        setEnabled(screen!=null && !(screen instanceof ScreenRoot) &&
        		context.getToolClipboard()!=null && context.getToolClipboard().length>0);

    }

    public void actionPerformed(ActionEvent e) {
        ActionUtilities.pasteSelectedTools(screen,context);
    }
}
