/*
 * Declares a protocol whose constructor defines two properties, each with its own byte code: an
 * away flag defaulting to false and an exit redirect URL defaulting to empty.
 */
package com.dormelio.groupware.participant;

import com.dormelio.jinx.JinxProtocolAdapter;

public class ParticipantProtocol extends JinxProtocolAdapter
{
   public static final String AWAY_PROPERTY = "participant.steppedAway";
   public static final String ON_EXIT_URL_PROPERTY = "participant.onExitRedirectURL";

   public ParticipantProtocol() {
      defineProperty(AWAY_PROPERTY, (byte) 0, Boolean.FALSE.booleanValue());
      defineProperty(ON_EXIT_URL_PROPERTY, (byte) 1, "");
   }
}
