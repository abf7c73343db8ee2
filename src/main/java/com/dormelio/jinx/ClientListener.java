/*
 * Receives a ClientEvent when a client is added or removed.
 */
package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Add/Remove client listener
 *
 */

public interface ClientListener
    extends EventListener
{
   public void onAddClient(ClientEvent event);
   public void onRemoveClient(ClientEvent event);
}
