package com.dormelio.jinx;

/**
 * Listener for the event that the window has to be acknowledged.
 */
public interface RecvWindowListener
{
  /**
   * window is the RecvWindow and context the object given to its constructor. May be called on the
   * timer thread.
   */
  public void sendAck(Object window, Object context);
}
