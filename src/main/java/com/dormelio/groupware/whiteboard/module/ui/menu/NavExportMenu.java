/*
 * Groups the WBD, PDF and image export actions under one menu, building each with this menu as
 * housing plus the same selected tree paths and depth, and later forwards any new selection to all
 * three.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.I18n;

import java.awt.Font;

import javax.swing.tree.TreePath;

public class NavExportMenu extends WBAbstractJMenu
{
    private static I18n i18n = I18n.create(new Object()
    {
    });

    /**
     * Starting value of depth; the constructor always replaces it with its own depth argument.
     */
    static final int DEPTH = 100;

    WhiteboardContext context;

    NavExportWBDAction newa;
    NavExportPDFAction nepa;
    NavExportImageAction neia;

    int depth = DEPTH;
    TreePath[] paths = null;

    public NavExportMenu(WhiteboardContext context, final Object obj,
            TreePath[] paths, int depth)
    {

        super(context, obj, "NavExportMenu");

        this.paths = paths;
        this.depth = depth;

        newa = new NavExportWBDAction(context, this, paths, depth);
        nepa = new NavExportPDFAction(context, this, paths, depth);
        neia = new NavExportImageAction(context, this, paths, depth);
    }

    public void setPaths(TreePath[] paths)
    {
        // Each action is updated in turn so all three work on the same selection.
        newa.setPaths(paths);
        nepa.setPaths(paths);
        neia.setPaths(paths);
    }
}
