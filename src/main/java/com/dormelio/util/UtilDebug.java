package com.dormelio.util;

/**
 * A collection of debug flags for the classes in this package.
 * 
 */
public abstract class UtilDebug
{
	/** Trace application snapshots */
	public final static DebugFlag APP_SNAP        = DebugFlag.get("util.appSnap");
	/** Hide the application while taking a snapshot */
	public final static DebugFlag APP_SNAP_HIDE   = DebugFlag
		.get("util.appSnap.enableHideApp");
	/** Use external browser */
	public final static DebugFlag BROWSER_EXTERN  = DebugFlag
		.get("util.browser.useExternal");
	/** Use a service to open a URL in the browser */
	public final static DebugFlag BROWSER_SERVICE = DebugFlag
		.get("util.browser.useService");
	/** Trace all URLs to be loaded by the browser */
	public final static DebugFlag BROWSER_URL     = DebugFlag.get("util.browser.url");
	/** Runs a deadlock test */
	public final static DebugFlag DEADLOCK_TEST   = DebugFlag
		.get("util.deadlockTest");
	/** Trace download throttling */
	public final static DebugFlag DOWNLOAD_THROTTLE = DebugFlag
		.get("util.downloadThrottle");
	/** Verbose reports of GIF image data */
	public final static DebugFlag GIF_DATA 		= DebugFlag.get("util.gif.data");
	/** Reports on GIF decoding operation */
	public final static DebugFlag GIF_DECODE 		= DebugFlag.get("util.gif.decode");
	/** Trace Growl operations */
	public final static DebugFlag GROWL					= DebugFlag.get("util.growl");
    /** Trace internationalization issues */
    public final static DebugFlag I18N                   = DebugFlag.get("util.i18n");
	/** Trace image loading */
	public final static DebugFlag IMAGE_LOADING = DebugFlag
		.get("util.imageLoading");
	/** Trace JWS Console manager activity */
	public final static DebugFlag JWS_CONSOLE     = DebugFlag.get("util.jwsConsole");
	/** Generate debugging data for modal dialogs */
	public final static DebugFlag MODAL_DIALOG    = DebugFlag.get("util.modalDialog");
	/** Trace the patching of Mac mouse events */
	public final static DebugFlag MOUSE_PATCH     = DebugFlag.get("util.mousePatch");
	/** Report object pool operations */
    public final static DebugFlag OBJECT_POOL     = DebugFlag.get("util.objectPool");
	/** Trace palette loading */
	public final static DebugFlag PALETTE_LOAD    = DebugFlag.get("util.palette.load");
	/** Show output from executed processes */
	public final static DebugFlag PROCESS_OUTPUT  = DebugFlag
		.get("util.showProcessOutput");
	/** Generate debug output for proxy detection process */
	public final static DebugFlag PROXY_DETECT    = DebugFlag
		.get("util.net.proxyDetection");
	/** Generate debug information for resources */
	public final static DebugFlag RESOURCE        = DebugFlag.get("util.resource");
	/** Generate debug information for resource loading */
	public final static DebugFlag RESOURCE_LOAD   = DebugFlag.get("util.resourceLoad");
	/** Generate debug information for resource reading */
	public final static DebugFlag RESOURCE_READ   = DebugFlag.get("util.resourceRead");
	/** Generate debug information for resource URLs */
	public final static DebugFlag RESOURCE_URL    = DebugFlag.get("util.resourceURL");
	/** Report the threads that request repaints */
	public final static DebugFlag REPAINT_THREAD  = DebugFlag.get("util.repaintThread");
	/** Debug handling of restart URL failures */
	public final static DebugFlag RESTART_URL_FAIL = DebugFlag
		.get("util.restartUrlFail");
	/** Screen debug data */
	public final static DebugFlag SCREENS         = DebugFlag.get("util.screens");
	/** Trace serializer thread activity */
	public final static DebugFlag SERIALIZER_THREAD = DebugFlag
		.get("util.serializerThread");
	/** Trace signed URL handling */
	public final static DebugFlag SIGNED_URL      = DebugFlag.get("util.signedURL");
	/** Trace state machine state changes */
	public final static DebugFlag STATE_CHANGE    = DebugFlag
		.get("util.stateMachine.stateChange");
	/** Report state machine activity */
	public final static DebugFlag STATE_MACHINE   = DebugFlag.get("util.stateMachine");
	/** Generate debugging output for Swing invocations */
	public final static DebugFlag SWING_INVOKE    = DebugFlag.get("util.swingInvoke");
	/** Report Thread Pool activity */
	public final static DebugFlag THREAD_POOL     = DebugFlag.get("util.threadPool");
	/** Enable timing measurements */
	public final static DebugFlag TIMERS          = DebugFlag.get("util.timers");
	/** Report information about URLs and how they are processed */
	public final static DebugFlag URL_INFO        = DebugFlag.get("util.urlInfo");
	/** Report version information */
	public final static DebugFlag VERSION         = DebugFlag.get("util.version");
}
