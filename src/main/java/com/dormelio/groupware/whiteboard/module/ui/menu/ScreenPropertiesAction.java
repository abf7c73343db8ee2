/*
 * Action that opens a screen properties dialog for the selected tree paths, placed relative to the
 * component hosting the action. It is enabled only while at least one path is set.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Class ScreenPropertiesAction - An Action to bring up the screen properties info
 */
public class ScreenPropertiesAction extends WBAbstractAction
{
    TreePath[] paths;
    Component housing;

    public ScreenPropertiesAction(WhiteboardContext context, Object housing, TreePath paths[])
    {
        super(context,housing,"ScreenPropertiesAction");
        // The housing must be a Component, because it is cast here and later used to position the
        // dialog.
        this.housing = (Component)housing;
        setPaths(paths);
    }

    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        setEnabled(paths != null && paths.length > 0);

    }

    public void actionPerformed(ActionEvent e)
    {
        // A fresh dialog is built on each invocation from the paths set at that moment.
        ScreenPropertiesDialog spd = new ScreenPropertiesDialog(context,paths);
        spd.setLocationRelativeTo(housing);
        spd.setVisible(true);
    }
}
