package com.dormelio.groupware.transfer;

import com.dormelio.groupware.imps.filetransfer.FileTransferClient;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides a wrapper class for a {@link SharedTransferClient} that allows proper lifecycle
 * management. A {@link SharedTransferClient} does not provide for the dispose lifecycle
 * necessary to cleanup and remove fileTransferListeners. The wrapper class provides this
 * ability since it implements {@link FileTransferClient}.
 */
public class TransferClientWrapper implements FileTransferClient
{
  /**
   * Set to null by dispose(), so any call on this wrapper after dispose() throws
   * NullPointerException instead of reaching the shared client.
   */
  private SharedTransferClient actual;
  private FileTransferListener listener;


  /**
   * Create a new TransferClientWrapper around the specified
   * {@link SharedTransferClient} and hook up the specified listener.
   * 
   * @param actual the {@link SharedTransferClient} that this wrapper represents.
   * @param listener the listener that should be attached to the provided actual
   *          {@link SharedTransferClient} to allow proper disposal management.
   */
  public TransferClientWrapper(SharedTransferClient actual, FileTransferListener listener)
  {
    // The listener is registered before the fields are set, so a null actual fails here and no
    // wrapper is built. This same instance must be removed in dispose().
    actual.addFileTransferListener(listener);
    this.actual = actual;
    this.listener = listener;
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#getLock()
   */
  public Object getLock()
  {
    return actual.getLock();
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#size()
   */
  public int size()
  {
    return actual.size();
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#iterator()
   */
  public Iterator iterator()
  {
    return actual.iterator();
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#getItem(int)
   */
  public FileTransferItem getItem(int id)
  {
    return actual.getItem(id);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#addItem(java.io.File,
   *      java.util.Map)
   */
  public FileTransferItem addItem(File item, Map attrs)
      throws FileTransferException
  {
    return actual.addItem(item, attrs);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#addItem(java.net.URL,
   *      java.util.Map)
   */
  public FileTransferItem addItem(URL item, Map attrs)
      throws FileTransferException
  {
    return actual.addItem(item, attrs);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#removeItem(int)
   */
  public void removeItem(int id) throws FileTransferException
  {
    actual.removeItem(id);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#addItem(java.io.File,
   *      java.util.Map,
   *      com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener)
   */
  public int addItem(File item, Map attrs, FileTransferRequestListener listener)
  {
    // The listener parameter hides the field: the per-request listener goes to the shared client,
    // and the field registered in the constructor is not involved.
    return actual.addItem(item, attrs, listener);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#addItem(java.net.URL,
   *      java.util.Map,
   *      com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener)
   */
  public int addItem(URL item, Map attrs, FileTransferRequestListener listener)
  {
    return actual.addItem(item, attrs, listener);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#removeItem(int,
   *      com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener)
   */
  public int removeItem(int id, FileTransferRequestListener listener)
  {
    return actual.removeItem(id, listener);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#setItemAttributes(int,
   *      java.util.Map,
   *      com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener)
   */
  public int setItemAttributes(int id, Map attrs,
      FileTransferRequestListener listener)
  {
    return actual.setItemAttributes(id, attrs, listener);
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#getStatusThresholds()
   */
  public byte[] getStatusThresholds()
  {
    return this.actual.getStatusThresholds();
  }


  /**
   * @see com.dormelio.groupware.imps.filetransfer.FileTransferClient#dispose()
   */
  public void dispose()
  {
    // The listener is removed before the shared client is disposed, so it is detached while the
    // client is still usable. Calling dispose() a second time throws NullPointerException because
    // actual is already null.
    actual.removeFileTransferListener(listener);
    actual.dispose();
    // Dropping both references also keeps the shared client and the listener from being reachable
    // through this wrapper after disposal.
    actual = null;
    listener = null;
  }
}
