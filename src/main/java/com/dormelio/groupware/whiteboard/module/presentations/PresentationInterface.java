/*
 * Defines the contract every presentation importer meets: a file filter for its own extension that
 * also listens for shutdown. An importer can import from a parent component, a path or a File. It
 * reports its load state and failure reason, and serves slide titles and images by screen number.
 */
package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.ShutdownListener;
import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.awt.Component;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

public abstract class PresentationInterface extends PresentationFileFilter
   implements ShutdownListener
{
   /**
    * Hands the extension to the file filter superclass.
    */
   public PresentationInterface(String fileExtension)
   {
      super(fileExtension);
   }

   
   /**
    * The three overloads take the source as a parent component, a path string or a File, each with
    * the whiteboard width and height.
    */
   public abstract PresentationInterface importFromFile(Component parent,
      WhiteboardContext context, int wbWidth, int wbHeight);
   
   public abstract PresentationInterface importFromFile(String filename,
      WhiteboardContext context, int wbWidth, int wbHeight);
   
   public abstract PresentationInterface importFromFile(File file,
      WhiteboardContext context, int wbWidth, int wbHeight);
   
   
   public abstract void addChoosableFileFilter(JFileChooser fileChooser);
   
   
   public abstract JComponent getAccessory();
   
   
   public abstract int getDesiredSlideType();
   
   public abstract int screenCount(int desired) throws Exception;
   
   
   public abstract String getFailReason();
   
   public abstract boolean isLoaded();
   
   
   public abstract String getSlideTitle(int screen);
   
   
   public abstract PresentationImage[] getScreenImages(int screen,
      int desired) throws Exception;
   
   public abstract void dispose();
}
