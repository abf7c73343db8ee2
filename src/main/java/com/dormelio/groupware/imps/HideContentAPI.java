package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * This class is not meant to be implemented by a plugin.
 */
public interface HideContentAPI
        extends ImpsAPI {

  /**
   * Reports whether hideContentArea is in effect; restoreContentArea undoes it.
   */
  public boolean isContentAreaHidden();

  public void hideContentArea();

  public void restoreContentArea();
}
