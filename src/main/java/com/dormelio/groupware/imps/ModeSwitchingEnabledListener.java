package com.dormelio.groupware.imps;

/**
 * Interface implemented by ModeSwitching plugins to receive changes in mode switching
 * availability state.
 */
public interface ModeSwitchingEnabledListener {

  /**
   * Receives the mode and whether moving to the previous or next mode is enabled.
   */
  public void modeSwitchingEnabled(ModeSwitchingEnabledEvent evt);

}
