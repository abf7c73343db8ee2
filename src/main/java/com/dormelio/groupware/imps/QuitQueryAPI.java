package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * This API is implemented by a plugin to perform final checks to ensure
 * that an application exit can be performed safely.
 *
 */
public interface QuitQueryAPI
        extends ImpsAPI {

  /**
   * This method returns a boolean, value.
   * true - quit OK
   * false - dont allow the application to quit.
   *
   * @return A boolean value indicating the app exit possibility.
   */
  public boolean canQuit();
}
