package com.dormelio.groupware.imps;

/**
 * Listens for time changes in the recording, used to maintain video/audio
 * sync.
 */
public interface PlaybackTimeListener {

  public void setLinearity(Linearity lin);

  public void resetSession();

  /**
   * Playback states passed to setLinearity: normal speed, fast forward, or seeking.
   */
  public enum Linearity {

    REALTIME,
    FAST_FORWARD,
    SEEKING;
  }
}
