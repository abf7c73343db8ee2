package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Class NavPropertiesAction - A properties Action for the selected paths; performing it does nothing.
 */
public class NavPropertiesAction extends WBAbstractAction
{
    TreePath[] paths;

    /**
     * The paths are kept, but actionPerformed never reads them; only the enabled state depends on
     * them.
     */
    public NavPropertiesAction(WhiteboardContext context, Object housing, TreePath[] paths)
    {
        super(context,housing,"NavPropertiesAction");
        this.paths = paths;  
        setEnabled(paths != null && paths.length > 0);
    }

    public void actionPerformed(ActionEvent e)
    {
    }
}
