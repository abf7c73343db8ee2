package com.dormelio.classroom.swing.participant;

import com.dormelio.util.PropertiesEnum;

/**
 * An enumeration of the Strings.properties resource keys.
 */

public enum StringsProperties implements PropertiesEnum
{
  /** The 'Away' status. */
  PARTICIPANT_STATUS_AWAY,
  /** The 'Presenter' status. */
  PARTICIPANT_STATUS_MODERATOR,
  /** The 'Me' status. */
  PARTICIPANT_STATUS_ME,
  /** The 'Smiley Face' status. */
  PARTICIPANT_STATUS_SMILEYFACE,
  /** The 'Laugh' status. */
  PARTICIPANT_STATUS_LAUGHTER,
  /** The 'Applause' status. */
  PARTICIPANT_STATUS_APPLAUSE,
  /** The 'Confused' status. */
  PARTICIPANT_STATUS_CONFUSED,
  /** The 'Yes' status. */
  PARTICIPANT_STATUS_APPROVE,
  /** The 'No' status. */
  PARTICIPANT_STATUS_DISAPPROVE,
  /** The 'Go Faster!' status. */
  PARTICIPANT_STATUS_FASTER,
  /** The 'Go Slower...' status. */
  PARTICIPANT_STATUS_SLOWER,
  /** The name of the main room. */
  PARTICIPANTLIST_MAIN_ROOM,
  /** The participant count shown next to the name of rooms which have participants in them. */
  PARTICIPANTLIST_PARTICIPANT_COUNT,
  /** The 'Participant List' name. */
  PARTICIPANTLIST_NAME,
  /** Description for the participant list. */
  PARTICIPANTLIST_DESC,
  /** Tip of the options button next to a participant name. */
  PARTICIPANTLIST_PARTICIPANTOPTIONSTIP,
  /** Tip of the options button next to a room name. */
  PARTICIPANTLIST_ROOMOPTIONSTIP,
  /** The accessible name of a participant row in the participant list. */
  PARTICIPANT_AX_NAME,
  /** The accessible description of the position of a participant row within the list. */
  PARTICIPANT_AX_DESC,
  /** The accessible action of a participant list row. */
  PARTICIPANT_AX_ACTION,
  /** The accessible name of a separator row in the participant list. */
  SEPARATOR_RENDERER_AX_NAME,
  /** The accessible name of a room row in the participant list. */
  ROOM_RENDERER_AX_NAME,
  /** The accessible action description of a participant row. */
  PARTICIPANT_AX_ACTION_DESC,
  /** Device name for a participant using a mobile phone. */
  PARTICIPANTS_DEVICE_MOBILE_PHONE,
  /** Device name for a participant using a mobile tablet. */
  PARTICIPANTS_DEVICE_MOBILE_TABLET,
  /** Device name for a participant using a mobile phone or tablet. */
  PARTICIPANTS_DEVICE_MOBILE_PHONE_OR_TABLET,
  /** Device name for a participant that is a conference bridge. */
  PARTICIPANTS_DEVICE_TELECONFERENCE_BRIDGE;

  private String propertyName;

  private StringsProperties()
  {
  }

  private StringsProperties(String propName)
  {
    this.propertyName = propName;
  }

  public String propName()
  {
    return propertyName == null ? name() : propertyName;
  }
}
