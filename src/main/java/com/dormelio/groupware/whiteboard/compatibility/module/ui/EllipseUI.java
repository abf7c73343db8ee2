/*
 * Draws an ellipse tool inscribed in its bounding box. draw keeps an Ellipse2D in the tool's UI
 * data and recomputes its frame from the bounds only while the tool is marked invalid, then fills
 * it and strokes it with the tool's color and stroke.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.EllipseUIInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

public class EllipseUI
	extends AbstractUI
	implements EllipseUIInterface
{
	/**
	 * @see com.dormelio.groupware.whiteboard.tools.AbstractUI#draw(java.awt.Graphics, com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
	 */
	public void draw(Graphics g, AbstractToolModel tool)
	{
		Ellipse2D ellipse = (Ellipse2D)tool.getUIData();
		if (ellipse == null)
			tool.setUIData(ellipse = new Ellipse2D.Double());
		EllipseToolModel ellipseTool = (EllipseToolModel)tool;
		// Negative width or height is flipped so the frame starts at the smaller corner. For
		// example, y=20 and height=-8 gives y=12 and h=8.
		if (tool.isUIInvalid()) {
			Rectangle rect = tool.getBounds();
			int x = (rect.width < 0) ? rect.x + rect.width : rect.x;
			int y = (rect.height < 0) ? rect.y + rect.height : rect.y;
			int w = (rect.width < 0) ? -rect.width : rect.width;
			int h = (rect.height < 0) ? -rect.height : rect.height;
			// The ellipse fills the normalized frame, touching its four edges.
			ellipse.setFrame(x, y, w, h);
			tool.setUIInvalid(false);
		}
		Graphics2D g2 = (Graphics2D)g;

		// Fill with the fill color, or with the outline color when there is none.
		ToolColor fillColor;

		if (ellipseTool.getFillColor() != null)
			fillColor = (ellipseTool.getFillColor());
		else
			fillColor = ellipseTool.getColor();
		try {
			// Zero alpha means no visible fill, so only the outline is drawn.
			if (fillColor != null && fillColor.getAlpha() > 0) {
				g2.setColor((Color)fillColor.getColor());
				g2.fill(ellipse);
			}
			g2.setColor((Color)tool.getColor().getColor());
			g2.setStroke((BasicStroke)tool.getStroke().getStroke());
			g2.draw(ellipse);
		} catch (Throwable ex)
		{
			// drawing errors are ignored
		}
	}
}
