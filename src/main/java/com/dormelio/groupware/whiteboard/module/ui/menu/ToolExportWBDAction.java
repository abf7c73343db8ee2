/*
 * Menu action that exports the tools selected on one screen to a WBD file. It is enabled only when
 * the screen has a selection and canSave allows saving. actionPerformed asks for a target file,
 * then saves it through a WBDSaveProcessor given a proxy screen built from the selected tools, at
 * depth 1. The chosen file is stored as context.fileToSave only when fileSaveError is false.
 * saveProcessor writes the same proxy screen directly with WhiteboardDataFile, and endOperation
 * forwards to that writer while it is set.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.WBDSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardWBDFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

public class ToolExportWBDAction extends WBAbstractAction
{
    ScreenModel screen;
    File fileToSave;
    /**
     * Set by saveProcessor when a write fails; actionPerformed reads it after saving.
     */
    boolean fileSaveError;
    WhiteboardDataFile jdom = null;

    public ToolExportWBDAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolExportWBDAction");
        this.screen = screen;
        setEnabled(!screen.getSelectedToolList().isEmpty() && screen.canSave());
    }

    public void actionPerformed(ActionEvent e)
    {
        FileChoice choice = FileUtils.getSaveFile(context, context.fileToSave, new AbstractWBFileFilter[]
        {
            new WhiteboardWBDFileFilter()
        });
        fileToSave = choice.getFile();

        // A null file, for example a cancelled chooser, does nothing.
        if(fileToSave != null)
        {
            WBDSaveProcessor saveProcessor = new WBDSaveProcessor(context);
            saveProcessor.setScreensToProcess(new ScreenModel[] {screen.proxySelectedTools()});
            // The processor gets a one-screen array holding only a proxy of the selected tools,
            // not the whole screen.
            saveProcessor.setDepth(1);
            saveProcessor.setFileToSave(fileToSave);
            FileUtils.saveThisFile(context, fileToSave.getPath(), saveProcessor);

            if(!fileSaveError)
            {
                context.fileToSave = fileToSave;
            }
        }
    }

    public void saveProcessor(ProgressUpdate progress)
    {
        ScreenModel[] proxyScreens = new ScreenModel[1];
        proxyScreens[0] = screen.proxySelectedTools();
        try
        {
            jdom = new WhiteboardDataFile(context);
            jdom.writeData(fileToSave, proxyScreens, progress);
        }
        catch(Exception e)
        {
            // The error dialog is parented on the progress display when it is a Component, and on
            // the application frame otherwise.
            Component comp = progress instanceof Component
                ? (Component) progress
                : context.getBean().getAppFrame();
            ModalDialog.showMessageDialog(comp,
                                          i18n.getString("ToolExportWBDAction.error"),
                                          i18n.getString("ToolExportWBDAction.errorTitle"),
                                          JOptionPane.ERROR_MESSAGE);
            fileSaveError = true;
        }

        // Cleared after both success and failure, so endOperation reaches the writer only while
        // writeData is running.
        jdom = null;
    }

    public void endOperation()
    {
        if(jdom != null)
        {
            jdom.endOperation();
        }
    }
}
