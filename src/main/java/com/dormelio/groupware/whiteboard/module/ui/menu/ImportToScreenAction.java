/*
 * Adds copies of every top-level screen of a loaded whiteboard file as children of each selected
 * screen. actionPerformed turns the tree paths into screens and passes them to loadToScreen. That
 * method is static, so callers can also hand it screens directly. The file is loaded at the first
 * screen's size, and codec export is blocked for the whole insertion and released in finally.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

/**
 * Class ImportToScreenAction
 */
public class ImportToScreenAction extends WBAbstractAction
{
    /**
     * Constructor ImportToScreenAction
     *  @param context
     * @param housing
     * @param paths
     */
    public ImportToScreenAction(WhiteboardContext context, Object housing, TreePath[] paths)
    {
        super(context, housing, "ImportToScreenAction");

        setPaths(paths);
    }

    /**
     * Method setPaths
     *  @param paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Unlike the after and replace actions, enabling needs only a non-null array; screens are
        // not counted.
        setEnabled(paths != null);
    }

    /**
     * Method actionPerformed
     *  @param e
     */
    public void actionPerformed(ActionEvent e)
    {
        // Each path must end in a DisplayNode whose whiteboard peer is a ScreenModel, or the cast
        // throws before anything is loaded.
        ScreenModel[] screens = new ScreenModel[paths.length];
        DisplayNode peer;

        for (int i = 0; i < paths.length; i++) {
            peer = (DisplayNode)paths[i].getLastPathComponent();
            screens[i] = (ScreenModel)peer.whiteboardPeer();
        }
        loadToScreen(screens, context);
    }

    /**
     * Method loadToScreen
     *  @param screens
     * @param inContext
     */
    public static void loadToScreen(ScreenModel[] screens, WhiteboardContext inContext)
    {
        WhiteboardModel model;

        // The first screen's size sets the load size, so screens must hold at least one entry.
        model = FileUtils.getLoadModel(inContext, inContext.fileToLoad, true,
         screens[0].getScreenSize().width, screens[0].getScreenSize().height);

        if (model == null) {
            return;
        }

        // This block is always released by the unblock in finally, on success or failure.
        inContext.getDataExporter().blockCodecs(); // companion is in finally block

        int i, j;

        try {

            // Each target gets its own set of clones. Example: 2 targets and a file with 3 screens
            // give 6 new child screens, 3 under each target.
            for (i = 0; i < screens.length; i++) {
                //  move ALL the children in the wbd doc into the target screen
                for (j = 0; j < model.getChildCount(); j++) {
                    ScreenModel child = (ScreenModel)(model.getChildAt(j));
                    ScreenModel cloneChild = (ScreenModel)child.clone();

                    screens[i].add(cloneChild);
                }
            }

            //  remove the wbd
            model.delete();
        } catch (Exception e) {
            // The Class passed to Debug is found by name on first use and cached in the static
            // field.
            Debug.exception(
             (importToScreenActionClass == null) ? (importToScreenActionClass =
               classForName(
                "com.dormelio.groupware.whiteboard.module.ui.menu.ImportToScreenAction")) : importToScreenActionClass,
             "loadToScreen", e, true);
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
            // A missing class becomes an Error rather than a checked exception, so callers need no
            // handling for it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //~ Static fields/initializers ---------------------------------------------

    /**
     * Class - Class
     */
    static Class importToScreenActionClass = null;

    //~ Instance fields --------------------------------------------------------

    /**
     * TreePath[] - TreePath[] peers
     */
    TreePath[] paths;
}
