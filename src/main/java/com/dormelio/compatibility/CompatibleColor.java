package com.dormelio.compatibility;

import java.awt.Color;

/**
 * Compatibility helper class for Color.
 */

public class CompatibleColor
{
    // Useful colors
    public static final long black = Color.black.getRGB();
    /**
     * Like black, each value is getRGB's signed ARGB int widened to long, so opaque colors are
     * negative; white is -1, not 4294967295.
     */
    public static final long blue = Color.blue.getRGB();
    public static final long darkGray = Color.darkGray.getRGB();
    public static final long gray = Color.gray.getRGB();
    public static final long cyan = Color.cyan.getRGB();
    public static final long green = Color.green.getRGB();
    public static final long lightGray = Color.lightGray.getRGB();
    public static final long magenta = Color.magenta.getRGB();
    public static final long orange = Color.orange.getRGB();
    public static final long pink = Color.pink.getRGB();
    public static final long red = Color.red.getRGB();
    public static final long white = Color.white.getRGB();
    public static final long yellow = Color.yellow.getRGB();

    // Useful alpha values
    public static final int TRANSPARENT = 0;
    public static final int OPAQUE = 255;

    /**
     * Constructs a <code>Color</code> object using the specified combined RGBA value
     */
    public static Color makeColor(int rgba)
    {
        // The high byte of rgba is alpha, so 0x80FF0000 is half-transparent red.
        return new Color(rgba, true);
    }


    /**
     * Constructs a Color object using the specified red, green and blue components
     */
    public static Color makeColor(int red,
                                  int green,
                                  int blue)
    {
        // Each component must be 0 to 255, or Color throws IllegalArgumentException.
        return new Color(red, green, blue);
    }


    /**
     * Constructs a <code>Color</code> object using the specified red, green, blue and alpha
     * components
     */
    public static Color makeColor(int red,
                                  int green,
                                  int blue,
                                  int alpha)
    {
        return new Color(red, green, blue, alpha);
    }


    /**
     * Constructs a <code>Color</code> object using the specified color and alpha value
     */
    public static Color makeColor(Color col,
                                  int   alpha)
    {
        // Keeps col's RGB but replaces its alpha; a null col throws NullPointerException.
        return new Color(col.getRed(), col.getGreen(), col.getBlue(), alpha);
    }


    public static long getColor(Object c)
    {
        // Anything that is not a Color, null included, yields black.
        return (c instanceof java.awt.Color
                ? ((java.awt.Color)c).getRGB()
                : black);
    }


    public static int getAlpha(Object c)
    {
        // Anything that is not a Color, null included, counts as OPAQUE (255).
        return (c instanceof java.awt.Color ? ((java.awt.Color)c).getAlpha() : OPAQUE);
    }


    /**
     * Determines whether the specified object is a Java Color instance.
     *
     * @param object the object to be tested for instanceof
     *
     * @return <code>true</code> if an instance of a Java Color object, or <code>false</code>
     *         if not an instance of a Java Color object
     */
    public static boolean isColorObject(final Object object)
    {
        return object instanceof Color;
    }
}
