package com.dormelio.jinx;

import com.dormelio.util.DebugFlag;

/**
 * A set of debugging logging flags used by different portions of the framework.
 *
 */
public class LogFlags
{
    /** Account for access permissions. */
    public static final DebugFlag ACCESS =
        DebugFlag.get("log.access");

    /** Report access grant. */
    public static final DebugFlag ACCESS_GRANT =
        DebugFlag.get("log.access.grant");

    /** Report access deny. */
    public static final DebugFlag ACCESS_DENY =
        DebugFlag.get("log.access.deny");

    /** Verbose access logging. */
    public static final DebugFlag ACCESS_VERBOSE =
        DebugFlag.get("log.access.verbose");

    /** Log commands. */
    public static final DebugFlag COMMANDS =
        DebugFlag.get("log.command");

    /** Report loading and unloading. */
    public static final DebugFlag LOAD_UNLOAD =
        DebugFlag.get("log.load");

    /** MEMORY Report memory status. */
    public static final DebugFlag MEMORY =
        DebugFlag.get("log.memory");

    /** Report recording activity. */
    public static final DebugFlag RECORDINGS =
        DebugFlag.get("log.recordings");

    /** Issue a message on launch. */
    public static final DebugFlag START_STOP =
        DebugFlag.get("log.launch");

    /** STATISTICS Server statistics. */
    public static final DebugFlag STATS =
        DebugFlag.get("log.statistics");
}
/* end of source file */
