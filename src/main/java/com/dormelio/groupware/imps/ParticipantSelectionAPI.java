package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;

import java.util.List;

/**
 * A Participant Provider API for setting the selected participants and/or rooms. This API should not be
 * implemented by a plugin.
 *
 */
public interface ParticipantSelectionAPI extends ImpsAPI {

  /**
   * Sets the selected participants.
   *
   * @param participants The selected participants
   */
  public void setSelectedParticipants(List<CRParticipant> participants);

  /**
   * Sets the selected rooms.
   *
   * @param rooms the selected rooms
   */
  public void setSelectedRooms(List<CRRoom> rooms);
}
