/*
 * Asks the user for a PNG target through FileUtils.getSaveFile, then builds an ImageSaveProcessor
 * over one screen derived from the current screen and lets FileUtils.saveThisFile write it. The
 * action starts enabled only when tools are selected and screen.canSave() holds.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.module.FileUtils;
import com.dormelio.groupware.whiteboard.module.ImageSaveProcessor;
import com.dormelio.groupware.whiteboard.module.ImageWhiteboardWriter;
import com.dormelio.groupware.whiteboard.module.WhiteboardPNGFileFilter;
import com.dormelio.groupware.whiteboard.module.ui.FileChoice;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;

/**
 * Export image action for the Whiteboard Menu.
 *
 */
public class ToolExportImageAction extends WBAbstractAction {
    File fileToSave;
    boolean fileSaveError;
    ScreenModel screen;

    ImageWhiteboardWriter writer = null;

    public ToolExportImageAction(WhiteboardContext context, Object housing, ScreenModel screen)
    {
        super(context, housing, "ToolExportImageAction");
        this.screen = screen;
        setEnabled(!screen.getSelectedToolList().isEmpty()
                && screen.canSave());
    }

    public void actionPerformed(ActionEvent e) {
        // Export the selected tools to a PNG image file.
        FileChoice fc = FileUtils.getSaveFile(context, context.fileToSave,
                new AbstractWBFileFilter[]{new WhiteboardPNGFileFilter()});
        fileToSave = fc.getFile();
        // If the chooser yields no file, nothing is processed and context.fileToSave keeps its
        // earlier value.
        if (fileToSave != null) {
            ImageSaveProcessor proc = new ImageSaveProcessor(context);
            // The processor gets a one-element array holding the ScreenModel returned by
            // screen.proxySelectedTools(), not the screen itself.
            proc.setScreensToProcess(new ScreenModel[]{
                    screen.proxySelectedTools()});
            proc.setDepth(1);
            proc.setFileToSave(fileToSave);
            FileUtils.saveThisFile(context, fileToSave.getPath(), proc);
            // context.fileToSave, which is passed to the next getSaveFile call, is replaced only
            // when fileSaveError is false.
            if (!fileSaveError) {
                context.fileToSave = fileToSave;
            }
        }
    }
}
