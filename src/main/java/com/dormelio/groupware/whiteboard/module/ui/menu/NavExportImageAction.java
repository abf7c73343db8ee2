package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ImageSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardPNGFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * This class handles the image export functionality via the whiteboard tree.
 */
public class NavExportImageAction extends WBAbstractAction
{
    /**
     * Paths handed in by the tree. When null or empty, the path dialog is shown instead.
     */
    TreePath[] paths;

    TreePath[] pathsToProcess;

    /**
     * Last finite depth chosen. It seeds the path dialog on later runs.
     */
    int depth;

    File fileToSave;

    boolean fileSaveError;

    PathSelectionDialog selectionDialog = null;

    /**
     * Creates a new NavExportImageAction object.
     *
     * @param context is the whiteboard context of this object.
     * @param housing is the actual object directly using this class.
     * @param paths   is the selection paths being acted on.
     * @param depth   is the depth of recursion for tree copies/deletes.
     */
    public NavExportImageAction(final WhiteboardContext context,
                                final Object housing, final TreePath[] paths,
                                final int depth)
    {
        //Super Class Call
        super(context, housing, "NavExportImageAction");

        //Set the inState of this object.
        this.depth = depth;
        setPaths(paths);
    }

    /**
     * This method sets the paths to process with this action.
     *
     * @param paths
     */
    public void setPaths(final TreePath[] paths)
    {
        //Set the paths.
        this.paths = paths;
    }

    /**
     * @param e is the action event passed to this call back.
     */
    public void actionPerformed(final ActionEvent e)
    {
        // Reset every run, so a previous dialog pick is not reused.
        pathsToProcess = paths;

        //Variables
        int selectedDepth = depth;

        //Get the paths involved in this action.
        if (selectionDialog == null)
        {
            // Mode 2 is the value the combined export action also uses for PNG output. The dialog
            // is built once and reused.
            selectionDialog = new PathSelectionDialog(context,
                2, true, true, true);
        }

        //This action is called from the menu drop down bar. Present the user
        //with a dialog prompt asking for which paths to use.
        if ((pathsToProcess == null) || (pathsToProcess.length == 0))
        {
            selectionDialog.setDepthNeeded(false);
            selectionDialog.setVisible(pathsToProcess, depth);

            if (selectionDialog.isCancelled())
            {
                //The user pressed cancel, release resources.
                return;
            }

            //Get the paths and depth to use for this command.
            pathsToProcess = selectionDialog.getPaths();
            selectedDepth = selectionDialog.getDepth();

            //Save the depth if it was not just set to infinity.
            if (selectedDepth < Integer.MAX_VALUE)
            {
                // Integer.MAX_VALUE is used for this run only and is not stored.
                depth = selectedDepth;
            }
        }

        //If the paths array is not empty of null then continue processing.
        if ((pathsToProcess != null) && (pathsToProcess.length != 0))
        {
            //Present the user with a save file dialog.
            AbstractWBFileFilter filter = new WhiteboardPNGFileFilter();

            // Here the paths are picked before the file, the reverse of the combined export
            // action.
            FileChoice choice = FileUtils.getSaveFile(context,
                    context.fileToSave,
                    new AbstractWBFileFilter[]{filter});

            // The stored default later drops the suffix and the character before it. With a
            // three-letter suffix, "/tmp/deck.png" (13 chars) keeps 13 - 3 - 1 = 9, giving
            // "/tmp/deck".
            fileToSave = choice.getFile();

            //Allow this action if someone has selected something to save.
            if (fileToSave != null)
            {
                //Order the paths by topic, subtopic, screen.
                pathsToProcess = ActionUtilities.orderPaths(pathsToProcess,
                    context);

                //We assume the image export file format.
                ImageSaveProcessor saveProcessor =
                    new ImageSaveProcessor(context);

                //Set the paths to save in the save processor.
                saveProcessor.setPathsToProcess(pathsToProcess);

                //Set the recursion depth in the save processor.
                saveProcessor.setDepth(selectedDepth);

                //Set the file to save in the save processor.
                saveProcessor.setFileToSave(fileToSave);

                //Save this set of paths.
                //Start up the actual save processor.
                FileUtils.saveThisFile(context, fileToSave.getPath(),
                    saveProcessor);

                //Only change the file if there was not error.
                if (!fileSaveError)
                {
                    //Since nothing went wrong set the new file to save.
                    context.fileToSave =
                        (new File(fileToSave.getPath().substring(0,
                                fileToSave.getPath().length() -
                                filter.getSuffix().length() - 1)));
                }
            }
        }
        else
        {
            // Reached when the tree gave no paths and the dialog returned none either.
            ModalDialog.showMessageDialogAsync(-1,
                context.getBean().getAppFrame(),
                i18n.getString("ExportActions.noPaths"),
                i18n.getString("ExportActions.noPathsTitle"),
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
