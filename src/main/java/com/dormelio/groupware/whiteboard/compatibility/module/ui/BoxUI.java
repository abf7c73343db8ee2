/*
 * Draws a rectangle tool's shape and offers a static solid-fill helper. draw keeps a Rectangle2D
 * in the tool's UI data and rebuilds it from the tool bounds only while the tool is marked
 * invalid, then fills it and strokes its outline. fillRect is independent of draw and reuses one
 * static Rectangle and Color across every call.
 */
package com.dormelio.groupware.whiteboard.compatibility.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.BoxUIInterface;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class BoxUI
	extends AbstractUI
	implements BoxUIInterface
{
	/**
	 * @see com.dormelio.groupware.whiteboard.tools.AbstractUI#draw(java.awt.Graphics, com.dormelio.groupware.whiteboard.tools.AbstractToolModel)
	 */
	public void draw(Graphics g, AbstractToolModel tool)
	{
		Rectangle2D rectangle = (Rectangle2D)tool.getUIData();
		if (rectangle == null)
			tool.setUIData(rectangle = new Rectangle2D.Double());
		RectangleToolModel rectangleTool = (RectangleToolModel)tool;

		// Bounds may hold a negative width or height, so the frame is normalized first. For
		// example, x=10 and width=-4 gives x=6 and w=4.
		if (tool.isUIInvalid()) {
			Rectangle rect = tool.getBounds();
			int x = (rect.width < 0) ? rect.x + rect.width : rect.x;
			int y = (rect.height < 0) ? rect.y + rect.height : rect.y;
			int w = (rect.width < 0) ? -rect.width : rect.width;
			int h = (rect.height < 0) ? -rect.height : rect.height;
			rectangle.setFrame(x, y, w, h);
			// Clearing the flag lets later draws reuse the cached frame until the tool is marked
			// invalid again.
			tool.setUIInvalid(false);
		}
		Graphics2D g2 = (Graphics2D)g;
		
		// Fill with the fill color, or with the outline color when there is none.
		ToolColor fillColor;

		if (rectangleTool.getFillColor() != null)
			fillColor = (rectangleTool.getFillColor());
		else
			fillColor = rectangleTool.getColor();
		// The casts to Color and BasicStroke, or a null color or stroke, can throw here. That can
		// leave the fill drawn without its outline.
		try {
			// A fill with alpha 0 is fully transparent, so it is skipped.
			if (fillColor != null && fillColor.getAlpha() > 0) {
				g2.setColor((Color)fillColor.getColor());
				g2.fill(rectangle);
			}			
			// The outline always uses the tool's own color and stroke, whatever fill was chosen.
			g2.setColor((Color)tool.getColor().getColor());
			g2.setStroke((BasicStroke)tool.getStroke().getStroke());
			g2.draw(rectangle);
		} catch (Throwable ex)
		{
			// drawing errors are ignored
		}
	}

	/**
	 * Shared by every fillRect call, so no Rectangle is allocated per fill.
	 */
	private static Rectangle rectangle = new Rectangle();
	private static Color fillRectColor;
	public static void fillRect(Graphics g, int x, int y,
		int width, int height, Color color, int alpha)
	{
		Graphics2D g2 = (Graphics2D)g;
		
		// Below 255, a new Color is built with the same RGB and the given alpha. At 255 or above,
		// the color is used as given, keeping its own alpha.
		if (alpha < 255) {
			fillRectColor =
				new Color(color.getRed(), color.getGreen(),
					color.getBlue(), alpha);
			g2.setColor(fillRectColor);
		} else
			g2.setColor(color);
			
		rectangle.setBounds(x, y, width, height);
		g2.fill(rectangle);
	}
}
