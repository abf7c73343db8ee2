/*
 * Loads the file named by the context and inserts copies of its top-level screens before each
 * selected screen that is not a tree root. The first selected screen's size is passed to the
 * loader. Codecs on the data exporter stay blocked for the whole insertion and are unblocked in a
 * finally block. If the controller was showing a target screen, it is moved to the first inserted
 * copy.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

public class ImportBeforeScreenAction extends WBAbstractAction
{
    TreePath[] paths;

    public ImportBeforeScreenAction(WhiteboardContext    context,
                                    Object               housing,
                                    TreePath[]           paths)
    {
        super(context, housing, "ImportBeforeScreenAction");
        setPaths(paths);    // establish the enabled state
    }

    /**
     * establish the selected tree paths before which the import is inserted
     *
     * @param    paths               the selected tree paths
     */
    public void setPaths(TreePath[] paths)
    {
        // Enabled only when paths is non-null and screenCount reports at least one screen, so
        // actionPerformed can read paths[0].
        this.paths = paths;
        setEnabled(paths != null && screenCount(paths) > 0);
    }

    public void actionPerformed(ActionEvent e)
    {
        boolean        watchingScreen = false;

        // Only the first selection supplies the width and height handed to the loader.
        DisplayNode peer = (DisplayNode)paths[0].getLastPathComponent();
        ScreenModel screen = (ScreenModel)peer.whiteboardPeer();
        WhiteboardModel         model = FileUtils.
            getLoadModel(context, context.fileToLoad, true,
                         screen.getScreenSize().width,
                         screen.getScreenSize().height);
        if (model == null)
            return;

        context.getDataExporter().blockCodecs();
        try {
            // go through all the paths and cycle though them looking for selected screens
            for (int i=0; i < paths.length; i++) {
                peer = (DisplayNode)paths[i].getLastPathComponent();
                screen = (ScreenModel)peer.whiteboardPeer();

                // insert copies of the loaded screens before the current screen
                if (!(screen instanceof ScreenRoot)) {
                    ScreenModel parent = screen.getScreenParent();
                    int screenIndex = parent.getIndex(screen);
                    // The old index is kept because the inserts push the target down; for example,
                    // a target at index 2 with three loaded screens gets copies at 2, 3 and 4 and
                    // itself moves to 5, so index 2 names the first copy.
                    int watchingIndex = screenIndex;
                    watchingScreen = context.getController().getScreen() == screen;

                    for (int j=0; j < model.getChildCount(); j++) {
                        ScreenModel child = (ScreenModel)model.getChildAt(j);
                        // Each selection gets fresh clones, so one loaded model can feed several
                        // targets and still be deleted afterwards.
                        ScreenModel clonedChild = (ScreenModel)child.clone();
                        parent.insert(clonedChild, screenIndex++);
                    }
                    if (watchingScreen)
                        context.getController().gotoUIScreen(((ScreenModel)parent.getChildAt(watchingIndex)).
                            getObjectID(), false); // go to logical screen
                }
            }
            // The loaded model is deleted only after every path has received its copies.
            model.delete();
        }
        catch (Exception ex) {
            Debug.exception(this, "actionPerformed", ex, true);
            return;
        }
        finally {
            // Runs on success, on the caught exception and on its return, so codecs are never left
            // blocked.
            context.getDataExporter().unblockCodecs();
        }
    }
}
