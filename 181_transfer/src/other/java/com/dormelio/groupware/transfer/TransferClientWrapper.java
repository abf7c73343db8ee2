/*
 * Wraps a SharedTransferClient and forwards every FileTransferClient call to it unchanged,
 * returning its results and exceptions as they are. The constructor registers one listener on the
 * shared client. dispose removes that listener, then disposes the shared client.
 */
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
 * A wrapper for a shared file transfer client.
 */
public class TransferClientWrapper
   implements FileTransferClient
{
   /**
    * Every method delegates to this client; it is null after dispose.
    */
   private SharedTransferClient actual;
   /**
    * Kept only so dispose can remove exactly the listener the constructor added.
    */
   private FileTransferListener listener;

   /**
    * Create a TransferClientWrapper to wrap the given shared transfer client,
    * adding the supplied listener
    */
   public TransferClientWrapper(SharedTransferClient real,
                                FileTransferListener lst)
   {
      // Registration runs before the fields are set, so a null client throws here and nothing is
      // stored.
      real.addFileTransferListener(lst);
      actual = real;
      listener = lst;
   }

   /**
    * Hands back the shared client's own lock, so callers synchronize on the same object the shared
    * client returns.
    */
   public Object getLock()
   {
      return actual.getLock();
   }

   public int size()
   {
      return actual.size();
   }

   public Iterator iterator()
   {
      return actual.iterator();
   }

   public FileTransferItem getItem(int id)
   {
      return actual.getItem(id);
   }

   public FileTransferItem addItem(File f, Map attrs)
      throws FileTransferException
   {
      return actual.addItem(f, attrs);
   }

   public FileTransferItem addItem(URL u, Map attrs)
      throws FileTransferException
   {
      return actual.addItem(u, attrs);
   }

   public void removeItem(int id)
      throws FileTransferException
   {
      actual.removeItem(id);
   }

   public int addItem(File f, Map attrs, FileTransferRequestListener lst)
   {
      return actual.addItem(f, attrs, lst);
   }

   public int addItem(URL u, Map attrs, FileTransferRequestListener lst)
   {
      return actual.addItem(u, attrs, lst);
   }

   public int removeItem(int id, FileTransferRequestListener lst)
   {
      return actual.removeItem(id, lst);
   }

   public byte[] getStatusThresholds()
   {
      return actual.getStatusThresholds();
   }

   public void dispose()
   {
      // Detaches only this wrapper's listener; the next line disposes the shared client itself,
      // not just this wrapper's view of it.
      actual.removeFileTransferListener(listener);
      actual.dispose();
      // After this, any further call on the wrapper, including a second dispose, throws
      // NullPointerException.
      actual = null;
      listener = null;
   }
}
