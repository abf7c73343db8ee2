package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.module.PrintWhiteboardWriter;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.LightweightTimer;

import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

/**
 * This class handles the print functionality via the whiteboard tree.
 */
public class NavPrintAction extends WBAbstractAction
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
     * Depth of the current run. It may be Integer.MAX_VALUE, which goes to the writer but is not
     * stored in depth.
     */
    int selectedDepth;

    PathSelectionDialog selectionDialog = null;

    /**
     * Creates a new NavPrintAction object.
     *
     * @param context is the whiteboard context of this object.
     * @param housing is the actual object directly using this class.
     * @param paths   is the selection paths being acted on.
     * @param depth   is the depth of recursion for tree copies/deletes.
     */
    public NavPrintAction(final WhiteboardContext context, Object housing,
                          TreePath[] paths, int depth)
    {
        //Super Class Call
        super(context, housing, "NavPrintAction");

        //Set the inState of this object.
        this.depth = depth;
        setPaths(paths);
    }

    /**
     * This method sets the paths for this action.
     *
     * @param paths select paths to use
     */
    public void setPaths(TreePath[] paths)
    {
        //Set the paths.
        this.paths = paths;
    }

    /**
     * @param e is the action event passed to this call back.
     */
    public void actionPerformed(ActionEvent e)
    {

        //Do not perform the action if the controller is in any proprietary
        // format
        if (context.getController().isProprietary())
        {
            // In proprietary mode nothing is printed; the user only gets a notice.
            ModalDialog.showMessageDialogAsync(-1,
                context.getBean().getAppFrame(),
                i18n.getString("NavPrintAction.proprietarySave"),
                i18n.getString("NavPrintAction.proprietarySaveTitle"),
                JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            // Reset every run, so a previous dialog pick is not reused.
            pathsToProcess = paths;
            selectedDepth = depth;

            //This action is called from the menu drop down bar. Get the paths
            // involved in this action.
            if (selectionDialog == null)
            {
                // Built once with mode 1 and reused on later runs.
                selectionDialog =
                    new PathSelectionDialog(context, 1,
                        true, true, true);
            }

            //This action is called from the menu drop down bar. Present the
            // user with a dialog prompt asking for which paths to use.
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
                    // Integer.MAX_VALUE applies to this run only and is not stored.
                    depth = selectedDepth;
                }
            }

            //Skip printing if proprietary mode became active meanwhile.
            if (!context.getController().isProprietary())
            {
                //If nothing is being printed then print a warning then return.
                if ((pathsToProcess != null) &&
                        (pathsToProcess.length != 0))
                {
                    //Variables
                    PrinterJob printerJob;
                    PageFormat printerPageFormat;
                    Book printerBook;

                    //Initialization
                    printerJob = PrinterJob.getPrinterJob();
                    // Stays null when no printer job was obtained.
                    printerPageFormat = null;

                    if (printerJob != null)
                    {
                        // Landscape is set before the page dialog so that the dialog opens with
                        // that orientation.
                        printerPageFormat = printerJob.defaultPage();
                        printerPageFormat.setOrientation(PageFormat.LANDSCAPE);
                    }

                    if (printerJob != null)
                    {
                        // Shield the print setup dialog so that it doesn't
                        // have to report never getting a request to reveal
                        final int revealLockID =
                            ModalDialog.acquireRevealLock();
                        // The reveal lock is released by a timer 150 ms after scheduling, while
                        // pageDialog below blocks. The ID is final so the Runnable can capture it.
                        LightweightTimer revealTimer =
                            new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                                new Runnable() {
                                    public void run()
                                    {
                                        ModalDialog.
                                            releaseRevealLock(revealLockID);
                                    }
                                });

                        revealTimer.scheduleIn(150L);

                        // If the user cancels, PrinterJob returns the format it was given, so the
                        // landscape default is kept.
                        printerPageFormat = printerJob.pageDialog(printerPageFormat);
                    }

                    printerBook = new Book();

                    //Order the paths by topic, subtopic, screen.
                    pathsToProcess = ActionUtilities.orderPaths(pathsToProcess,
                            context);

                    //If a proprietary file is being saved then skip file
                    // printing.
                    if (!((ControllerPane)context.getController()).isProprietary())
                    {
                        //Print this set of paths.
                        PrintWhiteboardWriter writer =
                            new PrintWhiteboardWriter(pathsToProcess,
                                selectedDepth);
                        // One page per counted screen, all in the same format. For example, 5
                        // screens give pages 0 to 4.
                        printerBook.append(writer, printerPageFormat,
                            writer.getScreenCount());

                        //If the print job was created/initialized okay then
                        // continue with the print routines.
                        if (printerJob != null)
                        {
                            printerJob.setPageable(printerBook);

                            // Shield the print setup dialog so that it doesn't
                            //have to report never getting a request to reveal
                            final int revealLockID =
                                ModalDialog.acquireRevealLock();
                            // Same lock-and-timer pattern as for the page dialog, this time
                            // shielding printDialog.
                            LightweightTimer revealTimer =
                                new LightweightTimer(
                                        (byte) 2,
                                    new Runnable() {
                                        public void run()
                                        {
                                            ModalDialog.
                                                releaseRevealLock(revealLockID);
                                        }
                                    });

                            revealTimer.scheduleIn(150L);

                            // A false result means the user cancelled, and nothing is printed.
                            if (printerJob.printDialog())
                            {
                                try
                                {
                                    printerJob.print();
                                }
                                catch (PrinterException pE)
                                {
                                    // The printer's message is shown to the user, and the action
                                    // then ends.
                                    ModalDialog.showMessageDialogAsync(-1,
                                        context.getBean().getAppFrame(),
                                        i18n.getString("NavPrintAction.printException", pE.getMessage()),
                                        i18n.getString("NavPrintAction.printExceptionTitle"),
                                        JOptionPane.ERROR_MESSAGE);
                                }
                            }
                        }
                    }
                }
                else
                {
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
