package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A disabled icon represents itself as a faded out icon, hinting to the user
 * that it is not currently accessible in the UI.
 */
public class DisabledIcon implements Icon {
    /** For images with transparent background pre-fill. */
    private static final Color TRANSPARENT_FILL = new Color(0,0,0,0);

    /** The underlying icon. */
    private Icon icon = null;

    /**
     * Creates a new disabled icon that represents a faded out version of a
     * specified icon.
     *
     * @param srcIcon the underlying icon
     */
    public DisabledIcon(Icon srcIcon) { icon = srcIcon; }

    /**
     * Returns the icon that a component shows while disabled: the look and
     * feel's own version of the icon, or a faded out one where it has none.
     *
     * @param srcIcon the underlying icon
     * @param c the component that will show the icon
     * @return the disabled icon, or null for a null icon
     */
    public static Icon getDisabledIcon(Icon srcIcon, JComponent c) {
        if (srcIcon == null) { return null; }
        Icon lafIcon = UIManager.getLookAndFeel().getDisabledIcon(c, srcIcon);
        return (lafIcon != null) ? lafIcon : new DisabledIcon(srcIcon);
    }

    /**
     * A null icon reports zero size and paints nothing.
     */
    public int getIconHeight() { return (icon == null) ? 0 : icon.getIconHeight(); }

    public int getIconWidth() { return (icon == null) ? 0 : icon.getIconWidth();  }

    /**
     * Paint the icon at the specified position. This implementation paints the
     * icon into an off-screen image and then removes all image chroma values to
     * make it faded instead.
     *
     * @param c the component that will be painted on
     * @param g the graphics environment
     * @param x x-coordinate
     * @param y y-coordinate
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon == null) { return; }
        Graphics2D g2 = null;
        BufferedImage img = null;

        final int w = icon.getIconWidth();
        final int h = icon.getIconHeight();
        // BufferedImage rejects zero or negative dimensions, so empty icons are skipped.
        if (w < 1 || h < 1) { return; }

        // A new image is made on every paint; flushing on collection releases its resources.
        img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB) {
            protected void finalize() throws Throwable {
                try { flush(); } catch (Throwable ignored) { }
                super.finalize();
            }
        };
        try {
            g2 = img.createGraphics();
            g2.setColor(TRANSPARENT_FILL);
            g2.fillRect(0, 0, w, h);
            // Painted at the image origin; the caller's x and y are applied only when drawing the
            // result.
            icon.paintIcon(c, g2, 0, 0);
        } finally { if (g2 != null) { g2.dispose(); }}

        dechromifyImage(img, w, h);

        g.drawImage(img, x, y, c);
    }

    /**
     * Return a string representation of the icon.
     *
     * @return a string to help during debugging
     */
    public String toString() {
        return "DisabledIcon: icon={" + icon + "}";
    }

    /**
     * Takes the given image and fades it out by averaging the RGB values and
     * bringing them closer to 0xFF. Pixel manipulation is done in a buffered
     * array then reapplied to the image.
     *
     * @param img the image to manipulate
     * @param w   the image width
     * @param h   the image height
     */
    private static void dechromifyImage(BufferedImage img, final int w, final int h) {
        int[] pixels = new int[w * h];
        // The scan width equals w, so rows are stored back to back in the array.
        img.getRGB(0, 0, w, h, pixels, 0, w);
        for (int ix = 0; ix < pixels.length; ix++) {
            pixels[ix] = dechromifyPixel(pixels[ix]);
        }
        img.setRGB(0, 0, w, h, pixels, 0, w);
    }

    /**
     * De-chromify a specified pixel.
     *
     * @param rgb the color to de-chromify
     * @return the de-chromified version of the color
     */
    private static int dechromifyPixel(int rgb) {
        // Fully transparent pixels become 0 whatever their color.
        if ((rgb & 0xFF000000) == 0) { return 0; }
        // White gives (255*1.0)/3 = 85 and then 255 - 170/2 = 170; black gives 0 and then 255 -
        // 127 = 128, so results lie in 128..170.
        int gray = (int) ((0.3 * ((rgb >> 16) & 0xFF) +
                0.59 * ((rgb >> 8) & 0xFF) +
                0.11 * (rgb & 0xFF)) / 3);
        gray = 255 - (255 - gray) / 2;
        if (gray < 0) { gray = 0; }
        if (gray > 255) { gray = 255; }
        // The original alpha is kept, so the shape and edges are unchanged.
        return (rgb & 0xFF000000) | (gray << 16) | (gray << 8) | (gray << 0);
    }
}
