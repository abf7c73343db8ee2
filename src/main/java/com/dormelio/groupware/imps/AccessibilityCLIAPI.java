package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * <p>
 * This class is not meant to be implemented by a plugin.
 * </p>
 */
public interface AccessibilityCLIAPI extends ImpsAPI {

  /**
   * Processes the command line instructions. If it fails to process the
   * statement, it will return false and may throw an
   * AccessibilityCLIException.
   *
   * @param line      The command line as a string.
   */
  public boolean processCLICommand(String line)
          throws AccessibilityCLIException;

}
