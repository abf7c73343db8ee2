/*
 * Renders a rectangle tool model onto a Graphics. The tool's bounds are normalized into a
 * Rectangle2D that is cached as the tool's UI data. That shape is filled with the fill color, or
 * with the outline color when no fill color is set, and then outlined with the tool's color and
 * stroke. The cached frame is recomputed only while the tool reports its UI as invalid. The static
 * fillRect helper fills any rectangle with a color at a given alpha.
 */
package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.BoxUIInterface;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;
import java.awt.BasicStroke;
import java.awt.Color;
import com.dormelio.java2d.J2DGraphics;
import java.awt.geom.Rectangle2D;

import java.awt.Graphics;
import java.awt.Rectangle;

public class BoxUI extends AbstractUI implements BoxUIInterface {
    /**
     * Overwritten by each fillRect call whose alpha is below 255, rather than kept per call.
     */
    private static Color fillRectColor;
    /**
     * One shared frame that every fillRect call resets before filling, so no shape is allocated
     * per call.
     */
    private static Rectangle2D rect2D = new Rectangle2D.Double();

    public void draw(Graphics g, AbstractToolModel tool) {
        // A newly created frame is empty (all zeros) until the invalid branch below sets it.
        Rectangle2D rectangle = (Rectangle2D) tool.getUIData();
        if (rectangle == null) {
            tool.setUIData(rectangle = new Rectangle2D.Double());
        }
        RectangleToolModel rectangleTool = (RectangleToolModel) tool;
        if (tool.isUIInvalid()) {
            Rectangle completerect = tool.getBounds();
            // Bounds dragged up or left have negative sizes, so the origin moves to the opposite
            // corner and the size is made positive; x=50, width=-20 gives x=30, width=20.
            int rectx =
                    (completerect.width < 0) ? completerect.x +
                            completerect.width : completerect.x;
            int recty =
                    (completerect.height < 0) ? completerect.y +
                            completerect.height : completerect.y;
            int rectwidth =
                    (completerect.width < 0) ? -completerect.width : completerect.width;
            int rectheight =
                    (completerect.height < 0) ? -completerect.height : completerect.height;
            rectangle.setFrame(rectx, recty, rectwidth, rectheight);
            // Later draws reuse this frame until the model marks the UI invalid again.
            tool.setUIInvalid(false);
        }

        J2DGraphics g2 = new J2DGraphics(g);
        ToolColor fillColor = (rectangleTool.getFillColor() != null) ?
                rectangleTool.getFillColor() : rectangleTool.getColor();
        try {
            // A fill color with alpha 0 skips the fill, leaving only the outline.
            if ((fillColor != null) && (fillColor.getAlpha() > 0)) {
                g2.setColor((Color) fillColor.getColor());
                g2.fill(rectangle);
            }
            // The outline is drawn after the fill so that it stays visible on top.
            g2.setColor((Color) tool.getColor().getColor());
            g2.setStroke((BasicStroke) tool.getStroke().getStroke());
            g2.draw(rectangle);
        } catch (Throwable problem) {
            // Ignore potential graphics rendering exceptions as it simply
            // indicates a problem displaying this part of the graphic.
        }
    }

    /**
     * Below 255, alpha replaces c's own alpha; at 255 or above, c is used unchanged, its own alpha
     * included.
     */
    public static void fillRect(Graphics g, int x, int y, int width,
                                int height, java.awt.Color c, int alpha) {
        J2DGraphics g2 = new J2DGraphics(g);
        if (alpha < 255) {
            fillRectColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
            g2.setColor(fillRectColor);
        } else {
            g2.setColor(c);
        }
        rect2D.setFrame(x, y, width, height);
        g2.fill(rect2D);
    }
}
