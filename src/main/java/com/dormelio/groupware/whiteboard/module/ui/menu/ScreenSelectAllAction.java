/*
 * Menu action that hands a stored array of tree paths to DisplayUtilities.selectPeerScreens, along
 * with the context and the navigator tree, and is enabled only while that array holds at least one
 * path.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.module.ui.DisplayUtilities;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * This action selects all the specified nodes.
 *
 */
public class ScreenSelectAllAction extends WBAbstractAction {

    private TreePath[] paths;
    private JTree navigatorTree = null;

    public ScreenSelectAllAction(WhiteboardContext context, Object housing, TreePath[] selectedScreens,
                                 JTree navigatorTree)
    {
        super(context, housing, "ScreenSelectAllAction");
        this.navigatorTree = navigatorTree;
        setPaths(selectedScreens);
    }

    /**
     * Replaces the paths and recomputes enablement, so a null or empty array disables the action;
     * the constructor calls this so the first state follows the same rule.
     */
    public void setPaths(TreePath[] paths) {
        this.paths = paths;
        setEnabled(paths != null && paths.length > 0);
    }

    public void actionPerformed(ActionEvent e) {
        // Without a navigator tree the action does nothing, even while enabled.
        if (navigatorTree != null) {
            DisplayUtilities.selectPeerScreens(paths, context, navigatorTree);
        }
    }
}
