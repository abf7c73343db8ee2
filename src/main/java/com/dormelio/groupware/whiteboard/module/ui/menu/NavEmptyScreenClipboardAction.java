package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;
import java.awt.event.ActionEvent;

/**
 * Action to permanently delete the contents of the screen clipboard
 */
public class NavEmptyScreenClipboardAction extends WBAbstractAction {


    public NavEmptyScreenClipboardAction(WhiteboardContext context, Object actionSource) {
        super(context, actionSource, "ScreenEmptyClipboardAction");
        setEnable();
    }

    /**
     * Set enabled if we have data on the clipboard
     */
    public void setEnable() {
        // Enabled only when the clipboard is non-null and holds at least one screen.
        setEnabled(context.getScreenClipboard()!=null&&context.getScreenClipboard().length>0);
    }

    /**
     * User wants to empty the buffer
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        emptyScreenClipboard(context);
    }

    /**
     * Empty the screen paste buffer
     *
     * @param context The message context for the whiteboard
     */
    public static void emptyScreenClipboard(WhiteboardContext context) {
        // Every entry must be a ScreenModel, because each is cast and deleted.
        Object[] screens = context.getScreenClipboard();
        for (int i = 0; i < screens.length; i++) {
            ((ScreenModel)screens[i]).delete();
        }
        // The clipboard is replaced with an empty array rather than null, so setEnable afterwards
        // reads a length of 0 and disables.
        context.setScreenClipboard(new ScreenModel[0]);
    }

}
