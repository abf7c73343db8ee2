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

/**
 * Class ImportAfterScreenAction
 */
public class ImportAfterScreenAction extends WBAbstractAction
{
    /**
     * Constructor ImportAfterScreenAction
     *  @param context
     * @param housing
     * @param paths
     */
    public ImportAfterScreenAction(WhiteboardContext context, Object housing, TreePath[] paths)
    {
        super(context, housing, "ImportAfterScreenAction");

        setPaths(paths);
    }

    /**
     * Method setPaths
     *  @param paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Enabled only for a non-null selection whose screenCount is above zero.
        setEnabled(paths != null && screenCount(paths) > 0);
    }

    /**
     * Method actionPerformed
     *  @param e
     */
    public void actionPerformed(ActionEvent e)
    {
        // Every path must end in a DisplayNode whose peer is a ScreenModel. Otherwise the cast
        // throws before anything loads.
        ScreenModel[] screens = new ScreenModel[paths.length];
        DisplayNode peer;

        for (int i = 0; i < paths.length; i++) {
            peer = (DisplayNode)paths[i].getLastPathComponent();
            screens[i] = (ScreenModel)peer.whiteboardPeer();
        }
        loadAfterScreen(screens, context);
    }

    /**
     * Method loadAfterScreen
     *  @param screens
     * @param inContext
     */
    public static void loadAfterScreen(ScreenModel[] screens, WhiteboardContext inContext)
    {
        WhiteboardModel model;

        // The file is loaded at the size of the first target screen, so screens must not be empty.
        model = FileUtils.getLoadModel(inContext, inContext.fileToLoad, true,
         screens[0].getScreenSize().width, screens[0].getScreenSize().height);

        // A null model means nothing was loaded. Codecs are not blocked yet, so returning here is
        // balanced.
        if (model == null) {
            return;
        }

        // Blocked before any tree change. The finally block is the one matching unblock on every
        // exit path.
        inContext.getDataExporter().blockCodecs(); // companion is in finally block

        int i, j;

        try {

            for (i = 0; i < screens.length; i++) {
                ScreenModel screen = screens[i];

                //  we can't insert after a ScreenRoot
                if (screen instanceof ScreenRoot) {
                    // A root has no parent to insert into, so it is skipped without notice.
                    continue;
                }

                //  get the parent of the target screen
                ScreenModel parent = screen.getScreenParent();

                //  index just after the target screen
                int screenIndex = parent.getIndex(screen) + 1;

                //  insert copies of ALL the children in the wbd doc after the target screen
                for (j = 0; j < model.getChildCount(); j++) {
                    ScreenModel child = (ScreenModel)(model.getChildAt(j));
                    // Each target gets fresh clones. The loaded model's children are reused for
                    // every target and then deleted.
                    ScreenModel cloneChild = (ScreenModel)child.clone();

                    // Post-increment keeps file order. For example, a target at index 2 with three
                    // children places the clones at 3, 4 and 5.
                    parent.insert(cloneChild, screenIndex++);
                }
            }

            //  remove the wbd
            model.delete();
        } catch (Exception e) {
            // The Class used as the log source is looked up once and cached in the static field.
            Debug.exception(
             (importAfterScreenActionClass == null) ? (importAfterScreenActionClass =
               classForName(
                "com.dormelio.groupware.whiteboard.module.ui.menu.ImportAfterScreenAction")) : importAfterScreenActionClass,
             "loadAfterScreen", e, true);
        } finally {
            inContext.getDataExporter().unblockCodecs();
        }
    }

    /**
     * Method classForName
     */
    static Class classForName(String className)
    {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //~ Static fields/initializers ---------------------------------------------

    /**
     * Class - Class
     */
    static Class importAfterScreenActionClass = null;

    //~ Instance fields --------------------------------------------------------

    /**
     * TreePath[] - TreePath[] peers
     */
    TreePath[] paths;
}
