package com.dormelio.gui.imageLoading;

import com.dormelio.gui.HHarbour;

import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.ButtonGroup;

/**
 * Helper class that creates an HHarbour of image selection buttons, from a PaletteEntry.
 */
public class ImageTable extends HHarbour {
   /**
    * Every image button is a 60x60 cell. getButtonHeight() reports the same height.
    */
   static final int WIDTH = 60;
   static final int HEIGHT = 60;

   private String paletteTitle = null;

   private ImageTable(String paletteTitle) {
      super();
      this.paletteTitle = paletteTitle;
   }

   /**
    * Uses the provided PaletteEntry to construct an ImageTable consisting of
    * associated images as buttons. The provided mouse listener is added to
    * each button.  Buttons are also assigned to the specified group.
    *
    * @param paletteEntry PaletteEntry representation of a grouping of images.
    * @param listener The listener to assign to the buttons in the ImageTable.
    * @param group The button group to assign the buttons to.
    * @return An ImageTable representation of the PaletteEntry.
    */
   public static ImageTable tableFromResource(PaletteEntry paletteEntry,
                                              MouseListener listener,
                                              ButtonGroup group)
   {
      ImageTable holder = new ImageTable(paletteEntry.getPackageTitle());

      // One button per image, in iterator order. Because all buttons share the group, at most one
      // is selected at a time.
      Iterator iter = paletteEntry.imageDataIterator();
      while(iter.hasNext()) {
         ImageData data = (ImageData)iter.next();
         ImageSelectionButton button = new ImageSelectionButton(data, WIDTH, HEIGHT, data.getPathname());
         holder.add(button);
         group.add(button);

         button.addMouseListener(listener);
      }

      return holder;
   }

   /** Implementation of HHarbour method. */
   public int getButtonHeight() { return HEIGHT; }

   /** returns the title of the package associated with the table of images. */
   public String getPaletteTitle() { return paletteTitle; }

}
