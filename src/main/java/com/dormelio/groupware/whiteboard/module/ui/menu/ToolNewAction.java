package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Menu item bound to a screen with selected tools.
 */
public class ToolNewAction extends WBAbstractAction {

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
    public ToolNewAction(WhiteboardContext context, Object housing,ScreenModel screen) {
        super(context,housing,"ToolNewAction");
        this.screen=screen;
        // Keeps the context passed in alongside the screen.
        this.context = context;

    }

    public void actionPerformed(ActionEvent e) {
    }
}
