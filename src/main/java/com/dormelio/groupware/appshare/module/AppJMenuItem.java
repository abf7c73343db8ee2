package com.dormelio.groupware.appshare.module;

import com.dormelio.gui.swing.CMenuItem;

/**
 * A menu item for one running application that can be shared, holding the
 * application's key so that the menu can be refreshed in place.
 */
class AppJMenuItem extends CMenuItem
{
    /** the key of the application (see ApplicationInformation.getKey) */
    private final Object pid;

    /**
     * Creates a menu item for an application.
     *
     * @param text the item's text
     * @param pid  the key of the application
     */
    AppJMenuItem(String text, Object pid)
    {
        super(text);
        this.pid = pid;
    }

    /**
     * Gets the key of the application.
     *
     * @return the application's key
     */
    Object getPID()
    {
        return pid;
    }
}
