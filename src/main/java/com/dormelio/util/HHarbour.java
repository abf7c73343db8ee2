/*
 * A panel that lays out its children left to right with zero gaps by default and sizes its own
 * height to the lowest child's bottom edge. Each add, remove, resize, move, hide or setVisible
 * call runs setHarbourSize. That method hides the panel, validates, measures, then pins the
 * minimum, maximum and preferred size and the actual size to the current width and the measured
 * height. The sizing flag stops the events fired during that work from starting it again, and
 * visible keeps the requested visibility apart from the temporary hide.
 */
package com.dormelio.util;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JPanel;

public class HHarbour extends JPanel
{
    FlowLayout flowLayout1 = new FlowLayout();
    private Dimension oldDimension = new Dimension(0,0);
    private boolean sizing = false;
    private boolean visible = false;

    public HHarbour()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            Debug.exception(this, "HHarbour", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        this.addContainerListener(new ContainerListener()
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
        this.addComponentListener(new ComponentListener()
        {
            public void componentMoved(ComponentEvent e)
            {
                this_componentMoved(e);
            }
            public void componentResized(ComponentEvent e)
            {
                this_componentResized(e);
            }
            public void componentHidden(ComponentEvent e)
            {
                this_componentHidden(e);
            }
            public void componentShown(ComponentEvent e)
            {
            }
        });
        // Starts at 1x1 so an empty panel takes almost no space until children are measured.
        this.setMinimumSize(new Dimension(1, 1));
        this.setPreferredSize(new Dimension(1, 1));
        this.setLayout(flowLayout1);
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

    private void setHarbourSize()
    {
        int maxBandHeight = 0;
        // The size and visibility changes below fire component events that lead back here, and
        // this guard makes those nested calls return at once.
        if (sizing)
            return;
        sizing = true;

        super.setVisible(false);
        this.validate();
        // For example, children with bounds (y=0, h=20) and (y=20, h=15) give maxBandHeight 35,
        // and an empty panel gives 0.
        for (int i=0; i<this.getComponentCount(); i++)
            maxBandHeight = Math.max(maxBandHeight,
                    ((Rectangle)this.getComponent(i).getBounds()).y +
                    ((Rectangle)this.getComponent(i).getBounds()).height);
        Dimension panelSize = new Dimension(
                ((Rectangle)this.getBounds()).width,
                maxBandHeight);
        // Sizes are pushed only on a change, so a repeat measurement fires no further resize.
        if (!oldDimension.equals(panelSize))
        {
            this.setMinimumSize(panelSize);
            this.setMaximumSize(panelSize);
            this.setPreferredSize(panelSize);
            this.setSize(panelSize);
        }
        oldDimension = panelSize;
        // Restores the requested visibility, which may have been changed by setVisible while
        // sizing was true.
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
        // During sizing only the field is updated, and the end of setHarbourSize applies it.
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
        // Unlike the listeners below there is no sizing check here, but setHarbourSize returns
        // early on its own.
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

    public void resizeHarbour(int width,int height)
    {
        if (!sizing)
        {
            // When the width or the height changes, zeroing oldDimension forces the computed size to
            // be reapplied even if it matches the previous one.
            if (width != this.getSize().width || height != this.getSize().height)
                oldDimension.width = 0;
            this.setSize(width,height);
            // The width set here is kept, but the height is replaced by the children's measured
            // height whenever the dimension is reapplied.
            setHarbourSize();
        }
    }
}
