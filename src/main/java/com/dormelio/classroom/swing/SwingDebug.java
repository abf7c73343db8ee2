package com.dormelio.classroom.swing;

import com.dormelio.util.DebugFlag;

/**
 * This class collects debug flags used for development and diagnostics for
 * user interface (Swing) specific code in the client.
 */
public final class SwingDebug
{
	/** Enables client UI activity diagnostics. */
	public static final DebugFlag ACTIVITY = DebugFlag.get("swing.activity");
	/** Enables client UI hinting diagnostics. */
	public static final DebugFlag HINTING = DebugFlag.get("swing.hinting");
	/** Enables client UI participant diagnostics. */
	public static final DebugFlag PARTICIPANT = DebugFlag.get("swing.participant");
	/** Enables client UI chat diagnostics. */
	public static final DebugFlag CHAT = DebugFlag.get("swing.chat");

	/**
	 * Holder of static debug flags only, each registered under a "swing." name; the private
	 * constructor stops instances from being made.
	 */
	private SwingDebug ()
	{
	}
}
