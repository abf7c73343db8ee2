/*
 * Holds named debug flags; LegacyChairSupport checks LEGACY before logging chair-list changes.
 */
package com.dormelio.groupware.chair;

import com.dormelio.util.DebugFlag;

public class ChairDebug
{
	public static final DebugFlag TRACE = DebugFlag.get("chair.trace");
	public static final DebugFlag LEGACY = DebugFlag.get("chair.legacy");
}
