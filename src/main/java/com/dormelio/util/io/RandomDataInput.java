package com.dormelio.util.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Basic interface for data sources which are both random access and provide
 * a number of convenience object retrieval methods.  This is primarily meant
 * for use with arbitrary sources such as URLs or files.
 */
public interface RandomDataInput extends DataInput
{
	/**
	 * Returns the current read position.  This is primarily meaningful for object
	 * which have a local backing file.  For deferred download sources, this simply
	 * returns the read position within the local cache.
	 */
	long getFilePointer() throws IOException;

	/**
	 * Sets the read position.  For deferred download source, the request thread will
	 * wait for the actual download to reach the position if necessary.
	 */
	void seek(long pos) throws IOException;

	/**
	 * Returns the length of the source.  If the download is still in progress, this
	 * may not yet be the final length.
	 */
	long length() throws IOException;

	/**
	 * Returns the expected length of the source.  For files, this will be the length of
	 * the file.  For URLs, this may be the length as reported by the server (if known) or
	 * the current known length if the server does not provide length information.
	 */
	long getExpectedLength();

	/**
	 * Closes the source.  For deferred download sources, this will also cancel the
	 * download operation.
	 */
	void close() throws IOException;
}
