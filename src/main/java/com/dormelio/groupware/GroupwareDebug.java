package com.dormelio.groupware;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags of the groupware modules.
 */
public class GroupwareDebug
{
    /**
     * Trace the events that groupware modules and their responders handle.
     */
    public static final DebugFlag EVENTS = DebugFlag.get("groupware.events");

    /**
     * Trace presentation mode changes.
     */
    public static final DebugFlag PRESENTATION = DebugFlag.get("groupware.presentation");

    /**
     * Non-instantiable.
     */
    private GroupwareDebug()
    {
    }
}
