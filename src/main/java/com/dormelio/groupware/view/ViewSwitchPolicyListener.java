/*
 * Receives whether switching to a given view mode is allowed.
 */
package com.dormelio.groupware.view;

import com.dormelio.groupware.imps.view.ViewMode;

public interface ViewSwitchPolicyListener
{
  void enableViewSwitch(ViewMode view, boolean state);
}
