package com.dormelio.jinx;

import com.dormelio.util.DebugFlag;

/**
 * Static logging flags for the jinx package.
 */
public class LogFlags
{
	/** Access granted and denied */
	public static final DebugFlag ACCESS = DebugFlag.get ("log.access");
	/** Access granted (subset of ACCESS) */
	public static final DebugFlag ACCESS_GRANT = DebugFlag.get ("log.access.grant");
	/** Access denied (subset of ACCESS) */
	public static final DebugFlag ACCESS_DENY = DebugFlag.get ("log.access.deny");
	/** Verbose access info such as stale access list entries timing out */
	public static final DebugFlag ACCESS_VERBOSE = DebugFlag.get ("log.access.verbose");

	/** Command processing info */
	public static final DebugFlag COMMANDS = DebugFlag.get ("log.command");

	/** Dynamic loading of modules and classes */
	public static final DebugFlag LOAD_UNLOAD = DebugFlag.get ("log.load");

	/** Some memory management information */
	public static final DebugFlag MEMORY = DebugFlag.get ("log.memory");

	/** Information about recordings */
	public static final DebugFlag RECORDINGS = DebugFlag.get ("log.recordings");

	/** Server launch messages */
	public static final DebugFlag START_STOP = DebugFlag.get ("log.launch");

	/** Statistics */
	public static final DebugFlag STATS = DebugFlag.get ("log.statistics");

	/** Trace sources of more problematic disconnect requests */
	public static final DebugFlag TRACE_DISCON = DebugFlag.get ("log.traceDisconnect");

	/** Hazelcast merge listener handling */
	public static final DebugFlag HZ_MERGE = DebugFlag.get ("log.hazelcast.merge.listener");

	/** Turns off all log timestamps */
	public static final DebugFlag LOG_TIME_OFF = DebugFlag.get ("log.logTimeOff");
	/** Time in hh:mm:ss format */
	public static final DebugFlag LOG_TIME = DebugFlag.get ("log.logTime");
	/** Time in yyyy-mm-dd hh:mm:ss format */
	public static final DebugFlag LOG_DATETIME = DebugFlag.get ("log.logDateTime");
	/** Adds milliseconds to the log timestamp */
	public static final DebugFlag LOG_MILLISEC = DebugFlag.get ("log.logMilliseconds");
	/** Time in yyyy-mm-dd hh:mm:ss format, including milliseconds */
	public static final DebugFlag LOG_DATETIME_MS = DebugFlag.get ("log.logDateTimeMsec");
}
