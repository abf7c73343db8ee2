package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.util.I18n;

import java.io.File;

import javax.swing.tree.TreePath;

/**
 * Base for the save formats. The caller sets the file, the paths or screens, and the depth, then
 * calls saveProcessor.
 */
public abstract class SaveProcessor{
   /**
    * A single instance is shared by all save processors.
    */
   protected static I18n i18n = I18n.create(new Object(){});

   /* the context for this module */
   protected WhiteboardContext context;

   /* The depth to which the processor should save */
   protected int depth = 0;

   /* The selected tree paths to process */
   protected TreePath[] pathsToProcess = null;

   /* The screens to process, created from pathsToProcess */
   protected ScreenModel[] screensToProcess = null;
   
   /* true if an error occurred during file save */
   protected boolean fileSaveError = false;

   /* file that is to be saved */
   protected File fileToSave = null;
   
   public SaveProcessor(WhiteboardContext context)
   {
      this.context = context;
   }

   /**
    * PDFSaveProcessor reports failure through fileSaveError and a dialog rather than by throwing.
    */
   public abstract void saveProcessor(ProgressUpdate progress);
   
   /**
    * Stops the current operation. The PDF subclass acts only while a save is running.
    */
   public abstract void endOperation();

   /**
    * @return the depth
    */
   public int getDepth()
   {
      return depth;
   }

   /**
    * @param depth
    *           the depth to set
    */
   public void setDepth(int depth)
   {
      this.depth = depth;
   }

   /**
    * @return the fileSaveError
    */
   public boolean getFileSaveError()
   {
      return fileSaveError;
   }

   /**
    * @param fileSaveError
    *           the fileSaveError to set
    */
   public void setFileSaveError(boolean fileSaveError)
   {
      this.fileSaveError = fileSaveError;
   }

   /**
    * @return the fileToSave
    */
   public File getFileToSave()
   {
      return fileToSave;
   }

   /**
    * @param fileToSave
    *           the fileToSave to set
    */
   public void setFileToSave(File fileToSave)
   {
      this.fileToSave = fileToSave;
   }

   /**
    * @return the pathsToProcess
    */
   public TreePath[] getPathsToProcess()
   {
      return pathsToProcess;
   }

   /**
    * Allows setting the paths to process. The screens to process are also
    * calculated from these paths.
    * 
    * @param pathsToProcess
    *           the pathsToProcess to set
    */
   public void setPathsToProcess(TreePath[] pathsToProcess)
   {
      this.pathsToProcess = pathsToProcess;
      // Screens are derived from the paths here. A later call to setScreensToProcess replaces them
      // without updating pathsToProcess.
      setScreensToProcess(ActionUtilities.nodesToScreens(FileUtils.createScreensFromPaths(pathsToProcess)));
   }

   /**
    * @param screensToProcess
    *           the screens to process to set
    */
   public void setScreensToProcess(ScreenModel[] screensToProcess)
   {
      this.screensToProcess = screensToProcess;
   }

}
