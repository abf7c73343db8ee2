/*
 * Builds and draws freehand pen strokes. While a stroke is created, the second makePath appends
 * each point to a growing GeneralPath and repaints only the area around the new segment. It also
 * widens a running bounding box that it writes to the pen model. For drawing, the first makePath
 * rebuilds the path from the model's stored short coordinates, scaled and offset by the pen
 * location, and caches it as UI data. The extremes are never reset, so they accumulate over every
 * call on this instance.
 */
package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.interfaces.ControllerPaneInterface;
import com.dormelio.groupware.whiteboard.module.ui.ControllerPane;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.PenToolModel;
import com.dormelio.groupware.whiteboard.tools.PenUIInterface;
import java.awt.BasicStroke;
import java.awt.geom.GeneralPath;
import com.dormelio.java2d.J2DGraphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class PenUI extends AbstractUI implements PenUIInterface {
    /**
     * The previous point, which bounds the repaint area of the next segment.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Starting at the opposite integer limits lets the first point set both minimum and maximum.
     */
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private Rectangle createRect = new Rectangle();

    public void draw(Graphics g, AbstractToolModel et) {
        PenToolModel penTool = (PenToolModel) et;
        GeneralPath uiData = (GeneralPath) et.getUIData();
        // The path is rebuilt when absent or when the model flags its UI invalid.
        if ((uiData == null) || et.isUIInvalid()) {
            et.setUIData(uiData = makePath(penTool));
            et.setUIInvalid(false);
        }

        J2DGraphics g2 = new J2DGraphics(g);
        try {
            g2.setColor((Color) penTool.getColor().getColor());
            g2.setStroke((BasicStroke) penTool.getStroke().getStroke());
            g2.draw(uiData);
        } catch (Throwable problem) {
            // Ignore potential graphics rendering exceptions as it simply
            // indicates a problem displaying this part of the graphic.
        }
    }

    public GeneralPath makePath(PenToolModel pen) {
        short[] path = pen.getPath().getPath();
        float xLoc = (float) pen.getLocation().getX();
        float yLoc = (float) pen.getLocation().getY();
        // A winding rule of 1 is WIND_NON_ZERO, and the initial capacity is the coordinate count.
        GeneralPath gp = new GeneralPath(1, path.length);

        float pathScaleX = pen.getPath().getScaleX();
        float pathScaleY = pen.getPath().getScaleY();

        // The path holds x/y pairs relative to the pen location.
        for (int i = 0; i < path.length; i += 2) {
            // With location (100,50), scale 2 and pair (3,-4), the point is (106,42).
            float x = xLoc + pathScaleX * path[i];
            float y = yLoc + pathScaleY * path[i + 1];

            // The first pair starts the subpath. An empty array yields an empty path.
            if (i == 0) {
                gp.moveTo(x, y);
            } else {
                gp.lineTo(x, y);
            }
        }

        return (gp);
    }

    public Object makePath(Object path, int x, int y, float strokeWidth, PenToolModel pen, ControllerPaneInterface target) {
        // Half the stroke width rounded up, plus one pixel; a width of 3 gives 3.
        int swWidth = (int) Math.ceil(strokeWidth / 2.0) + 1;
        final GeneralPath gp;
        // A null path starts a new stroke at this point.
        if (path == null) {
            gp = new GeneralPath(1,
                    1024);
            gp.moveTo(x, y);
            ((ControllerPane) target).repaint(x - swWidth, y - swWidth,
                    2 * swWidth, 2 * swWidth);
        } else {
            gp = (GeneralPath) path;
            // With the last point (10,10), the new point (20,5) and a pad of 3, the repaint area
            // is (7,2,16,11).
            gp.lineTo(x, y);
            ((ControllerPane) target).repaint(Math.min(x, lastX) - swWidth,
                    Math.min(y, lastY) - swWidth,
                    Math.abs(x - lastX) + (2 * swWidth),
                    Math.abs(y - lastY) + (2 * swWidth));
        }

        lastX = x;
        lastY = y;

        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        // The box covers only the points, not the stroke width; a single point gives a size of
        // 0x0.
        createRect.setBounds(minX, minY, maxX - minX, maxY - minY);
        pen.setBounds(createRect);
        return (gp);
    }
}
