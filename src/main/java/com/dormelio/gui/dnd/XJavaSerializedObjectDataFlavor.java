/*
 * Turns drag data offered as a serialized String into a list of local files. The string is split
 * into lines, and each line that names an existing file is kept as it is. When the source also
 * offers the x-moz-nativeimage flavor, the other lines are opened as URLs, and image content is
 * downloaded by createTempFile and copy into a shared temp directory. If no line yields a file,
 * the whole string is tried as one path.
 */
package com.dormelio.gui.dnd;

import com.dormelio.platform.Platform;
import com.dormelio.util.image.ImageMimeUtilities;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class XJavaSerializedObjectDataFlavor extends DataFlavor
{
	/**
	 * Shared folder for downloaded images, created on first use by createTempFile.
	 */
	private static final File DOWNLOAD_DIR = new File(Platform.getTempDir(),
		"DormelioDragDir");

	public XJavaSerializedObjectDataFlavor() throws ClassNotFoundException
	{
		// The class parameter makes this flavor's data a String, which the cast in
		// getTransferFiles relies on.
		super("application/x-java-serialized-object;class=java.lang.String");
	}

	public List getTransferFiles(Transferable transferable)
		throws UnsupportedFlavorException, IOException
	{
		// See if Moz native image drag data is available.
		boolean dereferenceURIs = false;

		try
		{
			DataFlavor mozImage = new DataFlavor("application/x-moz-nativeimage");

			// If building the flavor fails, this stays false and only local paths are accepted.
			dereferenceURIs = transferable.isDataFlavorSupported(mozImage);
		}
		catch (Throwable ignored)
		{
		}

		ArrayList files = new ArrayList();
		String list = (String)transferable.getTransferData(this);
		// Splitting on CR, LF and NUL handles both "\r\n" and NUL separated lists;
		// "#c\r\n/a.png\r\n" yields "#c", which is skipped, and "/a.png".
		StringTokenizer st = new StringTokenizer(list, "\r\n\0");

		while (st.hasMoreTokens())
		{
			String token = st.nextToken();

			if (!token.startsWith("#"))
			{
				try
				{
					if (new File(token).isFile())
					{
						files.add(new File(token));
						// An existing local file needs no URL handling.
						continue;
					}
				}
				catch (Exception ignored)
				{
				}

				if (dereferenceURIs)
				{
					try
					{
						URL url = new URL(token);
						URLConnection con = url.openConnection();
						// A read blocked more than 5000 ms throws SocketTimeoutException, which
						// copy logs before ending the download.
						con.setReadTimeout(5000);
						String type = con.getContentType();

						if (ImageMimeUtilities.isValidImageMimeType(type))
						{
							File f = createTempFile(url);

							copy(con, f);

							// Only non-empty downloads are returned; deleteOnExit was already
							// registered for the file.
							if (f.isFile() && f.length() > 0L)
								files.add(f);
						}
						else
							LogSupport.message(this, "getTransferFiles",
								"Ignoring " + type + " URL: " + url);
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}

		// This is the fallback when no token produced a file.
		if (files.isEmpty())
		{
			File f = new File(list);

			if (f.isFile())
				files.add(f);
		}

		return files;
	}

	private File createTempFile(URL url) throws IOException
	{
		// The URL's extension is kept, so ".../cat.png" gives the suffix ".png".
		String ext = '.' + FileSysUtils.getExtensionString(url.getPath());

		if (!DOWNLOAD_DIR.isDirectory())
			DOWNLOAD_DIR.mkdirs();

		File f =  File.createTempFile("eDrag_", ext, DOWNLOAD_DIR);

		try
		{
			f.deleteOnExit();
		}
		catch (Throwable ignored)
		{
		}

		return f;
	}

	private void copy(URLConnection con, File f) throws IOException
	{
		InputStream is = null;
		FileOutputStream fos = null;

		try
		{
			is = con.getInputStream();
			fos = new FileOutputStream(f);

			byte[] buf = new byte[4096];
			int n;
			long ioTime = System.currentTimeMillis();

			// read returns -1 at the end of the stream. A 0 counts as no progress, and 5000 ms
			// without bytes stops the loop, leaving a partial file.
			while ((n = is.read(buf)) >= 0)
			{
				if (n > 0)
				{
					fos.write(buf, 0, n);
					ioTime = System.currentTimeMillis();
				}
				else if (System.currentTimeMillis() - ioTime > 5000)
				{
					LogSupport.message(this, "copy",
						"I/O stalled: " + con.getURL());
					break;
				}
			}
		}
		catch (EOFException eofx)
		{
			/*
			 * Ignore this; treat it as the end of the data.
			 */
		}
		catch (SocketTimeoutException stx)
		{
			LogSupport.message(this, "copy",
				"I/O stalled: " + con.getURL());
		}
		finally
		{
			// Both streams close here even after an error, and close failures are swallowed.
			if (fos != null)
				try { fos.close(); } catch (Throwable ignored) {}

			if (is != null)
				try { is.close(); } catch (Throwable ignored) {}
		}
	}
}
