/*
 * Draws line tool models and standalone lines. draw caches a Line2D as the tool's UI data and
 * resets its end points from the bounds only while the UI is flagged invalid. drawLine is a static
 * helper that creates a line or reuses one it is given, paints it, and returns it.
 */
package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.LineToolModel;
import com.dormelio.groupware.whiteboard.tools.LineUIInterface;
import java.awt.BasicStroke;
import com.dormelio.java2d.J2DGraphics;
import java.awt.geom.Line2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class LineUI extends AbstractUI implements LineUIInterface {

    public void draw(Graphics g, AbstractToolModel et) {
        Line2D uiData = (Line2D) et.getUIData();
        if (uiData == null) {
            et.setUIData(uiData = new Line2D.Double());
        }

        LineToolModel lineTool = (LineToolModel) et;
        if (et.isUIInvalid()) {
            Rectangle bound = lineTool.getBounds();
            // Bounds are not normalized here, so a negative width or height keeps the drag
            // direction; x=10, width=-4 ends the line at x=6.
            uiData.setLine(bound.x, bound.y,
                    bound.x + bound.width, bound.y + bound.height);
            et.setUIInvalid(false);
        }

        J2DGraphics g2 = new J2DGraphics(g);
        try {
            g2.setColor((Color) lineTool.getColor().getColor());
            g2.setStroke((BasicStroke) lineTool.getStroke().getStroke());
            g2.draw(uiData);
        } catch (Throwable problem) {
            // Ignore potential graphics rendering exceptions as it simply
            // indicates a problem displaying this part of the graphic.
        }
    }

    public static Object drawLine(Object dataObject, Object strokeObject,
                                  Graphics g, Color c,
                                  int xStart, int yStart, int xEnd, int yEnd) {

        Object o;
        // An existing Line2D is reused as is, and the coordinate arguments are ignored.
        if (!(dataObject instanceof Line2D)) {
            o = new Line2D.Double(xStart, yStart, xEnd, yEnd);
        } else {
            o = dataObject;
        }
        // Any other stroke type skips painting, but the line object is still returned.
        if (strokeObject instanceof BasicStroke) {
            J2DGraphics g2 = new J2DGraphics(g);
            g2.setColor(c);
            g2.setStroke((BasicStroke) strokeObject);
            g2.draw((Line2D) o);
        }
        return o;
    }
}
