package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.tools.PenUIInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

/**
 * The class <CODE>PenUI</CODE> is responsible for visual display of a
 * pen based tool.
 */
public class PenUI extends AbstractUI implements PenUIInterface
{
	private int lastX = 0;
	private int lastY = 0;
	/**
	 * Min and max start at the extremes so the first point sets both. They are never reset, so the
	 * bounds cover every point passed to makePath on this instance.
	 */
	private int minX = Integer.MAX_VALUE;
	private int minY = Integer.MAX_VALUE;
	private int maxX = Integer.MIN_VALUE;
	private int maxY = Integer.MIN_VALUE;

	private Rectangle createRect = new Rectangle();

	@Override
	public void draw(Graphics g, AbstractToolModel tool)
	{
		PenToolModel penTool = (PenToolModel) tool;
		GeneralPath path = (GeneralPath) tool.getUIData();
		// The path is cached in the tool's UI data and rebuilt when it is missing or flagged
		// invalid. If the points aren't loaded yet, nothing is drawn and the flag stays set, so
		// the next draw tries again.
		if ((path == null) || penTool.isUIInvalid())
		{
			tool.setUIData(path = makePath(penTool));
			if (penTool.getUIData() == null)
			{
				return;
			}
			penTool.setUIInvalid(false);
		}
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor((Color) penTool.getColor().getColor());
		try
		{
			g2.setStroke((BasicStroke) penTool.getStroke().getStroke());
			g2.draw(path);
		}
		catch (Throwable ex)
		{
			// strokes that can't be applied are not drawn
		}
	}

	/**
	 * Make a GeneralPath for display based on the source PenToolModel,
	 * offset by the tool model's location.
	 *
	 * @param pen the tool from which to make the path.
	 * @return a GeneralPath that can be further manipulated and displayed.
	 */
	public GeneralPath makePath(PenToolModel pen)
	{
		short[] path = pen.getPath().getPath();
		if (path == null)
		{
			// the path isn't loaded yet.
			return null;
		}
		float x1 = (float) pen.getLocation().getX();
		float y1 = (float) pen.getLocation().getY();
		GeneralPath newPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, path.length);
		float scaleX = pen.getPath().getScaleX();
		float scaleY = pen.getPath().getScaleY();
		// The points are interleaved x,y shorts relative to the tool's location, so the array
		// length must be even. For example, location (100,50), scale 0.5 and the pair (20,-10)
		// give (110,45).
		for (int i = 0; i < path.length; i += 2)
		{
			float x = path[i] * scaleX + x1;
			float y = path[i + 1] * scaleY + y1;
			if (i == 0)
			{
				newPath.moveTo(x, y);
			}
			else
			{
				newPath.lineTo(x, y);
			}
		}
		return newPath;
	}

	/**
	 * Extends the path while the user is still drawing. Only the segment from the previous point
	 * is repainted. With width 3, pad is ceil(1.5)+1 = 3. lastX and lastY must hold the point from
	 * the previous call.
	 */
	public Object makePath(Object path, int x, int y, float width, PenToolModel pen, ControllerPaneInterface pane)
	{
		// add a bit of padding around the repaint area to cover the stroke width
		int pad = (int) Math.ceil(width / 2.0) + 1;
		GeneralPath newPath;
		if (path == null)
		{
			newPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 1024);
			newPath.moveTo(x, y);
			((ControllerPane) pane).repaint(x - pad, y - pad, 2 * pad, 2 * pad);
		}
		else
		{
			newPath = (GeneralPath) path;
			newPath.lineTo(x, y);
			((ControllerPane) pane).repaint(Math.min(x, lastX) - pad, Math.min(y, lastY) - pad,
					Math.abs(x - lastX) + 2 * pad, Math.abs(y - lastY) + 2 * pad);

		}
		lastX = x;
		lastY = y;
		this.minX = Math.min(this.minX, x);
		this.minY = Math.min(this.minY, y);
		this.maxX = Math.max(this.maxX, x);
		this.maxY = Math.max(this.maxY, y);
		// Width and height are max minus min, so a single point gives a 0x0 rectangle.
		createRect.setBounds(this.minX, this.minY, (this.maxX - this.minX), (this.maxY - this.minY));
		pen.setBounds(createRect);
		return newPath;
	}
}
