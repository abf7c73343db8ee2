package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * <p>
 * This API provide methods to support the presentation of objects. This API
 * should not be implemented by a plugin.
 * </p>
 *
 */
public interface PresentationServiceAPI extends ImpsAPI {

  /**
   * (Optional) This method tells the app if the participant can present
   *
   * @param sessionId
   *            The session Id of the client.
   * @return TRUE if the participant can present, false otherwise
   */
  public boolean isAvailable(short sessionId);

  /**
   * (Optional) This method returns the id (instancename actually) of the
   * presenting module
   *
   * @param sessionID
   *            The Session Id of the client presenting.
   * @return The module key of the object being presented.
   */
  public String getPresentedModule(short sessionID);

  /**
   * (Optional) Called when the module is shown
   *
   * @param sessionId
   *            The ID of the client presenting.
   * @param persistencePath
   *            Module key of the object being presented.
   */
  public void presentModule(short sessionId, String persistencePath);

  /**
   * Stop presenting the module.
   *
   * @param sessionId
   *            The Session Id of the client that was presenting.
   * @param persistencePath
   *            The module key of the object that was presented.
   */
  public void stopPresenting(short sessionId, String persistencePath);
}
