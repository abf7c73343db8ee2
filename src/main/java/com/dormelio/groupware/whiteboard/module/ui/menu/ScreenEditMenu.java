package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.util.I18n;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Menu for displaying common-purpose actions used to edit and display screens
 * and screen trees.
 */
public class ScreenEditMenu extends WBAbstractJMenu
{
    private static I18n i18n = I18n.create(new Object() {});

    private NavCutAction nCutAction;
    private NavCopyAction nCopyAction;
    private NavPasteMenu npm;
    private NavDeleteAction nda;
    private CopyScreensToGroupsAction copyToGroupsAction;
    private CopyScreensToMainGroupAction copyToMainGroupAction;
    private ScreenSelectAllAction saa;
    private NavEmptyScreenClipboardAction nes;
    private MoveScreenBackwardAction moveBackwardAction;
    private MoveScreenBottomAction moveBottomAction;
    private MoveScreenForwardAction moveForwardAction;
    private MoveScreenTopAction moveTopAction;
    private ScreenPropertiesAction propertiesAction;
    private TreePath[] paths;
    private WhiteboardContext context;

    /**
     * Initializes a new navigator edit menu object.
     *
     * @param context context of the whiteboard
     * @param housing menu housing for the menu within the module framework
     * @param paths paths to apply the edit actions to
     */
    public ScreenEditMenu(WhiteboardContext context, Object housing,
            TreePath[] paths)
    {
        this(context, housing, paths, null);
    }

    /**
     * Initializes a new navigator edit menu object with an associated tree.
     *
     * @param context context of the whiteboard
     * @param housing menu housing for the menu within the module framework
     * @param paths paths to apply the edit actions to
     * @param tree tree used to display screen paths
     */
    public ScreenEditMenu(WhiteboardContext context, Object housing,
            TreePath[] paths, JTree tree)
    {
        super(context, housing, "ScreenEditMenu");
        this.paths = paths;

        // The menu is usable when there are paths to act on or screens on the clipboard. For
        // example, null paths with an empty clipboard disable it. This is evaluated only here;
        // setPaths does not change it.
        setEnabled(((paths != null) && (paths.length > 0)) ||
                ((context.getScreenClipboard() != null) &&
                (context.getScreenClipboard().length > 0)));

        nCopyAction = new NavCopyAction(context, this, paths);
        npm = new NavPasteMenu(context, this, paths);
        nCutAction = new NavCutAction(context, this, paths);
        nda = new NavDeleteAction(context, this, paths);
        copyToGroupsAction = new CopyScreensToGroupsAction(context, this, paths);
        copyToMainGroupAction = new CopyScreensToMainGroupAction(context, this, paths);

        // Select All exists only when a tree is supplied, so saa is null otherwise and setPaths
        // checks for that.
        if (tree != null)
        {
            saa = new ScreenSelectAllAction(context, this, paths, tree);
        }

        addSeparator();
        nes = new NavEmptyScreenClipboardAction(context, this);

        addSeparator();
        propertiesAction = new ScreenPropertiesAction(context, this, paths);
    }

    /**
     * Resets the paths on which actions in the menu will operate.
     *
     * @param paths new tree paths to set as the current paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;

        // Every retained path-based action is switched to the new paths.
        nCutAction.setPaths(paths);
        nCopyAction.setPaths(paths);
        npm.setPaths(paths);
        nda.setPaths(paths);
        copyToGroupsAction.setPaths(paths);
        copyToMainGroupAction.setPaths(paths);
        propertiesAction.setPaths(paths);
        if (saa != null)
        {
            saa.setPaths(paths);
        }
        // The clipboard refresh also re-applies the new paths to the paste menu.
        updateClipboard();
    }

    /**
     * Called to notify this menu that its clipboard content has changed.
     * Enables the paste menu option if there is content in the clipboard.
     */
    public void updateClipboard()
    {
        // The paste menu receives the stored paths again so it reflects the new clipboard
        // contents.
        nes.setEnable();
        npm.setPaths(paths);
    }
}
