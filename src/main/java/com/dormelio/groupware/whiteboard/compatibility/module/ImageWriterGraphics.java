package com.dormelio.groupware.whiteboard.compatibility.module;

import com.dormelio.compatibility.CGraphics;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.tools.SwingSupport;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * This class renders whiteboard tools into an image.
 */

public class ImageWriterGraphics
{

	/**
	 * Renders the given tools, and an optional title, into a new image.
	 */
	public static Image processToolToImage(String title,  Iterator tools, int cwidth, int cheight , ProgressUpdate progress)
	{
		// This buffered image will be our render target for each particular tool.
		BufferedImage image = new BufferedImage(cwidth,cheight,BufferedImage.TYPE_INT_RGB);
		
		// Retrieve a graphics context for the image
		Graphics2D g2 = image.createGraphics();
		// Drawing is clipped to the image, so tools that extend past cwidth × cheight are cut off.
		g2.setClip( 0, 0, cwidth, cheight );
			
		// Always clear the drawing space with white
		g2.setColor(Color.white);
		// The rectangle starts at 0,0 and covers the whole image. TYPE_INT_RGB has no alpha, so
		// white is the background under every tool.
		g2.fill(new Rectangle(cwidth, cheight));
		
		// Set up any rendering hints
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// Loop through all tools.
		while (tools.hasNext())
		{
			// Objects that are not VisibleObject are skipped and do not advance progress.
			Object obj = tools.next();
			// Check if visible object.
			if (obj instanceof VisibleObject )
			{
				VisibleObject vObj = (VisibleObject) obj;
				
				// Render object
				try {
					// Tools that are SwingSupport draw through drawUI instead of render.
					if (vObj instanceof SwingSupport)
					{
						((SwingSupport)vObj).drawUI( g2);
					}
					else
					{
						vObj.render(g2);
					}
				} catch (Exception ex)
				{
					// A failing tool is logged and the remaining tools are still drawn.
					Debug.exception(ImageWriterGraphics.class, "processToolToImage", ex, true);
				}
				
				// Update progress.
				if (progress != null)
				{
					// Progress advances by one per visible object, even when its rendering failed.
					progress.setValue((progress.getValue()+1));
				}
			}
		}
		
		// Reset stroke
		CGraphics.resetCanvasStroke(g2);
	
		// Set up any rendering hints
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// Add title if any(starting from the bottom and going up.
		if (title != null && title.length() > 0)
		{
			// Reset stroke
			CGraphics.resetCanvasStroke(g2);

			// Write title.
			FontRenderContext fontContext = g2.getFontRenderContext();
			Font font = new Font("Dialog", Font.BOLD, 20);
			// The baseline is placed one ascent above the bottom edge. For example, with cheight
			// 600 and an ascent of 20, the text is drawn at y 580 and x 1.
			float ascent = font.getLineMetrics(title, fontContext).getAscent();

			// Set up the drawing parameters
			g2.setColor(Color.blue);
			TextLayout textLayout = new TextLayout(title, font, fontContext);

			// Draw text
			textLayout.draw(g2, 1, (cheight) - ascent);
		}

		// Free resources
		g2.dispose();
		
		// The graphics context is already disposed, so the image can be used but no longer drawn
		// on through g2.
		return (image);
	}
}
