/*
 * Collects the video module's debug flags as constants, each fetched once from Debug.getDebugFlag
 * when the class initializes, under the name "video" or a name that starts with "video.". Code
 * elsewhere reads these fields instead of looking the flags up by name each time.
 */
package com.dormelio.groupware.video;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug variables for the Video module.
 */
public class VideoDebug
{
    /**
     * The private constructor blocks instances, because only the static fields are meant to be
     * used.
     */
    private VideoDebug()
    {
    }

    public static final DebugFlag DELAY_FLOOR_RELEASE = Debug
            .getDebugFlag("video.delayFloorRelease");
    public static final DebugFlag DELAY_FLOOR_REQUEST = Debug
            .getDebugFlag("video.delayFloorRequest");
    public static final DebugFlag DENY_FLOOR_REQUEST = Debug
            .getDebugFlag("video.denyFloorRequest");
    /**
     * GENERAL uses the bare module name that every other flag name here extends.
     */
    public static final DebugFlag GENERAL = Debug.getDebugFlag("video");
    public static final DebugFlag IGNORE_FLOOR_GRANT = Debug
            .getDebugFlag("video.ignoreFloorGrant");
    public static final DebugFlag IGNORE_FLOOR_REVOKE = Debug
            .getDebugFlag("video.ignoreFloorRevoke");
    public static final DebugFlag IGNORE_STATUS_MSGS = Debug
            .getDebugFlag("video.ignoreStatusMsgs");
    public static final DebugFlag LOG_STATS = Debug
            .getDebugFlag("video.logStats");
    public static final DebugFlag NATIVE = Debug.getDebugFlag("video.native");
    public static final DebugFlag STATE = Debug.getDebugFlag("video.state");
    public static final DebugFlag SUPPRESS_FLOOR_RELEASE = Debug
            .getDebugFlag("video.suppressFloorRelease");
    public static final DebugFlag SUPPRESS_FLOOR_REQUEST = Debug
            .getDebugFlag("video.suppressFloorRequest");
    public static final DebugFlag YIELD = Debug.getDebugFlag("video.yield");
}
