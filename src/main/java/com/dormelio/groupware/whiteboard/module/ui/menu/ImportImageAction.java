/*
 * WBD import action whose enabling rule is restated here: it is enabled when a tree can be created
 * at the paths, or when no paths are given.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;

import javax.swing.tree.TreePath;

/**
 * Class ImportImageAction
 */
public class ImportImageAction extends ImportWBDAction
{
    /**
     * Constructor ImportImageAction
     *  @param context
     * @param housing
     * @param paths
     */
    public ImportImageAction(WhiteboardContext context, Object housing, TreePath[] paths, String actionString)
    {
        super(context, housing, paths, actionString);

        // The superclass constructor already dispatched to this override, so this call reapplies
        // the same state.
        setPaths(paths);
    }

    /**
     * Method setPaths
     *  @param paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        setEnabled(ActionUtilities.canCreateTree(context, paths) || (paths == null));
    }
}
