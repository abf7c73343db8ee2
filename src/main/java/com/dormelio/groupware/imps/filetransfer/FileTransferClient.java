package com.dormelio.groupware.imps.filetransfer;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * The interface for a client node of the file transfer module.
 */
public interface FileTransferClient
{
	/**
	 * Returns the object used to synchronize the content of this instance.
	 *
	 * @return the object used to synchronize on content
	 */
	public abstract Object getLock();


	/**
	 * Returns the number of items in the file transfer queue.
	 *
	 * @return number of transfer itemse
	 */
	public abstract int size();


	/**
	 * Returns an iterator providing access to the items in the transfer queue.
	 *
	 * @return an item iterator
	 */
	public abstract Iterator<FileTransferItem> iterator();


	/**
	 * Returns the item at the specified index in this file transfer list.
	 *
	 * @param index the index of the item to return
	 * @return the specified transfer item
	 */
	public abstract FileTransferItem getItem(int index);


	/**
	 * Adds the specified local file as a new item to this transfer list. This
	 * method assumes a local version of the file exists and that it is
	 * accessible (i.e. not not locked for writing by another process.
	 *
	 * @param file the file item to add
	 * @param attributes descriptive item attributes
	 * @return the file transfer item
	 * @exception FileTransferException thrown if the file cannot be accessed
	 * or the attribute set is invalid
	 */
	public abstract FileTransferItem addItem(File file,
		Map<String, String> attributes) throws FileTransferException;


	/**
	 * Adds the specified remote URL as a new item to this transfer list. A
	 * local copy of the remote URL will be saved in a temporary file.
	 *
	 * @param url the URL item to add
	 * @param attributes descriptive item attributes
	 * @return the file transfer item
	 * @exception FileTransferException thrown if a connection to the URL
	 * cannot be made or a download problem occurs, or the attribute set is
	 * invalid
	 */
	public abstract FileTransferItem addItem(URL url,
		Map<String, String> attributes) throws FileTransferException;


	/**
	 * Removes the specified item from the file transfer list.
	 *
	 * @param index the index of the item to remove
	 * @exception FileTransferException thrown if the item does not exist
	 */
	public abstract void removeItem(int index) throws FileTransferException;


	/**
	 * Asynchronously adds the specified local file as a new item to this
	 * transfer list. This method assumes a local version of the file exists
	 * and that it is accessible (i.e. not not locked for writing by another
	 * process).
	 *
	 * @param file the file item to add
	 * @param attributes descriptive item attributes
	 * @param listener called with the result of the add operation from the
	 * server
	 * @return a unique (for this session) request identifier related to this
	 * call
	 */
	public abstract int addItem(File file, Map<String, String> attributes,
		FileTransferRequestListener listener);


	/**
	 * Asynchronously adds the specified remote URL as a new item to this
	 * transfer list. A local copy of the remote URL will be saved in a
	 * temporary file.
	 *
	 * @param url the URL item to add
	 * @param attributes descriptive item attributes
	 * @param listener called with the result of the add operation from the
	 * server
	 * @return a unique (for this session) request identifier related to this
	 * call
	 */
	public abstract int addItem(URL url, Map<String, String> attributes,
		FileTransferRequestListener listener);


	/**
	 * Asynchronously removes the specified item from the file transfer list.
	 *
	 * @param uid the unique file transfer identifier of the item to remove
	 * @param listener called with the result of the remove operation from the
	 * server
	 * @return a unique (for this session) request identifier related to this
	 * call
	 */
	public abstract int removeItem(int uid, FileTransferRequestListener listener);


	/**
	 * Asynchronously attempt to set the attributes for the transfer item
	 * identified by the indicated ID. The change must be successfully acted
	 * upon by the server before local item attributes are updated (although
	 * other attribute state maintained by the client/server may be updated
	 * prior to this notification).
	 *
	 * @param uid the unique file transfer identifier of the item to update
	 * @param attributes the new set of attributes
	 * @param listener called with the result of the update operation from the
	 * server
	 * @return a unique (for this session) request identifier related to this
	 * call
	 */
	public abstract int setItemAttributes(int uid,
		Map<String, String> attributes, FileTransferRequestListener listener);


	/**
	 * Returns the thresholds for transfer status results reported by the
	 * server. These values represent the result codes that
	 * {@link FileTransferItem#getStatusHist(short[])} will use to report its
	 * details of each threshold equal to or exceeding the current result
	 * code.
	 *
	 * @return the thresholds for status reporting
	 */
	public abstract byte[] getStatusThresholds();


	/**
	 * Disposes of any resources used by the file transfer API client.
	 */
	public abstract void dispose();

}
