/*
 * Holds the debug flags for the multimedia code, each fetched by its "Multimedia." name from
 * Debug.getDebugFlag and kept as a shared constant.
 */
package com.dormelio.groupware.multimedia;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debugging flags used throughout the multimedia support.
 */
public class MultimediaDebug
{
	/**
	 * Each lookup runs once, during class initialization, and later reads return that same flag
	 * object.
	 */
	public static final DebugFlag PLAYER = Debug.getDebugFlag("Multimedia.player");
	public static final DebugFlag UI = Debug.getDebugFlag("Multimedia.ui");
	public static final DebugFlag URL = Debug.getDebugFlag("Multimedia.url");
	public static final DebugFlag WEB_SERVER = Debug.getDebugFlag("Multimedia.webServer");
	public static final DebugFlag WEB_SERVER_HTTP = Debug.getDebugFlag(
		"Multimedia.webServerHttp");
	public static final DebugFlag WEB_SERVER_DATA = Debug.getDebugFlag(
		"Multimedia.webServerData");
	/**
	 * Its name nests one level deeper than the others, under "Multimedia.wrapper".
	 */
	public static final DebugFlag WRAPPER_ASK = Debug.getDebugFlag(
			"Multimedia.wrapper.ask");

}
