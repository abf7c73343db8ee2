package com.dormelio.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Border for use with a Media object.
 */
public class MediaBorder implements Border {

    private static final Color outlineColor = new Color(154, 154, 154);
    private static final Color innerTopLeftColor = new Color(45, 45, 45);
    private static final Color innerBottomRightColor = new Color(64, 64, 64);


    /**
     * This method paints the actual border.
     *
     * @param c      The component for which the border is being drawn.
     * @param g      The GC in which the border should be painted.
     * @param x      The X coordinate of the left of the component's painting area.
     * @param y      The Y coordinate of the top of the component's painting area.
     * @param width  The width of the component's painting area.
     * @param height The height of the component's painting area.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

        // Outer outline in the light grey, with each corner cut by a 2-pixel diagonal.
        g.setColor(outlineColor);

        g.drawLine(x + 2, y + height - 1, x, y + height - 3); // bottom left
        g.drawLine(x + 0, y + height - 3, x, y + 2); // left
        g.drawLine(x + 0, y + 2, x + 2, y); // top left

        g.drawLine(x + 2, y, x + width - 3, y); // top
        g.drawLine(x + width - 3, y, x + width - 1, y + 2); // top right

        g.drawLine(x + 2, y + height - 1, x + width - 3, y + height - 1); // bottom
        g.drawLine(x + width - 3, y + height - 1, x + width - 1, y + height - 3); // bottom right

        g.drawLine(x + width - 1, y + height - 3, x + width - 1, y + 2); // right

        // Inner line on the left and top in the darkest grey.
        g.setColor(innerTopLeftColor);

        g.drawLine(x + 1, y + height - 3, x + 1, y + 2); // left
        g.drawLine(x + 2, y + 1, x + width - 3, y + 1); // top

        // Inner line on the bottom and right in a dark grey, one step lighter than the top and
        // left.
        g.setColor(innerBottomRightColor);

        g.drawLine(x + 2, y + height - 2, x + width - 3, y + height - 2); // bottom
        g.drawLine(x + width - 2, y + height - 3, x + width - 2, y + 2); // right

    }

    /**
     * This method returns the border insets for the component.
     *
     * @param c the Component.
     * @return the Border Insets of the component.
     */
    public Insets getBorderInsets(Component c) {
        // Two pixels per side: the outer outline plus the inner line.
        return new Insets(2, 2, 2, 2);
    }

    /**
     * This method determines whether the border is opaque.
     *
     * @return whether or not the border is opaque.
     */
    public boolean isBorderOpaque() {
        // The cut corners leave pixels unpainted, so the border cannot claim to be opaque.
        return false;
    }

}
