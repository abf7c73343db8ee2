/*
 * Runs the ImportWBDAction import flow for presentations of the "powerpoint" kind. The action is
 * enabled only when PresentationImport supports that kind and either a tree can be created at the
 * paths or no paths are given.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.presentations.PresentationImport;

import javax.swing.tree.TreePath;

/**
 * Class ImportPPTAction
 */
public class ImportPPTAction extends ImportWBDAction
{
    /**
     * Constructor ImportPPTAction
     *  @param context
     * @param housing
     * @param paths
     */
    public ImportPPTAction(WhiteboardContext context, Object housing, TreePath[] paths, String actionString)
    {
        super(context, housing, paths, actionString);

        setPaths(paths);
    }

    /**
     * Method setPaths
     *  @param paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Support is checked first, so an unsupported kind disables the action whatever the paths
        // are.
        setEnabled(PresentationImport.isSupported("powerpoint") &&
                    (ActionUtilities.canCreateTree(context, paths) || (paths == null)));
    }
}
