package com.dormelio.groupware.participant;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * Participant properties; each key below is paired with its own byte id.
 */
public class ParticipantProtocol extends JinxProtocolAdapter
{
   public static final String AWAY_PROPERTY =
      "participant.steppedAway";

   public static final String ON_EXIT_URL_PROPERTY =
      "participant.onExitRedirectURL";

   public ParticipantProtocol()
   {
      // Each property is registered with its wire id and default value.
      defineProperty(AWAY_PROPERTY, (byte) 0,
         Boolean.FALSE);
      // Id 1 differs from the away flag's id 0.
      defineProperty(ON_EXIT_URL_PROPERTY, (byte) 1,
         "");
   }
}
