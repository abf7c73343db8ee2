/*
 * Stand-in for the Jimi image library (com.sun.jimi), which no registry serves: only the
 * members the project calls, reading and writing through javax.imageio.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.Toolkit;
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
     * Decodes an image of the given MIME type. Data that cannot be read gives an image whose
     * load fails, as callers tell a failed load by waiting for the image.
     */
    public static Image getImage(InputStream in, String mimeType)
    {
        try
        {
            Image image = ImageIO.read(in);
            if (image != null)
                return image;
        }
        catch (IOException ex)
        {
        }
        return Toolkit.getDefaultToolkit().createImage(new byte[0]);
    }

    public static JimiWriter createJimiWriter(String mimeType, OutputStream out)
    {
        return new JimiWriter(mimeType);
    }
}
