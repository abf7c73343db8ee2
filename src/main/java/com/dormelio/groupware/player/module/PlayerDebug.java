package com.dormelio.groupware.player.module;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * Debug flags looked up by name once, when this class loads. The class is abstract and only holds
 * constants.
 */
public abstract class PlayerDebug {
	/* displays of streaming index columns */

	public static final DebugFlag INDEX_COLUMNS =
		Debug.getDebugFlag("player.indexColumns");

	/* obfuscate names in outputs */

	public static final DebugFlag OBFUSCATE_NAMES =
		Debug.getDebugFlag("player.obfuscateNames");

	/* cause starting delay */

	public static final DebugFlag START_DELAY =
		Debug.getDebugFlag("player.startDelay");

	/* debug print on state changes */

	public static final DebugFlag STATE_CHANGE =
		Debug.getDebugFlag("player.stateChange");
}
