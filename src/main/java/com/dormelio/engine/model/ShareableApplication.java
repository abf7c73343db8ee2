/*
 * Describes an application by display name, small icon, path, a UID returned as a plain Object,
 * and an array of window titles.
 */
package com.dormelio.engine.model;

import javax.swing.Icon;

public interface ShareableApplication
{
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public abstract String getDisplayName();

    public abstract Icon getSmallIcon();

    public abstract String getPath();

    public abstract Object getUID();

    public abstract String[] getWindowTitles();
}
