/*
 * Computes desktop bounds for a set of components and applies them: columns are registered first,
 * then interaction panes bound to column ranges and content panes, and execute() runs the whole
 * layout. sizeColumns fixes every column's x, width, y and height from the desktop rectangle;
 * placeInteractionPanes then stacks panes down their columns in registration order using each
 * column's nexty cursor. placeContentPanes subtracts the interaction panes from the desktop via
 * excludeArea and gives each content pane a copy of the largest free rectangle. place() applies
 * the rectangles to the components and also adjusts the stored rectangles in place. When the
 * content area is hidden, translateCoordinates shifts everything so that the union of the
 * interaction panes starts at the origin, and records the shift for getTranslation().
 */
package com.dormelio.vclass.client.layout;

import com.dormelio.gui.component.LabeledBorder;
import com.dormelio.platform.Platform;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

/**
 * VClassLayout calculates the layout for a collection of components
 * given a desktop rectangle. Components are arranged as interaction panes
 * in columns, and content panes fill the largest remaining free area.
 */
public class VClassLayout
{
    /**
     * A column extent given either as a fixed pixel size or as a weight; the sign of the
     * constructor argument is kept only as the anchor, so -200 means 200 pixels growing from the
     * right or bottom edge.
     */
    private static class SizeSpec
    {
        private static final byte POSITIVE_GROWTH = 1;
        private static final byte NEGATIVE_GROWTH = -1;
        /**
         * Only one of weight or size is set by a constructor; the other stays 0, which is how
         * sizeColumns tells a weighted extent from a fixed one.
         */
        public float weight = 0.0f;
        public int size = 0;
        public byte anchor = POSITIVE_GROWTH;

        public SizeSpec(float w)
        {
            weight = (float) Math.abs(w);
            if (w < 0) anchor = NEGATIVE_GROWTH;
            else anchor = POSITIVE_GROWTH;
        }

        public SizeSpec(int s)
        {
            size = Math.abs(s);
            if (s < 0) anchor = NEGATIVE_GROWTH;
            else anchor = POSITIVE_GROWTH;
        }

        public String toString()
        {
            return getClass().getName() +
                "#" + hashCode() +
                " size=" + size +
                " wt=" + weight +
                " anchor=" + ((anchor == POSITIVE_GROWTH) ? "+" : "-");
        }
    }

    /**
     * Per-column layout state: the two specs come from addColumn, the alloc totals from the
     * interaction panes, and x, y, width, height and nexty are recomputed on every execute().
     */
    private static class Column
    {
        SizeSpec vertical = null;
        SizeSpec horizontal = null;
        boolean interaction = false;
        /**
         * Sum of the weights of all weighted panes spanning this column; it is the divisor when
         * the column's free height is shared.
         */
        float allocWeight = 0.0f;
        /**
         * Sum of the fixed heights of the panes spanning this column; weighted panes share only
         * what is left of the column height after this.
         */
        int allocHeight = 0;
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        /**
         * Stacking cursor: the y at which the next pane in this column starts. sizeColumns resets
         * it to y, and each placed pane advances it.
         */
        int nexty = 0;

        public Column(float hWt, float vWt)
        {
            horizontal = new SizeSpec(hWt);
            vertical = new SizeSpec(vWt);
        }

        public Column(float hWt, int vSz)
        {
            horizontal = new SizeSpec(hWt);
            vertical = new SizeSpec(vSz);
        }

        public Column(int hSz, float vWt)
        {
            horizontal = new SizeSpec(hSz);
            vertical = new SizeSpec(vWt);
        }

        public Column(int hSz, int vSz)
        {
            horizontal = new SizeSpec(hSz);
            vertical = new SizeSpec(vSz);
        }

        public String toString()
        {
            return getClass().getName() +
                "#" + hashCode() +
                " h=[" + horizontal + "]" +
                " v=[" + vertical + "]";
        }
    }

    /**
     * One registered component: an interaction pane spanning columns fromCol..toCol with a fixed
     * height or a weight, or a content pane (content=true). The computed bounds are kept in loc.
     */
    private static class Constraint
    {
        Component comp = null;
        int fromCol = 0;
        int toCol = 0;
        int height = 0;
        float weight = 0.0f;
        boolean content = false;
        /**
         * Null until execute() runs; place() later edits this same rectangle (origin offset,
         * offscreen move), so it holds the final applied bounds.
         */
        Rectangle loc = null;

        public Constraint(Component cmp, int from, int to, int ht)
        {
            comp = cmp;
            fromCol = from;
            toCol = to;
            height = ht;
        }

        public Constraint(Component cmp, int from, int to, float wt)
        {
            comp = cmp;
            fromCol = from;
            toCol = to;
            weight = wt;
        }

        public Constraint(Component cmp)
        {
            comp = cmp;
            content = true;
        }
    }

    /**
     * Columns in the order they were added; the list index is the column number that the
     * addInteractionPane methods expect.
     */
    private ArrayList columns = new ArrayList();
    /**
     * Registration order matters: panes stack down a column in this order, and if the last entry
     * is an interaction pane it absorbs the column's remaining height.
     */
    private ArrayList constraints = new ArrayList();
    /**
     * Component-to-constraint lookup used only by replaceComponent; registering the same component
     * twice replaces the map entry, but both entries stay in the constraints list.
     */
    private HashMap components = new HashMap();
    /**
     * hWeight sums the weights of weighted columns and hSize sums the widths of fixed columns;
     * sizeColumns divides the width left over after hSize in proportion to hWeight.
     */
    private float hWeight = 0.0f;
    private int hSize = 0;
    private int toolOrientation = SwingConstants.HORIZONTAL;
    private boolean hideContentArea = false;
    private boolean moveable = true;
    private int xTranslate = 0;
    private int yTranslate = 0;
    private Rectangle contentArea = null;

    public String toString()
    {
        return getClass().getName() +
            "#" + hashCode() +
            " cols=" + columns +
            " hWt=" + hWeight +
            " hSize=" + hSize +
            " orient=" + (toolOrientation == SwingConstants.HORIZONTAL ? "H" : "V") +
            " hideContent=" + hideContentArea +
            " moveable=" + moveable +
            " dx=" + xTranslate +
            " dy=" + yTranslate +
            " contentArea=" + contentArea;
    }

    /**
     * Each addColumn overload adds to exactly one of hWeight or hSize, depending on whether its
     * horizontal argument is a weight or a width.
     */
    public void addColumn(float hWt, float vWt)
    {
        Column c = new Column(hWt, vWt);
        hWeight += c.horizontal.weight;
        columns.add(c);
    }

    public void addColumn(int width, float vWt)
    {
        Column c = new Column(width, vWt);
        hSize += c.horizontal.size;
        columns.add(c);
    }

    public void addColumn(float hWt, int vSz)
    {
        Column c = new Column(hWt, vSz);
        hWeight += c.horizontal.weight;
        columns.add(c);
    }

    public void addColumn(int width, int height)
    {
        Column c = new Column(width, height);
        hSize += c.horizontal.size;
        columns.add(c);
    }

    public void setToolBarOrientation(int orient)
    {
        toolOrientation = orient;
    }

    public int getToolBarOrientation()
    {
        return toolOrientation;
    }

    public void setMoveable(boolean mv)
    {
        moveable = mv;
    }

    public boolean isMoveable()
    {
        return moveable;
    }

    public void setHideContentArea(boolean hide)
    {
        hideContentArea = hide;
    }

    public boolean getHideContentArea()
    {
        return hideContentArea;
    }

    /**
     * Uses the component's preferred height as a fixed height; when Platform.getLAF() returns 503,
     * the height is reduced by 4 pixels first.
     */
    public void addInteractionPane(Component c, int firstCol, int lastCol)
    {
        int h = c.getPreferredSize().height;
        if (Platform.getLAF() == 503) h -= 4;
        addInteractionPane(c, firstCol, lastCol, h);
    }

    /**
     * Spanned column indices must already exist, or ArrayList.get throws. The weight is added to
     * every spanned column, so a pane spanning two columns counts in both columns' shares.
     */
    public void addInteractionPane(Component c, int firstCol, int lastCol, float weight)
    {
        Constraint constraint = new Constraint(c, firstCol, lastCol, weight);
        for (int i = firstCol; i <= lastCol; i++)
        {
            Column col = (Column) columns.get(i);
            col.allocWeight += weight;
            col.interaction = true;
        }
        constraints.add(constraint);
        components.put(c, constraint);
    }

    public void addInteractionPane(Component c, int firstCol, int lastCol, int height)
    {
        Constraint constraint = new Constraint(c, firstCol, lastCol, height);
        for (int i = firstCol; i <= lastCol; i++)
        {
            Column col = (Column) columns.get(i);
            col.allocHeight += height;
            col.interaction = true;
        }
        constraints.add(constraint);
        components.put(c, constraint);
    }

    public void addContentPane(Component c)
    {
        Constraint constraint = new Constraint(c);
        constraints.add(constraint);
        components.put(c, constraint);
    }

    /**
     * Moves an existing constraint to a new component while keeping its position and size rules;
     * if the old component was never registered, nothing happens.
     */
    public void replaceComponent(Component from, Component to)
    {
        Constraint constraint = (Constraint) components.remove(from);
        if (constraint != null)
        {
            constraint.comp = to;
            components.put(to, constraint);
        }
    }

    /**
     * Perform the layout operation and return the resulting region.
     * If hideContentArea is <code>false</code>, the given rectangle is
     * returned. Otherwise the component coordinates are translated so the
     * interaction panes start at the origin, and the union of the
     * interaction panes (offset by the translation) is returned.
     *
     * @param origin offset added to the bounds of Dialog and Frame components.
     * @param rect the rectangle describing the whole desktop area into
     *             which all of the interior components are being arranged.
     * @param offset extra offset applied to components lying left of or
     *               above the interaction region when translating.
     * @return the region described above.
     */
    public Rectangle execute(Point origin, Rectangle rect, Point offset)
    {
        Rectangle r = rect;
        if (VClassFlags.LAYOUT.show())
        {
            LogSupport.message(this, "execute",
                "Perform layout - origin = " + origin +
                ", region=" + rect);
        }
        // Resetting the translation first means getTranslation() reports 0,0 after a run in which
        // no translation was applied.
        xTranslate = 0;
        yTranslate = 0;
        // The order is required: panes need the column geometry, and the content search needs
        // every interaction pane's loc.
        sizeColumns(rect);
        placeInteractionPanes(origin, rect);
        contentArea = placeContentPanes(origin, rect);
        if (hideContentArea)
        {
            if (VClassFlags.LAYOUT.show())
            {
                LogSupport.message(this, "execute",
                    "Translating coordinates: offset=" + offset +
                    ", origin=" + origin);
            }
            translateCoordinates(origin, offset);
            // The interaction region is now at the shifted position; adding the shift back gives
            // its bounds in the original desktop coordinates.
            r = getInteractionRegion();
            if (r != null)
            {
                r.x += xTranslate;
                r.y += yTranslate;
            }
            // Moves the content area into the same shifted coordinates as the components.
            contentArea.x -= xTranslate;
            contentArea.y -= yTranslate;
        }
        if (VClassFlags.LAYOUT.show())
        {
            LogSupport.message(this, "execute", "Returned region = " + r);
        }
        return r;
    }

    public Point getTranslation()
    {
        return new Point(xTranslate, yTranslate);
    }

    /**
     * Returns a copy so callers cannot change the stored area; it must not be called before
     * execute(), because contentArea is still null then.
     */
    public Rectangle getContentArea()
    {
        return new Rectangle(contentArea);
    }

    /**
     * Shifts every component so that the top-left of the interaction union becomes 0,0. Example:
     * union at (200,50) with offset (5,0): an interaction pane at (200,50) moves to (0,0), and a
     * content pane at (0,0) lies left of and above the union, so it moves to (-205,-50).
     */
    private void translateCoordinates(Point origin, Point offset)
    {
        Rectangle visible = getInteractionRegion();
        if (visible == null)
        {
            return;
        }

        int dx = visible.x;
        int dy = visible.y;
        xTranslate = dx;
        yTranslate = dy;
        if (VClassFlags.LAYOUT.show())
        {
            LogSupport.message(this, "translateCoordinates",
                "Translating by " + dx + ", " + dy);
        }
        if (dx == 0 && dy == 0)
            return;
        for (Iterator i = constraints.iterator(); i.hasNext();)
        {
            Constraint constraint = (Constraint) i.next();
            // place() already added origin to Dialog and Frame bounds, so it is removed here
            // before the shift, and place() below adds it again.
            if (constraint.comp instanceof Dialog || constraint.comp instanceof Frame)
                constraint.loc.translate(-origin.x, -origin.y);
            if (constraint.loc.x < dx)
                constraint.loc.x -= dx + offset.x;
            else
                constraint.loc.x -= dx;
            if (constraint.loc.y < dy)
                constraint.loc.y -= dy + offset.y;
            else
                constraint.loc.y -= dy;
            if (VClassFlags.LAYOUT.show())
            {
                LogSupport.message(this, "translateCoordinates",
                    "Placing at " + constraint.loc);
            }
            // For dialogs the shift by dx, dy is undone, so only the offset adjustment for
            // rectangles left of or above the union remains before place() is called.
            if (constraint.comp instanceof Dialog)
            {
                Rectangle rect = constraint.loc;
                rect.translate(dx, dy);
                place(origin, constraint.comp, rect);
            }
            else
            {
                place(origin, constraint.comp, constraint.loc);
            }
        }
    }

    /**
     * Packs positively anchored columns left to right from rect.x and negatively anchored ones
     * right to left from the right edge. Example: width 1000, one fixed 200 column, weights 1 and
     * 3: the remaining 800 gives widths 200 and 600. When fixed widths use up the whole width,
     * each weighted column gets 30.
     */
    private void sizeColumns(Rectangle rect)
    {
        int x = rect.x;
        int w = rect.width;
        int xr = x + w;
        for (Iterator i = columns.iterator(); i.hasNext();)
        {
            Column column = (Column) i.next();
            if (column.horizontal.size > 0)
            {
                column.width = column.horizontal.size;
            }
            else if (column.horizontal.weight > 0.0)
            {
                if (hSize >= w)
                {
                    column.width = 30;
                }
                else
                {
                    column.width = (int) (((float) (w - hSize) * column.horizontal.weight / hWeight));
                }
            }
            else
            {
                column.width = 0;
            }
            if (column.horizontal.anchor == SizeSpec.POSITIVE_GROWTH)
            {
                column.x = x;
                x += column.width;
            }
            else
            {
                column.x = xr - column.width;
                xr -= column.width;
            }
            if (column.vertical.size > 0)
            {
                column.height = column.vertical.size;
            }
            else
            {
                // A vertical weight is a fraction of the desktop height and is not normalized, so
                // with a height of 600, a weight of 0.5 gives 300.
                column.height = (int) (rect.height * column.vertical.weight);
            }
            if (column.vertical.anchor == SizeSpec.POSITIVE_GROWTH)
            {
                column.y = rect.y;
            }
            else
            {
                column.y = rect.y + rect.height - column.height;
            }
            column.nexty = column.y;
        }
    }

    /**
     * Stacks each interaction pane at its first column's nexty. Example: column height 600, one
     * fixed pane of 100, two panes of weight 1 (allocWeight 2): each weighted pane gets
     * (600-100)*1/2 = 250. If the fixed heights exceed the column, each weighted pane falls back
     * to 25.
     */
    public void placeInteractionPanes(Point origin, Rectangle desk)
    {
        for (Iterator i = constraints.iterator(); i.hasNext();)
        {
            Constraint constraint = (Constraint) i.next();
            if (!constraint.content)
            {
                int x = 0;
                int y = 0;
                int w = 0;
                int h = 0;
                int ch = 0;

                Column column = (Column) columns.get(constraint.fromCol);
                x = column.x;
                y = column.nexty;
                if (column.vertical.size > 0)
                {
                    ch = column.vertical.size;
                }
                else
                {
                    // Recomputed in the same way as column.height in sizeColumns.
                    ch = (int) (desk.height * column.vertical.weight);
                }
                if (constraint.height > 0)
                {
                    h = constraint.height;
                }
                else if (constraint.weight > 0.0)
                {
                    if (column.allocHeight > ch)
                    {
                        h = 25;
                    }
                    else
                    {
                        h = (int) (((float) (ch - column.allocHeight) * constraint.weight / column.allocWeight));
                    }
                }
                else
                {
                    h = 0;
                }

                // This applies only when this pane is the final entry in the whole constraints
                // list; h is then stretched or shrunk so the pane ends exactly at the bottom of
                // its first column.
                if (!i.hasNext())
                {
                    // last constraint -- alloc the remaining column height
                    if (y + h != column.y + ch)
                        h = column.y + ch - y;
                }
                // Every spanned column's cursor is moved below this pane, and the width is the sum
                // of the spanned columns' widths, starting at the first column's x.
                for (int c = constraint.fromCol; c <= constraint.toCol; c++)
                {
                    column = (Column) columns.get(c);
                    column.nexty = y + h;
                    w += column.width;
                }
                constraint.loc = new Rectangle(x, y, w, h);
                // translate if not 0,0 origin
                place(origin, constraint.comp, constraint.loc);
            }
        }
    }

    /**
     * Begins with the whole desktop as one free rectangle, cuts out each interaction pane, and
     * picks the free piece with the largest area; on equal areas the earlier piece is kept.
     */
    private Rectangle placeContentPanes(Point origin, Rectangle desk)
    {
        LinkedList rects = new LinkedList();
        int w = desk.width;
        int h = desk.height;
        rects.add(desk);

        for (Iterator i = constraints.iterator(); i.hasNext();)
        {
            Constraint constraint = (Constraint) i.next();
            if (!constraint.content)
            {
                rects = excludeArea(rects, constraint.loc);
            }
        }

        Rectangle largest = null;
        long area = 0;
        for (Iterator i = rects.iterator(); i.hasNext();)
        {
            Rectangle nrect = (Rectangle) i.next();
            if (largest == null)
            {
                largest = nrect;
                area = largest.height * largest.width;
            }
            else
            {
                long narea = nrect.height * nrect.width;
                if (narea > area)
                {
                    largest = nrect;
                    area = narea;
                }
            }
        }
        if (largest == null)
        {
            // When the interaction panes cover the whole desktop, content panes get a 100-wide
            // strip placed just left of the desktop.
            largest = new Rectangle(-100, 0, 100, desk.height);
        }
        for (Iterator i = constraints.iterator(); i.hasNext();)
        {
            Constraint constraint = (Constraint) i.next();
            if (constraint.content)
            {
                constraint.loc = new Rectangle(largest);
                place(origin, constraint.comp, constraint.loc);
            }
        }
        return largest;
    }

    /**
     * Applies bounds to a component. A zero width or height means hidden: the component keeps its
     * current size, is moved to -10000,-10000, and internal frames are flagged with the desktop
     * position override property, which is cleared again when they get a real size.
     */
    private void place(Point origin, Component comp, Rectangle bounds)
    {
        if (comp == null) return;

        if (bounds.width == 0 || bounds.height == 0)
        {
            // make offscreen
            bounds.x = -10000;
            bounds.y = -10000;
            bounds.width = comp.getWidth();
            bounds.height = comp.getHeight();
            if (comp instanceof JInternalFrame)
            {
                JInternalFrame iFrm = (JInternalFrame) comp;
                iFrm.putClientProperty("com.dormelio.desktopPositionOverride", Boolean.TRUE);
            }
        }
        else
        {
            if (comp instanceof JInternalFrame)
            {
                JInternalFrame iFrm = (JInternalFrame) comp;
                iFrm.putClientProperty("com.dormelio.desktopPositionOverride", null);
            }
        }

        String nm = null;
        if (comp instanceof JInternalFrame)
        {
            JInternalFrame iFrm = (JInternalFrame) comp;
            try
            {
                // An internal frame that is maximized or iconified would not show the given
                // bounds, so both states are cleared first; a vetoed change is ignored.
                iFrm.setMaximum(false);
            } catch (PropertyVetoException ex)
            {
                // ignore
            }
            try
            {
                iFrm.setIcon(false);
            } catch (PropertyVetoException ex)
            {
                // ignore
            }
            nm = iFrm.getTitle();
        }
        else if (comp instanceof Dialog)
        {
            // Dialogs and Frames are top-level windows, so the client origin is added to their
            // bounds.
            bounds.x += origin.x;
            bounds.y += origin.y;
            nm = ((Dialog) comp).getTitle();
        }
        else if (comp instanceof Frame)
        {   // add offset to accommodate client origin offset
            bounds.x += origin.x;
            bounds.y += origin.y;
            nm = ((Frame) comp).getTitle();
        }
        else if (comp instanceof JComponent)
        {
            // For logging only: components without a title are named by their border's title, or
            // by their identity hash.
            nm = findBorderTitle(((JComponent) comp).getBorder());
            if (nm == null)
                nm = "unknown(" + System.identityHashCode(comp) + ")";
        }
        else
        {
            nm = "unknown(" + System.identityHashCode(comp) + ")";
        }
        if (VClassFlags.LAYOUT.show())
        {
            LogSupport.message("  Placing component '" + nm + "' at " + bounds);
        }
        comp.setBounds(bounds);
        comp.validate();
    }

    /**
     * Recursive title search: for a compound border, the inside border is checked before the
     * outside one; a null or untitled border yields null.
     */
    private static String findBorderTitle(Border b)
    {
        if (b instanceof LabeledBorder)
        {
            return ((LabeledBorder) b).getTitle();
        }
        else if (b instanceof TitledBorder)
        {
            return ((TitledBorder) b).getTitle();
        }
        else if (b instanceof CompoundBorder)
        {
            CompoundBorder cb = (CompoundBorder) b;
            String title = findBorderTitle(cb.getInsideBorder());
            if (title != null)
                return title;
            return findBorderTitle(cb.getOutsideBorder());
        }

        return null;
    }

    /**
     * Replaces each free rectangle that rect touches with up to four strips: the full-width parts
     * above and below rect, and the full-height parts left and right of it, so the strips may
     * overlap at the corners. Example: free (0,0,1000,600) minus (0,0,200,600) leaves only the
     * right strip (200,0,800,600).
     */
    private LinkedList excludeArea(LinkedList list, Rectangle rect)
    {
        LinkedList append = null;
        for (Iterator i = list.iterator(); i.hasNext();)
        {
            Rectangle avail = (Rectangle) i.next();

            if (avail.intersects(rect))
            {
                int top, left, bottom, right;
                top = rect.y - avail.y;
                left = rect.x - avail.x;
                bottom = (avail.y + avail.height) - (rect.y + rect.height);
                right = (avail.x + avail.width) - (rect.x + rect.width);
                i.remove();
                // New strips are collected separately and appended after the loop, so the list is
                // not changed structurally while it is being iterated, except through
                // Iterator.remove.
                if (append == null) append = new LinkedList();
                if (top > 0)
                {
                    Rectangle temp = new Rectangle(avail.x, avail.y, avail.width, top);
                    append.add(temp);
                }
                if (bottom > 0)
                {
                    Rectangle temp = new Rectangle(avail.x, rect.y + rect.height, avail.width, bottom);
                    append.add(temp);
                }
                if (left > 0)
                {
                    Rectangle temp = new Rectangle(avail.x, avail.y, rect.x - avail.x, avail.height);
                    append.add(temp);
                }
                if (right > 0)
                {
                    Rectangle temp = new Rectangle(rect.x + rect.width, avail.y, right, avail.height);
                    append.add(temp);
                }
            }
        }
        if (append != null)
        {
            list.addAll(append);
        }
        return list;
    }

    /**
     * Returns the union of all interaction pane locs, or null if there are none. With a single
     * pane, the result is that pane's own loc object rather than a copy.
     */
    private Rectangle getInteractionRegion()
    {
        Rectangle rect = null;
        for (Iterator i = constraints.iterator(); i.hasNext();)
        {
            Constraint constraint = (Constraint) i.next();
            if (!constraint.content)
            {
                if (rect == null)
                {
                    rect = constraint.loc;
                }
                else
                {
                    rect = rect.union(constraint.loc);
                }
            }
        }
        return rect;
    }
}
