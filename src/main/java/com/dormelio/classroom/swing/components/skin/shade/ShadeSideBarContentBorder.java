package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * A rounded border drawn around the side bar content area.
 */
class ShadeSideBarContentBorder implements Border
{
	// Private Constants ---------------------------------------------------------------------------

	private static final Color COLOR1 = new Color(0xAFAFAF);
	/**
	 * Same RGB as COLOR1 at alpha 100 of 255. This is the middle ring.
	 */
	private static final 
	Color COLOR2 = new Color(ShadeSideBarContentBorder.COLOR1.getRed(), 
			ShadeSideBarContentBorder.COLOR1.getGreen(), 
			ShadeSideBarContentBorder.COLOR1.getBlue(), 100);
	/**
	 * Same RGB at alpha 34 of 255. This is the innermost and faintest ring.
	 */
	private static final 
	Color COLOR3 = new Color(ShadeSideBarContentBorder.COLOR1.getRed(), 
			ShadeSideBarContentBorder.COLOR1.getGreen(), 
			ShadeSideBarContentBorder.COLOR1.getBlue(), 34);
	/**
	 * Arc of the outer ring. Inner rings use ARC - 2 and ARC - 4 (6 and 4) to stay concentric.
	 */
	private static final int ARC = 8;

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
		g.setColor(ShadeSideBarContentBorder.COLOR1);
		// Outer ring. The size is width - 1 because drawRoundRect covers width + 1 pixels.
		g.drawRoundRect(x, y, width - 1, height - 1, ShadeSideBarContentBorder.ARC, 
				ShadeSideBarContentBorder.ARC);
		g.setColor(ShadeSideBarContentBorder.COLOR2);
		// Second ring, one pixel in on every side, so 2 is subtracted from each size.
		g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, ShadeSideBarContentBorder.ARC - 2, 
				ShadeSideBarContentBorder.ARC - 2);
		g.setColor(ShadeSideBarContentBorder.COLOR3);
		// Third ring, two pixels in, so its last pixel is at offset 2.
		g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, ShadeSideBarContentBorder.ARC - 4, 
				ShadeSideBarContentBorder.ARC - 4);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}

	/**
	 * Returns the insets of this border.
	 */
	@Override
        public Insets getBorderInsets(Component c)
	{
		// Three pixels per side, covering the three rings at offsets 0, 1 and 2.
		return new Insets(3, 3, 3, 3);
	}

	/**
	 * Returns whether or not the border fully encloses its area.
	 * @return Always <code>false</code>.
	 */
	@Override
        public boolean isBorderOpaque()
	{
		// Not opaque: the corners outside the arcs and the translucent inner rings show what lies
		// beneath.
		return false;
	}
}
