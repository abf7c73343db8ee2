/*
 * Imports a whiteboard file relative to screens chosen in an ImportSelectionDialog.
 * actionPerformed records the screen being watched, then shows the dialog, which is built once and
 * reused with button 2 relabelled as replace. It reads back the chosen paths and relation, checks
 * them, and passes them to FileUtils.loadWBD. Subclasses override setPaths to change only the
 * enabling rule.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * Class ImportWBDAction
 */
public class ImportWBDAction extends WBAbstractAction
{
    /**
     * Constructor ImportWBDAction
     *  @param context
     * @param housing
     * @param paths
     * @param actionName
     */
    public ImportWBDAction(WhiteboardContext context, Object housing, TreePath[] paths, String actionName)
    {
        super(context, housing, actionName);
        this.actionName = actionName;
        setPaths(paths);
    }

    /**
     * Method setPaths
     *  @param paths
     */
    public void setPaths(TreePath[] paths)
    {
        this.paths = paths;
        // Null paths also enable the action, because the dialog then shows its own path selector.
        setEnabled(ActionUtilities.canCreateTree(context, paths) || (paths == null));
    }

    /**
     * Method actionPerformed
     *  @param e
     */
    public void actionPerformed(ActionEvent e)
    {
        // remember the screen currently being watched
        ScreenModel watchingScreen = context.getController().getScreen();

        try {
            // The dialog keeps the paths from its first creation; later runs pass the current
            // paths through setVisible.
            if (selectionDialog == null) {
                selectionDialog = new ImportSelectionDialog(context, paths);
                selectionDialog.setButtonText(i18n.getString("ImportActions.replaceText"), 2);
            }

            selectionDialog.setVisible(paths);

            // On cancel the dialog has already restored the settings it saved, so nothing more
            // needs undoing here.
            if (selectionDialog.isCancelled()) {
                return;
            }

            pathsToProcess = selectionDialog.getPaths();
            int insertRelationship = selectionDialog.getImportRelation();

            // An empty choice, or paths where no tree can be created, gives an error message and
            // loads nothing.
            if (pathsToProcess == null || pathsToProcess.length == 0 || 
                (!ActionUtilities.canCreateTree(context, pathsToProcess))) {
                ModalDialog.showMessageDialogAsync(-1, context.getBean().getAppFrame(),
                                         i18n.getString("ImportActions.noPaths"),
                                         i18n.getString("ImportActions.noPathsTitle"),
                                         JOptionPane.ERROR_MESSAGE);
                return;
            }

            // If loadWBD reports failure, the dialog's settings roll back to those saved when it
            // was shown, so it reopens as it was before.
            if (!FileUtils.loadWBD(context, context.fileToLoad, true, 
                                   insertRelationship, watchingScreen, pathsToProcess)) {
                selectionDialog.restoreSettings();
            }
        } 
        catch (Exception ex) {
            // Failures are reported through Debug and not passed on to the caller.
            Debug.exception(this, "actionPerformed", ex, true);
        }
    }

    //~ Instance fields --------------------------------------------------------

    /**
     * ImportSelectionDialog
     */
    ImportSelectionDialog selectionDialog = null;
    /**
     * TreePath[] - TreePath[] paths
     */
    TreePath[] paths;
    /**
     * TreePath[] - TreePath[] pathsToProcess
     */
    TreePath[] pathsToProcess;
    /**
     * String
     */
    String actionName;
}
