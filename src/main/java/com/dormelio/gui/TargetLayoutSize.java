package com.dormelio.gui;

import java.awt.Dimension;

/**
 * A component that tells its container the size it should be laid out at, where
 * that differs from its preferred size.
 */
public interface TargetLayoutSize
{
    /**
     * Returns the size to lay the component out at.
     *
     * @return the target size, or <code>null</code> to use the preferred size
     */
    public Dimension getTargetLayoutSize();
}
