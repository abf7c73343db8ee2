package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;

/**
 * This interface extends the base {@link FileTransferClient} to include
 * registration of listeners for transfer item events.
 * 
 */
public interface SharedTransferClient
  extends FileTransferClient
{
  /**
   * Add a transfer listener to this client.
   * 
   * @param lst
   *          the listener to be added.
   */
  public void addFileTransferListener(FileTransferListener lst);

  /**
   * Remove a transfer listener from this client.
   * 
   * @param lst
   *          the listener to be removed.
   */
  public void removeFileTransferListener(FileTransferListener lst);
}
