package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareDebug;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

import javax.swing.JViewport;

/** Graphics pane for the appView scrollpane containing the appView.
       */
class AppShareBean$12
   extends JViewport
{
   private final AppShareBean bean;

   AppShareBean$12(
      AppShareBean bean)
   {
      this.bean = bean;
   }


   /**
    * Paints the children, then the watermark if it is enabled for debugging,
    * then a border around the visible portion of the AppView if the module
    * has been configured to draw a presentation border.
    *
    * @param g the graphics context in which to paint
    */
   protected void paintChildren(Graphics g)
   {
      // Children are painted first so that the watermark and border land on top of the shared
      // view.
      super.paintChildren(g);

      if (AppShareDebug.WATERMARK.show()) {
         paintWatermark(g, bean.watermark);
      }

      if (bean.hasBorder) {
         paintPresentationBorder(g);
      }
   }


   /**
    * If the <code>borderColour</code> property is non-null, draw a fading
    * border around the visible portion of the AppView.
    * <p>
    * Exceptional Conditions:
    * <BR>if there is no visible portion of the shared area, then the border is
    *    not drawn
    * <BR>
    *
    * @param g the graphics context to draw the border in.
    */
   private void paintPresentationBorder(Graphics g)
   {
      // If the border colour isn't set, don't draw anything
      Color c = bean.borderColour;
      // A null borderColour means no border at all. This is not the same as a transparent border.
      if (c == null) {
         return;
      }

      // The RGB part of the specified colour, without its alpha component
      int rgb = c.getRGB() & 0xffffff;

      // Create a rectangle identical to the bounds of this viewport but
      // with an origin of 0,0.
      Rectangle clip = new Rectangle(0, 0, getWidth(), getHeight());

      // bounds is the intersection of the scaled bounds of the appView (which
      // should be the same as the visible portion of the appView) with clip.
      Rectangle scaled = bean.appView.getScaledBounds();
      // Rectangle.intersection returns a new object, so the in-place shrinking below never touches
      // the appView's own scaled bounds.
      Rectangle bounds = clip.intersection(scaled);

      // Draw nested 1-pixel rectangles in the specified colour, starting at
      // 3/4 alpha and fading towards transparent on the inside.
      for (int alpha = 192; alpha > 0; alpha -= 24) {
         // Alpha runs 192, 168, ..., 24, which gives eight rings, and the outermost is the most
         // opaque. Each ring is inset one pixel on every side, so the border is 8 pixels thick and
         // the rectangle loses 16 in width and height.
         c = new Color((alpha << 24) | rgb, true);
         g.setColor(c);
         g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
         bounds.x++;
         bounds.y++;
         bounds.width -= 2;
         bounds.height -= 2;
      }
   }


   /**
    * The watermark uses borderColour, or dark grey when that is null, at 0x40 alpha (64 of 255).
    */
   private void paintWatermark(Graphics g, String watermark)
   {
      Color c = bean.borderColour;
      if (c == null) {
         c = Color.DARK_GRAY;
      }

      int rgb = c.getRGB() & 0xffffff;

      // The font and colour are saved because this Graphics is shared with the rest of painting.
      // The finally block restores them.
      Font origFont = g.getFont();
      Color origColour = g.getColor();

      try {
         Font f = bean.getFont();
         f = f.deriveFont(Font.BOLD, 36f);
         if (g instanceof Graphics2D) {
            Graphics2D g2 = (Graphics2D)g;
            FontRenderContext fc = g2.getFontRenderContext();
            // With Graphics2D the glyph outline is filled with translucent colour and edged in
            // translucent black. Plain Graphics only draws the filled text.
            GlyphVector gv = f.createGlyphVector(fc, watermark);
            Rectangle b = gv.getPixelBounds(fc, 0, 0);
            // Text is centred but kept at least 12px from the left edge. For example, a 600px
            // viewport with 200px text gives x=200, and a 100px viewport gives max(12, -50) = 12.
            int x = Math.max(12, (getWidth() - b.width) / 2);
            // The baseline sits at the text's height plus 36px below the viewport top.
            int y = b.height + 36;
            Shape outline = gv.getOutline(x, y);
            g2.setColor(new Color(0x40000000 | rgb, true));
            g2.fill(outline);
            g2.setColor(new Color(0x40000000, true));
            g2.draw(outline);
         } else {
            g.setFont(f);
            FontMetrics fm = g.getFontMetrics(f);
            int sw = fm.stringWidth(watermark);
            int x = Math.max(12, (getWidth() - sw) / 2);
            int y = fm.getHeight() + 36;
            g.setColor(new Color(0x40000000 | rgb, true));
            g.drawString(watermark, x, y);
         }
      } finally {
         g.setColor(origColour);
         g.setFont(origFont);
      }
   }

};
