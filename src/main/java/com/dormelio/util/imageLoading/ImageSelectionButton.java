package com.dormelio.util.imageLoading;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/**
 * Toggle button that paints an ImageData image centered over the normal button painting.
 */
public class ImageSelectionButton extends JToggleButton
        implements ImageObserver {
    // The data for this button
    ImageData data = null;

    ImageIcon imageIcon = null;

    int width;

    int height;

    int x;

    int y;

    /**
     * Creates an ImageSelectionButton and sets the tooltip and visual representation.
     *
     * @param data The data for the icon to be displayed in the button.
     */
    public ImageSelectionButton(ImageData data, int width, int height) {
        super();
        setToolTipText(data.getToolTipString());
        this.data = data;

        setIcon(null);

        setPreferredSize(new Dimension(width, height));

        // The image is never drawn larger than the data size and leaves at least 5 px each side. A
        // 75 px button with a 200 px image gives 65 px at offset 5.
        this.width = Math.min(width - 10, data.getWidth());
        this.height = Math.min(height - 10, data.getHeight());

        x = (width - this.width) / 2;
        y = (height - this.height) / 2;

        imageIcon = data.getImageIcon(width, height);
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (imageIcon != null) {
            if (isSelected())
                g.setColor(Color.black);

            g.drawRect(0, 0, getWidth(), getHeight());
            g.drawImage(imageIcon.getImage(), x, y, width, height, null);
        }
    }

    /**
     * Gets the data value attribute of the ImageSelectionButton object
     *
     * @return The data value
     */
    public ImageData getData() {
        return data;
    }

    /**
     * Releases the button's image so that its memory can be reclaimed.
     */
    public void flush() {
        if (imageIcon != null)
            imageIcon.getImage().flush();
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y,
                               int width, int height) {
        repaint();
        // Always true, so every update keeps arriving and triggers a repaint.
        return true;
    }

}
