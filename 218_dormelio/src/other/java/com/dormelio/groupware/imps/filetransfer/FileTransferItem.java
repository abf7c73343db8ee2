package com.dormelio.groupware.imps.filetransfer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Represents a single file transfer data object.
 */
public interface FileTransferItem
{
   /**
    * @return The internal UID of this item
    */
   public int getUID();


   /**
    * @return The name of this item (no path)
    */
   public String getName();


   /**
    * @return The MIME type of this item
    */
   public String getMimeType();


   /**
    * @return The name of the user who owns this item
    */
   public String getOwner();


   /**
    * @return The length of this item, or file upload progress during
    * a client upload if this item is currently being uploaded
    */
   public long getLength();


   /**
    * @return The current file position during a file upload.  This value
    * has meaning only if this item is currently being uploaded.
    */
   public long getPosition();


   /**
    * @return True if this item is complete transfer to the server and
    * is not currently being uploaded.
    */
   public boolean isActive();


   /**
    * @param address The client ID to query status for
    * @return True if this item is complete transfer to the server and
    * is not currently being uploaded for the client with the specified ID.
    */
   public boolean isActive(short address);


   /**
    * Sets the activation status for this item. The item must have been
    * completely transferred to the server for that client prior to being
    * activited.
    *
    * @param address The client ID to mark the item as active or inactive
    * @param active True to mark the item as active, false to mark
    * it as inactive.
    */
   public void setActive(short address, boolean active);


   /**
    * @return True if the item is complete and no outstandaing
    * transfers are active
    */
   public boolean isComplete();


   /**
    * A snapshot of the current file transfer status of all participants can
    * be accessed by this method. The transfer status is stored in an array
    * of short values with two values, a client ID (address) and a status,
    * per client in the session.  Therefore, the size of the array will be
    * 2 times the number of clients in the host session. Status of each
    * client is represented by a number in the range [0, 1000], where 0
    * indicates that the client has fully downloaded the file, and a value
    * greater than 0 indicates that the specified client is currently
    * uploading the file. The value returned in this case represents the
    * upload percentage, out of 1000, that has been received by the server
    * so far; therefore, any caller of this method should divide the reported
    * value by 10 to get a percentage.
    *
    * @return An array of short values with two values per client, where
    * the first value is a client address, and the second is the transfer
    * status.
    */
   public short[] getStatusHist();


   /**
    * A snapshot of the current file transfer status of all participants can
    * be accessed by this method. The transfer status is stored in an array
    * of short values with two values, a client ID (address) and a status,
    * per client in the session.  Therefore, the size of the array will be
    * 2 times the number of clients in the host session. Status of each
    * client is represented by a number in the range [0, 1000], where 0
    * indicates that the client has fully downloaded the file, and a value
    * greater than 0 indicates that the specified client is currently
    * uploading the file. The value returned in this case represents the
    * upload percentage, out of 1000, that has been received by the server
    * so far; therefore, any caller of this method should divide the reported
    * value by 10 to get a percentage.
    * </p>
    * Caller-supplied buffers for calls to getStatusHist should always start
    * at index 0 and be sized to the number of status participants (2x the
    * number of session clients) or that desired to query.
    *
    * @param buffer The buffer to fill with the status values
    */
   public void getStatusHist(short[] buffer);


   /**
    * @return The overall percentage of client fetches from the supplied
    * server address. This count is an overall summary of the server itself
    * and does NOT include local sharing, and therefore could differ greatly
    * from a getStatusHist() call if the server is close in the network layout.
    */
   public int getServerPercent();


   /**
    * @return True if this item is currently being uploaded
    */
   public boolean isUploading();


   /**
    * Writes the content of this item into a file. A convenience wrapper for
    * write (File, FileTransferProgressListener).
    *
    * @param file A file to fill with the item data
    * @exception IOException If there is an IO error
    */
   public void write(File file) throws IOException;


   /**
    * Writes the contents of the item to an output stream. A convenience
    * wrapper for write (OutputStream, FileTransferProgressListener).
    *
    * @param os The output stream to write the data to
    * @exception IOException If there is an IO error
    */
   public void write(OutputStream os) throws IOException;


   /**
    * Writes the contents of the item to a file via a separate thread,
    * after which the progress listener specified is notified.
    *
    * @param file The file to which the data will be written
    * @param listener A FileTransferProgressListener to be notified
    * upon completion of the operation.
    * @return The task ID for this operation
    */
   public int write(File file,
                    FileTransferProgressListener listener);


   /**
    * Writes the contents of the item to an output stream via a separate
    * thread, after which the progress listener specified is notified.
    *
    * @param os The output stream to write the data to
    * @param listener A FileTransferProgressListener to be notified
    * upon completion of the operation.
    * @return The task ID for this operation
    */
   public int write(OutputStream os,
                    FileTransferProgressListener listener);

   /**
    * Cancels a running write operation.
    *
    * @param tid The task ID for the operation to cancel
    */
   public void cancelWrite(int tid);


   /**
    * Retrieves the value associated with the specified attribute
    * for this file transfer object.
    *
    * @param name The key whose associated value is to be returned.
    * @return The value to which the specified attribute maps,
    * or <code>null</code> if attribute is not associated with any value.
    */
   public String getAttribute(String name);


   /**
    * Gets all of the attributes for this file transfer object
    * and returns them in a map of key/value pairs.
    *
    * @return A map of attribute keys and values
    */
   public Map getAttributes();
}
