package com.dormelio.util.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class IOUtilities {

    /**
	 * Supported encods
	 */
	public enum ENCODING {
		ASCII("US-ASCII"), ISO88591("ISO-8859-1"), UTF8("UTF-8"), UTF16("UTF-16");

		private String encodingName = null;

		ENCODING(String name) {
			this.encodingName = name;
		}

		public String getEncoding() {
			// The four names are standard charsets every Java platform must support. This returns
			// the charset's canonical name.
			return Charset.forName(encodingName).name();
		}
	}

    /**
     * Wraps the given File in a Writer that supports UTF-8
     * @param f a File
     * @return a Writer on the File supporting UTF-8
     */
    public static OutputStreamWriter generateUTF8WriterFromFile(File f){
        return generateEncodedWriterFromFile(f, ENCODING.UTF8);
    }

    /**
     * Wraps the given File in a Writer that supports the given encoding
     * @param f a File
     * @param encoding the encoding to use
     * @return a Writer on the File supporting given encoding, or null if the
     * file cannot be opened
     */
    public static OutputStreamWriter generateEncodedWriterFromFile(File f, ENCODING encoding){
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e1) {
            // Returns null when the file cannot be opened, so callers must check the result.
            return null;
        }
        try {
            osw = new OutputStreamWriter(fos, encoding.getEncoding());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the platform default encoding on the stream that is already open.
            return new OutputStreamWriter(fos);
        }
        return osw;
    }

    /**This utility routine copies all data from an input stream to an output stream.
	 * @param is the input stream
	 * @param os the output stream
	 * @return the total bytes copied for the call
	 * @throws IOException if there are problems during the copy
	 */
	public static int copyStream(InputStream is, OutputStream os)
		throws IOException
	{
		// Neither stream is closed or flushed here. The caller owns both.
		byte buf[] = new byte[4096];
		int nRead;
		int totalBytesCopied = 0;

		try {
			// Loops until read returns -1. A zero-length read just continues.
			while ((nRead = is.read(buf)) >= 0) {
				os.write(buf, 0, nRead);
				totalBytesCopied += nRead;
			}
		} catch (EOFException ignored) {
            // This is possible, but odd. Just continue.
		}

		return totalBytesCopied;
	}

	/**Read all the available data from a stream and return it.
	 * @param is the stream to read
	 * @throws IOException if an I/O-related exception occurs
	 */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads to end of stream, not just the bytes available now.
		copyStream(is, bos);
		return bos.toByteArray();
	}

}
