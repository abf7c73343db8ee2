package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

/**
 * A rounded border drawn around the navigation content area.
 */
class ShadeNavigationContentBorder implements Border
{
	// Private Constants ---------------------------------------------------------------------------
	
	private static final Color COLOR1 = new Color(0x1F2425);
	/**
	 * COLOR2 and COLOR3 share COLOR1's RGB at alpha 100 and 34 out of 255. The three nested
	 * outlines fade out toward the inside.
	 */
	private static final Color COLOR2 = new Color(	COLOR1.getRed(), 
													COLOR1.getGreen(),
													COLOR1.getBlue(), 
													100);
	private static final Color COLOR3 = new Color(	COLOR1.getRed(),
													COLOR1.getGreen(), 
													COLOR1.getBlue(), 
													34);
	/**
	 * Used by the outer ring. The inner rings use 6 and 4 so their curves stay concentric as each
	 * ring moves in by one pixel.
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
		Graphics2D g2 = (Graphics2D)g;
		Object oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(COLOR1);
		// drawRoundRect covers width + 1 pixels, so each ring shrinks by 2 and moves in by 1:
		// width - 1, width - 3, width - 5.
		g.drawRoundRect(x, y, width - 1, height - 1, ARC, ARC);
		g.setColor(COLOR2);
		g.drawRoundRect(x + 1, y + 1, width - 3, height - 3, ARC - 2, ARC - 2);
		g.setColor(COLOR3);
		g.drawRoundRect(x + 2, y + 2, width - 5, height - 5, ARC - 4, ARC - 4);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
	}
	
	/**
	 * Returns the insets of this border.
	 */
	@Override
	public Insets getBorderInsets(Component c)
	{
		// Three on every side, matching the three one-pixel rings at offsets 0, 1 and 2.
		return new Insets(3, 3, 3, 3);
	}
	
	/**
	 * Returns whether or not the border fully encloses its area.
	 * @return Always <code>false</code>.
	 */
	@Override
	public boolean isBorderOpaque()
	{
		// Not opaque: pixels outside the rounded corners are never painted, and the two inner
		// rings are translucent.
		return false;
	}
}
