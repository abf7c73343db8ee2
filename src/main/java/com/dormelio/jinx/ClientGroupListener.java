/*
 * Callback for ClientGroupEvent notifications about groups being created, deleted, changed or
 * renamed; an implementer must supply all four methods.
 */
package com.dormelio.jinx;

import java.util.EventListener;

/**
 * ClientGroupListener provides a listener for client groups.
 *
 */

public interface ClientGroupListener extends EventListener
{
   public void clientGroupCreated(ClientGroupEvent event);
   public void clientGroupDeleted(ClientGroupEvent event);
   public void clientGroupChanged(ClientGroupEvent event);
   public void clientGroupRenamed(ClientGroupEvent event);
}
