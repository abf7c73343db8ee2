package com.dormelio.compatibility.whiteboard.module;

import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.module.pdf.PDFWhiteboardWriter;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * Using Java Graphics2D to render Whiteboard VisibleObject drawings to
 * an image and then adding this to the PDF document.
 *
 * 
 * @see com.dormelio.compatibility.whiteboard.module.ImageWriterGraphics
 */
public class PDFWriterGraphics
{
  /**
   * For PDF printing we create a BufferedImage of specified
   * width and height, Color.white it, and then render Iterator
   * elements that implement VisibleObject.  Any errors get logged
   * through Debug.exception rather than punted up.  The final
   * step is to add this image to the PDF document.
   *
   * @param    pdfDoc  the PDFWhiteboardWriter the image is added to
   * @param    title  a String used as the title on the drawing
   * @param    i  an Iterator for the VisibleObjects
   * @param    w  an int width for the BufferedImage
   * @param    h  an int height for the BufferedImage
   * @param    progressBar  an optional ProgressUpdate object
   */
  public static void processToolToImage (PDFWhiteboardWriter pdfDoc,
                                         String title, Iterator i,
                                         int w, int h, ProgressUpdate progressBar)
  {
    // No title is drawn onto the image; the title only goes to pdfDoc.
    BufferedImage bImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics2D = bImage.createGraphics();
    graphics2D.setClip(0, 0, w, h);
    graphics2D.setColor(Color.white);
    // Paints the black TYPE_INT_RGB image white so untouched areas print as blank paper.
    graphics2D.fill(new Rectangle(w, h));
    graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,      RenderingHints.VALUE_ANTIALIAS_ON);
    for (VisibleObject vObj ; i.hasNext() ; )
    {
      Object obj = i.next();
      if (obj instanceof VisibleObject)
      {
        vObj = (VisibleObject) obj;
        // A failing object is logged and skipped; the rest of the drawing still goes into the
        // document.
        try { vObj.render(graphics2D); }
        catch (Exception e)
        {
          Debug.exception (PDFWriterGraphics.class, "constructor", e, true);
        }
        // Progress counts VisibleObjects only, whether or not they rendered.
        if (progressBar != null) { progressBar.setValue(progressBar.getValue() + 1); }
      }
    }
    // Runs only after every object is rendered, so the document receives the finished drawing,
    // followed by the newPage call.
    pdfDoc.addImage (bImage, title);
    pdfDoc.newPage(title);
    // The image and its graphics are released once the document has been given the image.
    bImage.flush();
    bImage = null;
    graphics2D.dispose();
    graphics2D = null;
  }

}
