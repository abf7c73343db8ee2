/*
 * Stand-in for the Jimi image library (com.sun.jimi), which no registry serves: only the
 * members the project calls, reading and writing through javax.imageio.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

public class JimiWriter
{
    private final String mimeType;
    private JPGOptions options = null;
    private Image source = null;

    JimiWriter(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public void setOptions(JPGOptions options)
    {
        this.options = options;
    }

    public void setSource(Image image)
    {
        source = image;
    }

    /**
     * Encodes the source image in this writer's MIME type, at the quality of its options.
     */
    public void putImage(OutputStream out) throws IOException
    {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
        if (source == null || !writers.hasNext())
        {
            throw new IOException("Cannot write " + mimeType + " image");
        }

        // Load the image fully, then draw it opaque: JPEG holds no alpha.
        Image img = new ImageIcon(source).getImage();
        BufferedImage rgb = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(img, 0, 0, java.awt.Color.WHITE, null);
        g.dispose();

        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (options != null && param.canWriteCompressed())
        {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(options.getQuality() / 100f);
        }

        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), param);
        }
        finally
        {
            writer.dispose();
            ios.close();
        }
    }
}
