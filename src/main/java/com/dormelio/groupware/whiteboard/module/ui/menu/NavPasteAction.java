package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * This class handles the copy/paste functionality via the whiteboard tree.
 */
public class NavPasteAction
        extends WBAbstractAction
{
    /** This TreePath array holds the selected paths for the create commands */
    TreePath[] paths;

    /**
     * Creates a new NavPasteAction object.
     *
     * @param context  the whiteboard context of this object.
     * @param housing  the actual object directly using this class.
     * @param paths    the selection paths being acted on.
     */
    public NavPasteAction(WhiteboardContext context, Object housing,
                          TreePath[] paths)
    {
        //Super Class Call
        super(context, housing, "NavPasteAction");

        //Set the inState of this object.
        this.paths = paths;

        //Determine if the paste action should be allowed.
        boolean allow = false;

        //If there are paths.
        if ((paths != null) && (paths.length > 0) &&
                //If there is a screen clipboard to paste.
                (context.getScreenClipboard() != null)
                && (context.getScreenClipboard().length > 0))
        {
            // Requires at least one selected path and a non-empty screen clipboard.
            allow = true;
        }

        // Short-circuiting keeps canCreateTree from ever seeing null or empty paths. The enabled
        // state is fixed here, and this class has no setPaths to recompute it.
        setEnabled(allow && ActionUtilities.canCreateTree(context,
                paths) && (context.getScreenClipboard() != null)
                && (context.getScreenClipboard().length > 0));
    }

    /**
     * @param e is the action event passed to this call back.
     */
    public void actionPerformed(ActionEvent e)
    {
        //This action on a paste command will always be paste one level below.
        //Thus sub of the selected paths.
        ActionUtilities.pasteScreens(paths, context,
                8,
                (ScreenModel[])context.getScreenClipboard());
    }
}
