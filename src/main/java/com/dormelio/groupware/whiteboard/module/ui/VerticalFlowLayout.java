/*
 * Sizes and places a container's visible children in one column, reading them from the container
 * on every call rather than keeping per-component state. preferredLayoutSize and minimumLayoutSize
 * share one measuring pass that differs only in which child size it reads. layoutContainer always
 * uses preferred heights: it first totals them, then places each child from the top inset plus a
 * gap, moving down by each child's height plus vgap. Hidden children are skipped in every pass, so
 * they take neither space nor a gap.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components of a container out top to bottom, each at its preferred height,
 * with a gap between them; a column that does not fill its container stands at its top, middle or
 * bottom. Components take the container's width when filling horizontally, and the last one takes
 * the height left over when filling vertically.
 */
public class VerticalFlowLayout implements LayoutManager
{
    public static final int TOP = 0;
    public static final int MIDDLE = 1;
    public static final int BOTTOM = 2;

    private int alignment;
    private int hgap;
    private int vgap;
    private boolean hfill;
    private boolean vfill;

    public VerticalFlowLayout()
    {
        // Default: top-aligned, gaps of 5, full width, no vertical fill.
        this(TOP, 5, 5, true, false);
    }

    /**
     * @param alignment {@link #TOP}, {@link #MIDDLE} or {@link #BOTTOM}
     */
    public VerticalFlowLayout(int alignment)
    {
        this(alignment, 5, 5, true, false);
    }

    public VerticalFlowLayout(int alignment, int hgap, int vgap, boolean hfill, boolean vfill)
    {
        this.alignment = alignment;
        this.hgap = hgap;
        this.vgap = vgap;
        this.hfill = hfill;
        this.vfill = vfill;
    }

    public void setHgap(int hgap)
    {
        this.hgap = hgap;
    }

    public void setVgap(int vgap)
    {
        this.vgap = vgap;
    }

    /**
     * The layout keeps no record of added components, so both of these calls have nothing to do.
     */
    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        return layoutSize(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return layoutSize(parent, false);
    }

    /**
     * Example: visible children 50x20 and 80x30, both gaps 5, zero insets. The width is 80 + 2*5 =
     * 90 and the height is 20 + 30 + 5 + 2*5 = 65.
     */
    private Dimension layoutSize(Container parent, boolean preferred)
    {
        synchronized (parent.getTreeLock())
        {
            Dimension size = new Dimension(0, 0);
            int count = 0;
            for (int i = 0; i < parent.getComponentCount(); i++)
            {
                Component c = parent.getComponent(i);
                if (!c.isVisible())
                    continue;
                Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                size.width = Math.max(size.width, d.width);
                size.height += d.height;
                count++;
            }
            // Gaps go only between visible children, so zero or one child adds no inner gap.
            if (count > 1)
                size.height += (count - 1) * vgap;
            Insets insets = parent.getInsets();
            size.width += insets.left + insets.right + 2 * hgap;
            size.height += insets.top + insets.bottom + 2 * vgap;
            return size;
        }
    }

    public void layoutContainer(Container parent)
    {
        synchronized (parent.getTreeLock())
        {
            Insets insets = parent.getInsets();
            int width = parent.getWidth() - insets.left - insets.right - 2 * hgap;
            int height = parent.getHeight() - insets.top - insets.bottom - 2 * vgap;

            int used = 0;
            int last = -1;
            for (int i = 0; i < parent.getComponentCount(); i++)
            {
                Component c = parent.getComponent(i);
                if (!c.isVisible())
                    continue;
                // used is the column's preferred height including inner gaps, and last is the
                // index of the final visible child.
                used += (last >= 0 ? vgap : 0) + c.getPreferredSize().height;
                last = i;
            }

            int y = insets.top + vgap;
            if (!vfill)
            {
                // Any alignment other than MIDDLE or BOTTOM acts as TOP. A column taller than the
                // space gets offset 0, so it overflows at the bottom. With vfill the alignment is
                // ignored.
                if (alignment == MIDDLE)
                    y += Math.max(0, (height - used) / 2);
                else if (alignment == BOTTOM)
                    y += Math.max(0, height - used);
            }
            for (int i = 0; i < parent.getComponentCount(); i++)
            {
                Component c = parent.getComponent(i);
                if (!c.isVisible())
                    continue;
                Dimension d = c.getPreferredSize();
                int w = hfill ? width : Math.min(d.width, width);
                // The last child takes the leftover height but never less than its preferred
                // height. Example: height 100, used 55 and preferred 30 give 30 + 45 = 75.
                int h = (vfill && i == last) ? Math.max(d.height, height - used + d.height) : d.height;
                c.setBounds(insets.left + hgap, y, w, h);
                y += h + vgap;
            }
        }
    }
}
