package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import com.dormelio.groupware.whiteboard.dataModel.DPoint;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * A box view that displays its element scaled by the document's scale factor.
 */
class ScaledView extends BoxView
{
    public ScaledView(Element elem, int axis)
    {
        super(elem, axis);
    }

    /** Method to specify the zoom property */
    public DPoint getZoomFactor()
    {
        // The zoom is read from the document on every call, so a changed SCALE_FACTOR takes effect
        // on the next layout or paint. If it is absent, the zoom is 1,1.
        DPoint scale = (DPoint)getDocument().getProperty("SCALE_FACTOR");

        if (scale != null)
        {
            return scale;
        }
        return new DPoint(1, 1);
    }

    /**
     * Method to specify how to render and position the views. Simply just
     * override the paint from the superclass.
     */
    public void paint(Graphics g, Shape allocation)
    {
        Graphics2D g2d = (Graphics2D)g;
        AffineTransform old = g2d.getTransform();

        // Scaling before super.paint lets the children draw in model coordinates. Restoring the
        // transform afterwards keeps the zoom from leaking into later painting with the same
        // Graphics.
        g2d.scale(getZoomX(), getZoomY());

        // Draw the element
        super.paint(g2d, allocation);

        g2d.setTransform(old);
    }

    /** Override this to scale the value returned to the superclass */
    public float getMinimumSpan(int axis)
    {
        return zoom(axis, super.getMinimumSpan(axis));
    }

    /** Override this to scale the value returned to the superclass */
    public float getMaximumSpan(int axis)
    {
        return zoom(axis, super.getMaximumSpan(axis));
    }

    /** Override this to scale the value returned to the superclass */
    public float getPreferredSpan(int axis)
    {
        // Spans are reported in view units; a preferred width of 200 at zoom 1.5 gives 300.
        return zoom(axis, super.getPreferredSpan(axis));
    }

    /**
     * Override this to handle the scaling, which is just dividing the Shape by
     * the same value passed to setScale in paint. This comment from the
     * superclass is important...
     *
     * <pre>
     *
     * This is where we lay out the children. In this case, we also shrink the bounds by the scale factors
     * so the child views are layed out correctly in model space.
     * </pre>
     */

    protected void layout(int width, int height)
    {

        // Inverse of the span scaling: 300 pixels at zoom 1.5 lay out children in 200 model units.
        // The zoom must be nonzero.
        super.layout((int)(width / getZoomX()), (int)(height / getZoomY()));
    }

    /** Override this to scale the shape returned by the superclass. */
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException
    {

        Rectangle alloc = a.getBounds();

        // The superclass works in the unscaled allocation. Its result is then scaled from the
        // origin and truncated, so a rectangle (10,4,1,12) at zoom 2 becomes (20,8,2,24).
        Shape s = super.modelToView(pos, alloc, b);
        alloc = s.getBounds();

        alloc.x = (int)(alloc.x * getZoomX());
        alloc.y = (int)(alloc.y * getZoomY());

        alloc.width = (int)(alloc.width * getZoomX());
        alloc.height = (int)(alloc.height * getZoomY());

        return alloc;
    }

    /** Override this to prevent misinterpretation of mouse click locations. */
    public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
    {
        Rectangle alloc = a.getBounds();

        // Inverse of modelToView: a click at (30,12) at zoom 2 is looked up at (15,6) in model
        // space.
        x /= getZoomX();
        y /= getZoomY();

        alloc.x = (int)(alloc.x / getZoomX());
        alloc.y = (int)(alloc.y / getZoomY());

        alloc.width = (int)(alloc.width / getZoomX());
        alloc.height = (int)(alloc.height / getZoomY());

        return super.viewToModel(x, y, alloc, bias);
    }

    private float zoom(int axis, float value)
    {
        return ((float)getZoom(axis)) * value;
    }

    private double getZoom(int axis)
    {
        return axis == X_AXIS ? getZoomFactor().getX() : getZoomFactor().getY();
    }

    private double getZoomX()
    {
        return getZoom(X_AXIS);
    }

    private double getZoomY()
    {
        return getZoom(Y_AXIS);
    }
}
