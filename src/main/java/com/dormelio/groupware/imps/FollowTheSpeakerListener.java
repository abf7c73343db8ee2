package com.dormelio.groupware.imps;

/**
 * Registered through FollowTheSpeakerAPI to be told of each speaker change.
 */
public interface FollowTheSpeakerListener
{
  /**
   * When the speaker changes plugins that implement this interface will be notified.
   *
   * @param sessionId The sessionId of the speaker.
   */
  public void speakerChanged(final short sessionId);
}
