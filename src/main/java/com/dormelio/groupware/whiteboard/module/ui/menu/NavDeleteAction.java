package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Allows the current selection in the navigation panel to be deleted
 */
public class NavDeleteAction extends WBAbstractAction {

    TreePath[] paths;
    /**
     * Holds the result of the last setPaths call.
     */
    boolean canDelete = false;

    public NavDeleteAction(WhiteboardContext context, Object actionSource,
            TreePath[] paths) {
        super(context, actionSource, "NavDeleteAction");
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
        // Null or empty paths disable the action without asking canCutTree.
        if (paths != null && paths.length > 0) {
            canDelete = ActionUtilities.canCutTree(context, paths);
        } else {
            canDelete = false;
        }
        setEnabled(canDelete);
    }

    /**
     * Controller wants to delete
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        DisplayUtilities.deleteScreens(paths, context);
    }
}
