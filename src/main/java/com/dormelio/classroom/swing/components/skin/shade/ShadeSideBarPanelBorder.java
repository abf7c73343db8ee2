package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A rounded outline border drawn around a side bar panel, with the corners filled in.
 */
class ShadeSideBarPanelBorder implements Border
{
	// Private Constants ---------------------------------------------------------------------------

	private static final int ARC = 6;

	// Border Interface ----------------------------------------------------------------------------

	/**
	 * Paints the border for the specified component with the specified position and size.
	 *
	 * @param c      The component for which this border is being painted.
	 * @param g      The paint graphics.
	 * @param x      The x position of the painted border.
	 * @param y      The y position of the painted border.
	 * @param width  The width of the painted border.
	 * @param height The height of the painted border.
	 */
	@Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D) g;
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(UIManager.getColor("Shade.outlineColor"));
		// Four right triangles with 3-pixel legs fill the corners outside the rounded outline, in
		// the outline color. This one is top-left.
		int[] xs = new int[]{x, x, x + 3};
		int[] ys = new int[]{y + 3, y, y};
		g.fillPolygon(xs, ys, xs.length);
		// Top-right corner triangle.
		xs = new int[]{x + width - 3, x + width, x + width};
		ys = new int[]{y, y, y + 3};
		g.fillPolygon(xs, ys, xs.length);
		// Bottom-right corner triangle.
		xs = new int[]{x + width, x + width, x + width - 3};
		ys = new int[]{y + height - 3, y + height, y + height};
		g.fillPolygon(xs, ys, xs.length);
		// Bottom-left corner triangle.
		xs = new int[]{x + 3, x, x};
		ys = new int[]{y + height, y + height, y + height - 3};
		g.fillPolygon(xs, ys, xs.length);
		// The outline is drawn after the corners, in the same color, so corners and outline read
		// as one shape.
		g.drawRoundRect(x, y, width - 1, height - 1, ShadeSideBarPanelBorder.ARC, 
				ShadeSideBarPanelBorder.ARC);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}

	/**
	 * Returns the insets of this border.
	 */
	@Override
        public Insets getBorderInsets(Component c)
	{
		// One pixel per side, matching the single-pixel outline.
		return new Insets(1, 1, 1, 1);
	}

	/**
	 * Returns whether or not the border fully encloses its area.
	 * @return Always <code>false</code>.
	 */
	@Override
        public boolean isBorderOpaque()
	{
		return false;
	}
}
