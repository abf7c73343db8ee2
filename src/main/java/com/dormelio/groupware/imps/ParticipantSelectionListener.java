package com.dormelio.groupware.imps;

import java.util.EventListener;

/**
 * A Participant selection listener.
 *
 */
public interface ParticipantSelectionListener extends EventListener {

  /**
   * When the selected participants change, this event is triggered.
   */
  public void participantSelectionChanged();
}
