package com.dormelio.groupware.calculator.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.Geometry;
import com.dormelio.groupware.calculator.CoordPair;
import com.dormelio.groupware.calculator.CoordSpace;
import com.dormelio.groupware.calculator.Function;
import com.dormelio.groupware.calculator.GraphModel;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Graph is a graphics component that is capable of drawing one or more
 * one-variable functions from a graph model.  When the mouse passes over
 * a graph, inspection of a function can be enabled, causing the coordinates
 * of the mouse position to be shown (scaled appropriately) in a tool tip for
 * the graph.
 * 
 * @see GraphModel
 */
public class Graph extends JPanel implements PropertyChangeListener
{
    /** Symbolic value for no click behavior */
    static public final int ClickNone = 0;

    /** Symbolic value for zoom-in-on-click behavior */
    static public final int ClickZoomIn = 1;

    /** Symbolic value for zoom-out-on-click behavior */
    static public final int ClickZoomOut = 2;

    /** Symbolic value for set-mark-on-click behavior */
    static public final int ClickSetMark = 3;


    /** Symbolic value for no drag behavior */
    static public final int DragNone = 0;

    /** Symbolic value for zoom-in-on-drag behavior */
    static public final int DragZoom = 1;

    /** Symbolic value for pan/scroll-in-on-drag behavior */
    static public final int DragPan = 2;

    /** Symbolic value for find-one-or-more-intersections-on-drag behavior */
    static public final int DragIntersect = 3;


    /**
     * This is the tolerance in coordinate units used by between() for the jump test in
     * plotFunction and for curve crossings.
     */
    private static final double CurveMargin = 1.0;
    /**
     * This caps the apparent-intersection tolerance used by findIntersection.
     */
    private static final double IntersectionMargin = 0.001;

    private I18n i18n = new I18n(this);

    private Image image = null;             // used for graph buffer
    private int imageHeight = 10;           // size of rendered graph image
    private int imageWidth = 10;            // size of rendered graph image
    private boolean replot = true;          // true if image needs replotting

    private GraphModel model = null;        // graph model for use with graph
    private ArrayList functions = new ArrayList();

    private boolean trace = false;          // true if tracing functon
    private int clickAction = ClickNone;    // mouse click behavior
    private int dragAction = DragNone;      // mouse drag behavior

    private Point dragPoint = null;         // point of drag start
    private CoordPair dragCenter = null;    // graph's center point at drag start
    private Color markColor =               // mark color
        new Color(0, 100, 0);
    private Rectangle dragSelect = null;    // rubber-band rectangle


    public Graph ()
    {
        // Component.createImage returns null until the component is displayable. paint tests for
        // null, and plotCheck makes a new image once the drawable size differs from 10 by 10.
        image = createImage(imageWidth, imageHeight);

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved (MouseEvent e) {
                graphMouseMoved(e);
            }

            public void mouseDragged (MouseEvent e) {
                graphMouseDragged(e);
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mouseClicked (MouseEvent e) {
                graphMouseClicked(e);
            }

            public void mousePressed (MouseEvent e) {
                graphMousePressed(e);
            }

            public void mouseReleased (MouseEvent e) {
                graphMouseReleased(e);
            }
        });
    }


    /**
     * Handle changes to the graph model.
     * 
     * @param   e   Property change source of this event
     */
    public void propertyChange (PropertyChangeEvent e)
    {
        // Any model property change discards the cached image on the next paint. Otherwise the
        // image is reused as is.
        replot = true;
        repaint();
    }


    /**
     * Set the given graph model as the model to be reflected.
     * 
     * @param   newModel    new model to use
     */
    public void setModel (GraphModel newModel)
    {
        if (model != null) {
            // The dragging flag is cleared so it is not left set on a model that is no longer
            // shown.
            model.setDragging(false);
            model.removePropertyChangeListener(this);
        }

        model = newModel;

        if (model != null)
            model.addPropertyChangeListener(this);

        replot = true;
        repaint();
    }


    /**
     * Return symbolic action associated with mouse clicking on the graph.
     * 
     * @return  mouse click behavior
     */
    public int getClickAction ()
    {
        return (clickAction);
    }


    /**
     * Set mouse click behavior to that specified.
     * 
     * @param   action  symbolic value of mouse click action
     */
    public void setClickAction (int action)
    {
        // Valid actions are the contiguous range ClickNone to ClickSetMark. A new constant needs
        // this bound widened.
        if ((action < ClickNone) || (action > ClickSetMark)) {
            throw new IllegalArgumentException(
                    "Invalid click action value - " + action);
        }

        clickAction = action;
    }


    /**
     * Return symbolic action associated with mouse drag on the graph.
     * 
     * @return  mouse drag behavior
     */
    public int getDragAction ()
    {
        return (dragAction);
    }


    /**
     * Set mouse drag behavior to that specified.
     * 
     * @param   action  symbolic value of mouse drag action
     */
    public void setDragAction (int action)
    {
        // Valid actions are the contiguous range DragNone to DragIntersect.
        if ((action < DragNone) || (action > DragIntersect)) {
            throw new IllegalArgumentException(
                    "Invalid drag action value - " + action);
        }

        dragAction = action;
    }


    /**
     * Determines if graph is being traced.
     * 
     * @return  trace mode
     */
    public boolean isTracing ()
    {
        return (trace);
    }


    /**
     * Sets state indicating whether or not graph is being traced.
     * 
     * @param   state   new trace state
     */
    public void setTracing (boolean state)
    {
        trace = state;
    }


    /**
     * Paint the graph on the given graphics context.
     * 
     * @param   g   graphics context
     */
    public void paint (Graphics g)
    {
        if ((getWidth() <= 0) || (getHeight() <= 0)) {
            return;
        }

        // plotCheck may replace the image, so it has to run before the image is read.
        plotCheck();

        if (image == null) {
            return;
        }

        Border b = getBorder();

        if (b != null) {
            Insets insets = b.getBorderInsets(this);
            int w = getWidth() - (insets.left + insets.right);
            int h = getHeight() - (insets.top + insets.bottom);

            // The image sits inside the border insets. The selection is painted last so it
            // overlays both. It is in component coordinates, like the mouse points.
            g.drawImage(image, insets.left, insets.top, null);
            b.paintBorder(this, g, 0, 0, getWidth(), getHeight());
            paintSelect(g);
        } else {
            g.drawImage(image, 0, 0, null);
            paintSelect(g);
        }
    }


    /**
     * Paint any selection rectangle that's in affect.
     * 
     * @param   g   graphics context
     */
    public void paintSelect (Graphics g)
    {
        if (dragSelect != null) {
            // XOR drawing inverts the pixels it covers. The rectangle stays visible on any
            // background, and the paint mode is restored afterwards.
            g.setXORMode(Color.darkGray);
            g.drawRect(Geometry.getMinX(dragSelect), 
                    Geometry.getMinY(dragSelect), dragSelect.width, 
                    dragSelect.height);
            g.setPaintMode();
        }
    }


    /**
     * Prepare for replot by sizing the graph based on changes to drawing
     * size as indicated by the component bounds.  If the component has no
     * drawable area, the graph will not be disturbed.
     */
    public void plotCheck()
    {
        Border b = getBorder();
        int w = getWidth();
        int h = getHeight();

        if (b != null) {
            Insets insets = b.getBorderInsets(this);

            w -= insets.left + insets.right;
            h -= insets.top + insets.bottom;
        }

        // With no drawable area, neither the image nor the replot flag is changed, so a later
        // paint at a real size still plots.
        if ((w < 1) || (h < 1)) {
            return;
        }

        if ((imageWidth != w) || (imageHeight != h)) {
            imageWidth = w;
            imageHeight = h;
            image = createImage(w, h);
            replot = true;
        }

        // The flag is cleared only after plot returns.
        if (replot) {
            plot();
            replot = false;
        }
    }


    /**
     * Plot the graph in the context of the image used to cache it.
     */
    public void plot()
    {
        // Layers are painted in order: background, grid, axes, curves, mark. Each one covers the
        // previous.
        Graphics g = image.getGraphics();

        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, imageWidth, imageHeight);

        g.setColor(new Color(0xC0C0C0));
        drawGrid(g);

        g.setColor(Color.black);
        drawAxis(g);

        if (model == null) {
            return;
        }

        for (int i = 0; i < model.getFunctionCount(); ++i) {
            Function f = model.getFunction(i);
            Color c = model.getFunctionColor(i);

            if (!model.isFunctionVisible(i) || (f == null)) {
                continue;
            }

            g.setColor(c);
            plotFunction(g, f);
        }

        drawMark(g);
        g.dispose();
    }


    /**
     * Draws the graph's visible grid lines on the given graphics context.
     * 
     * @param   g   graphics context
     */
    private void drawGrid (Graphics g)
    {
        boolean drawHorizontal = true;
        boolean drawVertical = true;

        if ((model == null) || !model.isGridVisible()) {
            return;
        }

        double spacing = model.getGridSpacing();
        CoordSpace space = model.getCoordSpace();
        double at;
        double minX = space.getMinX();
        double maxX = space.getMaxX();
        double minY = space.getMinY();
        double maxY = space.getMaxY();

        // If grid spacing is too tight, don't show some or any of it
        if ((space.getXRange() / spacing) > (imageWidth / 2)) {
            // Lines closer than two pixels apart are suppressed. With X range 20 and spacing 0.1
            // there are 200 lines, more than 150 for a 300-pixel width, so no vertical lines are
            // drawn.
            drawVertical = false;
        }

        if ((space.getYRange() / spacing) > (imageHeight / 2)) {
            drawHorizontal = false;
        }

        // Starting from the first grid line, draw positive and negative
        // order vertical grid lines until no more lines are drawable. If grid
        // spacing is too tight, don't show anything
        for (at = getGridStart(minX, maxX, spacing);
                drawVertical && ((at < maxX) || (-at > minX));
                at += spacing) {
            // Each step draws the line at +at and at -at, so lines are placed symmetrically about
            // zero. The strict comparisons skip lines that fall exactly on a bound.
            if ((at < maxX) && (at > minX)) {
                int loc = xCoordToPixel(at);

                g.drawLine(loc, 0, loc, imageHeight);
            }

            if (((-at) < maxX) && ((-at) > minX)) {
                int loc = xCoordToPixel(-at);

                g.drawLine(loc, 0, loc, imageHeight);
            }
        }

        // Starting from the first grid line, draw positive and negative
        // order horizontal grid lines until no more lines are drawable. If
        // grid spacing is too tight, don't show anything
        for (at = getGridStart(minY, maxY, spacing);
                drawHorizontal && ((at < maxY) || (-at > minY));
                at += spacing) {
            if ((at < maxY) && (at > minY)) {
                int loc = yCoordToPixel(at);

                g.drawLine(0, loc, imageWidth, loc);
            }

            if (((-at) < maxY) && ((-at) > minY)) {
                int loc = yCoordToPixel(-at);

                g.drawLine(0, loc, imageWidth, loc);
            }
        }
    }


    /**
     * Get the starting grid coordinate based on the mimimum and maximum 
     * coordinate boundaries, and a grid spacing.
     * 
     * @param   min     minimum range value
     * @param   max     maximum range value
     * @param   spacing spacing between grid lines
     * @return  smallest absolute grid position within range
     */
    private double getGridStart (double min, double max, double spacing)
    {
        // If the range spans zero, lines start one spacing out, because zero itself is drawn as an
        // axis. Otherwise they start one spacing below the bound nearer zero, truncated to a
        // multiple of spacing. With min 7.3, max 12 and spacing 1, lower is 7.3 and the start is
        // 6. Lines below min are skipped by the caller's range test. A negative range is covered
        // by the caller drawing -at.
        if ((min < 0) && (max > 0)) {
            return (spacing);
        }

        double minAbs = (min < 0) ? -min : min;
        double maxAbs = (max < 0) ? -max : max;
        double lower = (minAbs < maxAbs) ? minAbs : maxAbs;

        return (((int)((lower - spacing) / spacing)) * spacing);
    }


    /**
     * Draw the X and Y axes.
     * 
     * @param   g   graphics context
     */
    private void drawAxis (Graphics g)
    {
        if (model == null) {
            return;
        }

        CoordSpace space = model.getCoordSpace();

        if ((space.getMinX() <= 0) && (space.getMaxX() >= 0)) {
            int loc = xCoordToPixel(0);

            g.drawLine(loc, 0, loc, imageHeight); 
        }

        if ((space.getMinY() <= 0) && (space.getMaxY() >= 0)) {
            int loc = yCoordToPixel(0);

            g.drawLine(0, loc, imageWidth, loc); 
        }
    }


    /**
     * Plot a one-variable function on the provided Graphics context.
     * 
     * @param   g   graphics context
     * @param   f   Function to be plotted
     */
    private void plotFunction (Graphics g, Function f)
    {
        CoordSpace space = model.getCoordSpace();
        double x;
        double y;
        double prevY;
        int px;
        int py;
        int prevPY;
        boolean draw;

        // The value at the left edge seeds the loop, so each pass draws one segment from column px
        // - 1 to px.
        prevY = f.setVariable("x", space.getMinX());
        prevPY = yCoordToPixel(prevY);

        int w = imageWidth;
        int h = imageHeight;

        for (px = 1; px < w; ++px) {
            draw = true;

            // Get the coordinate pair corresponding to function
            x = xPixelToCoord(px); 
            y = f.setVariable("x", x);
            py = yCoordToPixel(y);

            // Don't draw lines to undefined or infinite numbers (this should
            // not pose a problem for lines that are taking an abrupt jump
            // above or below the visible graph since the curve would still be
            // drawn to the top or bottom of the visible graph)
            if (Double.isNaN(y) || Double.isNaN(prevY)) {
                draw = false;
            } else if (Double.isInfinite(y) || Double.isInfinite(prevY)) {
                draw = false;
            } else if (Math.abs(y - prevY) > 50) {
                // function jump of more than 50:
                // get function value at half-way point and see if that is
                // mid-way between the two points
                double prevX = xPixelToCoord(px - 1);
                double midX = (x + prevX) / 2;
                double midY = f.setVariable("x", midX);

                // Jumps are measured in coordinate units, not pixels. If the midpoint value lies
                // between the two endpoints within CurveMargin, the curve is treated as steep but
                // continuous. Otherwise it is treated as a discontinuity and the segment is not
                // drawn.
                draw = between(midY, prevY, y, CurveMargin);
            }

            // Skip segments lying entirely above or below the visible graph
            if (draw && ((prevPY <= h) || (py <= h)) &&
                ((prevPY >= 0) || (py >= 0))) {
                // A segment leaving the view is drawn to the edge. A point above is drawn at row
                // -1 and a point below at the last row. Segments with both ends above or both
                // below were skipped.
                int y1 = (prevPY < 0) ? -1 : Math.min(prevPY, h - 1);
                int y2 = (py < 0) ? -1 : Math.min(py, h - 1);

                g.drawLine(px - 1, y1, px, y2);
            }

            // The previous values are carried forward even when a segment was not drawn, so the
            // next column compares against the true neighbor.
            prevY = y;
            prevPY = py;
        }
    }


    /**
     * Draw the graph's current "mark" marker.  This target indicates the
     * results of the "mark" function.  If the mark point is defined and
     * inside the current coordinate space, the target and coordinates are
     * shown (otherwise nothing is shown).
     * 
     * @param   g   graphics context
     */
    private void drawMark (Graphics g)
    {
        // This is reached only from plot after its null-model check.
        CoordPair mark = model.getMark();
        CoordSpace space = model.getCoordSpace();

        if (mark == null) {
            // no mark to draw
            return;
        }

        if (!space.contains(mark)) {
            // don't draw the mark if it's off-screen
            return;
        }

        String label = i18n.getString("Graph.toolTip", 
                new Double(mark.x), new Double(mark.y));
        int x = xCoordToPixel(mark.x);
        int y = yCoordToPixel(mark.y);

        g.setColor(markColor);
        // This is the center dot. The four diagonal ticks run from 2 to 8 pixels out, leaving a
        // gap around the point.
        g.drawLine(x, y, x, y);

        g.drawLine(x - 8, y - 8, x - 2, y - 2);
        g.drawLine(x - 8, y + 8, x - 2, y + 2);
        g.drawLine(x + 8, y - 8, x + 2, y - 2);
        g.drawLine(x + 8, y + 8, x + 2, y + 2);

        if (label != null) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Font f = g.getFont();
            FontMetrics fm = toolkit.getFontMetrics(f);
            Rectangle bounds = Compatibility.getStringBounds(fm, label, g);
            int width = bounds.width;
            int height = bounds.height;

            // Place the label away from the mark according to its quadrant
            switch (space.getQuadrant(mark)) {
            // Quadrants 0 and 1 put the label left of the mark, 2 and 3 to the right. Quadrants 0
            // and 2 put the baseline height + 10 below, 1 and 3 put it 10 above. Any other value
            // leaves the label at the mark.
            case 0:
                x -= width + 10;
                y += height + 10;
                break;

            case 1:
                x -= width + 10;
                y -= 10;
                break;

            case 2:
                x += 10;
                y += height + 10;
                break;

            case 3:
                x += 10;
                y -= 10;
                break;
            }

            g.drawString(label, x, y);
        }
    }


    /**
     * Handle mouse click on graph.
     * 
     * @param   e   causing mouse event
     */
    void graphMouseClicked (MouseEvent e)
    {
        // A model must be set here, as in the other mouse handlers.
        CoordSpace space = model.getCoordSpace();
        CoordPair coords = getCoordinates(e.getPoint());
        double xRange = space.getXRange();
        double yRange = space.getYRange();

        switch (clickAction) {
        case ClickZoomIn:
            {
                // The new space is half the old range on each axis, centered on the click. An X
                // range of 20 becomes 10.
                CoordSpace newSpace = new CoordSpace(
                        coords.x - (xRange / 4), coords.x + (xRange / 4),
                        coords.y - (yRange / 4), coords.y + (yRange / 4));

                model.setCoordSpace(newSpace);
            }
            break;

        case ClickZoomOut:
            {
                // The new space is double the old range, centered on the click. An X range of 20
                // becomes 40.
                CoordSpace newSpace = new CoordSpace(
                        coords.x - xRange, coords.x + xRange,
                        coords.y - yRange, coords.y + yRange);

                model.setCoordSpace(newSpace);
            }
            break;

        case ClickSetMark:
            // Button 1 sets the mark at the click. Any other button clears it.
            if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                model.setMark(coords);
            } else {
                model.setMark(null);
            }
            break;
        }
    }


    /**
     * Handle mouse motion event on graph.
     * 
     * @param   e   causing mouse event
     */
    void graphMouseMoved (MouseEvent e)
    {
        if (trace) {
            CoordPair coords = getCoordinates(e.getPoint());

            // With tracing off, the last tooltip text is left unchanged.
            setToolTipText(i18n.getString("Graph.toolTip", 
                    new Double(coords.x), new Double(coords.y)));
        }
    }


    /**
     * Handle press of mouse within graph.
     * 
     * @param   e   causing mouse event
     */
    void graphMousePressed (MouseEvent e)
    {
        if (dragAction != DragNone) {
            CoordSpace space = model.getCoordSpace();

            // The press point and the center are kept so that pan offsets are measured from the
            // press.
            dragPoint = e.getPoint();
            dragCenter = space.getCenter();
        }
    }


    /**
     * Handle release of mouse within graph.
     * 
     * @param   e   causing mouse event
     */
    void graphMouseReleased (MouseEvent e)
    {
        // Dragging is set only by graphMouseDragged, so a plain press and release does nothing
        // here.
        if (model.isDragging()) {
            switch (dragAction) {
            case DragZoom:
                // Zoom on area only if cursor moved
                if (Geometry.getDistance(dragPoint, e.getPoint()) > 3) {
                    CoordPair where = getCoordinates(e.getPoint());
                    CoordSpace space = new CoordSpace(
                            getCoordinates(dragPoint), where);

                    model.setCoordSpace(space);
                }
                break;

            case DragIntersect:
                // The rectangle is in component coordinates, and findIntersection subtracts the
                // insets.
                Rectangle rect = new Rectangle(dragPoint);
                CoordPair where;

                rect.add(e.getPoint());
                where = findIntersection(rect); 
                // A null result clears any existing mark.
                model.setMark(where);
                break;
            }

            model.setDragging(false);
            repaint();
        }

        // Reset dragging points
        dragPoint = null;
        dragCenter = null;
        dragSelect = null;
    }


    /**
     * Handle mouse drag.
     * 
     * @param   e   causing mouse event
     */
    void graphMouseDragged (MouseEvent e)
    {
        if (dragAction == DragNone) {
            return;
        }

        CoordSpace space = model.getCoordSpace();
        Point mouse = e.getPoint();
        // X is taken as start minus current because the view center moves opposite to the mouse. Y
        // is current minus start because pixel Y grows downward while coordinate Y grows upward.
        // Dragging 30 pixels right on a 300-wide image with X range 20 moves the center 2 units
        // left, so the curve follows the mouse.
        int deltaX = dragPoint.x - mouse.x;
        int deltaY = mouse.y - dragPoint.y;
        double xRange = space.getXRange();
        double yRange = space.getYRange();
        CoordPair center = new CoordPair();

        // This is set on every drag event and cleared on release.
        model.setDragging(true);

        switch (dragAction) {
        case DragZoom:
        case DragIntersect:
            // The selection is rebuilt from the press point each time and drawn by paintSelect.
            dragSelect = new Rectangle(dragPoint);
            dragSelect.add(mouse);
            repaint();
            break;

        case DragPan:
            // The offset is applied to the center saved at press time, not the current one. This
            // keeps repeated drag events from compounding the pan.
            center.x = dragCenter.x + ((xRange * deltaX) / imageWidth);
            center.y = dragCenter.y + ((yRange * deltaY) / imageHeight);

            CoordSpace newSpace = new CoordSpace(
                    center.x - xRange / 2, center.x + xRange / 2, 
                    center.y - yRange / 2, center.y + yRange / 2);
            model.setCoordSpace(newSpace);
            break;
        }
    }


    /**
     * Find the first intersection, which may be either an apparent
     * intersection or the intersection of a function with the X or Y-axis,
     * in the area of the defined rectangle.
     * 
     * @param   rect    rectangle of area to search
     * @return  first located intersection or <code>null</code> if no
     *          intersections found
     */
    private CoordPair findIntersection (Rectangle rect)
    {
        CoordPair intersection = null;
        CoordPair xIntercept = null;
        CoordPair yIntercept = null;
        CoordPair approximation = null;
        double approxError = 0;
        // The tolerance for an apparent intersection is the smaller of 1/1000 of the Y range and
        // IntersectionMargin. A Y range of 20 gives 0.02, which is capped to 0.001.
        double approxMargin = model.getCoordSpace().getYRange() / 1000;
        Border b = getBorder();
        int delta = 0;
        int minX = Geometry.getMinX(rect);
        int maxX = Geometry.getMaxX(rect);
        double[] prevY = null;
        double[] thisY = null;
        double prevX = Double.NaN;
        int n = 0;
        Function[] func = null;

        if (approxMargin > IntersectionMargin) {
            approxMargin = IntersectionMargin;
        }

        // Count the visible, defined functions
        for (int i = 0; i < model.getFunctionCount(); ++i)
            if (model.isFunctionVisible(i) &&
                (model.getFunction(i) != null)) {
                ++n;
            }

        // With no visible defined functions, nothing is searched, not even axis intercepts.
        if (n == 0) {
            return (null);
        }

        prevY = new double[n];
        thisY = new double[n];
        func = new Function[n];

        int f = 0;

        for (int i = 0; i < model.getFunctionCount(); ++i)
            if (model.isFunctionVisible(i) &&
                (model.getFunction(i) != null)) {
                func[f] = model.getFunction(i);
                // NaN seeds make the first column's getIntersection calls return null, since prevX
                // is also NaN then.
                thisY[f] = Double.NaN;
                prevY[f] = Double.NaN;
                ++f;
            }

        if (b != null) {
            Insets insets = b.getBorderInsets(this);

            // Only the top inset matters for Y. X is corrected directly on minX and maxX. The
            // bottom of the rectangle gives minY because pixel rows grow downward.
            delta = insets.top;
            minX -= insets.left;
            maxX -= insets.left;
        }

        int g = 0;

        double minY = yPixelToCoord(Geometry.getMaxY(rect) - delta);
        double maxY = yPixelToCoord(Geometry.getMinY(rect) - delta);
        double x;
        double y;

        // See if any functions intersect with the Y-axis at 0.
        // If so, we offer this as a fallback solution unless a better
        // solution (of higher priority) is found.
        if ((xPixelToCoord(minX) <= 0) && (xPixelToCoord(maxX) >= 0)) {
            for (f = 0; f < n; ++f) {
                // Only the first function whose value at x = 0 lies inside the box's Y range is
                // kept.
                y = func[f].setVariable("x", 0);

                if ((y <= maxY) && (y >= minY)) {
                    yIntercept = new CoordPair(0, y);
                    break;
                }
            }
        }

        // X-axis crossings are looked for only when the box spans y = 0.
        boolean checkX = (minY <= 0) && (maxY >= 0);

        // Search every pixel in the selection range for the intersection of
        // any of the functions
        for (int i = minX; i <= maxX; ++i) {
            x = xPixelToCoord(i);

            for (f = 0; f < n; ++f) {
                prevY[f] = thisY[f];
                thisY[f] = func[f].setVariable("x", x);

                if ((xIntercept == null) && checkX) {
                    if (thisY[f] == 0) {
                        xIntercept = new CoordPair(x, 0);
                    } else {
                        // See if a line from the previous pixel X to this X
                        // would intersect the X axis (never mind the slant
                        // of the curve)
                        xIntercept = getIntersection(prevX, x, 0, 0, 
                            prevY[f], thisY[f], minY, maxY);

                        // Reject an intersection where the function at that
                        // point lies outside the segment's range
                        if (xIntercept != null) {
                            double checkY = 
                                    func[f].setVariable("x", xIntercept.x);

                            // An axis crossing is checked with zero margin, while curve crossings
                            // below allow CurveMargin.
                            if (!between(checkY, prevY[f], thisY[f], 0)) {
                                xIntercept = null;
                            }
                        }
                    }
                }

                // Each function is paired only with earlier ones, so every pair is tested once per
                // column.
                for (g = 0; g < f; ++g) {
                    // See if a line from the previous pixel X to this X
                    // would intersect a curve
                    intersection = getIntersection(prevX, x, prevY[g], 
                        thisY[g], prevY[f], thisY[f], minY, maxY);

                    // Reject an intersection where either function at that
                    // point lies outside its segment's range
                    if (intersection != null) {
                        double checkY1 = 
                                func[f].setVariable("x", intersection.x);
                        double checkY2 = 
                                func[g].setVariable("x", intersection.x);

                        if (!between(checkY1, prevY[f], thisY[f],
                                CurveMargin)) {
                            intersection = null;
                        } else if (!between(checkY2, prevY[g], thisY[g],
                                CurveMargin)) {
                            intersection = null;
                        }
                    }

                    // Columns are scanned left to right, so the leftmost confirmed crossing is
                    // returned at once.
                    if (intersection != null) {
                        // true intersection
                        return (intersection);
                    }

                    int p1 = yCoordToPixel(thisY[f]);
                    int p2 = yCoordToPixel(thisY[g]);
                    double err = Math.abs(thisY[f] - thisY[g]);

                    // A near miss counts only when both curves fall on the same pixel row and
                    // differ by less than approxMargin. The smallest error found so far is kept.
                    if (p1 == p2) {
                        if (err < approxMargin) {
                            // Apparent intersections are offered to the
                            // user in case they are true intersections,
                            // since some intersections might be very
                            // fast-moving in the X direction and could be
                            // missed with the looping we use to find them
                            if ((thisY[f] >= minY) && (thisY[f] <= maxY)) {
                                // No better approximation picked up yet?
                                if ((approximation == null) ||
                                     (err < approxError)) {
                                    approximation = 
                                            new CoordPair(x, thisY[f]);
                                    approxError = err;
                                }
                            }
                        }
                    }
                }
            }

            prevX = x;
        }

        // The priority order is apparent intersection, then X intercept, then Y intercept. A true
        // intersection has already returned above.
        if (approximation != null) {
            return (approximation);
        } else if (xIntercept != null) {
            return (xIntercept);
        } else {
            return (yIntercept);
        }
    }


    /**
     * Determine if a value is between 2 others, with (optional) margin
     * on the value.
     * 
     * @param   value   test value
     * @param   from    first of the 2 reference values
     * @param   to      last of the 2 reference values
     * @param   margin  value margin
     * @return  true if test value is between "from" and "to"
     */
    private boolean between (double value, double from, double to, 
        double margin)
    {
        // A NaN bound makes both comparisons below false, so the result is then true. An infinite
        // value fails unless the matching bound is also infinite.
        if (Double.isNaN(value)) {
            return (false);
        }

        if (value < (Math.min(from, to) - margin)) {
            return (false);
        }

        if (value > (Math.max(from, to) + margin)) {
            return (false);
        }

        return (true);
    }


    /**
     * Get the X,Y coordinates of the intersection of 2 line segments 
     * sharing the same X range.  Returns null if no intersection occurs
     * within the visible Y range.
     * 
     * @param   x1      first X coordinate
     * @param   x2      last X coordinate
     * @param   l1y1    first line's first Y coordinate
     * @param   l1y2    first line's last Y coordinate
     * @param   l2y1    second line's first Y coordinate
     * @param   l2y2    second line's last Y coordinate
     * @param   minY    minimum visible Y value
     * @param   maxY    maximum visible Y value
     * @return  intersection coordinates or <code>null</code> if no 
     *          intersection occurred
     */
    private CoordPair getIntersection (double x1, double x2, double l1y1, 
        double l1y2, double l2y1, double l2y2, double minY, double maxY)
    {
        double x = Double.NaN;
        double y = Double.NaN;

        if (Double.isNaN(x1) || Double.isNaN(x2)) {
            return (null);
        }

        // The equal-endpoint cases are checked first and win, even if the lines also cross inside
        // the span. If the lines neither touch nor swap order, x and y stay NaN and null is
        // returned. For x from 0 to 1, with line 1 going 0 to 2 and line 2 going 1 to 1, the
        // slopes are 2 and 0, so x = 0.5 and y = 1.
        if (l1y1 == l2y1) {
            // lines start from same point
            x = x1;
            y = l1y1;
        } else if (l1y2 == l2y2) {
            // lines end in same point
            x = x2;
            y = l1y2;
        } else if ((l1y1 < l2y1) && (l1y2 > l2y2)) {
            // first line starts below the second and ends above it
            double dx = x2 - x1;
            double s1 = (l1y2 - l1y1) / dx;
            double s2 = (l2y2 - l2y1) / dx;
            double i1 = l1y1 - (s1 * x1);
            double i2 = l2y1 - (s2 * x1);

            x = (i2 - i1) / (s1 - s2);
            y = (s1 * x) + i1;
        } else if ((l1y1 > l2y1) && (l1y2 < l2y2)) {
            // first line starts above the second and ends below it
            double dx = x2 - x1;
            double s1 = (l1y2 - l1y1) / dx;
            double s2 = (l2y2 - l2y1) / dx;
            double i1 = l1y1 - (s1 * x1);
            double i2 = l2y1 - (s2 * x1);

            x = (i2 - i1) / (s1 - s2);
            y = (s1 * x) + i1;
        }

        if (Double.isNaN(y)) {
            return (null);
        }

        if ((y < minY) || (y > maxY)) {
            return (null);
        }

        return (new CoordPair(x, y));
    }


    /**
     * Convert a Y coordinate value to a pixel coordinate value.
     * 
     * @param   y   Y coordinate
     * @return  scaled Y coordinate equivalent
     */
    private int yCoordToPixel (double y)
    {
        CoordSpace space = model.getCoordSpace();
        double offset = y - space.getMinY();
        double pixelDouble = (imageHeight * offset) / space.getYRange();
        double MAXY = Short.MAX_VALUE;
        double MINY = Short.MIN_VALUE;

        // Clamp to the 16-bit range to avoid overflow when drawing
        int pixel = (int)Math.min(MAXY, Math.max(pixelDouble, MINY));

        // Pixel rows grow downward, so the offset is flipped. With minY -10, range 20 and height
        // 200, y = 5 gives offset 15, pixel 150 and row 50. minY maps to imageHeight, one past the
        // last row. The clamp applies before the flip, so results can reach past 0 or imageHeight.
        return (imageHeight - pixel);
    }


    /**
     * Convert an X coordinate value to a pixel coordinate value.
     * 
     * @param   x   X coordinate
     * @return  scaled X coordinate equivalent
     */
    private int xCoordToPixel (double x)
    {
        CoordSpace space = model.getCoordSpace();
        double offset = x - space.getMinX();
        // This is not clamped. A huge offset saturates at the int limits under Java's cast rules,
        // and the cast truncates toward zero. With minX -10, range 20 and width 300, x = 0 maps to
        // 150.
        int pixel = (int)((imageWidth * offset) / space.getXRange());

        return (pixel);
    }


    /**
     * Convert a pixel Y coordinate value to an actual coordinate value.
     * 
     * @param   pixel   pixel Y coordinate
     * @return  scaled Y pixel coordinate equivalent
     */
    private double yPixelToCoord (int pixel)
    {
        CoordSpace space = model.getCoordSpace();
        int h = imageHeight;

        // Inverse of yCoordToPixel: pixel 0 maps to maxY and pixel h maps to minY. With minY -10,
        // range 20 and height 200, pixel 50 gives 150 * 20 / 200 - 10 = 5.
        return (((h - pixel) * space.getYRange()) / h) + space.getMinY();
    }


    /**
     * Convert a pixel X coordinate value to an actual coordinate value.
     * 
     * @param   pixel   pixel X coordinate
     * @return  scaled X pixel coordinate equivalent
     */
    private double xPixelToCoord (int pixel)
    {
        CoordSpace space = model.getCoordSpace();

        // Inverse of xCoordToPixel: pixel 0 maps to minX and imageWidth maps to maxX.
        return ((pixel * space.getXRange()) / imageWidth) + space.getMinX();
    }


    /**
     * Return a pair of coordinate values, scaled from pixel-space, that match
     * the given pixel-coordinates in the graph component.
     * 
     * @param   p   pixel pair
     * @return  scaled X,Y coordinate equivalents
     */
    public CoordPair getCoordinates (Point p)
    {
        CoordPair coords = new CoordPair();
        int x = p.x;
        int y = p.y;

        // Compensate for any border(s)
        Border b = getBorder();

        if (b != null) {
            // Insets are removed so mouse points line up with image pixels.
            Insets i = b.getBorderInsets(this);

            x -= i.left;
            y -= i.top;
        }

        coords.x = xPixelToCoord(x);
        coords.y = yPixelToCoord(y);

        return (coords);
    }


    /**
     * Convert a coordinate value to a string form.
     * 
     * @param   v   value to convert
     * @return  String representation of value
     */
    public static String coordToString (double v)
    {
        // The result has four fixed decimals and at least one integer digit, with no grouping.
        // 3.14159 gives "3.1416" and 0.5 gives "0.5000".
        DecimalFormat fmt = new DecimalFormat("######0.0000");
        String str = fmt.format(v);

        return (str);
    }
}
