package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.util.event.DataChangeListener;

/**
 * Provides an interface to report playback time for the PlayerPro application.
 */
public interface PlaybackTimeAPI
        extends ImpsAPI {

  /**
   * Adds a data change listener for IndexSyncMark objects.
   *
   * @param dcl - The data change listener.
   */
  public boolean addDataChangeListener(DataChangeListener dcl);

  /**
   * Removes a data change listener for IndexSyncMark objects.
   *
   * @param dcl - The data change listener.
   */
  public void removeDataChangeListener(DataChangeListener dcl);

  /**
   * Adds time change listener to be notified when the session playback time changes.
   *
   * @param tcl - The time change listener.
   */
  public void addPlaybackTimeListener(PlaybackTimeListener tcl);

  /**
   * Removes time change listener to be notified when the session playback time changes.
   *
   * @param tcl - The time change listener.
   */
  public void removePlaybackTimeListener(PlaybackTimeListener tcl);

  /**
   * Pause time compression for Linearity.
   *
   * @param obj
   */
  public void suspendTimeCompression(Object obj);

  /**
   * Resume time compression for Linearity.
   *
   * @param obj
   */
  public void resumeTimeCompression(Object obj);

  /**
   * Method to access the recording playback clock.
   *
   * @return The long playing time of the recording.
   */
  public long getPlayingTime();

  /**
   * Method to access the recording playback clock.
   *
   * @return The long duration of the recording, in ms.
   */
  public long getDuration();
}
