package com.dormelio.framework.location;

import com.dormelio.util.DebugFlag;

/**
 * Collection of debugging flags for the {@code com.dormelio.framework.location} package.
 */

public class LocationDebug
{
    /**
     * Debugging flag for menu processing.
     */

    public static final DebugFlag MENUS = DebugFlag.get("location.menus");

    /**
     * Debugging flag for participant interaction.
     */

    public static final DebugFlag PARTICIPANT_INTERACTION = DebugFlag.get("location.participant.interaction");
}
