package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Allows the current selection in the navigation panel to be moved to the clipboard and deleted
 */
public class NavCutAction extends WBAbstractAction {

    TreePath[] paths;

    public NavCutAction(WhiteboardContext context, Object actionSource, TreePath[] paths) {
        super(context, actionSource, "NavCutAction");
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
        // A null path array disables the action before screenCount or canCutTree is consulted.
        setEnabled(paths != null && screenCount(paths) > 0 && ActionUtilities.canCutTree(context, paths));
    }

    /**
     * Controller wants to cut
     *
     * @param e The event that is making this happen
     */
    public void actionPerformed(ActionEvent e) {
        // forDelete has no effect inside cutScreens.
        cutScreens(paths, context, false);
    }

    /**
     * Remove Screens from model and put them into clipboard
     *
     * @param paths Paths for the screens that must be cut
     * @param context The whiteboard message context
     * @param forDelete not used
     */
    public static void cutScreens(TreePath[] paths, WhiteboardContext context, boolean forDelete) {
        // Copy runs before delete, so the cut screens are already in the screen clipboard when
        // they leave the model.
        ScreenModel[] screensIn = ActionUtilities.nodesToScreens(ActionUtilities.pathsToNodes(paths));
        ActionUtilities.copyScreensToClipboard(screensIn, context);
        DisplayUtilities.deleteScreens(screensIn, context);
    }
}
