/*
 * Keeps one permission name per view mode in a map: registering a mode again replaces its name,
 * and an unregistered mode returns null. Reports the View provider at full tier.
 */
package com.dormelio.groupware.view;

import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.imps.view.ViewSwitchPermissionRegistryAPI;

import java.util.HashMap;
import java.util.Map;

public class ViewSwitchPermissionRegistryAPIImpl implements
    ViewSwitchPermissionRegistryAPI
{
  
  private Map<ViewMode, String> viewPermissionsMap = new HashMap<ViewMode, String>();
  
  public String getProvider()
  {
    return "View";
  }
  
  public byte getTier()
  {
    return IMPS_TIER_FULL;
  }
  
  public void registerPermissionName(ViewMode view, String permissionName)
  {
    this.viewPermissionsMap.put(view, permissionName);
  }
  
  public String getPermissionName(ViewMode view)
  {
    return this.viewPermissionsMap.get(view);
  }
  
}
