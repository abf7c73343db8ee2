package com.dormelio.jinx;

import java.io.IOException;

/**
 * Notification interface for the completion of an asynchronous I/O operation
 * involving a ProtocolBuffer.  This interface can also be used for synchronous
 * operations.
 *
 * If the operation succeeded, iox will be <code>null</code>.  Otherwise, iox
 * describes the reason for failure.
 */
public interface ProtocolIOListener
{
  /**
   * Notification that a read operation has completed.
   *
   * @param iox IOException if the operation failed, otherwise <code>null</code>
   */
  public void protocolReadComplete(IOException iox);

  /**
   * Notification that a write operation has completed.
   *
   * @param iox IOException if the operation failed, otherwise <code>null</code>
   */
  public void protocolWriteComplete(IOException iox);
}
