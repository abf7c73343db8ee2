/*
 * Replaces each selected screen with copies of every top-level screen of a loaded whiteboard file.
 * The file is loaded at the size of the first selected screen, and codec export stays blocked for
 * the whole edit and is released in finally. If the user was watching a replaced screen, the view
 * moves to the first copy put in its place. A screen root cannot be replaced and brings up an
 * error message instead.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.DisplayNode;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WhiteboardModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * Class ImportReplaceScreenAction
 */
public class ImportReplaceScreenAction extends WBAbstractAction
{
    /**
     * Constructor ImportReplaceScreenAction
     *  @param context
     * @param housing
     * @param paths
     */
    public ImportReplaceScreenAction(WhiteboardContext context, Object housing, TreePath[] paths)
    {
        super(context, housing, "ImportReplaceScreenAction");

        setPaths(paths);
    }

    /**
     * Method setPaths
     *  @param paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Enabled only when paths is non-null and screenCount finds at least one screen among
        // them.
        setEnabled(paths != null && screenCount(paths) > 0);
    }

    /**
     * Method actionPerformed
     *  @param e
     */
    public void actionPerformed(ActionEvent e)
    {
        WhiteboardModel model;
        // The first path's screen sets the width and height used for the load, whatever size the
        // other selected screens have.
        DisplayNode peer = (DisplayNode)paths[0].getLastPathComponent();
        ScreenModel screen = (ScreenModel)peer.whiteboardPeer();

        model = FileUtils.getLoadModel(context, context.fileToLoad, true,
         screen.getScreenSize().width, screen.getScreenSize().height);

        // Codecs are not blocked yet, so returning here needs no cleanup.
        if (model == null) {
            return;
        }

        // Each exit from the try below passes through finally, which releases this block.
        context.getDataExporter().blockCodecs(); // companion is in finally block

        boolean watchingScreen = false;
        int i, j;

        try {

            for (i = 0; i < paths.length; i++) {
                peer = (DisplayNode)paths[i].getLastPathComponent();
                screen = (ScreenModel)peer.whiteboardPeer();

                if (!(screen instanceof ScreenRoot)) {

                    ScreenModel parent = screen.getScreenParent();
                    // The index is read before removal, so afterwards it is the slot the screen
                    // held. Example: a screen at index 2 and a file with 3 screens put copies at
                    // 2, 3 and 4, and watchingIndex 2 names the first copy.
                    int screenIndex = parent.getIndex(screen);
                    int watchingIndex = screenIndex;

                    watchingScreen = (context.getController().getScreen() == screen);

                    // The original is removed only when a data model exists; otherwise the copies
                    // go in front of it and it stays after them.
                    if (context.getDataModel() != null) {
                        screen.setOriginator();
                        parent.remove(screen);
                    }

                    //  insert copies of ALL the children in the wbd doc where the replaced screen was
                    for (j = 0; j < model.getChildCount(); j++) {
                        ScreenModel child = (ScreenModel)model.getChildAt(j);
                        ScreenModel cloneChild = (ScreenModel)child.clone();

                        parent.insert(cloneChild, screenIndex++);
                    }

                    // The view moves to whatever child now sits at the replaced screen's old
                    // index.
                    if (watchingScreen) {
                        context.getController().gotoUIScreen(((ScreenModel)parent.getChildAt(watchingIndex)).getObjectID(), false);
                    }

                } else {
                    // can't replace the screen root
                    context.getDataExporter().unblockCodecs();
                    // Codecs are unblocked for the message and blocked again afterwards, so the
                    // count stays balanced for the unblock in finally.
                    ModalDialog.showMessageDialogAsync(-1, context.getBean().getAppFrame(),
                                    i18n.getString("ImportReplaceScreenAction.cantReplaceMessage", screen.getScreenName()), 
                                    i18n.getString("ImportReplaceScreenAction.cantReplaceTitle"),
                                    JOptionPane.ERROR_MESSAGE);
                    context.getDataExporter().blockCodecs();
                }
            }

            //  remove the wbd
            model.delete();
        } catch (Exception ex) {
            // Any failure is reported through Debug, and finally still unblocks the codecs.
            Debug.exception(this, "actionPerformed", ex, true);
        } finally {
            context.getDataExporter().unblockCodecs();
        }
    }

    //~ Instance fields --------------------------------------------------------

    /**
     * TreePath[] - TreePath[] peers
     */
    TreePath[] paths;
}
