/*
 * Draws line tools as straight segments with the tool's color and stroke. draw keeps a Line2D in
 * the tool's UI data and rebuilds it from the bounds while the tool is invalid. drawLine is a
 * static helper whose returned line callers can pass back in.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.LineUIInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

public class LineUI
	extends AbstractUI
	implements LineUIInterface
{	
	public void draw(Graphics g, AbstractToolModel tool)
	{
		Line2D line = (Line2D)tool.getUIData();
		if (line == null)
			tool.setUIData(line = new Line2D.Double());
		LineToolModel lineTool = (LineToolModel)tool;
		if (tool.isUIInvalid()) {
			Rectangle rect = lineTool.getBounds();
			// The bounds are not normalized, because a signed width and height give the line its
			// direction. For example, x=10, y=5, width=-4, height=3 gives a segment from (10,5) to
			// (6,8).
			line.setLine(rect.x, rect.y,
				rect.x + rect.width, rect.y + rect.height);
			tool.setUIInvalid(false);
		}
		Graphics2D g2 = (Graphics2D)g;
		try {
			g2.setColor((Color)lineTool.getColor().getColor());
			g2.setStroke((BasicStroke)lineTool.getStroke().getStroke());
			g2.draw(line);	
		}catch (Throwable ex)
		{
			// drawing errors are ignored
		}
	}

	public static Object drawLine(Object object, Object strokeObject,
		Graphics g, Color color, int x1, int y1, int x2, int y2)
	{
		Line2D line;
		// When a Line2D is passed in, x1 through y2 are ignored and that line is drawn unchanged.
		if (!(object instanceof Line2D))
			line = new Line2D.Double(x1, y1, x2, y2);
		else
			line = (Line2D)object;
		// For any other stroke object nothing is drawn, but the line is still returned.
		if (strokeObject instanceof BasicStroke) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setColor(color);
			g2.setStroke((BasicStroke)strokeObject);
			g2.draw(line);
		}

		return line;
	}
}
