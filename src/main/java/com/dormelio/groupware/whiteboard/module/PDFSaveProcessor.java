package com.dormelio.groupware.whiteboard.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.module.pdf.PDFWhiteboardWriter;
import com.dormelio.gui.ModalDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Saves Whiteboard screen children/topics to an PDF file.
 * 
 */
public class PDFSaveProcessor extends SaveProcessor
{
   /**
    * PDFWhiteboardWriter pdf object that writes the Whiteboard PDF file.
    */
   PDFWhiteboardWriter pdf = null;

   /**
    * PDFSaveProcessor constructor.
    */
   public PDFSaveProcessor(WhiteboardContext context)
   {
      super(context);
   }

   /**
    * Save the List of ScreenModels to a PDF file.
    * 
    * @param progress
    *           ProgressUpdate that receives progress while writing.
    */
   public void saveProcessor(ProgressUpdate progress)
   {
      try
      {
         // Reset at the start so that an error from an earlier save does not carry over.
         fileSaveError = false;
         pdf = new PDFWhiteboardWriter(fileToSave.getAbsolutePath());
         pdf.setTitle(Utils.getFrame(context.getBean()).getTitle());
         // Process the PDF file
         pdf.writePdf(screensToProcess, depth, progress);
      }
      catch(Exception ex)
      {
         // The error dialog is parented to the progress display when it is a Component, otherwise
         // to the application frame.
         Component comp = progress instanceof Component ? (Component)progress : context.getBean().getAppFrame();
         ModalDialog.showMessageDialog(comp, i18n.getString("NavExportPDFAction.error", ex.getMessage()), i18n.getString("NavExportPDFAction.errorTitle"), JOptionPane.ERROR_MESSAGE);
         fileSaveError = true;
      }
      finally
      {
         // The writer is closed whether writing succeeded or failed.
         if(pdf != null)
         {
            pdf.closePDF();
         }
      }
      // Cleared so that endOperation called after the save has finished does nothing.
      pdf = null;
   }

   public void endOperation()
   {
      // Forwarded only while a save is in progress.
      if(pdf != null)
      {
         pdf.endOperation();
      }

   }

}
