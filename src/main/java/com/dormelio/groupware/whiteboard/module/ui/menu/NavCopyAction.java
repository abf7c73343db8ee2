package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Allows the current selection in the navigation panel to be copied to the clipboard
 */
public class NavCopyAction extends WBAbstractAction {

    TreePath[] paths;

    public NavCopyAction(WhiteboardContext context, Object actionSource,
            TreePath[] paths) {
        super(context, actionSource, "NavCopyAction");
        setPaths(paths);

    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
        // The action is enabled only for a non-null, non-empty selection.
        setEnabled(paths != null && paths.length > 0);
    }

    /**
     * Controller wants to copy
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        copyScreens(paths, context);
    }

    /**
     * copy selected Screens to clipboard
     *
     * @param oldPaths paths for the screens that must be copied
     * @param context The whiteboard message context
     */
    public static void copyScreens(TreePath[] oldPaths, WhiteboardContext context) {
        // Static, so other callers can copy without an action instance.
        ActionUtilities.copyScreensToClipboard(oldPaths, context);
    }
}
