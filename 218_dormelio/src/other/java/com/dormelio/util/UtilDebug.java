/*
 * Collects the util package's debug flags as static constants, each fetched once from
 * Debug.getDebugFlag by a dotted key when the class is initialized. Code such as the worker pool
 * calls show() on one, for instance THREAD_POOL or TIMERS, to decide whether to emit a
 * Debug.message.
 */
package com.dormelio.util;

public class UtilDebug
{
	/**
	 * Private and empty so no instance can be made from outside; callers use only the static
	 * flags.
	 */
	private UtilDebug()
    {
	}

	public static final DebugFlag JWS_CONSOLE =
		Debug.getDebugFlag("util.jwsConsole");
	public static final DebugFlag MODAL_DIALOG =
		Debug.getDebugFlag("util.modalDialog");
	public static final DebugFlag OBJECT_POOL =
		Debug.getDebugFlag("util.objectPool");
	public static final DebugFlag PALETTE_LOAD =
		Debug.getDebugFlag("util.palette.load");
	public static final DebugFlag PROCESS_OUTPUT =
		Debug.getDebugFlag("util.showProcessOutput");
	public static final DebugFlag RESOURCE =
		Debug.getDebugFlag("util.resource");
	public static final DebugFlag RESOURCE_LOAD =
		Debug.getDebugFlag("util.resourceLoad");
	public static final DebugFlag RESOURCE_READ =
		Debug.getDebugFlag("util.resourceRead");
	public static final DebugFlag SCREENS =
		Debug.getDebugFlag("util.screens");
	public static final DebugFlag SERIALIZER_THREAD =
		Debug.getDebugFlag("util.serializerThread");
	public static final DebugFlag SIGNED_URL =
		Debug.getDebugFlag("util.signedURL");
	public static final DebugFlag SWING_INVOKE =
		Debug.getDebugFlag("util.swingInvoke");
	public static final DebugFlag THREAD_POOL =
		Debug.getDebugFlag("util.threadPool");
	public static final DebugFlag TIMERS =
		Debug.getDebugFlag("util.timers");
	public static final DebugFlag VERSION =
		Debug.getDebugFlag("util.version");
}
