package com.dormelio.gui;

import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme installed for all controls. This one is the common theme,
 * the same on every platform.
 *
 * @see GuiUtils#getTheme()
 */
public class PlatformTheme
    extends DefaultMetalTheme
{
    /** True for the common theme, false for one that follows the platform. */
    public boolean isCommonTheme()
    {
        return true;
    }
}
