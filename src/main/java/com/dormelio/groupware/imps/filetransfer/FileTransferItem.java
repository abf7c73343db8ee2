package com.dormelio.groupware.imps.filetransfer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The interface for an item transferred from the server to the client or
 * vice versa.
 */
public interface FileTransferItem
{
	/**
	 * Returns the unique file transfer identifier associated with this item.
	 *
	 * @return the file transfer identifier
	 */
	public int getUID();


	/**
	 * Returns the file name for this item.
	 *
	 * @return the file name
	 */
	public String getName();


	/**
	 * Returns the MIME type for this item.
	 *
	 * @return the MIME type
	 */
	public String getMimeType();


	/**
	 * Returns the owner/uploader of this item.
	 *
	 * @return the owner/uploader name
	 */
	public String getOwner();


	/**
	 * Returns the total length of this item.
	 *
	 * @return the total length of the item
	 */
	public long getLength();


	/**
	 * Returns the current transfer position of this item.
	 *
	 * @return the current position of the item
	 */
	public long getPosition();


	/**
	 * Returns true if the status of the item indicates it is actively
	 * transfering content.
	 *
	 * @return true if the item is transferring content
	 */
	public boolean isActive();


	/**
	 * Returns true if the specified status code matches the current status
	 * indicating the item is actively transfering content.
	 *
	 * @param status the status code to test
	 * @return true if the item is transferring content
	 */
	public boolean isActive(short status);


	/**
	 * Sets the current active state of this transfer item.
	 *
	 * @param status the status code to set
	 * @param isActive whether the item is active or not
	 */
	public void setActive(short status, boolean isActive);


	/**
	 * Adds a listener to be notified when the active state of this transfer
	 * item changes.
	 *
	 * @param listener add the active state listener
	 */
	public void addActivityListener(TransferActivityListener listener);


	/**
	 * Removes a listener to be notified when the active state of this
	 * transfer item changes.
	 *
	 * @param listener the active state listener to remove
	 */
	public void removeActivityListener(TransferActivityListener listener);


	/**
	 * Returns true if the status no longer indicates that further
	 * transfer/errors can occur for this item.
	 *
	 * @return true if the item has finished transfer activities
	 */
	public boolean isComplete();


	/**
	 * Returns the current status history of the item (some statuses may
	 * indicate if an operation is in progress and others will indicate errors
	 * or results of a certain action). This method allocates a new array
	 * large enough to hold all status thresholds indicated by the
	 * {@link FileTransferClient}. Only the status values matching the
	 * current state of this item and lower will be represented in the
	 * results.
	 *
	 * @return the current status history flags
	 */
	public short[] getStatusHist();


	/**
	 * Returns the current status history of the item (some statuses may
	 * indicate if an operation is in progress and others will indicate errors
	 * or results of a certain action). This method accepts an array large
	 * enough to hold all status thresholds indicated by the
	 * {@link FileTransferClient}. Only the status values matching the
	 * current state of this item and lower will be represented in the
	 * results.
	 *
	 * @param hist the current status history flags
	 */
	public void getStatusHist(short[] hist);


	/**
	 * Returns the server's reported transfer percentage of the transfer item
	 * (this should be approximately representative of the actual item
	 * transfer progress but only possing a certain amount of accuracy as
	 * defined by the {@link FileTransferClient} implementation).
	 *
	 * @return the server's reported transfer percentage of the item
	 */
	public int getServerPercent();


	/**
	 * Returns the current state of this item, indicating whether the content
	 * is uploading to the server or downloading from the server.
	 *
	 * @return true if uploading, or false if downloading
	 */
	public boolean isUploading();


	/**
	 * Writes the content of this item to the specified file, overwriting
	 * previous content and blocking until the operation has completed.
	 *
	 * @param file the file to write
	 * @exception IOException thrown if the file cannot be written
	 */
	public void write(File file) throws IOException;


	/**
	 * Writes the content of this item to the specified output stream,
	 * blocking until the operation has completed.
	 *
	 * @param os the output stream to write
	 * @exception IOException if there is an error writing to the stream
	 */
	public void write(OutputStream os) throws IOException;


	/**
	 * Writes the content of this item to the specified file, overwriting
	 * previous content, and passing asynchronous result information to the
	 * specified listener. The returned position value will always represent
	 * the current lowest position of all active transfer operations to this
	 * file transfer client -- i.e. if exactly 2 items are downloading, and A
	 * has already reached 10000 bytes, while B has only received 5000 butes,
	 * the client position will be 5000 until B's position reaches 10000
	 * bytes.
	 *
	 * @param file the file to write
	 * @param listener asynchronous result listener
	 * @return a unique operation ID allowing cancelation attempts of this
	 * request
	 */
	public int write(File file, FileTransferProgressListener listener);


	/**
	 * Writes the content of this item to the specified file, overwriting
	 * previous content, and passing asynchronous result information to the
	 * specified listener. The returned position value will always represent
	 * the current lowest position of all active transfer operations to this
	 * file transfer client -- i.e. if exactly 2 items are downloading, and A
	 * has already reached 10000 bytes, while B has only received 5000 butes,
	 * the client position will be 5000 until B's position reaches 10000
	 * bytes.
	 *
	 * @param os the output stream to write
	 * @param listener asynchronous result listener
	 * @return a unique operation ID allowing cancelation attempts of this
	 * request
	 */
	public int write(OutputStream os, FileTransferProgressListener listener);


	/**
	 * Attempts to push a cancelation request for a pending write operation
	 * initiated for this item. The method does not block and will not return
	 * a result. However, the corresponding progress listener may be notified
	 * with a position value of <code>-1L</code> to indicate that the remote
	 * client has truncated the download (assuming the cancel request was
	 * successful).
	 *
	 * @param id the write operation identifier to cancel
	 */
	public void cancelWrite(int id);


	/**
	 * Returns the attribute value for the attribute with the indicated name.
	 *
	 * @param name the name of the attribute to fetch
	 * @return the corresponding attribute value
	 */
	public String getAttribute(String name);


	/**
	 * Returns the set of all modifiable attributes associated with this file
	 * transfer item.
	 *
	 * @return the attribute set
	 */
	public Map<String, String> getAttributes();


	/**
	 * Returns the previous location to which the contents of this transfer
	 * item were saved.
	 *
	 * @return the previous file save location
	 */
	public String getSaveLocation();

}
