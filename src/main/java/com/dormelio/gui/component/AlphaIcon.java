/*
 * Wraps another icon and paints it at a uniform transparency level. It reports the wrapped icon's
 * size, or zero and no painting when there is none.
 */
package com.dormelio.gui.component;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

public class AlphaIcon
   implements Icon
{
   private Icon icon = null;
   private float alpha = 1.0f;

   public AlphaIcon(Icon icon)
   {
      this(icon, 1.0f);
   }

   /**
    * Maps a 0–255 level to 0.0–1.0, so 128 gives about 0.502. The constructors store the value as
    * given, while setAlpha clamps it.
    */
   public AlphaIcon(Icon icon, int alpha)
   {
      this(icon, alpha / 255.0f);
   }

   public AlphaIcon(Icon icon, float alpha)
   {
      this.icon = icon;
      this.alpha = alpha;
   }

   public float getAlpha()
   {
      return alpha;
   }

   public void setAlpha(int alpha)
   {
      setAlpha(alpha / 255.0f);
   }

   /**
    * Clamps to the range 0.0–1.0, so 1.5 stores 1.0 and -0.2 stores 0.0.
    */
   public void setAlpha(float alpha)
   {
      if (alpha < 0.0f)
         this.alpha = 0.0f;
      else if (alpha > 1.0f)
         this.alpha = 1.0f;
      else
         this.alpha = alpha;
   }

   public int getIconHeight()
   {
      if (icon == null)
         return 0;
      else
         return icon.getIconHeight();
   }

   public int getIconWidth()
   {
      if (icon == null)
         return 0;
      else
         return icon.getIconWidth();
   }

   public void paintIcon(Component c,
                         Graphics g,
                         int x,
                         int y)
   {
      if (icon == null)
         return;

      // Only Graphics2D supports composites; any other graphics context paints the icon at full
      // opacity.
      if (g instanceof Graphics2D)
      {
         // Works on a copy of the graphics so that the changed composite does not carry over to
         // the caller's context. The copy is disposed after painting.
         Graphics2D g2 = (Graphics2D)g.create();
         AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);

         g2.setComposite(composite);
         icon.paintIcon(c, g2, x, y);
         g2.dispose();
      }
      else
         icon.paintIcon(c, g, x, y);
   }

   public String toString()
   {
      return "AlphaIcon: alpha=" + alpha + " icon=" + icon;
   }
}
