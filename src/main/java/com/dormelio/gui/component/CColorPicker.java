/*
 * A fixed-size button that shows a filled swatch of the current color. Clicking it opens a color
 * chooser, and a confirmed choice goes through setColor, which repaints and fires a "color"
 * property change. The inner Swatch icon reads the outer color and swatchSize fields each time it
 * paints, so a new color appears on the next repaint. With a null color the swatch paints nothing.
 */
package com.dormelio.gui.component;

import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

public class CColorPicker
   extends JButton
{
   public static final String COLOR_PROPERTY = "color";

   private static final Color DEFAULT_COLOR = Color.GRAY;

   private Color color;
   private Dimension swatchSize;

   public CColorPicker()
   {
      this(DEFAULT_COLOR);
   }

   public CColorPicker(Color color)
   {
      this(color, new Dimension(42, 14));
   }

   public CColorPicker(Color color,
                       Dimension swatchSize)
   {
      super();

      setIcon(new Swatch());
      this.color = color;
      this.swatchSize = swatchSize;
      
      // Under the LAF_AQUA look and feel, the button type client property depends on the Java and
      // OS version checks. The "square" type also gets a 4-pixel margin.
      if (Platform.getLAF() == Platform.LAF_AQUA)
      {
         boolean leopard15 = Platform.checkJavaVersion("1.5+") &&
               Platform.checkOSVersion(202, "10.5+");
         
         if (leopard15)
         {
            putClientProperty("JButton.buttonType", "square");
            setMargin(new Insets(4, 4, 4, 4));
         }
         else
            putClientProperty("JButton.buttonType", "toolbar");
      }

      // Makes the padding around the swatch equal on both axes by using the smaller pad. For
      // example, a 42x14 swatch in a 60x26 default button gives pads of 18 and 12, so the size
      // becomes 54x26. That size is then pinned as the preferred, maximum and minimum size. It
      // depends on swatchSize having been assigned above.
      Dimension s = super.getPreferredSize();
      Icon ic = getIcon();
      int hpad = s.width - ic.getIconWidth();
      int vpad = s.height - ic.getIconHeight();

      if (hpad != vpad)
      {
         int pad = Math.min(hpad, vpad);

         s.width = ic.getIconWidth() + pad;
         s.height = ic.getIconHeight() + pad;
      }

      setPreferredSize(s);
      setMaximumSize(s);
      setMinimumSize(s);

      addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            showColorChooser();
         }
      });
   }

   public void setColor(Color color)
   {
      Color oldColor = this.color;
      this.color = color;
      repaint();
      firePropertyChange(COLOR_PROPERTY, oldColor, color);
   }

   public Color getColor()
   {
      return color;
   }

   protected void showColorChooser()
   {
      // A null color opens the chooser at DEFAULT_COLOR. A cancelled dialog returns null and
      // leaves the color unchanged.
      Color c = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(this),
                                         null,
                                         color != null ? color
                                               : DEFAULT_COLOR);
      if (c != null)
         setColor(c);
   }

   private class Swatch
      implements Icon
   {
      public int getIconWidth()
      {
         return swatchSize.width;
      }

      public int getIconHeight()
      {
         return swatchSize.height;
      }

      public void paintIcon(Component component,
                            Graphics g,
                            int x,
                            int y)
      {
         if (color != null)
         {
            g.setColor(color);
            g.fillRect(x, y, swatchSize.width, swatchSize.height);
         }
      }
   }
}
