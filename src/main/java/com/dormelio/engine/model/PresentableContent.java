/*
 * Describes content by a name, a separate display name and a Swing icon.
 */
package com.dormelio.engine.model;

import javax.swing.Icon;

public interface PresentableContent
{
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public abstract String getName();

    public abstract String getDisplayName();

    public abstract Icon getIcon();
}
