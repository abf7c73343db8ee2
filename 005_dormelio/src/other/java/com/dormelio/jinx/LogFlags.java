package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * LogFlags defines the set of flags that are typically set on for basic
 * server logging operation.  The flags define areas of interest that are
 * usually tracked, but not reported in the normal level of debugging.
 * Some flags may also be set on by JINX subsystems that the system logs
 * areas of interest that are not otherwise reported.
 *
 */

public class LogFlags {

    /**
     * LOAD_UNLOAD reports the addition of managed protocol classes for
     * use in servicing client requests.
     */

    public static final DebugFlag LOAD_UNLOAD =
            Debug.getDebugFlag("log.load");

    /**
     * START_STOP reports the operation of management methods that
     * start and stop the object associated with the specific managed class.
     */

    public static final DebugFlag START_STOP =
            Debug.getDebugFlag("log.launch");

    /**
     * COMMANDS reports the commands that are received and processed by
     * an administrative client.
     */

    public static final DebugFlag COMMANDS =
            Debug.getDebugFlag("log.command");

    /**
    * ACCESS reports the basic access interactions an admin client has
    * with the hub server.
    */

    public static final DebugFlag ACCESS =
            Debug.getDebugFlag("log.access");

    /**
    * ACCESS_GRANT further reports the successful access interactions.
    */

    public static final DebugFlag ACCESS_GRANT =
            Debug.getDebugFlag("log.access.grant");

    /**
    * ACCESS_DENY further reports the exceptional access interactions.
    */

    public static final DebugFlag ACCESS_DENY =
            Debug.getDebugFlag("log.access.deny");

    /**
    * MEMORY reports memory usage statistics.
    */

    public static final DebugFlag MEMORY = Debug.getDebugFlag("log.memory");
}
