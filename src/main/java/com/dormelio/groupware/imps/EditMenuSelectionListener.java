package com.dormelio.groupware.imps;

import java.util.EventListener;

/**
 * Listens for events in order to fire updates for the edit menu.
 */
public interface EditMenuSelectionListener extends EventListener
{
   /**
    * Notification that a valid edit menu needs updating
    */
   public void selectionUpdated();
}
