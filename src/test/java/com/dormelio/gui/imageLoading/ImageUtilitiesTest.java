package com.dormelio.gui.imageLoading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import com.dormelio.util.imageLoading.ImageData;
import com.dormelio.util.imageLoading.PaletteEntry;
import com.dormelio.util.imageLoading.PropertyTableModel;

import org.junit.Test;

public class ImageUtilitiesTest
{
    private static BufferedImage picture()
    {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 10, 10);
        g.setColor(Color.BLUE);
        g.fillRect(10, 0, 10, 10);
        g.dispose();
        return img;
    }

    /**
     * An image put on the whiteboard is stored as PNG or JPEG bytes and read back through the
     * image library: PNG keeps every pixel, JPEG keeps the size.
     */
    @Test
    public void storesAndReloadsImages()
    {
        BufferedImage img = picture();

        byte[] png = ImageUtilities.createPNGImage(img, ImageUtilities.MAX_PNG_COMPRESSION);
        Image back = ImageUtilities.makeImage("image/png", png);
        assertNotNull(back);
        assertEquals(20, back.getWidth(null));
        assertArrayEquals(ImageUtilities.getImageArray(img), ImageUtilities.getImageArray(back));

        byte[] jpeg = ImageUtilities.createJPEGImage(img, 90);
        Image fromName = ImageUtilities.makeImage(jpeg, "slide.jpg");
        assertNotNull(fromName);
        assertEquals(20, fromName.getWidth(null));
        assertEquals(10, fromName.getHeight(null));
    }

    /** Bytes that are no image give no image. */
    @Test
    public void rejectsBytesThatAreNoImage()
    {
        assertNull(ImageUtilities.makeImage("image/png", "not a picture".getBytes()));
    }

    /**
     * A palette built from the table and loaded again keeps the tooltip written for an image
     * whose file name has a space.
     */
    @Test
    public void paletteKeepsTooltipOfFileNameWithSpace() throws Exception
    {
        PropertyTableModel table = new PropertyTableModel();
        table.addEntry(new ImageData(new byte[1], "my pic.png", "", "", picture()), null);
        table.setValueAt("Red and blue", 0, 1);

        PaletteEntry palette = new PaletteEntry("palettes.mine", table.createProperties(), null);
        ImageData loaded = new ImageData(new byte[1], "my pic.png", "", "", picture());
        palette.addImage(loaded, null);
        assertEquals("Red and blue", loaded.getToolTipString());
    }
}
