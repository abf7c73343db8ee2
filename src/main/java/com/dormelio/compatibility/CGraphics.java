package com.dormelio.compatibility;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

/**
 * A "compatibility" version of <code>java.awt.Graphics</code> that allows
 *  multi-version operations to be done while using only one codebase.
 * @see java.awt.Graphics
 * @see java.lang.Object
 */
public class CGraphics
{

    /**
     * One shared 1-pixel stroke, made once and applied by resetCanvasStroke.
     */
    private static Stroke outline
	= (Stroke) CompatibleStroke.makeStroke(1.0f); //1 pixels


    /**
     * Turn off fractional metrics and turn on antialiasing for the Graphics
     * context passed in.
     */
    public static Graphics2D setRenderingHints(Graphics g)
    {
        // g must be a Graphics2D, or the cast throws ClassCastException; the same object is
        // returned.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        return g2;
    }

    public static void resetCanvasStroke(Graphics g)
    {
	Graphics2D g2 = (Graphics2D) g;
	// Changes the passed context itself; callers restore colour and stroke if they need them.
	g2.setColor(Color.black);
	g2.setStroke(outline);
    }
    
    public static Graphics paintAlpha(Graphics g, float alpha)
    {
    	Graphics2D g2 = (Graphics2D)g;
    	// alpha outside 0.0 to 1.0 makes getInstance throw IllegalArgumentException; the composite
    	// stays set on g for later drawing.
    	Composite	alphaComposite	= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha); // 0 is transparent, 1.0 is opaque
    	g2.setComposite(alphaComposite);
    	return g2;
    	 
    }
}
