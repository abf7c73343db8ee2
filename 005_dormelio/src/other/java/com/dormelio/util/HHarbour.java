/*
 * A left-aligned FlowLayout panel with no gaps that resizes itself. It keeps its current width and
 * takes the height of the lowest bottom edge among its children. Adding or removing a child, and
 * resizing or moving the panel itself, all lead to setHarbourSize. A sizing flag guards against
 * re-entry, because that method's own setSize and visibility changes fire these events again.
 */
package com.dormelio.util;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JPanel;

public class HHarbour extends JPanel
{

    FlowLayout flowLayout1 = new FlowLayout();
    /**
     * Last size applied by setHarbourSize, starting at 0x0; the size constraints are only set
     * again when a newly computed size differs from it.
     */
    private Dimension oldDimension = new Dimension(0, 0);
    /**
     * True only while setHarbourSize runs, so the listeners and setVisible skip the events that
     * the method itself causes.
     */
    private boolean sizing = false;
    /**
     * Visibility asked for by callers. It is kept apart from the component's own state because the
     * panel is hidden while it is being measured.
     */
    private boolean visible = false;

    public HHarbour()
    {
        try
        {
            jbInit();
        }
        catch(Exception ex)
        {
            Debug.exception(this, "HHarbour", ex, true);
        }
    }

    private void jbInit() throws Exception
    {
        addContainerListener(new ContainerAdapter()
        {
            public void componentAdded(ContainerEvent e)
            {
                this_componentAdded(e);
            }

            public void componentRemoved(ContainerEvent e)
            {
                this_componentRemoved(e);
            }
        });
        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                this_componentResized(e);
            }

            public void componentMoved(ComponentEvent e)
            {
                this_componentMoved(e);
            }
        });
        // One-pixel constraints apply until the first sizing pass sets the real size.
        setMinimumSize(new Dimension (1, 1));
        setPreferredSize(new Dimension (1, 1));
        setLayout(flowLayout1);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout1.setHgap(0);
        flowLayout1.setVgap(0);

        visible = super.isVisible();
    }

    public void setAlignment(int align)
    {
        flowLayout1.setAlignment(align);
    }

    public void setHgap(int hgap)
    {
        flowLayout1.setHgap(hgap);
    }

    public void setVgap(int vgap)
    {
        flowLayout1.setVgap(vgap);
    }

    // sizes the panel height to the bottom edge of its lowest component
    private void setHarbourSize()
    {
        int maxBandHeight = 0;

        if (sizing)
            return;

        sizing = true;
        // The panel is hidden while it validates and measures, then restored to the requested
        // visibility at the end.
        super.setVisible(false);
        validate();

        // For example, children at y=0 with height 20 and y=20 with height 15 give 35; a panel
        // with no children gets height 0.
        for (int i = 0; i < getComponentCount(); i++)
            maxBandHeight = Math.max(maxBandHeight,
                getComponent(i).getBounds().y +
                getComponent(i).getBounds().height);

        Dimension panelSize = new Dimension(getBounds().width, maxBandHeight);

        if (!oldDimension.equals(panelSize))
        {
            setMinimumSize(panelSize);
            setMaximumSize(panelSize);
            setPreferredSize(panelSize);
            setSize(panelSize);
        }

        oldDimension = panelSize;
        super.setVisible(visible);
        sizing = false;
    }

    public boolean getVisible()
    {
        return visible;
    }

    public void setVisible(boolean vis)
    {
        visible = vis;

        // While sizing, only the request is stored; the end of setHarbourSize applies it.
        if (!sizing)
        {
            super.setVisible(visible);
            setHarbourSize();
        }
    }

    void this_componentResized(ComponentEvent e)
    {
        if (!sizing)
            setHarbourSize();
    }

    void this_componentAdded(ContainerEvent e)
    {
        setHarbourSize();
    }

    void this_componentRemoved(ContainerEvent e)
    {
        setHarbourSize();
    }

    void this_componentHidden(ComponentEvent e)
    {
        if (!sizing)
           setHarbourSize();
    }

    void this_componentMoved(ComponentEvent e)
    {
        if (!sizing)
            setHarbourSize();
    }

    public void resizeHarbour(int width, int height)
    {
        if (!sizing)
        {
            // Clearing the stored width makes the next comparison fail, which forces the size
            // constraints to be reapplied. This happens when the width or the height changes.
            if (width != getSize().width || height != getSize().height)
                oldDimension.width = 0;

            setSize(width, height);
            setHarbourSize();
        }
    }
}
