package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * If a plugin is added that must not be disconnected in some situations, say a plugin that
 * must check for some post disconnect heavy processing occurring, then it should used
 * this interface. The interface allows for the plugin to notify the client about disconnecting.
 * <p/>
 * <p>
 * Plugins implementing this interface should loosely follow along these notations.
 * </p>
 * <ul>
 * <li>DISCONNECT_OK - If the plugin has no objection to disconnecting from the room.</li>
 * <li>DISCONNECT_STOP - If the plugin needs to stop the disconnect.</li>
 * <li>DISCONNECT_CONFIRMED - If the disconnect can proceed *without* a user notice.
 * </ul>
 * </p>
 * <p>
 * This plugin should not be implemented by more than one plugin and this interface should
 * only be used in very rare circumstances.
 * </p>
 */
public interface DisconnectQueryAPI extends ImpsAPI {

  /**
   * DISCONNECT_STOP(-1) - Returned in the event that an implemented plugin has
   * stopped the disconnect/closing.
   */
  public static final byte DISCONNECT_STOP = (byte) -1;

  /**
   * DISCONNECT_OK(0) - Returned in the event that an implmented plugin has no
   * objection to closing, but getting client confirmation. This is the
   * same as an implemented plugin not being there.
   */
  public static final byte DISCONNECT_OK = (byte) 0;

  /**
   * DISCONNECT_CONFIRMED(1) - Returned in the event that an implemented plugin
   * will allow disconnect/closing without confirmation from the user. A
   * reallys hould be really good, no excellent reason to use this!
   * A plugin shouldn't use this very often.
   */
  public static final byte DISCONNECT_CONFIRMED = (byte) 1;

  /**
   * Method returns a byte:
   * <ul>
   * <li> = DISCONNECT_STOP - if the disconnect/close shouldn't happen;
   * <li> = DISCONNECT_CONFIRMED - if the disconnect/close can happen without confirmation; or
   * <li> = DISCONNECT_OK - if the disconnect/close can happen.
   * </ul>
   *
   * @return A byte specifying if disconnect is ok.
   */
  public byte mayDisconnect();
}
