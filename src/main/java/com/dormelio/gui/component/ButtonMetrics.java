package com.dormelio.gui.component;

import com.dormelio.gui.RollOverBehavior;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Utility to compute the preferred size of buttons from the padding measured
 * around the icon of a sample button without text.
 */
public class ButtonMetrics
{
   /**
    * A sized icon that paints nothing, used only so a button without an icon can be measured.
    */
   private static class DummyIcon
      implements Icon
   {
      private int width;
      private int height;

      private DummyIcon(int w,
                        int h)
      {
         width = w;
         height = h;
      }

      public int getIconWidth()
      {
         return width;
      }

      public int getIconHeight()
      {
         return height;
      }

      public void paintIcon(Component c,
                            Graphics g,
                            int x,
                            int y)
      {
         // intentionally do nothing here
      }
   }

   /**
    * Metrics for standard tool bar buttons.
    */
   public static final ButtonMetrics TOOLBAR;

   /**
    * The toolbar padding is measured on a button with RollOverBehavior installed and held inside a
    * JToolBar, so the padding reflects that setup.
    */
   static
   {
      // convenience for the standard toolbar coordinates
      JButton btn = new JButton();
      RollOverBehavior.install(btn);
      JToolBar bar = new JToolBar();
      bar.add(btn);

      TOOLBAR = new ButtonMetrics(btn, true);
   }

   private int hPad = 0;
   private int vPad = 0;

   public ButtonMetrics(int h,
                        int v)
   {
      this.hPad = h;
      this.vPad = v;
   }

   /**
    * Create the metrics handler for a given button (instance). The button's
    * text is cleared and, if it has no icon, a placeholder icon is set before
    * measuring. Normalization replaces differing horizontal and vertical
    * padding by their average.
    * 
    * @param btn
    *    the button to interrogate
    * @param normalize
    *    true to normalize padding area
    */
   public ButtonMetrics(AbstractButton btn,
                        boolean normalize)
   {
      initialize(btn, normalize);
   }

   /**
    * Create the metrics handler for a given button (class). This form requires
    * that the button has been derived from AbstractButton and has a
    * zero-argument constructor.
    * 
    * @param btnClass
    *    the class to create metrics for
    * @param normalize
    *    true to normalize padding area
    * @throws IllegalArgumentException
    *    if the class isn't derived from AbstractButton
    * @throws RuntimeException
    *    if the class failed to instantiate
    */
   public ButtonMetrics(Class btnClass,
                        boolean normalize)
   {
      AbstractButton btn;

      // The type is checked first, so an unrelated class fails with IllegalArgumentException
      // before any instance is created.
      if (!AbstractButton.class.isAssignableFrom(btnClass))
         throw new IllegalArgumentException(
               "Not derived from AbstractButton: " + btnClass.getName());

      try
      {
         btn = (AbstractButton) btnClass.newInstance();
      }
      catch (Throwable t)
      {
         // Uses the wrapped cause when there is one, so the rethrown exception points at the
         // constructor's failure.
         Throwable cause = t.getCause();
         if (cause == null)
            cause = t;
         throw new RuntimeException("Failed to instantiate: "
               + btnClass.getName(), cause);
      }

      initialize(btn, normalize);
   }

   public int getHorizontalPadding()
   {
      return hPad;
   }

   public int getVerticalPadding()
   {
      return vPad;
   }

   private void initialize(AbstractButton btn,
                           boolean normalize)
   {
      // The caller's button is changed: its text is cleared so the preferred size reflects only
      // the icon plus padding.
      btn.setText(null);

      Icon icon = btn.getIcon();
      if (icon == null)
      {
         // The 24x24 size only gives the icon an extent. The padding is the difference between the
         // button's size and the icon's size.
         icon = new DummyIcon(24, 24);
         btn.setIcon(icon);
      }

      Dimension dim = btn.getPreferredSize();
      hPad = dim.width - icon.getIconWidth();
      vPad = dim.height - icon.getIconHeight();

      // For example, hPad 10 and vPad 6 become 8 each. Integer division truncates, so 9 and 6
      // become 7.
      if (hPad != vPad && normalize)
         hPad = vPad = (hPad + vPad) / 2;
   }

   /**
    * An estimate, not Swing's layout. Text is widened by the font ascent, then the measured
    * padding is added. A null button throws NullPointerException.
    */
   public Dimension computePreferredSize(AbstractButton btn)
   {
      if (btn == null)
         throw new NullPointerException();

      Dimension dim = new Dimension(0, 0);
      Icon icon = btn.getIcon();
      String text = btn.getText();
      boolean hasText = text != null && text.length() > 0;
      FontMetrics fm = hasText ? btn.getFontMetrics(btn.getFont()) : null;
      int textWidth = fm != null ? fm.stringWidth(text) : 0;
      // widen the text by the font ascent
      textWidth += fm != null ? fm.getAscent() : 0;
      int textHeight = fm != null ? fm.getHeight() : 0;

      // For example, with a 24x24 icon, text 40 wide plus an ascent of 12, height 16, gap 4, and
      // text to the right at vertical center: width 24+52+4=80 and height 24, before padding.
      if (hasText && icon != null)
      {
         int gap = btn.getIconTextGap();
         switch (btn.getVerticalTextPosition())
         {
            case SwingConstants.CENTER:
               dim.height = Math.max(icon.getIconHeight(), textHeight);
               break;
            case SwingConstants.TOP:
            case SwingConstants.BOTTOM:
               dim.height = icon.getIconHeight() + textHeight + gap;
               break;
         }

         switch (btn.getHorizontalTextPosition())
         {
            case SwingConstants.CENTER:
               dim.width = Math.max(icon.getIconWidth(), textWidth);
               break;
            case SwingConstants.LEFT:
            case SwingConstants.RIGHT:
            case SwingConstants.LEADING:
            case SwingConstants.TRAILING:
               dim.width = icon.getIconWidth() + textWidth + gap;
               break;
         }
      }
      else if (hasText)
      {
         dim.width = textWidth;
         dim.height = textHeight;
      }
      else if (icon != null)
      {
         dim.width = icon.getIconWidth();
         dim.height = icon.getIconHeight();
      }

      // now apply the padding factors
      dim.width += hPad;
      dim.height += vPad;

      return dim;
   }
}
