package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Each flag is looked up by its name string once, when the class initializes. Renaming a string
 * changes which setting controls that flag.
 */
public class LogFlags
{
    // flag for turning on connection access logging for all connections.
    public static final DebugFlag ACCESS = Debug.getDebugFlag("log.access");

    // flag for turning on logging of all successful connection grants
    public static final DebugFlag ACCESS_GRANT =
                                  Debug.getDebugFlag("log.access.grant");

    // flag for turning on logging of all failed connection attempts
    public static final DebugFlag ACCESS_DENY =
                                  Debug.getDebugFlag("log.access.deny");

    // flag for turning on logging of the exchange of commands and responses
    public static final DebugFlag COMMANDS =Debug.getDebugFlag("log.command");

    // flag for turning on logging of module loading/unloading messages
    public static final DebugFlag LOAD_UNLOAD = Debug.getDebugFlag("log.load");

    // flag for turning on logging of memory usage statistics
    public static final DebugFlag MEMORY = Debug.getDebugFlag("log.memory");

    // flag for turning on logging of recording events
    public static final DebugFlag RECORDINGS = Debug.getDebugFlag("log.recordings");

    // flag for turning on logging of server start/stop and other fundamental
    // events
    public static final DebugFlag START_STOP =Debug.getDebugFlag("log.launch");

    // flag for turning on logging of server statistics
    public static final DebugFlag STATS = Debug.getDebugFlag("log.statistics");
}
