package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.PDFSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardPDFFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * This class handles the pdf export functionality via the whiteboard tree.
 */
public class NavExportPDFAction extends WBAbstractAction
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

    /**
     * Depth of the current run. It may be Integer.MAX_VALUE, which is passed on but not stored in
     * depth.
     */
    int selectedDepth;

    File fileToSave;

    boolean fileSaveError = false;

    PathSelectionDialog selectionDialog = null;

    /**
     * Creates a new NavExportPDFAction object.
     *
     * @param context is the whiteboard context of this object.
     * @param housing is the actual object directly using this class.
     * @param paths   is the selection paths being acted on.
     * @param depth   is the depth of recursion for tree copies/deletes.
     */
    public NavExportPDFAction(final WhiteboardContext context,
                              final Object housing, final TreePath[] paths,
                              final int depth)
    {
        //Super Class Call
        super(context, housing, "NavExportPDFAction");

        //Set the inState of this object.
        this.depth = depth;
        setPaths(paths);
    }

    /**
     * This method sets the paths.
     *
     * @param paths is the new paths to save/deal with.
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
        selectedDepth = depth;

        //This action is called from the menu drop down bar. Get the paths
        // involved in this action.
        if (selectionDialog == null)
        {
            // Mode 1, the same value the WBD export and print actions use. The dialog is built
            // once and reused.
            selectionDialog =
                new PathSelectionDialog(context, 1, true,
                    true, true);
        }

        //This action is called from the menu drop down bar. Present the user
        // with a dialog prompt asking for which paths to use.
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

        //Only continue if there are paths to process.
        if ((pathsToProcess != null) && (pathsToProcess.length != 0))
        {
            // Its suffix length decides how much of the path is dropped for the stored default.
            // With a three-letter suffix, "/tmp/deck.pdf" becomes "/tmp/deck".
            AbstractWBFileFilter filter = new WhiteboardPDFFileFilter();
            //present the user with a save file dialog
            FileChoice choice = FileUtils.getSaveFile(context, context.fileToSave, new AbstractWBFileFilter[] {filter});

            fileToSave = choice.getFile();

            //if the user selected a file then save to it
            if (fileToSave != null)
            {
                //Order the paths by topic, subtopic, screen.
                pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);

                //assume the pdf export file format
                PDFSaveProcessor saveProcessor = new PDFSaveProcessor(context);

                //set the paths to save in the save processor
                saveProcessor.setPathsToProcess(pathsToProcess);

                //set the recursion depth in the save processor
                saveProcessor.setDepth(selectedDepth);

                //set the file to save in the save processor
                saveProcessor.setFileToSave(fileToSave);

                //save this set of paths
                //start up the actual save processor
                FileUtils.saveThisFile(context, fileToSave.getPath(), saveProcessor);

                //only change the file if there was not error
                if (!fileSaveError)
                {
                    //since nothing went wrong set the new file to save
                    context.fileToSave = new File(fileToSave.getPath().substring(0, fileToSave.getPath().length() - filter.getSuffix().length() - 1));
                }
            }
        }
        else
        {
            // Reached when the tree gave no paths and the dialog returned none either.
            ModalDialog.showMessageDialogAsync(-1, context.getBean().getAppFrame(), i18n.getString("ExportActions.noPaths"), i18n.getString("ExportActions.noPathsTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
