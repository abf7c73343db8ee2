package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ImageSaveProcessor;
import com.dormelio.groupware.whiteboard.module.PDFSaveProcessor;
import com.dormelio.groupware.whiteboard.module.SaveProcessor;
import com.dormelio.groupware.whiteboard.module.WBDSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardBean;
import com.dormelio.groupware.whiteboard.module.WhiteboardPDFFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardPNGFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBDFileFilter;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBPFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.gui.ModalDialog;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * This action exports the selected paths to a whiteboard, PDF or image file.
 */
public class NavExportAction extends WBAbstractAction
{
    /**
     * Paths handed in by the tree. When null or empty, the user is asked to pick paths at run
     * time.
     */
    TreePath[] paths;

    TreePath[] pathsToProcess;

    /**
     * Last finite depth chosen. It seeds the path dialog on later runs.
     */
    int depth;

    /**
     * Depth of the current run. It may be Integer.MAX_VALUE, which goes to the save processor but
     * is never stored in depth.
     */
    int selectedDepth;

    File fileToSave;

    PathSelectionDialog selectionDialog = null;

    AbstractWBFileFilter wbFilter = new WhiteboardWBDFileFilter();

    AbstractWBFileFilter wpFilter = new WhiteboardWBPFileFilter();

    AbstractWBFileFilter pdfFilter = new WhiteboardPDFFileFilter();

    AbstractWBFileFilter imgFilter = new WhiteboardPNGFileFilter();

    /**
     * These exact instances are handed to the save dialog, which lets the == tests below match the
     * filter the user picked.
     */
    AbstractWBFileFilter[] filters = { wbFilter, wpFilter, pdfFilter,
        imgFilter };

    /**
     * Creates a new NavExportAction object.
     *
     * @param context  the whiteboard context of this object.
     * @param housing  the actual object directly using this class.
     * @param paths    the selection paths being acted on.
     * @param depth    the depth of recursion for tree copies/deletes.
     */
    public NavExportAction(final WhiteboardContext context,
                           final Object housing, final TreePath[] paths,
                           final int depth)
    {
        //Super Class Call
        super(context, housing, "NavExportAction");

        //Set the inState of this object.
        this.depth = depth;
        setPaths(paths);
    }

    /**
     * This method sets the paths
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
        //Declarations
        SaveProcessor saveProcessor;

        //Initialization
        saveProcessor = null;
        //If this action is called in proprietary mode then print a warning
        // message, and return.
        if (context.getController().isProprietary())
        {
            // In proprietary mode nothing is exported; the user only gets a notice.
            ModalDialog.showMessageDialogAsync(
                -1, context.getBean().getAppFrame(),
                i18n.getString("NavExportAction.proprietarySave"),
                i18n.getString("NavExportAction.proprietarySaveTitle"),
                JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            //Variables
            FileChoice choice;

            //Initialization
            //Present the user with a save file dialog.
            choice = FileUtils.getSaveFile(context, context.fileToSave,
                filters);

            //If the user pressed ok and has selected a writable file.
            if ((choice != null) && (choice.getFile() != null))
            {
                // Checked again after the save dialog returns, since the mode may have changed
                // while that modal dialog was open.
                if (context.getController().isProprietary())
                {
                    //If proprietary mode is active, then skip file saving.
                    return;
                }
                else
                {
                    //Variables
                    int selectionMode;

                    //Initialization
                    selectionMode = 1;

                    //If the user chose the image file filter.
                    if (choice.getFilter() instanceof WhiteboardPNGFileFilter)
                    {
                        //Set the selection mode.
                        selectionMode = 2;
                    }

                    // Reset on every run so that paths or depth picked in an earlier dialog do not
                    // carry into this one.
                    pathsToProcess = paths;
                    selectedDepth = depth;

                    //This action is called from the menu drop down bar.
                    //Get the paths involved in this action.
                    if (selectionDialog == null)
                    {
                        // Built on the first run only and then reused, so it keeps the selection
                        // mode from that first run's filter.
                        selectionDialog =
                            new PathSelectionDialog(context, selectionMode,
                                true, true, true);
                    }

                    //This action is called from the menu drop down bar.
                    //Present the user with a dialog prompt asking for which
                    //paths to use.
                    if ((pathsToProcess == null) || (pathsToProcess.length == 0))
                    {
                        // Only reached when the tree gave no paths. The dialog opens with the last
                        // finite depth.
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
                            // Integer.MAX_VALUE applies to this run only. For example, picking 3
                            // and then infinity leaves depth at 3.
                            depth = selectedDepth;
                        }
                    }

                    //If the paths array is not empty of null then continue
                    //processing.
                    if ((pathsToProcess != null) && (pathsToProcess.length != 0))
                    {
                        // Third check, after the path dialog, for the same reason as the one
                        // above.
                        if (context.getController().isProprietary())
                        {
                            //If proprietary mode is active, then skip file
                            // saving.
                            return;
                        }
                        else
                        {
                            fileToSave = choice.getFile();

                            //Allow this action if someone has selected
                            //something to save.
                            if (fileToSave != null)
                            {
                                //Order the paths by topic, subtopic, screen.
                                pathsToProcess =
                                    ActionUtilities.orderPaths(pathsToProcess,
                                        context);

                                //Decide where to save the paths selected.
                                if ((choice.getFilter()) == wbFilter)
                                {
                                    //In this case we assume the *.wbd file
                                    // format.
                                    saveProcessor =
                                        new WBDSaveProcessor(context);
                                }
                                else if ((choice.getFilter()) == wpFilter)
                                {
                                    //The *.wbp file format is also written by
                                    // the wbd save processor.
                                    saveProcessor =
                                        new WBDSaveProcessor(context);
                                }

                                // WBD and WBP both map to WBDSaveProcessor, while PDF and PNG get
                                // their own processors. The stored default keeps the chosen file
                                // with its suffix.
                                if ((choice.getFilter()) == pdfFilter)
                                {
                                    //In this case we assume the *.pdf file
                                    // format.
                                    saveProcessor =
                                        new PDFSaveProcessor(context);
                                }
                                else if ((choice.getFilter()) == imgFilter)
                                {
                                    //In this case we assume the *.png file
                                    // format.
                                    saveProcessor =
                                        new ImageSaveProcessor(context);
                                }

                                //Set the paths to save in the save processor.
                                saveProcessor.setPathsToProcess(pathsToProcess);

                                //Set the recursion depth in the save
                                // processor.
                                saveProcessor.setDepth(selectedDepth);

                                //Set the file to save in the save processor.
                                saveProcessor.setFileToSave(fileToSave);

                                //If a proprietary file is being saved then
                                // skip the saving of files.
                                if (!((ControllerPane)context.getController()).isProprietary())
                                {
                                    //Save this set of paths.
                                    //Start up the actual save processor.
                                    FileUtils.saveThisFile(context,
                                        fileToSave.getPath(), saveProcessor);

                                    //Only change the file if there was not
                                    // error.
                                    if (!(saveProcessor.getFileSaveError()))
                                    {
							    		//Since nothing went wrong set the new
                                        // file to save.
                                        context.fileToSave = fileToSave;
                                    }
                                }
                                //Signal that the save is complete.
                                ((WhiteboardBean)context.getBean()).saveComplete();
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
        }
    }
}
