package com.dormelio.gui.component;

import javax.swing.Icon;

/**
 * Implemented by objects that want to be registered as an owner of a preferences panel.
 */
public interface PreferencesPanelOwner
{

    /**
     * Returns a string that identifies this source of preference panels.
     */
    String getPrefix();

    /** Returns a string describing this source of preference panels. */
    String getTitle();

    /** Returns an icon describing this source of preference panels. */
    Icon getIcon();
}
