package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.compatibility.module.ImageWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.TreePath;

/**
 * Writes the Whiteboard to a specified <code>PrinterJob</code>
 * 
 */
public class PrintWhiteboardWriter implements Printable
{

   /**
    * File for the whiteboard persistence
    */
   private File file;

   /**
    * An array of all screens to be printed.
    */
   private Object[] allScreens = null;

   /**
    * The image that represents the screen tools to be sent to the printer.
    */
   private Image image;

   private int depthLimit;

   private ArrayList screenCapture = new ArrayList();

   /**
    * Creates a new Whiteboard writer instance.
    * 
    * @param paths
    *           TreePath[] An array of TreePaths representing the screens that
    *           are to be persisted.
    */
   public PrintWhiteboardWriter(TreePath paths[], int depthLimit)
   {
      screenCapture.clear();
      // The depth limit is set per node before each push. A ScreenRoot has no limit, so its whole
      // tree is printed. Any other screen gets limit 1, so only that screen is printed.
      WBNode[] nodes = ActionUtilities.pruneRootChildren((FileUtils.createScreensFromPaths(paths)));
      for(int i = 0; i < nodes.length; i++)
      {
         if(nodes[i] instanceof ScreenRoot)
         {
            this.depthLimit = Integer.MAX_VALUE;
         }
         else
         {
            this.depthLimit = 1;
         }
         pushScreenCapture((ScreenModel)nodes[i], 1);

      }
      // Page index i prints allScreens[i], in the order the screens were pushed.
      allScreens = screenCapture.toArray();

   }

   /**
    * Push the screen and its child screens to the screenCapture ArrayList if it
    * is not too deep.
    * 
    * @param screen
    *           ScreenModel to push
    * @param depth
    *           int depth the current depth in the tree.
    */
   private void pushScreenCapture(ScreenModel screen, int depth)
   {
      // A screen that cannot print is skipped together with all of its sub-screens.
      if(screen.canPrint() && depth <= depthLimit)
      {
         // The root itself is not a page, but its children at depth 2 and below are.
         if(!(screen instanceof ScreenRoot))
         {
            screenCapture.add(screen);
         }
         // Recursion stops at the limit; with a limit of 1 only the starting screen is added.
         if(depth < depthLimit)
         {
            Iterator iter = screen.iterateScreens();
            while(iter.hasNext())
            {
               Object object = iter.next();
               if(object instanceof ScreenModel)
               {
                  pushScreenCapture((ScreenModel)object, depth + 1);
               }
            }
         }
      }
   }

   /**
    * Retrieve the number of pages to be printed.
    * 
    * @return int page count
    */
   public int getScreenCount()
   {
      return allScreens.length;
   }

   /**
    * Does nothing.
    * 
    * @param printerJob
    *           PrinterJob job
    * @param pf
    *           PageFormat of the page being printed.
    */
   public void print(PrinterJob printerJob, PageFormat pf)
   {

   }

   /**
    * Print one page of the whiteboard screen tools.
    * 
    * @param g
    *           Graphics printer object that needs to draw the information
    * @param pf
    *           PageFormat of the page format being drawn
    * @param pageIndex
    *           int index of the page to be drawn
    * @return <code>Printable#NO_SUCH_PAGE</code> when the pageIndex is out of
    *         range; otherwise, returns <code>Printable#PAGE_EXISTS</code>.
    */
   public int print(Graphics g, PageFormat pf, int pageIndex)
   {
      try
      {
         // Returning NO_SUCH_PAGE tells the printer job that there are no more pages.
         if(pageIndex < 0 || pageIndex >= allScreens.length || !(allScreens[pageIndex] instanceof ScreenModel))
         {
            return NO_SUCH_PAGE;
         }
         ScreenModel screen = (ScreenModel)allScreens[pageIndex];
         // generate our image of the screen model
         image = ImageWriterGraphics.processToolToImage(screen.getScreenName(), screen.iterateTools(), screen.getScreenSize().width, screen.getScreenSize().height, null);
         // attempt to maintain the correct width to height ratio by scaling
         // either the height or the width.
         double pageWidth = pf.getImageableWidth();
         double pageHeight = pf.getImageableHeight();
         double imageWidth = (double)image.getWidth(null);
         double imageHeight = (double)image.getHeight(null);
         // determine the aspect ratio (w x h) of the image
         double imageAspectWtoH = imageWidth / imageHeight;

         // attempt to scale the height or width of the image so that it
         // fits on the current page while maintaining its aspect ratio.
         int width = (int)pageWidth;
         // The image is fitted to the page width first. For example, a 468x648 page and an 800x600
         // image give a ratio of 1.333 and a height of 351, which fits.
         int height = (int)(pageWidth / imageAspectWtoH);
         // Too tall, so it is fitted to the height instead. A 600x1000 image gives a ratio of 0.6
         // and a height of 780, which exceeds 648, so the result is 388x648.
         if(height > (int)pageHeight)
         {
            height = (int)pageHeight;
            width = (int)(pageHeight * imageAspectWtoH);
         }

         // draw the image based upon the imageable area of the page
         // and the scaled height and width determined above.
         g.drawImage(image, (int)pf.getImageableX(), (int)pf.getImageableY(), width, height, null);

      }
      catch(Exception e)
      {
         // ignore
      }

      // A page whose drawing threw is still reported as existing, so it prints blank.
      return PAGE_EXISTS;
   }
}
