package com.dormelio.classroom.swing.location;

import com.dormelio.util.DebugFlag;

/**
 * Debugging flags used by classes in the
 * {@link com.dormelio.classroom.swing.location com.dormelio.classroom.swing.location}
 * package.
 *
 */
public class LocationDebug
{
	/**
	 * Trace flag registered under the name "location.polling".
	 */
	public static final DebugFlag POLLING_TRACE = DebugFlag.get("location.polling");
}
