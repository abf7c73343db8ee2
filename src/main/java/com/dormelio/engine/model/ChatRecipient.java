/*
 * Exposes a recipient as a name and a separate display name, both strings.
 */
package com.dormelio.engine.model;

public interface ChatRecipient
{
    ///////////////////////////////////////////////////////////////////////////
    // Methods
    //
    public abstract String getName();

    public abstract String getDisplayName();
}
