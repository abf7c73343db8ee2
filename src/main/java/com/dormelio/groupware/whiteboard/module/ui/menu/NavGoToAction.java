/*
 * Menu action that moves the whiteboard to the screen behind one selected navigation-tree node; it
 * is enabled only when exactly one path is set, and when run it resolves that node through its
 * whiteboard peer to an object ID handed to the controller.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class NavGoToAction extends WBAbstractAction
{
    TreePath paths[];

    public NavGoToAction(WhiteboardContext context,Object housing,TreePath[] paths)
    {
        super(context,housing,"NavGoToAction");
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // A null array or a multiple selection disables the action, which keeps the paths[0]
        // access in actionPerformed within range.
        setEnabled((paths!=null) && (paths.length==1));
    }

    public void actionPerformed(ActionEvent e)
    {
        DisplayNode peer = (DisplayNode)paths[0].getLastPathComponent();
        ScreenModel screen = (ScreenModel)peer.whiteboardPeer();
        context.getController().gotoUIScreen(((WBNode)screen).getObjectID(), false);
    }

}
