package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * Lets a feature open its own preferences panel by path.
 */
public interface PreferencesDialogAPI extends ImpsAPI {

  /**
   * Just attempt to open the feature preferences panel with the specific ID (minus any leading '/').
   *
   * @param featurePreferencePanel
   *
   */
  public void showFeaturePreferencesPanelByPath(String featurePreferencePanel);
}
