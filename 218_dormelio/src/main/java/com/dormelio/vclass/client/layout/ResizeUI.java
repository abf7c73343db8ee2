package com.dormelio.vclass.client.layout;

import com.dormelio.gui.GuiUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * This class retains the dialog or internal frame that is to be modified,
 * and has a run() method that does the UI work, so that it can be run on
 * the AWT dispatch thread.
 * 
 */
public class ResizeUI implements Runnable
{
   private JInternalFrame internalFrame;
   private JDialog dialog;
   private Rectangle bounds;
   private int layer;
   private boolean singleDisplay = false;
   private boolean reposition = false;

   /**
    * Constructor for dialog
    * 
    * @param dlg - dialog which is to be resized
    * @param bounds - the size
    * @param singleDisplay - keep to the display at the dialog's location, or extend to the whole desktop
    * @param reposition - should the dialog be repositioned
    */
   public ResizeUI(JDialog dlg, Rectangle bounds, boolean singleDisplay, boolean reposition)
   {
      this.dialog = dlg;
      // Copied because modifyDialog changes bounds in place. The internal-frame constructor stores
      // the caller's rectangle as it is.
      this.bounds = new Rectangle(bounds);
      this.singleDisplay = singleDisplay;
      this.reposition = reposition;
   }

   /**
    * Constructor for internal frame
    * 
    * @param frm - internal frame which is to be resized
    * @param bounds - the size
    * @param layer - the layer to be used
    */
   public ResizeUI(JInternalFrame frm, Rectangle bounds, int layer)
   {
      this.internalFrame = frm;
      this.bounds = bounds;
      this.layer = layer;
   }

   /**
    * run the constructed Runnable
    */
   @Override
   public void run()
   {
      // The internal frame takes precedence; with neither set, run does nothing.
      if (internalFrame != null)
      {
         modifyInternalFrame();
      }
      else if (dialog != null)
      {
         modifyDialog();
      }
   }

   private void modifyDialog()
   {
      Rectangle maxBounds = determineMaxBounds(dialog, singleDisplay);
      boolean mustMove = false;

      if (reposition)
      {
         Window window = null;
         Component parent = dialog.getParent();
         if (parent != null)
         {
            window = (parent instanceof Window) ? (Window) parent :
                  SwingUtilities.windowForComponent(parent);
            if (window != null)
            {
               // Repositioning puts the dialog 32 px right of and below its parent window.
               int x = window.getLocation().x + 32;
               int y = window.getLocation().y + 32;
               bounds.setLocation(x,y);
               mustMove = true;
            }
         }
      }

      // bounds gives the wanted content size; the difference is added to the dialog size. Example:
      // content 400x300, dialog 416x340, request 600x400 gives dx=200, dy=100 and a dialog of
      // 616x440.
      Dimension sz = dialog.getContentPane().getSize();
      int dx = bounds.width - sz.width;
      int dy = bounds.height - sz.height;

      sz = dialog.getSize();

      bounds.width = sz.width + dx;
      bounds.height = sz.height + dy;

      // The left and top edges move 1 px inside maxBounds; the size is then cut so the right and
      // bottom edges stay 1 px inside.
      if (bounds.x < maxBounds.x)
      {
         bounds.x = maxBounds.x + 1;
         mustMove = true;
      }
      if (bounds.y < maxBounds.y)
      {
         bounds.y = maxBounds.y + 1;
         mustMove = true;
      }

      if (bounds.x + bounds.width > maxBounds.x + maxBounds.width)
      {
         bounds.width = maxBounds.x + maxBounds.width - bounds.x - 1;
      }
      if (bounds.y + bounds.height > maxBounds.y + maxBounds.height)
      {
         bounds.height = maxBounds.y + maxBounds.height - bounds.y - 1;
      }

      // Keeps the current size if clamping left 10 px or less in either dimension.
      if (bounds.width > 10 && bounds.height > 10)
      {
         dialog.setSize(bounds.width, bounds.height);
      }

      dialog.invalidate();
      dialog.validate();

      if (mustMove)
      {
         dialog.setLocation(bounds.x, bounds.y);
      }
   }

   /**
    * The insets start at zero. Whatever the GuiUtils call leaves in them is taken off each side of
    * the returned area.
    */
   private Rectangle determineMaxBounds(JDialog dialog, boolean singleDisplay)
   {
      Point loc = dialog.getLocation();
      Insets insets = new Insets(0,0,0,0);

      Rectangle maxBounds;

      if (singleDisplay)
      {
         maxBounds = GuiUtils.getDeviceBounds(loc.x, loc.y, dialog, insets);
      }
      else
      {
         maxBounds = GuiUtils.getDesktopBounds(insets);
      }
      maxBounds.x += insets.left;
      maxBounds.y += insets.top;
      maxBounds.width -= insets.left + insets.right;
      maxBounds.height -= insets.top + insets.bottom;

      return maxBounds;
   }

   private void modifyInternalFrame()
   {
      // The bounds are applied before the layer change.
      internalFrame.setBounds(bounds);
      internalFrame.setLayer(layer);
   }
}
