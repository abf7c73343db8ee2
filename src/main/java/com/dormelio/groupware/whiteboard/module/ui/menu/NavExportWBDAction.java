package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.WBDSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBDFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBPFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * This action exports the selected paths to WBD or WBP format.
 */
public class NavExportWBDAction extends WBAbstractAction
{
    /** This TreePath array holds the selected paths */
    TreePath[] paths;
    /** This TreePath array holds the paths being processed */
    TreePath[] pathsToProcess;
    /** This int holds the selected depth for recursive treecopies */
    int depth;
    /** This int holds the selected depth for recursive treecopies */
    int selectedDepth;

    /** This File holds the file to save into. */
    File fileToSave;

    /** This dialog is used to obtain the choice of which paths to save */
    PathSelectionDialog selectionDialog = null;


    /**
     * This constructor is all this object needs to do it's job.
     *
     * @param context WhiteboardContext, the whiteboard context of this object
     * @param housing Object, the actual object directly using this class
     * @param paths   TreePath[], the selection paths being acted on
     * @param depth   int, the depth of recursion for tree copies/deletes
     */
    public NavExportWBDAction(WhiteboardContext context, Object housing, TreePath[] paths, int depth)
    {
        //Super Class Call
        super(context, housing, "NavExportWBDAction");

        //Set the inState of this object.
        this.depth = depth;
        setPaths(paths);
    }

    /**
     * This function sets the paths which the next save will use.
     *
     * @param paths TreePath[], the selection paths which the next save will use
     */
    public void setPaths(TreePath[] paths)
    {
        //Set the paths.
        this.paths = paths;
    }

    /**
     * This function is the actual action handler call back following the
     * interface specification.
     *
     * @param e ActionEvent, is the action event passed to this call back
     */
    public void actionPerformed(ActionEvent e)
    {
        // Reset every run, so a previous dialog pick is not reused.
        pathsToProcess = paths;
        selectedDepth = depth;

		//This action is called from the menu drop down bar. Get the paths involved
        // in this action.
        if (selectionDialog == null)
        {
            // Mode 1, the same value the PDF export and print actions use. The dialog is built
            // once and reused.
            selectionDialog = new PathSelectionDialog(context, 1, true, true, true);
        }

		//This action is called from the menu drop down bar. Present the user with
        // a dialog prompt asking for which paths to use.
        if ((pathsToProcess == null) || (pathsToProcess.length == 0))
        {
            // Only reached when the tree gave no paths. The dialog opens with the last finite
            // depth.
            selectionDialog.setDepthNeeded(false);
            selectionDialog.setVisible(pathsToProcess, depth);

            if (selectionDialog.isCancelled())
            {
                //The user pressed cancel, release resources.
                return;
            }

            //Get the paths and depth to use for this command.
            pathsToProcess = selectionDialog.getPaths();
            // May come back as Integer.MAX_VALUE, which is still passed to the save processor
            // below.
            selectedDepth = selectionDialog.getDepth();

			//Save the depth if it was not just set to infinity.
            if (selectedDepth < Integer.MAX_VALUE)
            {
                // Integer.MAX_VALUE applies to this run only, so depth keeps the last finite
                // value.
                depth = selectedDepth;
            }
        }

		//Only continue if there are paths to process.
        if ((pathsToProcess != null) && (pathsToProcess.length != 0))
        {
            //Create the two whiteboard file filters.
            AbstractWBFileFilter pFilter = new WhiteboardWBPFileFilter();
            // Both formats are written by WBDSaveProcessor. The chosen filter only decides which
            // suffix is trimmed from the stored default.
            AbstractWBFileFilter dFilter = new WhiteboardWBDFileFilter();

			//Present the user with a save file dialog.
            //Only allow the two types of whiteboard files as legal file types
            FileChoice choice = FileUtils.getSaveFile(context, context.fileToSave, new AbstractWBFileFilter[]{dFilter, pFilter});

			// The stored default is trimmed by the chosen filter's suffix and is only updated when
			// the processor reports no error. With a three-letter suffix, "/tmp/deck.wbp" becomes
			// "/tmp/deck".
			fileToSave = choice.getFile();

			//Allow this action if someone has selected something to save. If
			// null then ignore.
            if (fileToSave != null)
            {
                //Order the paths by topic, subtopic, screen.
                pathsToProcess = ActionUtilities.orderPaths(pathsToProcess, context);

				//Assume the *.wbd file format.
                WBDSaveProcessor saveProcessor = new WBDSaveProcessor(context);

				//Set the paths to save in the save processor.
                saveProcessor.setPathsToProcess(pathsToProcess);

				//Set the recursion depth in the save processor.
                saveProcessor.setDepth(selectedDepth);

				//Set the file to save in the save processor.
                saveProcessor.setFileToSave(fileToSave);

				//Save this set of paths. Start up the actual save processor.
                FileUtils.saveThisFile(context, fileToSave.getPath(),
                        saveProcessor);

				//Only change the file if there was not error.
                if (!(saveProcessor.getFileSaveError()))
                {
					//Since nothing went wrong set the new file to save.
                    context.fileToSave =
                        new File(fileToSave.getPath().substring(0,
                            fileToSave.getPath().length() -
                                    choice.getFilter().getSuffix().length() -
                                    1));
                }
            }
        }
        else
        {
            // Reached when the tree gave no paths and the dialog returned none either.
            ModalDialog.showMessageDialogAsync(-1,
                context.getBean().getAppFrame(),
                i18n.getString("ExportActions.noPaths"),
                i18n.getString("ExportActions.noPathsTitle"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
