/*
 * Writes the screens prepared by the SaveProcessor superclass to image files through
 * ImageWhiteboardWriter, and reports any failure in a modal error dialog and through
 * fileSaveError. The writer is kept in a field while the save runs so that endOperation can tell
 * it to stop.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Saves the screens to be processed as image files.
 *
 */
public class ImageSaveProcessor
    extends SaveProcessor
{
    ImageWhiteboardWriter writer = null;
    
	/**
	 * Create the save processor.
	 * @param context WhiteboardContext
	 */
	public ImageSaveProcessor(WhiteboardContext context)
    {
		super(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveProcessor(ProgressUpdate progress)
    {
        try
        {
    	    // Reset first so a failure from an earlier save does not carry over.
    	    fileSaveError = false;
            writer = new ImageWhiteboardWriter(fileToSave);
    	    writer.writeImages(screensToProcess, depth, progress);
        }
        catch (Exception ex)
        {
            // The dialog's parent is the progress display when that is a Component, otherwise the
            // application frame.
            Component comp = 
                progress instanceof Component 
                    ?
                (Component)progress
                    :
                context.getBean().getAppFrame(); 

            ModalDialog.showMessageDialog(comp, 
                i18n.getString("ImageSaveprocessor.error"),
                i18n.getString("ImageSaveprocessor.errorTitle"),
                JOptionPane.ERROR_MESSAGE);
            
            fileSaveError = true;
        }

        // Cleared on both the success and the failure path, so endOperation after the save does
        // nothing.
        writer = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void endOperation()
	{
	    if (writer != null)
        {	
            writer.endOperation();
	    }
	}
}
