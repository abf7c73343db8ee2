package com.dormelio.gui.component;

import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JPanel;

/**
 * HHarbour provides a horizonal layout mechanism where the height of the
 * {@link HHarbour} container resizes as components are added and
 * removed.  <p/>
 *
 * NOTE!  The HHarbour container offers no feedback of its size change events to
 * any enclosing container.  This allows parent containers to obtain valid
 * {@link #getSize} data as a result of a component addition or removal.
 *
 */
public class HHarbour extends JPanel {
    FlowLayout flowLayout1 = new FlowLayout();
    private Dimension oldDimension = new Dimension(0, 0);
    /**
     * Reentrancy guard. setHarbourSize changes size and visibility, which fire the listeners that
     * call it again.
     */
    private boolean sizing = false;
    /**
     * The visibility requested by callers. The real visibility is forced off during sizing and
     * then restored from this field.
     */
    private boolean visible = false;


    public HHarbour() {
        try {
            jbInit();
        } catch (Exception ex) {
            LogSupport.exception(this, "HHarbour", ex, true);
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


            public void componentMoved(ComponentEvent e) {
                this_componentMoved(e);
            }
        });
        setMinimumSize(new Dimension(1, 1));
        setPreferredSize(new Dimension(1, 1));
        setLayout(flowLayout1);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout1.setHgap(0);
        flowLayout1.setVgap(0);
        visible = super.isVisible();
    }

    /**
     * Sets the flow layout's alignment value
     * 
     * @param align one of CENTER, LEFT, RIGHT
     */
    public void setAlignment(int align) {
        flowLayout1.setAlignment(align);
    }

    /**
     * Sets the horizontal layout gap
     * 
     * @param hgap
     */
    public void setHgap(int hgap) {
        flowLayout1.setHgap(hgap);
    }

    /**
     * Sets the vertical layout gap
     * 
     * @param vgap
     */
    public void setVgap(int vgap) {
        flowLayout1.setVgap(vgap);
    }

    private void setHarbourSize() {
        int maxBandHeight = 0;

        // A nested call made while sizing is ignored.
        if (sizing) {
            return;
        }

        sizing = true;
        // The panel is hidden while measuring and restored to the requested visibility at the end.
        // setVisible calls made in between only record the request.
        super.setVisible(false);

        // Lays out the children so their bounds are current before measuring.
        validate();

        for (int i = 0; i < getComponentCount(); i++) {
            // The height is the lowest child bottom edge. A child at y 0 with height 20 and one at
            // y 20 with height 30 give 50.
            maxBandHeight = Math.max(
                maxBandHeight,
                getComponent(i).getBounds().y + getComponent(i).getBounds().height);
        }

        // The current width is kept, and only the height comes from the children.
        Dimension panelSize = new Dimension(getBounds().width, maxBandHeight);

        // The size setters are skipped when the size is unchanged, which avoids extra layout
        // passes.
        if (!oldDimension.equals(panelSize)) {
            setMinimumSize(panelSize);
            setMaximumSize(panelSize);
            setPreferredSize(panelSize);
            setSize(panelSize);
        }

        oldDimension = panelSize;
        super.setVisible(visible);
        sizing = false;
    }

    /**
     * Gets the overall visibility used by the automatic sizing routines
     * 
     * @return overall visibility
     */
    public boolean getVisible() {
        return (visible);
    }


    /**
     * Sets the desired visibility and recalculates the harbour size to fit
     * the contained components.
     * 
     * @param vis desired visibility
     */
    public void setVisible(boolean vis) {
        visible = vis;

        // During sizing, only the request is stored. The restore at the end of setHarbourSize
        // applies it.
        if (!sizing) {
            super.setVisible(visible);
            setHarbourSize();
        }
    }

    void this_componentResized(ComponentEvent e) {
        if (!sizing) {
            setHarbourSize();
        }
    }

    void this_componentAdded(ContainerEvent e) {
        setHarbourSize();
    }

    void this_componentRemoved(ContainerEvent e) {
        setHarbourSize();
    }

    void this_componentHidden(ComponentEvent e) {
        if (!sizing) {
            setHarbourSize();
        }
    }


    void this_componentMoved(ComponentEvent e) {
        if (!sizing) {
            setHarbourSize();
        }
    }

    /**
     * Sets the desired component dimensions and recalculates the harbour
     * size.
     * 
     * @param width
     * @param height
     */
    public void resizeHarbour(int width, int height) {
        if (!sizing) {
            // When either dimension differs, clearing the stored width forces the size setters
            // to run in setHarbourSize.
            if (width != this.getSize().width || height != this.getSize().height) {
                oldDimension.width = 0;
            }

            // setHarbourSize then replaces the height with the height the children need.
            this.setSize(width, height);

            setHarbourSize();
        }
    }
}
