package com.dormelio.groupware.caption;

import com.dormelio.util.DebugFlag;

/**
 * This class provides convenience access to all the debug flags supported by the
 * com.dormelio.groupware.caption package.  Use these flags to set up various
 * debug options.
 *
 */
public class CaptionDebug
{
	// <editor-fold defaultstate="collapsed" desc="constructors">
	/**
	 * Creates an instance of CaptionDebug. Since this class provides only static
	 * members there is no reason to instance it.
	 */
	private CaptionDebug()
	{
	}
	// </editor-fold>

	/** Issues debug messages related to key bindings and events */
	public static final DebugFlag BINDINGS = DebugFlag.get("caption.bindings");
	/** Turns on a dummy caption area */
	public static final DebugFlag DUMMY = DebugFlag.get("caption.dummy");
}
