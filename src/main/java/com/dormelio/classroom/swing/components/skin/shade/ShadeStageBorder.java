package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A one pixel outline drawn around the stage.
 */
class ShadeStageBorder implements Border
{
	/**
	 * Paints the border for the specified component with the specified position and size.
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(UIManager.getColor("Shade.outlineColor"));
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Returns the insets of this border.
	 */
	@Override
	public Insets getBorderInsets(Component c)
	{
		return new Insets(1, 1, 1, 1);
	}

	/**
	 * Returns whether or not the border fully encloses its area.
	 * @return Always <code>true</code>.
	 */
	@Override
	public boolean isBorderOpaque()
	{
		return true;
	}
}
