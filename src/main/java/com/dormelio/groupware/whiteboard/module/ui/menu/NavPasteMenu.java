package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.util.I18n;

import javax.swing.tree.TreePath;

/** This menu holds the paste actions of the whiteboard tree. */
public class NavPasteMenu
        extends WBAbstractJMenu
{
    /**
     * Static, so one instance is shared by every NavPasteMenu.
     */
    private static I18n i18n = I18n.create(new Object() { });

    NavPasteAfterAction npaa;

    NavPasteBeforeAction npba;

    NavPasteAtEndAction npaea;

    NavPasteSubTopicAction npsta;

    WhiteboardContext context;


    /**
     * Creates a new NavPasteMenu object.
     *
     * @param context  the whiteboard context of this object.
     * @param housing  the actual object directly using this class.
     * @param paths    the selection paths being acted on.
     */
    public NavPasteMenu(final WhiteboardContext context, Object housing,
                        TreePath[] paths)
    {
        //Super Class Call
        super(context, housing, "NavPasteMenu");
        //Initialization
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

        // Short-circuiting keeps canCreateTree from ever seeing null or empty paths. The menu's
        // enabled state is decided only here.
        setEnabled(allow && ActionUtilities.canCreateTree(context,
                paths) && (context.getScreenClipboard() != null)
                && (context.getScreenClipboard().length > 0));

        //ADD MENU ITEMS
        //Create a set of paste action listeners.

        //Create a paste After action.
        npaa = new NavPasteAfterAction(context, this, paths);

        //Create a paste Before action.
        npba = new NavPasteBeforeAction(context, this, paths);

        //Create a paste After Last action.
        npaea = new NavPasteAtEndAction(context, this, paths);

        //Create a paste as Sub topic action.
        npsta = new NavPasteSubTopicAction(context, this, paths);
    }

    /**
     * This method sets the paths for the actions in this menu
     *
     * @param paths select paths to use
     */
    public void setPaths(TreePath[] paths)
    {
        // Forwards the new paths to all four paste actions. The menu's own enabled state is not
        // recomputed.
        npaa.setPaths(paths);
        npba.setPaths(paths);
        npaea.setPaths(paths);
        npsta.setPaths(paths);
    }

    /**
     * @param paths    the selection paths being acted on.
     * @param context  the whiteboard context of this object.
     * @param mode     the paste mode constant for affecting tree paste
     *                 location.
     */
    public static void pasteScreens(TreePath[] paths,
                                    WhiteboardContext context, int mode)
    {
        //Declarations
        ScreenModel[] newScreens;

        //Initialization
        newScreens = (ScreenModel[])context.getScreenClipboard();
        // The cast throws ClassCastException unless the clipboard array's runtime type is
        // ScreenModel[] or a subtype.
        ActionUtilities.pasteScreens(paths, context, mode, newScreens);
    }
}
