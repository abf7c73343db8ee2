/*
 * Builds a menu holding three import actions for WBD, PPT and image files, each given this menu as
 * housing, the current tree paths and a fixed key string, and passes any later selection on to
 * them.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Font;

import javax.swing.tree.TreePath;

public class NavImportMenu extends WBAbstractJMenu
{
    WhiteboardContext context;
    ImportWBDAction importWBDAction;
    ImportPPTAction importPPTAction;
    ImportImageAction importImageAction;

    public NavImportMenu(WhiteboardContext context,Object housing,TreePath[] paths)
    {
        super(context,housing,"NavImportMenu");
        // Each action gets its own key string; the image action's key is ImportIMGAction, not its
        // class name.
        importWBDAction = new ImportWBDAction(context,this,paths,"ImportWBDAction");
        importPPTAction = new ImportPPTAction(context,this,paths,"ImportPPTAction");
        importImageAction = new ImportImageAction(context,this,paths,"ImportIMGAction");
    }

    /**
     * All three import actions get the new paths.
     */
    public void setPaths(TreePath[] paths)
    {
        importWBDAction.setPaths(paths);
        importPPTAction.setPaths(paths);
        importImageAction.setPaths(paths);
    }
}
