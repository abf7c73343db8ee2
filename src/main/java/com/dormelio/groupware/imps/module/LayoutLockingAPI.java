package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * The API for the layout controller. An instance of this is received as part
 * of the Configuration Properties when modules are initialized. It can be
 * saved in the module, and kept for the duration the desktop is active.
 */
public interface LayoutLockingAPI extends ImpsAPI
{
	/**
	 * Reports the view lock state, which setViewLocked changes.
	 */
	boolean isViewLocked();
	void setViewLocked(boolean locked);
}
