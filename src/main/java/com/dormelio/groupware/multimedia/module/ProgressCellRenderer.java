/*
 * Draws a table cell as a stacked horizontal bar from the Progress object given to setValue.
 * Painting recomputes the counts, fills one colored segment per status level from the last level
 * to the first, each as wide as its share of the total, then adds tick marks and a black border. A
 * zero total is drawn as a solid black bar.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.multimedia.MultimediaProtocol;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders progress with a stacked bar
 */
class ProgressCellRenderer extends DefaultTableCellRenderer
{

   Progress p;

   //---------------------------------------------------------------------
   // User API
   //---------------------------------------------------------------------

   /**
    * Set (and store) the value
    *
    * @param o the progress object
    */
   public void setValue(Object o)
   {
      // A value that is not a Progress leaves no bar to draw, rather than an exception; a null
      // value also leaves p null.
      try
      {
         p = (Progress) o;
      }
      catch (Throwable t)
      {
         p = null;
      }
   }

   //----------------------------------------------------------------------
   // Rendering
   //----------------------------------------------------------------------

   /**
    * Draw the progress bar in the cell.
    *
    * @param g the graphics
    */
   public void paintComponent(Graphics g)
   {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      if (p != null)
      {
         // Counts are refreshed on each paint, so the bar follows the entry's current state.
         p.compute();

         int w = getWidth() - 4;
         int h = getHeight() - 4;
         int t = p.getTotal();
         int x = 2;

         // 'Empty'
         if (t == 0)
         {
            g.setColor(Color.black);
            g.fillRect(x, 2, w, h);
         }
         // Otherwise draw chunks.
         else
         {
            int n = 0;
            // n is a running sum, so each segment's right edge is 2 + n*w/t; with w=100, t=4 and a
            // last-level count of 1, the first segment ends at 27.
            for (int i = MultimediaProtocol.STATUS_PCT.length - 1; i >= 0;
            --i)
            {
               n += p.getCount(i);

               // Compute X of this chunk and draw, if different from
               // previous.
               int nx = 2 + (n * w) / t;
               // A level whose segment rounds to zero pixels is skipped, so x never moves
               // backward.
               if (nx != x)
               {
                  g.setColor(p.getColor(i));
                  g.fillRect(x, 2, nx - x, h);
                  x = nx;
               }
            }
         }

         // Draw tick marks.
         paintTicks(g);

         // Draw the outside.
         g.setColor(Color.black);
         g.drawRect(2, 2, w, h);
      }
   }

   private void paintTicks(Graphics g)
   {
      // Compute some dimensions.
      int w = getWidth() - 4;
      int h = getHeight() - 4;
      int y1 = 2 + (6 * h) / 8;
      int y5 = 2 + (4 * h) / 8;
      int y25 = 2 + (3 * h) / 8;
      int y100 = 2 + (2 * h) / 8;
      int n = p.getTotal();

      // Determine tick incrementing.
      int inc = 1;
      // The tick step grows until the ticks are more than about 4 pixels apart; with w=200 and
      // n=100, 400 is not under 200 but 80 is, so ticks fall every 5.
      if ((n * 4) < w)
      {
         inc = 1;
      }
      else if (((n * 4) / 5) < w)
      {
         inc = 5;
      }
      else if (((n * 4) / 25) < w)
      {
         inc = 25;
      }
      else
      {
         inc = 100;
      }

      // Draw ticks
      for (int i = inc; i < n; i += inc)
      {
         int y;
         // Multiples of 100 get the tallest tick, then 25, then 5, and all others the shortest.
         if ((i % 100) == 0)
         {
            y = y100;
         }
         else if ((i % 25) == 0)
         {
            y = y25;
         }
         else if ((i % 5) == 0)
         {
            y = y5;
         }
         else
         {
            y = y1;
         }
         // Each tick sits at the i/n fraction of the width, with a white line drawn one pixel
         // right of the black one.
         int x = ((w * i) / n) + 1;
         g.setColor(Color.white);
         g.drawLine(x + 1, y, x + 1, 1 + h);
         g.setColor(Color.black);
         g.drawLine(x, y, x, 1 + h);
      }
   }
}
