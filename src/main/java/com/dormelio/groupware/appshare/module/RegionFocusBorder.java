package com.dormelio.groupware.appshare.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

/**
 * A line border with a transparent or visible color based on the
 * associated component having the current keyboard focus.
 */
class RegionFocusBorder
extends LineBorder
{
    /** the color to use when the associated component lacks focus */
    private final Color BLANK;

    /** the color to use when the associated component has focus */
    private final Color FOCUS;

    /** the browser this border is associated to */
    private final RegionBrowser browser;

    /**
     * Creates the border to be associated to the given RegionBrowser.
     */
    RegionFocusBorder (RegionBrowser browser, Color color, int thickness)
    {
        super (color, thickness);

        this.browser = browser;

        // Zero alpha keeps the border's space in the layout but draws nothing.
        BLANK = new Color (0, 0, 0, 0);
        FOCUS = new Color (96, 96, 255);
    }

    /**
     * Paints the border with the current color based on whether the browser
     * component has the keyboard focus.
     */
    public void paintBorder (Component c, Graphics g, int x, int y, int w, int h)
    {
        // The line colour is chosen on every paint, so the colour passed to the constructor is
        // never drawn and focus changes show on the next repaint.
        if (c.isFocusOwner()) {
            lineColor = FOCUS;
        }
        else {
            lineColor = BLANK;
        }

        super.paintBorder (c, g, x, y, w, h);
    }
}
