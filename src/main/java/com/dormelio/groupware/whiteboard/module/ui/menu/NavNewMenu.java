/*
 * Menu offering new-screen and new-screen-group actions that recomputes enablement on every
 * selection change, tying the menu and the screen action to whether a tree can be created at the
 * selected paths while the group action depends only on the chair role.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;

import java.awt.Font;

import javax.swing.tree.TreePath;

public class NavNewMenu extends WBAbstractJMenu
{
    NewScreenAction nsa;
    NewScreenGroupAction nsga;
    TreePath[] paths;

    public NavNewMenu(WhiteboardContext context,Object housing,TreePath[] paths)
    {
        super(context,housing,"NavNewMenu");
        this.paths = paths;
        nsa = new NewScreenAction(context,this,paths);
        // The group action takes no paths, so setPaths never passes it a selection.
        nsga = new NewScreenGroupAction(context,this);

        evaluateEnable();
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        nsa.setPaths(paths);
        evaluateEnable();
    }

    public void evaluateEnable()
    {

        boolean enable = ActionUtilities.canCreateTree(context,paths);
        setEnabled(enable);
        nsa.setEnabled(enable);
        // Only the chair may create screen groups
        nsga.setEnabled(context.isChair());
    }
}
