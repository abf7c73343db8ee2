package com.dormelio.gui.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A border drawn as a line along a rectangle with rounded corners. A filled
 * border also paints the whole border area inside that line, so that nothing
 * behind the rounded corners shows through.
 */
public class RoundRectBorder
    extends AbstractBorder
{
    private final Color lineColor;
    private final int thickness;
    private final int arc;
    private final boolean antialiased;
    private final boolean filled;
    private Color fillColor;

    /**
     * @param lineColor colour of the line
     * @param thickness width of the line and of the border
     * @param arc diameter of the corner arcs
     * @param antialiased true to draw with antialiasing
     */
    public RoundRectBorder(Color lineColor, int thickness, int arc, boolean antialiased)
    {
        this(lineColor, thickness, arc, antialiased, false);
    }

    /**
     * @param lineColor colour of the line
     * @param thickness width of the line and of the border
     * @param arc diameter of the corner arcs
     * @param antialiased true to draw with antialiasing
     * @param filled true to paint the border area with the fill colour
     */
    public RoundRectBorder(Color lineColor, int thickness, int arc, boolean antialiased,
                           boolean filled)
    {
        this.lineColor = lineColor;
        this.thickness = thickness;
        this.arc = arc;
        this.antialiased = antialiased;
        this.filled = filled;
        this.fillColor = lineColor;
    }

    /**
     * @param fillColor colour of the border area of a filled border
     */
    public void setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.set(thickness, thickness, thickness, thickness);
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Graphics2D g2 = (Graphics2D)g.create();
        if (antialiased)
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (filled && fillColor != null)
        {
            Area band = new Area(new RoundRectangle2D.Double(x, y, width, height, arc, arc));
            band.subtract(new Area(new Rectangle(x + thickness, y + thickness,
                width - 2 * thickness, height - 2 * thickness)));
            g2.setColor(fillColor);
            g2.fill(band);
        }
        double half = thickness / 2.0;
        g2.setColor(lineColor);
        g2.setStroke(new BasicStroke(thickness));
        g2.draw(new RoundRectangle2D.Double(x + half, y + half, width - thickness,
            height - thickness, arc, arc));
        g2.dispose();
    }
}
