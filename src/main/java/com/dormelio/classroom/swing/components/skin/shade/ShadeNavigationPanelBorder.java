package com.dormelio.classroom.swing.components.skin.shade;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * The border of a docked navigation panel: an outline along the left and bottom
 * edges, the column and row that the panel's UI leaves unfilled.
 */
class ShadeNavigationPanelBorder implements Border
{
	/**
	 * Paints the border for the specified component with the specified position and size.
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(UIManager.getColor("NavigationPanel.outlineColor"));
		g.drawLine(x, y, x, y + height - 1);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
	}

	/**
	 * Returns the insets of this border.
	 */
	@Override
	public Insets getBorderInsets(Component c)
	{
		return new Insets(0, 1, 1, 0);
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
