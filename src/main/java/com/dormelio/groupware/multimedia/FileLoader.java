package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.platform.Platform;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class implements an AbstractLoader to retrieve a media stream from
 * a local file.  Here we define a set basis for progress reporting, build
 * a cache, and perform maintenance like closing streams.
 *
 */

public class FileLoader extends AbstractLoader {

    private File file;
    private DataInputStream istr;

	/**
	 * Constructor: use the specified File to build a FileLoader.
	 *
	 */
	public FileLoader(File f, int id, Object lock, LoaderListener lst,
					  Component parent) {
		super(f.getName(), id, lock, lst, parent);
		file = f;
	}

	/**
	 * Length and MIME type must be set here, because the base loader reads getLength() right after
	 * open() returns to size the cache and bound the read loop.
	 */
	protected boolean open() throws IOException
	{
		istr = new DataInputStream(
			new BufferedInputStream(new FileInputStream(file)));
		setLength(file.length());
		setMimeType(Platform.getMimeType(file));
		return true;
	}

	/**
	 * Nulling the stream makes repeated calls harmless. The base loader may call close() twice on
	 * one path.
	 */
	protected void close()
	{
		if (istr != null)
		{
			try {
				istr.close();
			} catch (Throwable t) {
				// eat it down
			}
			istr = null;
		}
	}

	protected boolean read(ProtocolBuffer buf, int nBytes)
	{
		try {
			buf.readFrom(istr, 0, nBytes);
			return true;
		} catch (IOException ex) {
			reportError("FileLoader.readError", ex.toString());
		}
		return false;
	}
}
