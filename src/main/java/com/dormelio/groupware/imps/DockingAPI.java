package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * A (very simple) interface by which an IMPS reports and controls whether the
 * application is in the "docked" mode.
 */
public interface DockingAPI extends ImpsAPI
{
    public boolean isDocked();
    // True when application is docked - false otherwise

    public char getDockMode();
    
    /**
     * Takes the same char codes getDockMode returns; their meanings are not defined in this
     * interface.
     */
    public void setDockMode(char dockMode);
    // Set the specified dock mode in the same style as getDockMode
}

// DockingAPI
