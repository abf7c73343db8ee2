package com.dormelio.groupware.imps.view;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * Registry of view mode switch permission keys.
 */
public interface ViewSwitchPermissionRegistryAPI extends ImpsAPI
{

	/**
	 * Associates a permission key with the indicated view switch.
	 * Normal implementation of this method should support setting
	 * permission key association only once for each view switch.
	 *
	 * @param mode the view mode
	 * @param permissionName the permission name
	 */
	void registerPermissionName(ViewMode mode, String permissionName);

}
