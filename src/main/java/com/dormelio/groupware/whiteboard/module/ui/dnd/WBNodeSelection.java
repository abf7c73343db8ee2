package com.dormelio.groupware.whiteboard.module.ui.dnd;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.compatibility.module.ImageWriterGraphics;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.NoUIProgress;
import com.dormelio.groupware.whiteboard.xml.WhiteboardDataFile;
import com.dormelio.util.Debug;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Offers the selected tools as whiteboard XML and as a cropped image. Both are built once in the
 * constructor, so later selection changes are not seen.
 */
public class WBNodeSelection implements Transferable
{
   private String selectionXML = null;
   private Image selectionImage = null;
   private WhiteboardContext context = null;
   private static int wrapper = 10;

   // flavor for the XML string data
   public static final DataFlavor wbXMLFlavor = new DataFlavor("application/x-java-serialized-object;source=Dormelio;class=java.io.BufferedInputStream", "WBXMLString");

   // data flavors for node transfers
   private static DataFlavor[] flavors = {wbXMLFlavor, DataFlavor.imageFlavor};


   /**
    * Snapshots the selection of the controller's current screen when the selection is created.
    */
   public WBNodeSelection(WhiteboardContext _context, List _nodes)
   {
      context = _context;
      selectionXML = getWBDString(_context.getController().getScreen());
      selectionImage = getScreenImage(_context.getController().getScreen());
   }
   
   /**
    * Writes a one-screen array holding only a proxy of the selected tools. Any failure is logged
    * and yields null.
    */
   private String getWBDString(ScreenModel _screen)
   {
      try
      {
         ScreenModel[] screens = new ScreenModel[1];
         screens[0] = _screen.proxySelectedTools();
         // create a dummy progress meter of some kind
         NoUIProgress progress = new NoUIProgress();
         // write the selected tools out as XML
         WhiteboardDataFile jdom = new WhiteboardDataFile(context);
         return jdom.writeToString(screens, progress);
      }
      catch(Exception e)
      {
         Debug.exception(this, "getWBDString()", e, true);
         return null;
      }
   }
   
   private Image getScreenImage(ScreenModel _screen)
   {
      BufferedImage image = null;
      try
      {         
         // copy the selected tools
         ScreenModel screen = _screen.proxySelectedTools();
         
         // get the refined boundaries
         Rectangle bounds = null;
         // The render area starts as the page at the origin and grows to cover tools that extend
         // past it, so no tool is clipped before cropping.
         Rectangle screenBounds = new Rectangle(new Point(0, 0), screen.getScreenSize());
         Iterator iter = screen.iterateTools(); 
         while(iter.hasNext())
         {
            AbstractToolModel tool = (AbstractToolModel)iter.next();
            if(bounds == null) bounds = tool.getBounds();
            else bounds = bounds.union(tool.getVBounds());
            screenBounds = screenBounds.union(tool.getVBounds());
         }
         
         // create the image for the entire page
         NoUIProgress progress = new NoUIProgress();
         // Renders every selected tool onto one image of the grown size. The cast assumes a
         // BufferedImage comes back.
         image = (BufferedImage)ImageWriterGraphics.processToolToImage(null, screen.iterateTools(), screenBounds.width, screenBounds.height, progress);
         // crop it to fit the boundaries
         int boundX = bounds.x > 0 ? bounds.x : 0;
         int boundY = bounds.y > 0 ? bounds.y : 0;
         // A negative extent is flipped to positive, e.g. width -40 gives a crop 40 wide.
         int boundW = bounds.width > 0 ? bounds.width : -bounds.width;
         int boundH = bounds.height > 0 ? bounds.height : -bounds.height;
         // getSubimage throws if the rectangle reaches past the image. That exception is caught
         // below and the image becomes null.
         Image cropImage = image.getSubimage(boundX, boundY, boundW, boundH);
         
         return cropImage;
      }
      catch(Exception e)
      {
         Debug.exception(this, "getScreenImage()", e, false);
         return null;
      }
   }
   
   /**
    * Returns an array of DataFlavor objects indicating the flavors the data 
    * can be provided in.  The array should be ordered according to preference
    * for providing the data (from most richly descriptive to least descriptive).
    * @return an array of data flavors in which this data can be transferred
    */
   public DataFlavor[] getTransferDataFlavors()
   {
      return flavors;
   }

   /**
    * Returns whether or not the specified data flavor is supported for
    * this object.
    * @param flavor the requested flavor for the data
    * @return boolean indicating whether or not the data flavor is supported
    */
   public boolean isDataFlavorSupported(DataFlavor flavor)
   {
      for(int i = 0; i < flavors.length; i++) 
      {
         if(flavors[i].equals(flavor)) 
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns an object which represents the data to be transferred.  The class
    * of the object returned is defined by the representation class of the flavor.
    *
    * @param flavor the requested flavor for the data
    * @see DataFlavor#getRepresentationClass
    * @exception UnsupportedFlavorException if the requested data flavor is
    *            not supported.
    * @exception IOException if the data is no longer available
    *            in the requested flavor.
    */
   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException 
   {
      // The image may be null if rendering failed.
      if(flavor.equals(DataFlavor.imageFlavor))
      {
         return selectionImage;
      }
      else if(flavor.equals(wbXMLFlavor))
      {
         // hand the XML out as a stream
         BufferedInputStream stream = new BufferedInputStream(new ByteArrayInputStream(selectionXML.getBytes()));
         
         // A fresh stream is built on each call, so every request reads the XML from the start.
         // getBytes() uses the platform default charset.
         return stream;
      }
      else
      {
         throw new UnsupportedFlavorException(flavor);
      }      
   }
}
