package com.dormelio.gui;

import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JPanel;

/**
 * HHarbour is a container in which objects are docked side-by-side in a
 * horizontal strip.
 * <p/>
 * Whenever an object is added, removed or becomes hidden or visible, the height is
 * re-requested.  This harbour "host" may be all or part of the workable area in the
 * parent screen.
 * <p/>
 */

public class HHarbour extends JPanel {
    FlowLayout flowLayout1 = new FlowLayout();
    private Dimension oldDimension = new Dimension(0, 0);
    /**
     * Event recursion gatekeeper. Set to true if currently
     * resizing, and false otherwise.
     */
    private boolean sizing = false;
    /**
     * Desired visibility, kept apart from the real state, which setHarbourSize briefly turns off.
     */
    private boolean visible = false;

    public HHarbour() {
        try {
            jbInit();
        }
        catch (Exception ex) {
            Debug.exception(this, "HHarbour", ex, true);
        }
    }

    private void jbInit() throws Exception {
        this.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
                this_componentAdded(e);
            }

            public void componentRemoved(ContainerEvent e) {
                this_componentRemoved(e);
            }
        });
        this.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                this_componentResized(e);
            }

            public void componentHidden(ComponentEvent e) {
                this_componentHidden(e);
            }

            public void componentMoved(ComponentEvent e) {
                this_componentMoved(e);
            }
        });

        // Starts at 1x1 until the first sizing pass sets the real size.
        this.setMinimumSize(new Dimension(1, 1));
        this.setPreferredSize(new Dimension(1, 1));
        this.setLayout(flowLayout1);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout1.setHgap(0);
        flowLayout1.setVgap(0);

        visible = super.isVisible();
    }

    /**
     * Sets the alignment for objects in the Harbour. Accepted values are
     * java.awt.FlowLayout LEFT, CENTER, or RIGHT.
     *
     * @param align The align value for the items.
     */
    public void setAlignment(int align) {
        flowLayout1.setAlignment(align);
    }

    /**
     * Sets the horizontal gap between the objects in the harbour.
     *
     * @param hgap The horizontal gap value.
     */
    public void setHgap(int hgap) {
        flowLayout1.setHgap(hgap);
    }

    /**
     * Sets the vertical gap between the objects in the harbour.
     *
     * @param vgap The vertical gap value.
     */
    public void setVgap(int vgap) {
        flowLayout1.setVgap(vgap);
    }

    /**
     * Sets the height to the lowest component bottom and keeps the current width. With no
     * components the height is 0.
     */
    private void setHarbourSize() {
        if (sizing) {
            return;
        }

        // Set before the hide and setSize calls, whose hidden and resized events would otherwise
        // re-enter this method.
        sizing = true;

        super.setVisible(false);

        this.validate();

        // Wrapped rows are included. A row at y=0 with height 20 plus a wrapped row at y=20 with
        // height 15 gives 35.
        int maxBandHeight = 0;
        for (int i = 0; i < this.getComponentCount(); i++) {
            maxBandHeight =
                    Math.max(maxBandHeight,
                            this.getComponent(i).getBounds().y +
                                    this.getComponent(i).getBounds().height);
        }

        Dimension panelSize = new Dimension(this.getBounds().width, maxBandHeight);

        //Only change the size if something relevent has changed
        if (!oldDimension.equals(panelSize)) {
            this.setMinimumSize(panelSize);
            this.setMaximumSize(panelSize);
            this.setPreferredSize(panelSize);
            this.setSize(panelSize);
        }
        oldDimension = panelSize;

        // Restores the stored wish, not the state before the hide.
        super.setVisible(this.visible);

        sizing = false;
    }

    /**
     * Returns the visibility state of the Harbour panel.  This is the desired state of visibility --
     * the resulting height could be zero even if this state is true.
     *
     * @return if the panel component is visible.
     */
    public boolean getVisible() {
        return visible;
    }

    /**
     * Sets the visibility of the Harbour panel.  If the value is true, the
     * vertical height of the panel is at least the height of the tallest
     * component within.  If the value is false, the resulting height is guaranteed to be zero.
     *
     * @param vis The visibility value.
     */
    public void setVisible(boolean vis) {
        this.visible = vis;
        // While a sizing pass runs, only the flag is stored. The pass applies it when it ends.
        if (!sizing) {
            super.setVisible(this.visible);
            this.setHarbourSize();
        }
    }

    void this_componentResized(ComponentEvent e) {
        if (!sizing) {
            this.setHarbourSize();
        }
    }

    /**
     * No sizing check here. setHarbourSize itself ignores calls made during a pass.
     */
    void this_componentAdded(ContainerEvent e) {
        this.setHarbourSize();
    }

    void this_componentRemoved(ContainerEvent e) {
        this.setHarbourSize();
    }

    void this_componentHidden(ComponentEvent e) {
        if (!sizing) {
            this.setHarbourSize();
        }
    }

    void this_componentMoved(ComponentEvent e) {
        if (!sizing) {
            this.setHarbourSize();
        }
    }

    /**
     * Resizes the harbour panel to the specified <b>width</b> and <b>height</b>
     * and then recalculates the harbour size.
     *
     * @param width  The desired new width for the panel.
     * @param height The desired new height for the panel.
     */
    public void resizeHarbour(int width, int height) {
        if (sizing) {
            return;
        }
        // Zeroing the width makes the next pass apply its sizes even if the result matches the
        // last one. This happens when the width or the height changes.
        if (width != this.getSize().width ||
                height != this.getSize().height) {
            this.oldDimension.width = 0;
        }
        this.setSize(width, height);
        this.setHarbourSize();
    }
}
