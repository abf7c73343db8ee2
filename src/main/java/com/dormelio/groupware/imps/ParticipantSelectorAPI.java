package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * An API for getting the currently selected participant. This API should not be implemented by a plugin.
 *
 */
public interface ParticipantSelectorAPI extends ImpsAPI {

  /** Selected room count property name */
  public static final String SELECTED_ROOM_COUNT_PROP = "selectedRoomCount";

  /** Selected participant count property name */
  public static final String SELECTED_PARTICIPANT_COUNT_PROP = "selectedParicipantCount";

  /**
   * Returns the number of selected participants.
   *
   * @return the number of selected participants
   */
  public int getSelectedParticipantCount();

  /**
   * Returns the ids of the selected participants.
   *
   * @return the ids of the selected participants
   */
  public Short[] getSelectedParticipantIds();

  /**
   * Returns the selected participants.
   *
   * @return the selected participants
   */
  public List<CRParticipant> getSelectedParticipants();

  /**
   * Returns the clients of the selected participants.
   *
   * @return the clients of the selected participants
   */
  public List<ClientInfo> getSelectedClients();

  /**
   * Returns the number of selected rooms.
   *
   * @return the number of selected rooms
   */
  public int getSelectedRoomCount();

  /**
   * Returns the selected room ids.
   *
   * @return the selected room ids
   */
  public Short[] getSelectedRoomIds();

  /**
   * Returns the selected rooms.
   *
   * @return the selected rooms
   */
  public List<CRRoom> getSelectedRooms();


  /**
   * Returns the groups in the current selection, alongside the participant and room lists.
   */
  public List<ClientGroup> getSelectedGroups();

  /**
   * Returns true if the selection is empty.
   *
   * @return true if the selection is empty
   */
  public boolean isSelectionEmpty();

  /**
   * These listeners get participantSelectionChanged with no argument, so they must query this API
   * for the new selection. Property change listeners instead receive named changes, with
   * SELECTED_ROOM_COUNT_PROP or SELECTED_PARTICIPANT_COUNT_PROP as the property name.
   */
  public void addSelectionListener(ParticipantSelectionListener listener);

  /**
   * Pass the same listener instance that was added, as with the property change listeners below.
   */
  public void removeSelectionListener(ParticipantSelectionListener listener);

  /**
   * Adds a property change listener for the selected rooms and/or participants.
   *
   * @param listener the property change listener
   */
  public void addPropertyChangeListener(PropertyChangeListener listener);


  /**
   * Removes a property change listener for the selected rooms and/or participants.
   *
   * @param listener the property change listener
   */
  public void removePropertyChangeListener(PropertyChangeListener listener);

  /**
   * Adds a property change listener for a particular property of the selected rooms and/or participants.
   *
   * @param propName the name of the property
   * @param listener the property change listener
   */
  public void addPropertyChangeListener(String propName,
          PropertyChangeListener listener);

  /**
   * Removes a property change listener for a particular property of the selected rooms and/or participants.
   *
   * @param propName the name of the property
   * @param listener the property change listener
   */
  public void removePropertyChangeListener(String propName,
          PropertyChangeListener listener);
}
