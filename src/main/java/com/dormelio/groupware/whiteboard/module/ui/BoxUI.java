/*
 * Paints a rectangle tool's shape by filling and then outlining a Rectangle2D kept in the tool's
 * UI data, rebuilding that shape from the tool bounds only while the tool reports its UI as
 * invalid. A static helper fills an integer rectangle with a chosen alpha, reusing shared static
 * fields on every call.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.BoxUIInterface;
import com.dormelio.groupware.whiteboard.tools.RectangleToolModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/*
 *
 * Displays a single interactive box screen object.
 *
 */

public class BoxUI extends AbstractUI implements BoxUIInterface {

    private static Color fillRectColor;
    /**
     * Reused by fillRect on each call instead of allocating a new Rectangle.
     */
    private static Rectangle rectangle = new Rectangle();

    @Override
	public void draw(Graphics g, AbstractToolModel tool) {
        // The shape is created lazily on the first draw and stored back on the tool for later
        // draws.
        Rectangle2D rectangle = (Rectangle2D)tool.getUIData();
        if (rectangle == null) {
            tool.setUIData(rectangle = new Rectangle2D.Double());
        }

        RectangleToolModel rectangleTool = (RectangleToolModel)tool;

        if (tool.isUIInvalid()) {
            Rectangle r = tool.getBounds();
            // Bounds may have negative width or height; x=50, width=-20 becomes x=30, w=20.
            int x = (r.width < 0) ? r.x + r.width : r.x;
            int y = (r.height < 0) ? r.y + r.height : r.y;
            int w = (r.width < 0) ? -r.width : r.width;
            int h = (r.height < 0) ? -r.height : r.height;

            rectangle.setFrame(x, y, w, h);
            tool.setUIInvalid(false);
        }

        Graphics2D g2 = (Graphics2D)g;

        // With no fill color set, the outline color fills; a null or zero-alpha color skips the
        // fill.
        ToolColor fillColor;
        if (rectangleTool.getFillColor() != null) {
            fillColor = rectangleTool.getFillColor();
        } else {
            fillColor = rectangleTool.getColor();
        }

        try {
            if ((fillColor != null) && (fillColor.getAlpha() > 0)) {
                g2.setColor((Color)fillColor.getColor());
                g2.fill(rectangle);
            }

            // The outline is drawn after the fill so the stroke stays on top.
            g2.setColor((Color)tool.getColor().getColor());
            g2.setStroke((BasicStroke)tool.getStroke().getStroke());
            g2.draw(rectangle);
        } catch (Throwable t) {
        }

    }

    public static void fillRect(Graphics g, int x, int y, int width, int height, Color color, int alpha ) {
        Graphics2D g2 = (Graphics2D)g;
        // For alpha 255 or more, the color is used as given, with its own alpha.
        if(alpha < 255) {    // only bother to modify color if its not fully opaque
    		fillRectColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    		g2.setColor(fillRectColor);
        }
        else {
        	g2.setColor(color);
        }

        rectangle.setBounds(x, y, width,height );
		g2.fill(rectangle);
    }

}
