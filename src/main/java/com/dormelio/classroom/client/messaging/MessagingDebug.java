/*
 * Holds the debug flag that turns on per-listener dispatch logging in ListenerMap.
 */
package com.dormelio.classroom.client.messaging;

import com.dormelio.util.DebugFlag;

public class MessagingDebug {

	public static final DebugFlag DISPATCH = DebugFlag.get("groupware.messaging.dispatch");
	
}
