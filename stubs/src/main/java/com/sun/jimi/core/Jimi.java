/*
 * Stand-in for the Jimi image library (com.sun.jimi), which no registry serves: only the
 * members the project calls, reading and writing through javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class Jimi
{
    /** The largest image, in pixels, that callers accept. */
    public static int MAX_IMAGE_PIXELS = 2000000;

    private Jimi()
    {
    }

    public static void setMaxPixels(int pixels)
    {
        MAX_IMAGE_PIXELS = pixels;
    }

    /**
     * Decodes an image of the given MIME type; null when the data cannot be read.
     */
    public static Image getImage(InputStream in, String mimeType)
    {
        try
        {
            return ImageIO.read(in);
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    public static JimiWriter createJimiWriter(String mimeType, OutputStream out)
    {
        return new JimiWriter(mimeType);
    }
}
