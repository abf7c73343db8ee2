package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Action for moving a screen or set of screens backward one spot in the list
 * of siblings.
 */
public class MoveScreenBackwardAction extends WBAbstractAction {
    TreePath[] paths;

    public MoveScreenBackwardAction(WhiteboardContext context, Object housing, TreePath[] paths) {
        super(context, housing, "MoveScreenBackwardAction");
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths) {
        this.paths = paths;
        // Any non-empty selection enables this action. A null or zero-length array disables it.
        setEnabled(paths != null && paths.length > 0);
    }

    public void actionPerformed(ActionEvent e) {
    }
}
