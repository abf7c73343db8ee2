/*
 * Pastes the clipboard's screens after the selected tree nodes by handing off to
 * NavPasteMenu.pasteScreens with mode 1.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class NavPasteAfterAction extends WBAbstractAction
{
    TreePath[] paths;

    public NavPasteAfterAction(WhiteboardContext context,Object housing,TreePath[] paths)
    {
        super(context,housing,"NavPasteAfterAction");
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Enabled only with a non-empty selection and a non-empty screen clipboard; the test runs
        // only here, so a later clipboard change shows only after the next setPaths call.
        this.setEnabled((paths!=null && paths.length>0) && context.getScreenClipboard() != null && context.getScreenClipboard().length>0);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Mode 1: paste after the selection
        NavPasteMenu.pasteScreens(paths,context,1);
    }
}
