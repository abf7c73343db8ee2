package com.dormelio.groupware.imps.whiteboard;

/**
 * The interface for read-only access to some kind of binary resource
 * cached and tracked by the whiteboard module's media controller.
 */
public interface WBMedia
{
	/**
	 * Returns the unique identifier for this media item.
	 *
	 * @return the media item identifier
	 */
	public abstract int getUID();


	/**
	 * Returns true if this media item is available locally, or false if
	 * the local system has only been notified of its presence and will be
	 * requesting its contents soon.
	 *
	 * @return whether this media item is available locally
	 */
	public abstract boolean isAvailable();


	/**
	 * Returns the length of this media item (this should represent the
	 * length of the binary stream encoded in the {@link #getBytes()} method
	 * response).
	 *
	 * @return the length of this media item
	 */
	public abstract int getLength();


	/**
	 * Returns the CRC value of this media item as compressed or encoded
	 * in the CRC-32 format.
	 *
	 * @return the CRC value of the media item
	 */
	public abstract int getCRC();


	/**
	 * Returns the binary encoding of this media item (if it is available).
	 *
	 * @return the binary encoding of the media item or null
	 */
	public abstract byte[] getBytes();

}
