package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Groups the selected tools of the screen into one group.
 */
public class ToolGroupAction extends WBAbstractAction {

    ScreenModel screen=null;


    /**
     * Construct the action
     *
     * @param context common environment for subsystems in the Whiteboard
     *            module.
     * @param housing Menu or Popup menu housing this action
     * @param font default font for <I>housing</I>; this font can be changed
     *            during the local operation of this action but it needs to be
     *            put back to <I>font</I>.
     * @param screen ScreenModel that contains selected tools
     */
    public ToolGroupAction(WhiteboardContext context, Object housing,ScreenModel screen) {
        super(context,housing,"ToolGroupAction");
        this.screen=screen;
        // Disabled when nothing is selected, because there would be nothing to group.
        setEnabled(!screen.getSelectedToolList().isEmpty());
    }

    public void actionPerformed(ActionEvent e) {
            ActionUtilities.groupSelectedTools(screen, context);

    }

}
