/*
 * Named debug switches for the player, each fetched once from the shared DebugFlag lookup and kept
 * in a constant so other classes can test it, for example with show(), before logging.
 */
package com.dormelio.groupware.player;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags used by the Groupware Player.
 */
public class PlayerDebug
{
    /**
     * The base key is "player", and every other key here begins with "player." followed by the
     * name of one area.
     */
    public static final DebugFlag PLAYER =
            DebugFlag.get("player");
    public static final DebugFlag SEEK_TIME =
            DebugFlag.get("player.seekTime");
    public static final DebugFlag WAITING_STATUS =
            DebugFlag.get("player.waitingStatus");
    public static final DebugFlag PLAYBACK_SLIDER =
            DebugFlag.get("player.playbackSlider");
    public static final DebugFlag INDEX_COLUMNS =
            DebugFlag.get("player.indexColumns");
    public static final DebugFlag OBFUSCATE_NAMES =
            DebugFlag.get("player.obfuscateNames");
    public static final DebugFlag START_DELAY =
            DebugFlag.get("player.startDelay");
    public static final DebugFlag STATE_CHANGE =
            DebugFlag.get("player.stateChange");
    public static final DebugFlag WAIT =
            DebugFlag.get("player.wait");
}
