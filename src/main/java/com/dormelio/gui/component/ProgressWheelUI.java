/*
 * Paints a progress bar as a fixed-size wheel. The preferred and minimum sizes are SIZE plus the
 * insets, and paint fills a sector in proportion to completion inside an outlined circle.
 */
package com.dormelio.gui.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Draws a progress bar as a small wheel: an outlined circle whose filled
 * sector grows clockwise from twelve o'clock with the progress.
 */
public class ProgressWheelUI
    extends BasicProgressBarUI
{
    /** Diameter of the wheel. */
    private static final int SIZE = 12;

    public Dimension getPreferredSize(JComponent c)
    {
        Insets ins = c.getInsets();
        return new Dimension(SIZE + ins.left + ins.right, SIZE + ins.top + ins.bottom);
    }

    public Dimension getMinimumSize(JComponent c)
    {
        return getPreferredSize(c);
    }

    public void paint(Graphics g, JComponent c)
    {
        Insets ins = c.getInsets();
        // One pixel is taken off because drawOval with width d covers d+1 pixels. A too-small area
        // draws nothing.
        int d = Math.min(c.getWidth() - ins.left - ins.right, c.getHeight() - ins.top - ins.bottom) - 1;
        if (d <= 0)
            return;
        // Works on a copy, so the hint and colour do not leak into the caller's Graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c.getForeground());
        // For example, a completion of 0.25 gives 90 degrees.
        int angle = (int)Math.round(progressBar.getPercentComplete() * 360);
        // Starts at 90 degrees, which is twelve o'clock. The negative extent sweeps clockwise.
        g2.fillArc(ins.left, ins.top, d, d, 90, -angle);
        g2.drawOval(ins.left, ins.top, d, d);
        g2.dispose();
    }
}
