/*
 * Assigns each participant a status for the audio keep-on-top ordering by asking the module's
 * telephony implementation whether the participant's address is a bridge.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ClientInfo;

public class ParticipantKeepTeleconferenceFirstWhenMutedFilter extends AudioKeepOnTopFilter
{
  private AudioModule module;
  private boolean isActive;


  public ParticipantKeepTeleconferenceFirstWhenMutedFilter(AudioModule module)
  {
    this.module = module;
  }


  public int getStatus(ClientInfo ci)
  {
    // Returns 0 when there is no module or telephony implementation, or when the address is not a
    // bridge.
    if (module == null || module.getTelephonyAPI() == null || !module.getTelephonyAPI().isBridge(ci.getAddress()))
    {
      return 0;
    }

    // Bridge participants: 2 while their audio is active, otherwise 1.
    Object active = ci.getProperty("audioActive");
    if (active != null && Boolean.TRUE.equals(active))
    {
      return 2;
    }

    return 1;
  }

}
// vim: tabstop=8 softtabstop=2 shiftwidth=2 expandtab
