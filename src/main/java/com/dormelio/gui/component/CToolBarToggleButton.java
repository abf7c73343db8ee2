package com.dormelio.gui.component;

import com.dormelio.platform.Platform;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * A non-focusable toggle button intended for use on a toolbar.
 * CToolBarToggleButton's have no text, fixed size, and have no border unless
 * the mouse is rolled over the button.
 */
public class CToolBarToggleButton extends RollOverToggleButton
{
    // Platform code 2 identifies the Mac.
    private static final boolean IS_MAC = Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;

    /**
     * Create a button without an icon.
     */
    public CToolBarToggleButton()
    {
        super(ButtonMetrics.TOOLBAR);
        initialize();
    }

    /**
     * Create a button with an icon.
     *
     * @param icon the button icon
     */
    public CToolBarToggleButton(Icon icon)
    {
        super(icon, ButtonMetrics.TOOLBAR);
        initialize();
    }

    /**
     * This method has no effect.
     *
     * @param txt the text (ignored)
     */
    public void setText(String txt)
    {
    }

    /**
     * Get the maximum size of the button.  In general CToolBarToggleButton's
     * have a maximum size that's equal to their preferred size.
     *
     * @return the maximum size
     */
    public Dimension getMaximumSize()
    {
        // An explicit setMaximumSize wins; otherwise the preferred size caps growth.
        return isMaximumSizeSet() ? super.getMaximumSize() : getPreferredSize();
    }

    /**
     * Get the minimum size of the button.  In general CToolBarToggleButton's
     * have a minimum size that's equal to their preferred size.
     *
     * @return the minimum size
     */
    public Dimension getMinimumSize()
    {
        // Same rule for the minimum size.
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    private void initialize()
    {
        // IS_MAC is evaluated once, when the class loads.
        if (IS_MAC)
        {
            // Asks the Mac look and feel for its square button style. A margin of 4 pixels on each
            // side replaces the default insets.
            putClientProperty("JButton.buttonType", "square");
            setMargin(new Insets(4, 4, 4, 4));
        }

        // Not focusable, so clicking does not take keyboard focus.
        setFocusable(false);
    }
}
