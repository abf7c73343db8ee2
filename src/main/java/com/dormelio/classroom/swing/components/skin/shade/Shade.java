/*
 * Static helpers for the Shade look and feel. They load icons and images from the resources folder
 * beside this class, cache empty icons by size, derive colors and fonts, and draw a focus outline.
 * The class has no instances. getImage builds on getIcon, and the badge icon in this package uses
 * darkenColor and contrastColor.
 */
package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Shade look-and-feel utilities.
 */
@SuppressWarnings("ALL")
class Shade
{
	/**
	 * Cache shared by all callers and keyed by size. Dimension compares by width and height, so
	 * each size gets one BlankIcon that is then reused.
	 */
	private static Map<Dimension, Icon> blankIcons = new HashMap<Dimension, Icon>();

	/**
	 * Read once when the class loads, so later changes to this UIManager entry do not reach
	 * paintFocusBorder.
	 */
	private static final Color focusColor =
		UIManager.getColor("Focus.color");

	private Shade()
	{
	}

	public static Icon getIcon(String resourceName)
	{
		// A relative name resolves against this class's package, so names map to a resources
		// folder beside it.
		URL url = Shade.class.getResource("resources/" + resourceName);
		if (url == null)
		{
			throw new IllegalArgumentException("No icon in Shade L&F named resources/" +
				resourceName);
		}
		return new ImageIcon(url);
	}

	public static String getFullResourcePath(String resourceName)
	{
		return Shade.class.getResource("resources/" + resourceName).toString();
	}

	public static Image getImage(String resourceName)
	{
		// The cast holds because getIcon returns an ImageIcon. A missing resource ends in
		// getIcon's IllegalArgumentException.
		return ((ImageIcon)getIcon(resourceName)).getImage();
	}

	public static Icon getBlankIcon(int width, int height)
	{
		Dimension s = new Dimension(width, height);
		Icon ic = blankIcons.get(s);
		if (ic == null)
		{
			ic = new BlankIcon(width, height);
			blankIcons.put(s, ic);
		}
		return ic;
	}

	public static Color contrastColor(Color color)
	{
		if (color == null)
		{
			return Color.BLACK;
		}
		else
		{
			// Weighted brightness: for (200,200,200) the parts are 59, 117 and 22, summing to 198,
			// which is above 128, so black is returned. For (50,50,50) they are 14, 29 and 5,
			// summing to 48, so white is returned.
			int r = (int)(0.299 * color.getRed());
			int g = (int)(0.587 * color.getGreen());
			int b = (int)(0.114 * color.getBlue());
			if (r + g + b > 128)
			{
				return Color.BLACK;
			}
			else
			{
				return Color.WHITE;
			}
		}
	}

	public static Color midColor(Color color1, Color color2)
	{
		// Averages each channel and rounds down, so red (255,0,0) and blue (0,0,255) give
		// (127,0,127).
		return new Color((color2.getRed() + color1.getRed()) / 2,
			(color2.getGreen() + color1.getGreen()) / 2,
			(color2.getBlue() + color1.getBlue()) / 2);
	}

	public static Color lightenColor(Color color, double factor)
	{
		// Moves each channel the given fraction of the way toward 255, so a channel of 100 with
		// factor 0.5 becomes 177. The factor should lie in 0..1, because a channel outside 0..255
		// makes the Color constructor throw IllegalArgumentException.
		return new Color(color.getRed() + (int)((255 - color.getRed()) * factor),
			color.getGreen() + (int)((255 - color.getGreen()) * factor),
			color.getBlue() + (int)((255 - color.getBlue()) * factor));
	}

	public static Color darkenColor(Color color, double factor)
	{
		// Scales each channel toward 0, so a channel of 100 with factor 0.2 becomes 80.
		return new Color((int)(color.getRed() * (1.0 - factor)),
			(int)(color.getGreen() * (1.0 - factor)),
			(int)(color.getBlue() * (1.0 - factor)));
	}

	public static Font deriveFont(Font font, int style, float sizeFactor)
	{
		// The scaled size is truncated to a whole number before deriving, so 12 times 0.9 gives
		// 10, not 10.8.
		return font.deriveFont(style, (int)(font.getSize() * sizeFactor));
	}

	public static void paintFocusBorder(Component c, Graphics g)
	{
		g.setColor(focusColor);
		// The rounded outline is inset 2 pixels from the left, and its width and height are
		// shortened so it stays inside the component.
		g.drawRoundRect(2, 0, c.getWidth() - 5, c.getHeight() - 4, 3, 3);
	}

	/**
	 * A blank {@link Icon}.
	 */
	private static class BlankIcon implements Icon
	{
		private int width;
		private int height;

		/**
		 * Create a new blank icon with the specified size.
		 *
		 * @param width the icon width in pixels.
		 * @param height the icon height in pixels.
		 */
		public BlankIcon(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getIconWidth()
		{
			return width;
		}

		public int getIconHeight()
		{
			return height;
		}

		/**
		 * Paints nothing, so the icon only reserves its width and height.
		 */
		public void paintIcon(Component comp, Graphics g, int x, int y)
		{
		}
	}
}
