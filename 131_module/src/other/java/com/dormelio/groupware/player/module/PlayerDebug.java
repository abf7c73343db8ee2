package com.dormelio.groupware.player.module;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Holds the player's debug flags only. It is abstract with static members and is never
 * instantiated.
 */
public abstract class PlayerDebug {
    /**
     * Flag to generate debug messages when column entries change into or out
     * of the master index columns.
     */
    public static final DebugFlag INDEX_COLUMNS =
            Debug.getDebugFlag("player.indexColumns");

    /**
     * Flag to generate debug messages when state machine transitions occur.
     */
    public static final DebugFlag STATE_CHANGE =
            Debug.getDebugFlag("player.stateChange");
}
