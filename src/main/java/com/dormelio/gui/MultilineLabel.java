package com.dormelio.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Faux label similar to <code>JLabel</code> but supports multiple lines
 * of text.  This implementation is given the look and feel of a label
 * via a <code>UIManager</code>; this class will fetch the background
 * and font using the property keys <code>Label.background</code> and
 * <code>Label.font</code>.
 *
 * @see javax.swing.JLabel
 */
public class MultilineLabel extends JTextArea {

    /**
     * Client property key on the target component pointing back at its label; read by getLabelOf.
     */
    private static final String LABELLED_BY_PROP = "labeledBy";

    private Component labelTarget = null;

    /** Widest the label may grow before it wraps its text; 0 for no limit. */
    private int maxWidth = 0;

    /**
     * Create a new <code>MultilineLabel</code>
     */
    public MultilineLabel() {
        this("");
    }

    /**
     * Create a new <code>MultilineLabel</code>
     *
     * @param text label text
     */
    public MultilineLabel(String text) {
        this(text, 0);
    }

    /**
     * Create a new <code>MultilineLabel</code> that wraps its text at the
     * given width.
     *
     * @param text label text
     * @param maxWidth widest the label may grow, in pixels; 0 for no limit
     */
    public MultilineLabel(String text, int maxWidth) {
        super(text);
        this.maxWidth = maxWidth;
        setEditable(false);
        setText(text);
    }

    //
    //   JTextArea methods
    //

    /**
     * Set this label's text.  Adjusts the size after the text value
     * is propagated to the component.
     *
     * @param text label text
     */
    public void setText(String text) {
        super.setText(text);

        // Wrapping is turned off so the preferred width is the natural width of the longest line.
        // Word wrap is then re-enabled for narrower layouts.
        setLineWrap(false);
        setWrapStyleWord(false);
        int width = getPreferredSize().width;
        if (maxWidth > 0 && width > maxWidth) {
            width = maxWidth;
        }
        setSize(width, Integer.MAX_VALUE);
        setLineWrap(true);
        setWrapStyleWord(true);
    }

    /**
     * Get whether this component supports focus.
     *
     * @return false
     * @see javax.swing.JComponent
     */
    public boolean isFocusTraversable() {
        // Not focusable, so focus traversal skips it like a real label.
        return false;
    }

    /**
     * Sets the UI property with the protocol matching that of
     * a L&F label.  This implementation sets the background and font
     * according to the UIManager specs for
     * <code>javax.swing.JLabel</code>.
     */
    public void updateUI() {
        // super.updateUI installs text-area defaults first. The label colour and font then
        // override them on every look-and-feel change.
        super.updateUI();

        setBackground(UIManager.getColor("Label.background"));
        setFont(UIManager.getFont("Label.font"));
    }

    //
    //   Label-specific methods
    //

    /**
     * Get the component that this label is the labeling affordance for.
     *
     * @return component
     */
    public Component getLabelFor() {
        return labelTarget;
    }

    /**
     * Set the component that this label is the labeling affordance for.
     *
     * @param c component
     */
    public void setLabelFor(Component c) {
        Component prev = labelTarget;

        labelTarget = c;

        // The change is fired before the old and new targets' back-references are updated.
        firePropertyChange("labelFor", prev, c);

        // Clear the old target's back-reference so getLabelOf no longer reports this label for it.
        if (prev instanceof JComponent) {
            ((JComponent) prev).putClientProperty(LABELLED_BY_PROP, null);
        }

        if (c instanceof JComponent) {
            ((JComponent) c).putClientProperty(LABELLED_BY_PROP, this);
        }
    }

    /**
     * Get the multilinelabel which labels the given component.
     *
     * @param c component
     * @return label
     */
    public static Component getLabelOf(JComponent c) {
        // Null when the component has no MultilineLabel pointing at it.
        return (Component) c.getClientProperty(LABELLED_BY_PROP);
    }


}
