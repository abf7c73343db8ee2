package com.dormelio.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

/**
 * Simple overlay panel.  Underlying structure is a
 * <code>javax.swing.JLayeredPane</code>.
 */
public class OverlayPane extends JPanel {

    /**
     * Every add goes into this one layer; only the position within it varies.
     */
    private static final Object LAYER = JLayeredPane.DEFAULT_LAYER;

    //
    //   Instance data
    //

    private JLayeredPane layer = new JLayeredPane();
    /**
     * Still false while the superclass constructor runs, so the setLayout(null) made from inside
     * super(null) passes. Once this initialiser runs, every call throws.
     */
    private boolean layoutFixed = true;

    /**
     * Create a new <code>OverlayPane</code>
     */
    public OverlayPane() {
        // super(null) calls the overridden setLayout before field initialisers run, when
        // layoutFixed is false and layer is null. Only a null layout is accepted there.
        super(null);
        // super.setLayout bypasses the override, which would throw now that layoutFixed is true.
        super.setLayout(new BorderLayout());
        layer.setLayout(new OverlayLayout(layer));
        // super.add is used because this class's add overloads redirect into the layered pane.
        super.add(layer, BorderLayout.CENTER);
    }

    /**
     * Set this container's layout manager.  Only a null layout is
     * accepted, and only before the layout is fixed; anything else
     * throws a run-time exception.
     *
     * @param layout the layout to set
     * @see java.awt.Container
     */
    public void setLayout(LayoutManager layout) {
        if (!layoutFixed && layout == null) {
            super.setLayout(layout);
            return;
        }

        throw new RuntimeException("Cannot set layout on " + this);
    }

    //
    //   Container methods
    //

    /**
     * Add a <code>Component</code> as an overlay on the default layer.
     *
     * @param c the Component to add
     * @return our reference to the added Component
     * @see java.awt.Container
     */
    public Component add(Component c) {
        // Position 0 is topmost within the layer, so each plain add puts the newest component in
        // front.
        addOverlay(c, LAYER, 0);

        return c;
    }

    /**
     * Add a <code>Component</code> as an overlay on the default layer.
     *
     * @param c   the Component to add
     * @param pos the position in the layer to add this Component into
     * @return our reference to the added Component
     * @see java.awt.Container
     */
    public Component add(Component c, int pos) {
        addOverlay(c, LAYER, pos);

        return c;
    }

    /**
     * Add a <code>Component</code> as an overlay on the default layer.
     *
     * @param c the Component to add
     * @param o layout constraints (ignored)
     * @see java.awt.Container
     */
    public void add(Component c, Object o) {
        // The constraints argument is dropped; the component always goes to the default layer.
        addOverlay(c, LAYER, 0);
    }

    /**
     * Add a <code>Component</code> as an overlay on the default layer.
     *
     * @param c   the Component to add
     * @param o   layout constraints (ignored)
     * @param pos the position in the layer to add this Component into
     * @see java.awt.Container
     */
    public void add(Component c, Object o, int pos) {
        addOverlay(c, LAYER, pos);
    }

    //
    //   Overlay methods
    //

    /**
     * Special method to add a new overlay.
     *
     * @param component   component to add
     * @param constraints layout constraints
     * @param position    index order
     */
    protected void addOverlay(Component component, Object constraints,
                              int position) {
        // The constraints value is the layer passed to JLayeredPane.add.
        layer.add(component, constraints, position);
    }

    /**
     * Special method to remove all overlays.
     */
    public void removeAll() {
        // Clears only the overlays; the layered pane itself stays in this panel.
        layer.removeAll();
    }

    /**
     * Get the number of overlays.
     *
     * @return number of overlays
     */
    public int getOverlayCount() {
        return layer.getComponentCount();
    }

    /**
     * Get overlay component at the specified index.
     *
     * @param which index of overlay component to get
     * @return component
     */
    public Component getOverlayComponent(int which) {
        return layer.getComponent(which);
    }

    /**
     * Get all overlay components on this panel.
     *
     * @return array of components
     */
    public Component[] getOverlayComponents() {
        return layer.getComponents();
    }

    /**
     * Get the component at the front of the overlay stack.
     *
     * @return topmost component
     */
    public Component getFront() {
        // Throws if there are no overlays.
        return layer.getComponent(0);
    }

    /**
     * Get the component at the bottom of the overlay stack.
     *
     * @return bottommost component
     */
    public Component getBack() {
        // Throws if there are no overlays, since the index becomes -1.
        return layer.getComponent(layer.getComponentCount()-1);
    }

    /**
     * Get the overlay position index for the specified component.
     * @param c component to check
     * @return order, where 0 is the topmost component.
     */
    public int getOverlayLevel(Component c) {
        return layer.getPosition(c);
    }

    /**
     * Move the component to the front of the overlay stack.
     *
     * @param c component to move
     */
    public void moveToFront(Component c) {
        layer.moveToFront(c);
    }

    /**
     * Move the component to the back of the overlay stack.
     *
     * @param c component to move
     */
    public void moveToBack(Component c) {
        layer.moveToBack(c);
    }

    /**
     * Set the overlay position index for the specified component.
     *
     * @param c   component
     * @param pos index order, where 0 is the topmost component
     */
    public void setPosition(Component c, int pos) {
        // The position is relative to the component's layer, where 0 is topmost.
        layer.setPosition(c, pos);
    }

    //
    //   Protected accessors
    //

    protected LayoutManager getOverlayLayout() {
        return layer.getLayout();
    }

    protected void setOverlayLayout(LayoutManager layout) {
        // Replacing the OverlayLayout changes how overlays are sized relative to each other.
        layer.setLayout(layout);
    }

    protected JLayeredPane getLayeredPane() {
        return layer;
    }

}
