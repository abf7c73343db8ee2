package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * <p>
 * The API allow plugins to query or set their window mode to help control the
 * interface. This is used to more efficiently notify plugins for things like
 * others settings and compressed windows.
 * </p>
 * <p>
 * Windowed mode does not have to be 'stepped away window' located in the
 * DormelioShell.
 * </p>
 *
 */
public interface SteppedAwayAPI extends ImpsAPI {

  /**
   * Sets or Unsets Setup Audio Window mode. Through timers this is used to
   * queue the event to the EDT text thread. The short timer is set to ensure
   * a quick release of the pointer without locking the up the system.
   *
   * @param in True if audio is being set up, false otherwise.
   */
  public void setSettingUpAudio(final boolean in);

  /**
   * Sets or Unsets Windowed mode. Through timers this is used to queue the
   * event to the EDT text thread. The short timer is set to ensure a quick
   * release of the pointer without locking the up the system.
   *
   * @param windowed True if set to windowed, false if normal mode is wanted.
   */
  public void setSteppedAway(final boolean windowed);

  /**
   * Returns whether stepped away (windowed) mode is set.
   *
   * @return True if stepped away, false otherwise.
   */
  public boolean isSteppedAway();

  /**
   * (Optional) Takes control from other plugins
   */
  public void takeControl();

  /**
   * (Optional) Releases control back to other plugins.
   */
  public void releaseControl();
}
