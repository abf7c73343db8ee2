/*
 * Saves the whiteboard as a data file. saveProcessor builds a WhiteboardDataFile for the context,
 * writes screensToProcess to fileToSave with progress updates, and on success marks the document
 * unchanged. Any exception shows an error dialog and sets fileSaveError. The jdom field holds the
 * writer only during a save, which lets endOperation forward to it.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardBeanInterface;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class WBDSaveProcessor extends SaveProcessor
{
    /**
     * Non-null only while saveProcessor runs; otherwise endOperation does nothing.
     */
    WhiteboardDataFile jdom = null;

    public WBDSaveProcessor (WhiteboardContext context)
    {
        super (context);
    }

    /**
     * @see SaveProcessor#saveProcessor
     */
    public void saveProcessor (ProgressUpdate progress)
    {
        try
        {
            // Reset first so that an earlier failure is not reported for this save.
            fileSaveError = false;
            jdom = new WhiteboardDataFile(context);
            jdom.writeData(fileToSave, screensToProcess, progress);
            ((WhiteboardBeanInterface)context.getBean()).setDocumentChanged(false);
        }
        catch (Exception e)
        {
            // Parents the dialog on the progress view when it is a Component, otherwise on the
            // application frame.
            Component comp = progress instanceof Component
                ? (Component)progress : context.getBean().getAppFrame();

            ModalDialog.showMessageDialog(comp,
                i18n.getString("WBDSaveProcessor.error", e.getMessage()),
                i18n.getString("WBDSaveProcessor.errorTitle"),
                JOptionPane.ERROR_MESSAGE);

            fileSaveError = true;
        }
        // Cleared after both success and failure, so endOperation never reaches a finished writer.
        jdom = null;
    }

    /**
     * @see SaveProcessor#endOperation
     */
    public void endOperation ()
    {
        if (jdom != null)
            jdom.endOperation();
    }
}
