package com.dormelio.gui.component;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * This class implements a simple approach for adding a badge to an icon. The
 * default instance places the badge in the lower right corner and extends the
 * total dimensions by a third of the badge size. If a base icon isn't defined,
 * then just the badge is displayed. If a badge isn't defined then just the
 * base is displayed.
 */
public class BadgedIcon
   implements Icon
{
   public static final int BADGE_IN_LOWER_LEFT = 0;
   public static final int BADGE_IN_LOWER_RIGHT = 1;
   public static final int BADGE_IN_UPPER_LEFT = 2;
   public static final int BADGE_IN_UPPER_RIGHT = 3;
   /**
    * Private: reached only through the offset constructor or setBadge(Icon, int, int).
    */
   private static final int BADGE_MANUALLY = 4;

   private Icon base = null;
   private Icon badge = null;
   private int positioning = BADGE_IN_LOWER_RIGHT;
   private int offsetX = 0;
   private int offsetY = 0;

   public BadgedIcon(Icon icon)
   {
      this(icon, null, BADGE_IN_LOWER_RIGHT);
   }

   public BadgedIcon(Icon base, Icon badge)
   {
      this(base, badge, BADGE_IN_LOWER_RIGHT);
   }

   /**
    * positioning is not checked. Any value other than the named corners paints as lower-left, and
    * the size grows by a third of the badge.
    */
   public BadgedIcon(Icon base, Icon badge, int positioning)
   {
      this.base = base;
      this.badge = badge;
      this.positioning = positioning;
   }

   /**
    * Build out a badged icon with the base and badge manually offset from each
    * other. The two can be mixed with respect to negative offsets with the
    * effect being that the overall dimension is extended out past, above, or
    * below one or both of the two.
    * 
    * @param base
    *    the base icon
    * @param badge
    *    the badge icon
    * @param x
    *    the signed x offset of the badge relative to the base
    * @param y
    *    the signed y offset of the badge relative to the base
    */
   public BadgedIcon(Icon base, Icon badge, int x, int y)
   {
      this.base = base;
      this.badge = badge;
      this.positioning = BADGE_MANUALLY;
      this.offsetX = x;
      this.offsetY = y;
   }

   public Icon getBase()
   {
      return base;
   }

   public void setBase(Icon base)
   {
      this.base = base;
   }

   public boolean isBadged()
   {
      return badge != null;
   }

   public Icon getBadge()
   {
      return badge;
   }

   public void setBadge(Icon badge)
   {
      this.badge = badge;
   }

   public void setBadge(Icon badge,
                        int positioning)
   {
      this.badge = badge;
      this.positioning = positioning;
   }

   /**
    * Set the icon with its offsets manually set.
    * 
    * @param badge
    *    the new badge
    * @param x
    *    the x offset of the badge relative to the base
    * @param y
    *    the y offset of the badge relative to the base
    */
   public void setBadge(Icon badge,
                        int x,
                        int y)
   {
      this.badge = badge;
      this.positioning = BADGE_MANUALLY;
      this.offsetX = x;
      this.offsetY = y;
   }

   /**
    * At a corner the height grows by a third of the badge; for example, base 24 and badge 12 give
    * 28. With manual offsets a negative offset adds headroom above the base, and the badge's
    * bottom edge can extend further. For example, base 16 with offset 10 and badge 8 gives 18.
    */
   public int getIconHeight()
   {
      int h = base == null ? 0 : base.getIconHeight();
      if (badge != null)
      {
         switch (positioning)
         {
            case BADGE_MANUALLY:
            {
               if (offsetY < 0)
                  h -= offsetY;
               
               int h2 = (Math.max(offsetY, 0) + badge.getIconHeight());
               if (h2 > h)
                  h = h2;
               break;
            }
            default:
               h += badge.getIconHeight() / 3;
         }
      }

      return h;
   }

   /**
    * Horizontal counterpart of getIconHeight, with the same rules applied to widths and offsetX.
    */
   public int getIconWidth()
   {
      int w = base == null ? 0 : base.getIconWidth();
      if (badge != null)
      {
         switch (positioning)
         {
            case BADGE_MANUALLY:
            {
               if (offsetX < 0)
                  w -= offsetX;
               
               int w2 = (Math.max(offsetX, 0) + badge.getIconWidth());
               if (w2 > w)
                  w = w2;
               break;
            }
            default:
               w += badge.getIconWidth() / 3;
         }
      }

      return w;
   }

   /**
    * At a corner the base sits in the corner opposite the badge, and both fit inside the enlarged
    * box. With manual offsets a negative offset shifts the base right or down instead of moving
    * the badge left or up. This keeps every coordinate at or above zero.
    */
   public void paintIcon(Component c,
                         Graphics g,
                         int x,
                         int y)
   {
      // The total size is computed once, so the base and badge are placed against the same box.
      int w = getIconWidth();
      int h = getIconHeight();
      int w1;
      int h1;
      int dx;
      int dy;

      if (base != null)
      {
         w1 = base.getIconWidth();
         h1 = base.getIconHeight();

         switch (positioning)
         {
            case BADGE_IN_LOWER_RIGHT:
               dx = 0;
               dy = 0;
               break;
            case BADGE_IN_UPPER_LEFT:
               dx = w - w1;
               dy = h - h1;
               break;
            case BADGE_IN_UPPER_RIGHT:
               dx = 0;
               dy = h - h1;
               break;
            case BADGE_MANUALLY:
               dx = 0;
               dy = 0;
               if (offsetX < 0)
                  dx = -offsetX;
               if (offsetY < 0)
                  dy = -offsetY;
               break;
            case BADGE_IN_LOWER_LEFT:
            default:
               dx = w - w1;
               dy = 0;
               break;
         }

         base.paintIcon(c, g, x + dx, y + dy);
      }

      if (badge != null)
      {
         w1 = badge.getIconWidth();
         h1 = badge.getIconHeight();

         switch (positioning)
         {
            case BADGE_IN_UPPER_LEFT:
               dx = 0;
               dy = 0;
               break;
            case BADGE_IN_UPPER_RIGHT:
               dx = w - w1;
               dy = 0;
               break;
            case BADGE_IN_LOWER_RIGHT:
               dx = w - w1;
               dy = h - h1;
               break;
            case BADGE_MANUALLY:
               dx = 0;
               dy = 0;
               if (offsetX > 0)
                  dx = offsetX;
               if (offsetY > 0)
                  dy = offsetY;
               break;
            case BADGE_IN_LOWER_LEFT:
            default:
               dx = 0;
               dy = h - h1;
               break;
         }

         badge.paintIcon(c, g, x + dx, y + dy);
      }
   }

   public String toString()
   {
      String posInfo;

      switch (positioning)
      {
         case BADGE_IN_LOWER_RIGHT:
            posInfo = "LR";
            break;
         case BADGE_IN_UPPER_LEFT:
            posInfo = "UL";
            break;
         case BADGE_IN_UPPER_RIGHT:
            posInfo = "UR";
            break;
         case BADGE_MANUALLY:
            posInfo = "@" + offsetX + "," + offsetY;
            break;
         case BADGE_IN_LOWER_LEFT:
         default:
            posInfo = "LL";
            break;
      }

      return "BadgedIcon: base=" + base + " badge=" + badge + " position="
            + posInfo;
   }
}
