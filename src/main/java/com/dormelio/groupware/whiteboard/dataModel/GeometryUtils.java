package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.attributes.ToolRectangle;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.Rectangle;
import java.util.List;

/**
 * GeometryUtils: A collection of utility classes for performing geometry related tasks.
 */
public class GeometryUtils
{
    /** Smallest group dimension used as a divisor when scaling tools. */
    static final double MINIMUM_COLLAPSE = 1.0;
    /**
     * Scratch rectangles shared by contains and intersects. Both methods are synchronized because
     * concurrent callers would otherwise overwrite each other's normalized copies.
     */
    private static Rectangle enclosingNorm = new Rectangle();
    private static Rectangle enclosedNorm = new Rectangle();

    /**
     * returns if one rectangle is totally contained by another. the rectangles can be inverted and the
     * method will still return the expected result. a negative or zero sized enclosed rectangle will
     * return false, as would be a negative or zero sized enclosing rectangle.
     */
    public static synchronized boolean contains(Rectangle enclosing, Rectangle enclosed)
    {
        // normalRectangle fills and returns the scratch object it is given, so no new Rectangle is
        // allocated here.
        enclosingNorm = normalRectangle(enclosing, enclosingNorm);
        enclosedNorm = normalRectangle(enclosed, enclosedNorm);
        int W = enclosedNorm.width;
        int H = enclosedNorm.height;
        // A zero or negative size on either rectangle gives false, even for a zero-width rectangle
        // lying inside the other.
        if ((enclosingNorm.width > 0) && (enclosingNorm.height > 0) && (W > 0) && (H > 0))
        {
            int X = enclosedNorm.x;
            int Y = enclosedNorm.y;
            int x = enclosingNorm.x;
            int y = enclosingNorm.y;
            // Shared edges still count as contained. For example, (0,0,10,10) contains itself.
            return ((X >= x) && (Y >= y) && (X + W <= x + enclosingNorm.width)
               && (Y + H <= y + enclosingNorm.height));
        }
        return false;
    }

    /**
     * returns if one rectangle intersects another. the rectangles can be inverted and the method will
     * still return the expected result. touching edges count as intersecting.
     */
    public static synchronized boolean intersects(Rectangle enclosing, Rectangle enclosed)
    {
        // set up normalized versions of the rectangles.
        enclosingNorm = normalRectangle(enclosing, enclosingNorm);
        enclosedNorm = normalRectangle(enclosed, enclosedNorm);
        // set up guards for the intersection test.
        final int x11 = enclosingNorm.x;
        final int x12 = enclosingNorm.x + enclosingNorm.width;
        final int x21 = enclosedNorm.x;
        final int x22 = enclosedNorm.x + enclosedNorm.width;

        final int y11 = enclosingNorm.y;
        final int y12 = enclosingNorm.y + enclosingNorm.height;
        final int y21 = enclosedNorm.y;
        final int y22 = enclosedNorm.y + enclosedNorm.height;

        // Closed-interval test, so touching edges intersect. For example, (0,0,10,10) and
        // (10,0,5,5) meet at x=10. Unlike contains, zero-sized rectangles can intersect here.
        return ((x22 >= x11) && (x12 >= x21) && (y22 >= y11) && (y12 >= y21));

    }

    /**
     * Invert the rectangle's negative dimensions. Return the reference of the parameter passed in for
     * prefabrication of objects.
     */
    public static Rectangle normalRectangle(Rectangle unNormal, Rectangle normal)
    {
        // unNormal must not be null. A null target gets a fresh Rectangle.
        if (normal == null)
            normal = new Rectangle();
        // A negative width moves the origin to the other edge. For example, x=10 with width -4
        // becomes x=6 with width 4. Height works the same way.
        if (unNormal.width < 0)
        {
            normal.x = unNormal.x + unNormal.width;
            normal.width = -unNormal.width;
        }
        else
        {
            normal.x = unNormal.x;
            normal.width = unNormal.width;
        }
        if (unNormal.height < 0)
        {
            normal.y = unNormal.y + unNormal.height;
            normal.height = -unNormal.height;
        }
        else
        {
            normal.y = unNormal.y;
            normal.height = unNormal.height;
        }
        return normal;
    }

    /**
     * Apply the new bounding rectangle to the ToolModels contained in the list of tool rectangles.
     *
     * @param tools The list of tools to adjust.
     * @param groupRect The containing rectangle for the group of tools being adjusted. This is normally
     *        the edit start rectangle of the group tool model doing the adjustment.
     * @param originator The origin identifier: currently the client ID of the person doing the
     *        adjustment.
     * @param x The new bounding rectangle x value
     * @param y The new bounding rectangle y value
     * @param w The new bounding rectangle w value
     * @param h The new bounding rectangle h value
     */
    public static void setToolSetRect(List tools, ToolRectangle groupRect, Short originator,
       double x, double y, double w, double h)
    {
        double width = groupRect.getSize().getWidth();
        double height = groupRect.getSize().getHeight();
        // Clamping avoids dividing by zero or near zero. A width of -0.5 becomes +1.0, while a
        // width of -3 stays negative.
        if (Math.abs(width) < MINIMUM_COLLAPSE)
            width = MINIMUM_COLLAPSE;
        if (Math.abs(height) < MINIMUM_COLLAPSE)
            height = MINIMUM_COLLAPSE;

        for (int i = 0; i < tools.size(); i++)
        {
            Object object = tools.get(i);
            // List entries that are not tool models are skipped.
            if (object instanceof AbstractToolModel)
            {
                AbstractToolModel tool = (AbstractToolModel) object;
                tool.setOriginator(originator);
                // Each tool keeps its relative place in the group. For example, with a group at
                // x=50 and width 100, a tool at x=70 and width 20, and new x=0 and w=200: the
                // scale is 2, so the tool moves to x=40 with width 40.
                double scaleX = w / width;
                double scaleY = h / height;
                double offsetX = tool.getEditStartRect().getLocation().getX()
                   - groupRect.getLocation().getX();
                double offsetY = tool.getEditStartRect().getLocation().getY()
                   - groupRect.getLocation().getY();
                tool.setRect(x + (offsetX * scaleX), y + (offsetY * scaleY),
                   tool.getEditStartRect().getSize().getWidth() * scaleX,
                   tool.getEditStartRect().getSize().getHeight() * scaleY);

            }
        }
    }
}
