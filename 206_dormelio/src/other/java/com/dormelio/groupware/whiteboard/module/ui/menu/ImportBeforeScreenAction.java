/*
 * Loads a whiteboard file and inserts copies of its top-level screens just before each screen
 * selected in a tree. The selection arrives as tree paths through the constructor or setPaths,
 * which also decides whether the action is enabled. actionPerformed loads the file into a
 * temporary model and inserts a fresh clone of every model child under each target's parent. It
 * keeps the controller on the first inserted copy when the target was being viewed. The data
 * exporter's codecs stay blocked for the whole edit, and the temporary model is deleted
 * afterwards.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.util.Debug;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Import a file and insert before the given paths list.
 */
public class ImportBeforeScreenAction extends WBAbstractAction
{
    /**
     * Tree paths selected for the import; each one's last component must be a DisplayNode whose
     * peer is a ScreenModel.
     */
    TreePath[] paths;

    /**
     * Create a new action instance.
     */
    public ImportBeforeScreenAction(WhiteboardContext context,
                                    Object housing, Font f, TreePath[] paths)
    {
        super(context, housing, "ImportBeforeScreenAction", f);
        setPaths(paths);
    }

    /**
     * Handles a change of the active set of paths.
     *
     * @param paths the newly selected tree paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Disabled for a null selection or when screenCount finds no screens in it.
        setEnabled((paths != null) && (screenCount(paths) > 0));
    }

    /**
     * Imports the sections into the pages.
     */
    public void actionPerformed(ActionEvent e)
    {
        WhiteboardModel model = null;
        DisplayNode peer;
        ScreenModel screen, parentScreen, child;
        ScreenModel clonedChild;
        int screenIndex;
        int watchingIndex;
        // Reassigned for every selected screen, so the false value only matters before the first
        // one.
        boolean watchingScreen = false;

        // The third argument is passed through unchanged; a null result, as when nothing is
        // loaded, ends the action before any codec blocking.
        model = FileUtils.getLoadModel((WhiteboardContext)context,
                                       ((WhiteboardContext)context)
                                           .fileToLoad, 3);
        if (model == null)
        {
            return;
        }
        // The unblock in the finally block pairs with this call, so codecs are released even when
        // an insert throws.
        context.getDataExporter().blockCodecs();
        try
        {
            for(int i = 0; i < paths.length; i++)
            {
                peer = (DisplayNode)paths[i].getLastPathComponent();
                screen = (ScreenModel)peer.whiteboardPeer();
                // The root has no screen parent to insert into, so root paths are skipped.
                if (!(screen instanceof ScreenRoot))
                {
                    parentScreen = ( (WBNode)screen).getScreenParent();
                    screenIndex = parentScreen.getIndex(screen);
                    // After the inserts this index holds the first imported copy, because the
                    // target has moved down past them.
                    watchingIndex = screenIndex;
                    watchingScreen = ((WhiteboardContext)context)
                                         .getController().getScreen() == screen;
                    // Each child is cloned rather than moved, so the same loaded model can feed
                    // several selected targets. For example, a target at index 2 and three loaded
                    // screens gives copies at 2, 3 and 4, with the target moved to 5.
                    for (int j = 0; j < ((WBNode)model).getChildCount(); j++)
                    {
                        child = (ScreenModel)((WBNode)model).getChildAt(j);
                        clonedChild = (ScreenModel)child.clone();
                        parentScreen.insert(clonedChild, screenIndex++);
                    }
                    // Moves the view off the shifted target and onto the first copy at
                    // watchingIndex.
                    if (watchingScreen)
                    {
                        ((WhiteboardContext)context).getController().gotoUIScreen(
                                ((ScreenModel)((WBNode)parentScreen)
                                    .getChildAt(watchingIndex))
                                    .getObjectID());
                    }
                }
            }
            ((ScreenModel)model).delete();
        }
        catch(Exception ex)
        {
            // Failures are logged and the model is not deleted, but codecs are still unblocked.
            Debug.exception(this, "actionPerformed", ex, true);
        }
        finally
        {
            context.getDataExporter().unblockCodecs();
        }
    }
}
