/*
 * Draws a pointer tool's image scaled to the tool's bounds. The draw method ignores tools that are
 * not pointer tools or are deleted. It keeps a rectangle in the tool's UI data and resets its
 * frame from the bounds only while the tool is flagged UI-invalid. It then draws the attribute's
 * image when image data is present and the tool is visible, and reports each successful render
 * back to the attribute.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerUIInterface;
import com.dormelio.util.log.LogSupport;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * This class draws the laser pointer tool.
 */
public class PointerUI extends AbstractUI implements PointerUIInterface
{
	@Override
	public void draw(Graphics g, AbstractToolModel tool)
	{
		if (!(tool instanceof PointerToolModel) || tool.isDeleted()) return;

		PointerToolModel pointerTool = (PointerToolModel) tool;
		Rectangle2D rectangle = (Rectangle2D) tool.getUIData();
		if (rectangle == null)
		{
			tool.setUIData(rectangle = new Rectangle2D.Double());
		}
		if (tool.isUIInvalid())
		{
			Rectangle rect = tool.getBounds();
			// Normalizes bounds with a negative width or height, for example x=50 and width=-20
			// give x=30 and w=20.
			int x = (rect.width < 0) ? rect.x + rect.width : rect.x;
			int y = (rect.height < 0) ? rect.y + rect.height : rect.y;
			int w = (rect.width < 0) ? -rect.width : rect.width;
			int h = (rect.height < 0) ? -rect.height : rect.height;

			rectangle.setFrame(x, y, w, h);
			tool.setUIInvalid(false);
		}
		Graphics2D g2 = (Graphics2D) g;

		// only draw when the pointer image data is available and the pointer is visible
		if ((pointerTool.getPointerImageData() != null) && pointerTool.isVisible())
		{
			if (pointerTool.getPointerImageData() != null)
			{
				try
				{
					Image image = pointerTool.getPointImageAttribute().getImage();
					if (image != null)
					{
						try
						{
							// The image is drawn at the tool's raw bounds, not at the normalized
							// cached rectangle.
							g2.drawImage(image, pointerTool.getBounds().x, pointerTool.getBounds().y, pointerTool
									.getBounds().width, pointerTool.getBounds().height, null);
							// This runs only after drawImage returns without throwing.
							pointerTool.getPointImageAttribute().imageRendered();
						}
						catch (Throwable ex)
						{
							// Drawing failures are logged here, while failures while getting the
							// image fall to the outer catch and are ignored.
							LogSupport.exception(this, "draw", ex, true);
						}
					}
				}
				catch (Throwable ex)
				{
				}
			}
		}
	}

}
