package com.dormelio.gui.component;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import javax.swing.border.AbstractBorder;

/**
 * A translucent shadow cast by the component, as by a light from the given
 * angle (degrees: 0 = right, 90 = top), offset by the given distance. A
 * component that is not rectangular gives its outline by implementing
 * {@link ShadowShape}.
 */
public class DropShadowBorder
    extends AbstractBorder
{
    /**
     * Implemented by components whose shadow follows their own outline.
     */
    public interface ShadowShape
    {
        /**
         * @return the outline of the component within the given area
         */
        Shape getShadowShape(int x, int y, int w, int h);
    }

    private final Color color;
    private final float alpha;
    private final int dx;
    private final int dy;

    /**
     * @param color colour of the shadow
     * @param alpha opacity of the shadow, 0 to 1
     * @param angle direction of the light, in degrees
     * @param distance distance of the shadow from the component
     */
    public DropShadowBorder(Color color, float alpha, double angle, int distance)
    {
        this.color = color;
        this.alpha = alpha;
        double rad = Math.toRadians(angle);
        // the shadow falls away from the light; screen y grows downwards
        this.dx = (int)Math.round(-Math.cos(rad) * distance);
        this.dy = (int)Math.round(Math.sin(rad) * distance);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.set(Math.max(0, -dy), Math.max(0, -dx), Math.max(0, dy), Math.max(0, dx));
        return insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        Insets ins = getBorderInsets(c);
        int ix = x + ins.left;
        int iy = y + ins.top;
        int iw = width - ins.left - ins.right;
        int ih = height - ins.top - ins.bottom;
        Shape body = (c instanceof ShadowShape)
            ? ((ShadowShape)c).getShadowShape(ix, iy, iw, ih)
            : new Rectangle(ix, iy, iw, ih);

        Area shadow = new Area(body).createTransformedArea(
            AffineTransform.getTranslateInstance(dx, dy));
        shadow.subtract(new Area(body));

        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.setColor(color);
        g2.fill(shadow);
        g2.dispose();
    }
}
