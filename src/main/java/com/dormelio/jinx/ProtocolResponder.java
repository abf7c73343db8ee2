package com.dormelio.jinx;

/**
 * This interface should be implemented by any class that wishes to act as a
 * protocol responder.  A responder joins a Connection under a name and can
 * report notable events to registered listeners.
 */
public interface ProtocolResponder
{
  /** Join the responder to a Connection. */
  public void join(Connection conn, String name);

  /** Detach the responder from the joined Connection. */
  public void leave(String name);

  /** Add a NotableEvent listener. */
  public void addNotableEventListener(NotableEventListener lst);

  /** Remove a NotableEvent listener. */
  public void removeNotableEventListener(NotableEventListener lst);
}
