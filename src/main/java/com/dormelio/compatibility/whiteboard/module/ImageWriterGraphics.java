package com.dormelio.compatibility.whiteboard.module;

import com.dormelio.compatibility.CGraphics;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * Using Java Graphics2D to render Whiteboard VisibleObject drawings to
 * an image for subsequent printing.
 *
 * 
 * @see com.dormelio.compatibility.whiteboard.module.PDFWriterGraphics
 */
public class ImageWriterGraphics
{

  /**
   * For ImageWriter printing we create a BufferedImage of specified
   * width and height, Color.white it, and then render Iterator
   * elements that implement VisibleObject.  Any errors get logged
   * through Debug.exception rather than punted up.
   *
   * @param    title  a String used as the title on the drawing
   * @param    i  an Iterator for the VisibleObjects
   * @param    w  an int width for the BufferedImage
   * @param    h  an int height for the BufferedImage
   * @param    progressBar  an ProgressUpdate object for monitoring the process (can be null)
   * @return   an Image as a BufferedImage
   */
  public static Image processToolToImage (String title, Iterator i,
                                          int w, int h, ProgressUpdate progressBar)
  {
    BufferedImage bImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics2D = bImage.createGraphics();
    // Render calls see a clip equal to the image bounds rather than no clip at all.
    graphics2D.setClip(0, 0, w, h);
    // A TYPE_INT_RGB image starts out black, so it is painted white before any object is drawn.
    graphics2D.setColor(Color.white);
    graphics2D.fill(new Rectangle(w, h));
    graphics2D.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,      RenderingHints.VALUE_ANTIALIAS_ON);
    for (VisibleObject vObj ; i.hasNext() ; )
    {
      Object obj = i.next();
      if (obj instanceof VisibleObject)
      {
        vObj = (VisibleObject) obj;
        // An object that throws is logged and skipped, and the remaining objects are still
        // rendered.
        try { vObj.render(graphics2D); }
        catch (Exception e)
        {
          Debug.exception (ImageWriterGraphics.class, "processToolToImage", e, true);
        }
        // Progress advances once per VisibleObject, including one that threw; other elements are
        // not counted.
        if (progressBar != null) { progressBar.setValue(progressBar.getValue() + 1); }
      }
    }
    CGraphics.resetCanvasStroke(graphics2D);
    // The title is drawn without antialiasing, unlike the objects.
    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,      RenderingHints.VALUE_ANTIALIAS_OFF);
    // A null or empty title leaves the image without a caption.
    if (!(title == null || title.length() == 0))
    {
      CGraphics.resetCanvasStroke(graphics2D);
      FontRenderContext frc = graphics2D.getFontRenderContext();
      Font              font = new Font("Dialog", Font.BOLD, 20);
      float             fontHeight = font.getLineMetrics(title, frc).getAscent();
      graphics2D.setColor(Color.blue);
      TextLayout tl = new TextLayout(title, font, frc);
      // The baseline sits one ascent above the bottom edge, e.g. with h = 600 and an ascent of 19
      // it is at y = 581.
      tl.draw(graphics2D, 1, h - fontHeight);
    }
    return bImage;
  }

}
