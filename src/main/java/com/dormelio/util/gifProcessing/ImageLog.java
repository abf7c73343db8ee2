/*
 * Shows images in one scrolling debug window. The first addImage call builds the frame, panel and
 * scroll pane kept in static fields, and each later call appends a labelled image to that same
 * panel. clear removes the labels but keeps the window open. The raster overload wraps pixel data
 * in a MemoryImageSource before logging it.
 */
package com.dormelio.util.gifProcessing;

import com.dormelio.compatibility.CFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ImageLog
{
   static JFrame frame = null;
   static JPanel panel;
   static JScrollPane scroller;

   /**
    * Only static methods
    */
   private ImageLog()
   {
   }

   /**
    * Add an image to the image log
    *
    * @param image
    * @param msg
    */
   public static void addImage(Image image, String msg)
   {
      // Any Throwable, such as one from a null image, is printed and swallowed, so logging never
      // throws to the caller.
      try
      {
         // The frame field acts as the created-once flag; panel and scroller are set only inside
         // this block.
         if (frame == null)
         {
            frame = new CFrame("Image Log");
            frame.setSize(400, 400);
            frame.getContentPane().setLayout(new BorderLayout());
            panel = new JPanel(new FlowLayout());
            panel.setSize(1000, 100000);
            scroller = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            frame.getContentPane().add(scroller, BorderLayout.CENTER);
            frame.setVisible(true);
         }
         JLabel label = new JLabel(msg, new ImageIcon(image), JLabel.TRAILING);
         panel.add(label, null);
         scroller.validate();
         panel.repaint();
      } catch (Throwable t)
      {
         t.printStackTrace();
      }
   }

   /**
    * Remove all logged images
    */
   public static void clear()
   {
      // Before the first addImage, panel is still null, so clear does nothing.
      if (frame != null)
      {
         // Walking backwards keeps the indexes still to be visited from shifting as children are
         // removed.
         for (int i = panel.getComponentCount() - 1; i >= 0; i--)
         {
            if (panel.getComponent(i) instanceof JLabel)
               panel.remove(i);
         }
         frame.repaint();
      }
   }

   /**
    * Add an image built from the given raster to the image log
    *
    * @param raster
    * @param logicalWidth
    * @param logicalHeight
    * @param width
    * @param msg
    */
   public static void addImage(int[] raster, int logicalWidth, int logicalHeight, int width, String msg)
   {
      // The last argument is the scan width: with width 12 and logicalWidth 10, each row reads 10
      // pixels and then skips 2.
      MemoryImageSource imageSource = new MemoryImageSource(logicalWidth, logicalHeight, raster, 0, width);
      addImage(Toolkit.getDefaultToolkit().createImage(imageSource), msg + "*");
   }

}
