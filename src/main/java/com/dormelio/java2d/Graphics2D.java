package com.dormelio.java2d;

/**
 * The Java2D graphics context of this package's drawing classes.
 *
 * @see J2DGraphics
 * @see BufferedImage#createGraphics()
 */
public abstract class Graphics2D
    extends java.awt.Graphics2D
{
}
