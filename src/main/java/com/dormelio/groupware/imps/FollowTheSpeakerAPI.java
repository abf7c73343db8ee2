package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * API to support the Follow the Speaker service - one of the main responsibilities of this
 * feature is to notify listeners when the speaker has changed. This can be done either
 * automatically or manually.
 */
public interface FollowTheSpeakerAPI extends ImpsAPI
{
  /**
   * The speaker with the client settings. If more than one person is speaking this method
   * should return the speaker with the biggest voice level and oldest talk spurt.
   *
   * @return If there is no speaker, <code>CRConstants.CID_INVALID</code> is returned, otherwise
   * the speaker sessionId is returned.
   * @see com.dormelio.framework.session.net.CRConstants#CID_INVALID
   */
  public short getSpeaker();

  /**
   * Add the listener that will receive Follow The Speaker events.
   */
  public void addFollowTheSpeakerListener(FollowTheSpeakerListener l);

  /**
   * Removes the listener that received Follow The Speaker events.
   */
  public void removeFollowTheSpeakerListener(FollowTheSpeakerListener l);
}
