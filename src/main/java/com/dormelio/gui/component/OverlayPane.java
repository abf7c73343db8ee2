/*
 * Panel whose only child is a JLayeredPane filling it, with every add call redirected into that
 * pane so children are stacked on top of each other by OverlayLayout. New components go into the
 * default layer, where index 0 is the front. The outer panel's layout is locked once it has been
 * constructed.
 */
package com.dormelio.gui.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

public class OverlayPane
    extends JPanel
{

    /*---- Class constants ---------------------------------------------------------------*/

    private static final Object LAYER = JLayeredPane.DEFAULT_LAYER;


    /*---- Constructor -------------------------------------------------------------------*/

    public OverlayPane()
    {
        // JPanel's constructor calls the overridden setLayout before layoutFixed has been
        // initialized. Passing null is the only value that the override then lets through.
        super(null);
        // Calls super directly because the override rejects any change after construction.
        super.setLayout(new BorderLayout());

        layer = new JLayeredPane();
        layer.setLayout(new OverlayLayout(layer));
        // super.add bypasses the overrides below, which would otherwise place the layered pane
        // inside itself.
        super.add(layer, BorderLayout.CENTER);
    }


    /*---- Public methods ----------------------------------------------------------------*/

    public void setLayout(LayoutManager layout)
    {
        if (layoutFixed || layout != null) {
            throw new RuntimeException("Cannot set layout on " + this);
        }
        super.setLayout(layout);
    }

    public Component add(Component c)
    {
        // Position 0 puts each new component in front of those already in the default layer. Any
        // constraints argument is ignored.
        addOverlay(c, LAYER, 0);
        return c;
    }

    public Component add(Component c, int pos)
    {
        addOverlay(c, LAYER, pos);
        return c;
    }

    public void add(Component c, Object constraints)
    {
        addOverlay(c, LAYER, 0);
    }

    public void add(Component c, Object constraints, int pos)
    {
        addOverlay(c, LAYER, pos);
    }

    /**
     * Only the overlays are removed; the layered pane itself stays in place.
     */
    public void removeAll()
    {
        layer.removeAll();
    }

    public int getOverlayCount()
    {
        return layer.getComponentCount();
    }

    public Component getOverlayComponent(int which)
    {
        return layer.getComponent(which);
    }

    public Component[] getOverlayComponents()
    {
        return layer.getComponents();
    }

    public Component getFront()
    {
        // With every overlay in one layer, index 0 is the front and the last index is the back.
        // Both methods throw when there are no overlays.
        return layer.getComponent(0);
    }

    public Component getBack()
    {
        return layer.getComponent(layer.getComponentCount() - 1);
    }

    public int getOverlayLevel(Component c)
    {
        return layer.getPosition(c);
    }

    public void moveToFront(Component c)
    {
        layer.moveToFront(c);
    }

    public void moveToBack(Component c)
    {
        layer.moveToBack(c);
    }

    public void setPosition(Component c, int pos)
    {
        layer.setPosition(c, pos);
    }


    /*---- Protected methods -------------------------------------------------------------*/

    protected void addOverlay(Component component, Object constraints, int position)
    {
        layer.add(component, constraints, position);
    }

    protected LayoutManager getOverlayLayout()
    {
        return layer.getLayout();
    }

    protected void setOverlayLayout(LayoutManager layout)
    {
        layer.setLayout(layout);
    }

    protected JLayeredPane getLayeredPane()
    {
        return layer;
    }


    /*---- Instance variable declarations ------------------------------------------------*/

    private JLayeredPane layer;
    /**
     * Set by the field initializer once the superclass constructor returns, and never cleared in
     * this class.
     */
    private boolean layoutFixed = true;

}
