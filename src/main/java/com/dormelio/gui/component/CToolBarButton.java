package com.dormelio.gui.component;

import java.awt.Dimension;

import javax.swing.Icon;

/**
 * A non-focusable button intended for use on a toolbar.
 * CToolBarButton's have no text, fixed size, and have no border unless the
 * mouse is rolled over the button.
 */
public class CToolBarButton extends RollOverButton
{
    /**
     * Create a button without an icon.
     */
    public CToolBarButton()
    {
        super(ButtonMetrics.TOOLBAR);
        initialize();
    }

    /**
     * Create a button with an icon.
     *
     * @param icon the button icon
     */
    public CToolBarButton(Icon icon)
    {
        super(icon, ButtonMetrics.TOOLBAR);
        initialize();
    }

    /**
     * This method has no effect.
     *
     * @param txt the text (ignored)
     */
    @Override
    public void setText(String txt)
    {
    }

    /**
     * Get the maximum size of the button.  CToolBarButton's have a maximum
     * size that's equal to their preferred size.
     *
     * @return the maximum size
     */
    @Override
    public Dimension getMaximumSize()
    {
        // An explicit setMaximumSize wins; otherwise the size is pinned to the preferred size so
        // toolbar layouts do not stretch the button.
        return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
    }

    /**
     * Get the minimum size of the button.  CToolBarButton's have a minimum
     * size that's equal to their preferred size.
     *
     * @return the minimum size
     */
    @Override
    public Dimension getMinimumSize()
    {
        // Same rule for the minimum size, so the button does not shrink below its preferred size.
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    private void initialize()
    {
        // Keeps the button out of the focus cycle, so clicking it does not move keyboard focus.
        setFocusable(false);
    }
}
