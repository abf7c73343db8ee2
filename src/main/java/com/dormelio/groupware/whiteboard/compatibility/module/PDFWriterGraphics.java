package com.dormelio.groupware.whiteboard.compatibility.module;

import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.module.pdf.PDFWhiteboardWriter;
import com.dormelio.groupware.whiteboard.tools.SwingSupport;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Iterator;

/**
 * This class renders whiteboard tools into pages of a PDF.
 */

public class PDFWriterGraphics
{


	/**
	 * This renders the tools like ImageWriterGraphics but writes the result into pdf. progress
	 * must not be null, because it is updated without a check.
	 */
	public static void processToolToImage(PDFWhiteboardWriter pdf, String title,  Iterator tools, int cwidth, int cheight , ProgressUpdate progress)
	{
		// This buffered image will be our render target for each particular tool.
		BufferedImage image = new BufferedImage(cwidth,cheight,BufferedImage.TYPE_INT_RGB);
		
		// Retrieve a graphics context for the image
		Graphics2D g2 = image.createGraphics();
		g2.setClip( 0, 0, cwidth, cheight );
			
		// Always clear the drawing space with white
		g2.setColor(Color.white);
		g2.fill(new Rectangle(cwidth, cheight));
		
		// Set up any rendering hints
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// Loop through all tools.
		while (tools.hasNext())
		{
			Object obj = tools.next();
			// Check if visible object.
			if (obj instanceof VisibleObject )
			{
				VisibleObject vObj = (VisibleObject) obj;
				
				// Render object
				try {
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
					// A failing tool is logged and rendering continues with the next one.
					Debug.exception(PDFWriterGraphics.class, "constructor", ex, true);
				}
				
				// Update progress
				progress.setValue((progress.getValue()+1));
			}
		}
		
		// Add page to PDF
		pdf.addImage(image,title);
		// The image is added first, then newPage is called with the same title.
		pdf.newPage(title);

		// Clear our image reference
		image.flush();
		// flush releases the image's cached resources once the PDF has been given it.
		image = null;

		// Free resources
		g2.dispose();
		g2 = null;
	}
}
