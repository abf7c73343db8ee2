/*
 * Paints a fixed-size swatch: a solid fill of the stored color, or a gray checkerboard when the
 * color is null, always with a gray outline. setColor swaps the color for the next paint, and the
 * fill is darkened when the painting component is disabled.
 */
package com.dormelio.gui.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColorIcon implements Icon
{
	private Color color;
	private int width;
	private int height;

	public ColorIcon()
	{
		this(Color.gray, 15, 15);
	}

	public ColorIcon(Color color, int width, int height)
	{
		this.color  = color;
		this.width  = width;
		this.height = height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// A null color shows the checkerboard instead of a fill.
		if (color == null)
		{
			g.setColor(c.getBackground());
			g.fillRect(x, y, width - 1, height - 1);

			int    checkerboard = 4;
			Color  c1           = Color.LIGHT_GRAY.brighter();
			Color  c2           = Color.GRAY;
			Color  useColor;
			int    xb;
			int    yb;
			int    w           = checkerboard;
			int    h           = checkerboard;

			// The row count rounds up, so a height of 10 gives (10 + 3) / 4 = 3 rows.
			for (int i = 0; i < (height + checkerboard - 1) / checkerboard; i += 1)
			{
				// Reset per row because the last column of the previous row may have shrunk w.
				w  = checkerboard;
				yb = i * checkerboard;

				// The final partial row is clipped: for height 10, h = 4 - (12 - 10) = 2.
				if ((i + 1) * checkerboard > height)
					h = checkerboard - (((i + 1) * checkerboard) - height);

				for (int j = 0; j < (width + checkerboard - 1) / checkerboard; j += 1)
				{
					xb = j * checkerboard;

					if ((j + 1) * checkerboard > width)
						w = checkerboard - (((j + 1) * checkerboard) - width);

					// Equal row and column parity picks the lighter cell, giving alternating
					// squares.
					if (i % 2 == j % 2)
						useColor = c1;
					else
						useColor = c2;

					g.setColor(useColor);
					g.fillRect(x + xb, y + yb, w, h);
				}
			}
		}
		else
		{
			if (c.isEnabled())
				g.setColor(color);
			else
				g.setColor(color.darker());

			// The fill stops one pixel short so it fits inside the outline drawn below.
			g.fillRect(x, y, width - 1, height - 1);
		}

		g.setColor(Color.gray);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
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
	 * Whether the icon belongs to an enabled button; it is painted darker on a disabled component.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	private boolean enabled = true;
}
