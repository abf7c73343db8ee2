package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.PDFSaveProcessor;
import com.dormelio.groupware.whiteboard.module.WhiteboardPDFFileFilter;
import com.dormelio.groupware.whiteboard.module.pdf.PDFWhiteboardWriter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Exports only the currently selected tools of one screen to a PDF file chosen by the user.
 */
public class ToolExportPDFAction extends WBAbstractAction {

    ScreenModel screen;
    File fileToSave;
    boolean fileSaveError;
    PDFWhiteboardWriter pdf = null;


    /**
     * Construct the action
     *
     * @param context common environment for subsystems in the Whiteboard
     *            module.
     * @param housing the object that is housing the action
     * @param font default font for <I>housing</I>; this font can be changed
     *            during the local operation of this action but it needs to be
     *            put back to <I>font</I>.
     * @param screen ScreenModel in which tools are selected
     */
    public ToolExportPDFAction(WhiteboardContext context, Object housing, ScreenModel screen) {
        super(context,housing,"ToolExportPDFAction");
        this.screen = screen;

        // Enabled only when something is selected and the screen allows saving.
        setEnabled(!screen.getSelectedToolList().isEmpty() && screen.canSave());
    }

    public void actionPerformed(ActionEvent e) {
        // Get the new filename from the user
        FileChoice choice = FileUtils.getSaveFile(context, context.fileToSave,new AbstractWBFileFilter[]{new WhiteboardPDFFileFilter()});
        fileToSave = choice.getFile();
        // If the user clicked cancel or there was no file, then just get all
        // details of this method outta here
        if (fileToSave == null) {
            return;
        }

        // Let the file just be saved - no dialog needed
        PDFSaveProcessor saveProcessor= new PDFSaveProcessor(context);
        // The processor gets a single screen: the proxy built from the selected tools, not the
        // whole screen.
        saveProcessor.setScreensToProcess(new ScreenModel[]{screen.proxySelectedTools()});
        saveProcessor.setDepth(1);
        saveProcessor.setFileToSave(fileToSave);
        FileUtils.saveThisFile(context, fileToSave.getPath(), saveProcessor);

        // save the file name in case they try to save later
        if (!fileSaveError) {
          // Remembered so the next save dialog starts from this file.
          context.fileToSave = fileToSave;
        }
    }

}
