package com.dormelio.groupware.module;

import com.dormelio.util.DebugFlag;

/**
 * Debug flags for showing permission features and their current values.
 */
public class PermissionFeatureDebug
{
	/**
	 * Show a permission feature and its value and enabled status.
	 */
	public static final DebugFlag TRACE = DebugFlag.get("permissionFeature.trace");

	/**
	 * Show a global permission feature and its value and enabled status.
	 */
	public static final DebugFlag TRACE_GLOBAL = DebugFlag.get("permissionFeature.global.trace");

	/**
	 * Non-instantiable.
	 */
	private PermissionFeatureDebug()
	{
	}

}
