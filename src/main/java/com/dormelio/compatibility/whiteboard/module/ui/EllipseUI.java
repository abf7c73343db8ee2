/*
 * Renders an ellipse tool model. The tool's bounds, normalized to a non-negative width and height,
 * become the frame of an Ellipse2D cached as the tool's UI data. That ellipse is filled, then
 * outlined with the tool's color and stroke. The frame is recomputed only while the tool's UI is
 * flagged invalid. Any Throwable raised while painting is swallowed.
 */
package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.EllipseToolModel;
import com.dormelio.groupware.whiteboard.tools.EllipseUIInterface;
import java.awt.BasicStroke;
import java.awt.geom.Ellipse2D;
import com.dormelio.java2d.J2DGraphics;

import java.awt.Graphics;
import java.awt.Rectangle;

public class EllipseUI extends AbstractUI implements EllipseUIInterface {

    public void draw(Graphics g, AbstractToolModel et) {
        Ellipse2D uiData = (Ellipse2D) et.getUIData();
        if (uiData == null) {
            et.setUIData(uiData = new Ellipse2D.Double());
        }
        EllipseToolModel ellipseTool = (EllipseToolModel) et;
        if (et.isUIInvalid()) {
            Rectangle completerect = et.getBounds();
            // For a drag up or left, the negative size moves the origin; y=40, height=-10 gives
            // y=30, height=10.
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
            uiData.setFrame(rectx, recty, rectwidth, rectheight);
            et.setUIInvalid(false);
        }

        J2DGraphics g2 = new J2DGraphics(g);
        // Without a separate fill color, the interior takes the outline color.
        ToolColor fillColor = (ellipseTool.getFillColor() != null) ?
                ellipseTool.getFillColor() : ellipseTool.getColor();
        try {
            // The fill is skipped entirely when the fill color's alpha is 0.
            if ((fillColor != null) && (fillColor.getAlpha() > 0)) {
                g2.setColor((java.awt.Color) fillColor.getColor());
                g2.fill(uiData);
            }

            g2.setColor((java.awt.Color) et.getColor().getColor());
            g2.setStroke((BasicStroke) et.getStroke().getStroke());
            g2.draw(uiData);
        } catch (Throwable problem) {
            // Ignore potential graphics rendering exceptions as it simply
            // indicates a problem displaying this part of the graphic.
        }
    }
}
