/*
 * Keeps the tree paths of selected screens and ties the action's enabled state to them. The
 * constructor passes a fixed name to WBAbstractAction and then sends the first paths through
 * setPaths.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Action for moving a screen to the bottom of the parent screen list
 */
public class MoveScreenBottomAction extends WBAbstractAction {
    TreePath[] paths;

    public MoveScreenBottomAction(WhiteboardContext context, Object housing, TreePath[] paths) {
        super(context, housing, "MoveScreenBottomAction");
        // Going through setPaths sets the enabled state on construction too, so a null or empty
        // selection starts disabled.
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
        // Null and a zero-length array both disable the action; the caller's array is stored as
        // is, not copied.
        setEnabled(paths != null && paths.length > 0);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
