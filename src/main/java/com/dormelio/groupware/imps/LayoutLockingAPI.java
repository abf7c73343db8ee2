package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * The LayoutLocking module provides a way for providers of content modules to
 * indicate whether layout changes can be done by this user.
 */
public interface LayoutLockingAPI extends ImpsAPI
{
    /**
     * Returns the current state of the layout lock
     *
     * @return true if the layout is locked
     */
    public boolean isViewLocked();

    /**
     * Turns on or off the layout locking state.
     *
     * @param   viewLocked  new boolean state of the state lock
     */
    public void setViewLocked(boolean viewLocked);
}

// LayoutLockingAPI
