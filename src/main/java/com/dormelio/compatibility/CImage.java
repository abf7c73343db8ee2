/*
 * Holds a fixed-size off-screen RGB image with no alpha channel, which callers draw into through
 * createGraphics(boolean) and then paint onto another Graphics or scale into a second CImage.
 */
package com.dormelio.compatibility;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

public class CImage
{
	private BufferedImage image = null;
	
	public CImage(int w, int h)
	{
		image = new BufferedImage(w,h, BufferedImage.TYPE_INT_RGB);
	}
	
	public void drawImage(Graphics g, int x, int y, Color c, ImageObserver observer)
	{
		Graphics2D g2 = (Graphics2D)g;
		
		g2.drawImage(image, x, y, c, observer);
	}

    private Graphics2D createGraphics()
    {
        return image.createGraphics();
    }


public void drawImage(CImage image, int x, int y, Color c, ImageObserver observer, boolean antiAlias, double scale) 
{
	Graphics2D g2 = this.image.createGraphics();
     if(antiAlias)
	g2.setRenderingHint
	    (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	// The scale is applied before drawing, so a 100x100 source at scale 0.5 covers 50x50 pixels
	// from the top-left corner.
	g2.scale(scale, scale);
	g2.drawImage(image.getImage(), 0, 0, Color.white, observer);
	g2.dispose();
}


protected BufferedImage getImage() {
	return image;
}

public Graphics createGraphics(boolean antiAlias)
{
    
    Graphics g = image.createGraphics();
    // Fills every pixel with the context's current color, wiping earlier content before the caller
    // draws.
    g.fillRect(0,0,image.getWidth(), image.getHeight());
     Graphics2D g2 = (Graphics2D) g;
    if(antiAlias)
	g2.setRenderingHint
	    (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
    return g2;
} 
}
