package com.dormelio.util;

/**
 * This class contains the debug flags for this package.
 */
public class UtilDebug
{
	/**
	 * Debug flag for the Java Web Start console.
	 */
	public static final DebugFlag JWS_CONSOLE = Debug.getDebugFlag("util.jwsConsole");

	/**
	 * If true, object pool recycling activity will be logged.
	 */
	public static final DebugFlag OBJECT_POOL = Debug.getDebugFlag("util.objectPool");

	/**
	 * Debug flag for palette loading.
	 */
	public static final DebugFlag PALETTE_LOAD = Debug.getDebugFlag("util.palette.load");

	/**
	 * If true, the output of launched processes will be shown.
	 */
	public static final DebugFlag PROCESS_OUTPUT = Debug.getDebugFlag("util.showProcessOutput");

	/** Debug flag for resource handling. */
	public static final DebugFlag RESOURCE = Debug.getDebugFlag("util.resource");

	/**
	 * Debug flag for resource loading.
	 */
	public static final DebugFlag RESOURCE_LOAD = Debug.getDebugFlag("util.resourceLoad");

	/**
	 * Debug flag for resource reading.
	 */
	public static final DebugFlag RESOURCE_READ = Debug.getDebugFlag("util.resourceRead");

	/**
	 * Debug flag for screen handling.
	 */
	public static final DebugFlag SCREENS = Debug.getDebugFlag("util.screens");

	/**
	 * Debug flag for signed URLs.
	 */
	public static final DebugFlag SIGNED_URL = Debug.getDebugFlag("util.signedURL");

	/**
	 * Debug flag for Swing invocations.
	 */
	public static final DebugFlag SWING_INVOKE = Debug.getDebugFlag("util.swingInvoke");

	/**
	 * If true, thread pool recycling activity will be logged.
	 */
	public static final DebugFlag THREAD_POOL = Debug.getDebugFlag("util.threadPool");

	/**
	 * Debug flag for timers.
	 */
	public static final DebugFlag TIMERS = Debug.getDebugFlag("util.timers");

	/**
	 * Debug flag for version information processing.
	 */
	public static final DebugFlag VERSION = Debug.getDebugFlag("util.version");

	// =========================================================================
	/**
	 * Hide constructor from the world
	 */
	private UtilDebug()
	{
	}
}
