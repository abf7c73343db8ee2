package com.dormelio.groupware.whiteboard;

import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Whiteboard cursor utilities 
 */ 
public class WBCursorUtils
{ 
	private static final boolean IS_WINDOWS = 
		Platform.getPlatform() == Platform.PLATFORM_WINDOWS;
	
	/**
	 * Utility method for creating custom cursors. On Windows, images 
	 * that are not 32x32 are padded to a transparent 32x32 image first. 
	 * 
	 * @param image The cursor image
	 * @param hs The hotspot of the cursor
	 * @param name The cursor name
	 * 
	 * @return The custom cursor 
	 */
	public static Cursor createCustomCursor(Image image, Point hs, String name)
	{
		Cursor cursor = null;
		
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		
		// Images already 32x32, and every image on other platforms, go to the toolkit unchanged.
		if (IS_WINDOWS && (w != 32 || h != 32))
		{
			// Make the image fill a 32x32 region 
			BufferedImage bim = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			Graphics g = null;
			
			try
			{
				g = bim.getGraphics();
				// Clearing to fully transparent hides the padding; the image is drawn at the
				// origin, so hotspot coordinates still hold, and anything past 32x32 is clipped.
				g.setColor(new Color(0, 0, 0, 0));
				g.fillRect(0, 0, 32, 32);
				g.drawImage(image, 0, 0, null);
			}
			finally
			{
				// Released in finally so the Graphics is freed even if drawing throws.
				if (g != null) g.dispose();
			}
			
			image = bim;
		}
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		
		cursor = tk.createCustomCursor(image, hs, name);
		
		return cursor;
	}
}
