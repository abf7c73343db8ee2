package com.dormelio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Basic HTTP header handling. This helps with header name handling.
 */
public class HttpHeaders
{
	/** The header stash. */
	protected TreeMap headers = new TreeMap(new HttpHeaderComparator());
	
	/**
	 * Default constructor.
	 */
	public HttpHeaders()
	{
	}
	
	
	/**
	 * Set a header. A replacement will occur.
	 * @param name Name of the header.
	 * @param value New header value.
	 */
	public void setHeader(String name, String value)
	{
		// Names match case-insensitively. Replacing an existing header keeps the first spelling of
		// its name and swaps only the value.
		headers.put(name, value);
	}
	
	
	/**
	 * Get a header.
	 * @return Header value, or null if it doesn't exist.
	 */
	public String getHeader(String name)
	{
		return (String)headers.get(name);
	}
	
	
	/**
	 * Get a header, or a default value if there is none.
	 * @param name Name of the header.
	 * @param dft Default value, if header doesn't exist.
	 * @return Either the header value or the default.
	 */
	public String getHeader(String name, String dft)
	{
		String value = getHeader(name);
		if (value == null)
			value = dft;
		return value;
	}
	
	
	/**
	 * Given a stream, read all the available headers. This will
	 * exit when we hit the blank line at the end of the headers. 
	 * Once that blank is read, control is returned.
	 * @param istr Stream to read headers from.
	 * @param debug If true, debugging of read header lines will be done.
	 * @throws IOException Thrown on an IO or protocol parse error.
	 */
	protected void parseHeaders(DataInputStream istr, boolean debug)
		throws IOException
	{
		String name = null;
		String value = null;
		String line = null;
		String last = null;
		// Reading stops at the first empty line, which ends the header block.
		while ((line = istr.readLine()) != null && line.length() > 0) {
			if (debug)
				Debug.message(this, "<init>", line);
			
			// A line starting with a space or tab continues the previous header.
			if (!line.startsWith(" ") &&
				!line.startsWith("\t")) {
				// Start of a header field:
				int colon = line.indexOf(':');
				// Rejects a line with no colon or with an empty name.
				if (colon <= 0)
					throw new IOException("Invalid request header '" + line + "'");
				name = line.substring(0, colon).trim();
				value = line.substring(colon + 1).trim();

				// Check to see if this header has already been specified:
				String prev = (String)headers.get(name);
				// Repeated names are combined, e.g. "Accept: a" then "Accept: b" gives "a, b".
				if (prev != null)
					value = prev + ", " + value;
				headers.put(name, value);
				last = name;
			}
			else {
				// Continuation header:
				if (last == null)
					throw new IOException("Invalid contination.");
				// A continuation is appended, after one space, to the full combined value of the
				// last header.
				value = (String)headers.get(last);
				value += ' ' + line.trim();
				headers.put(last, value);
			}
		}
		if (line == null)
			throw new IOException("Unexpected end of stream in headers.");
	}
	
	/**
	 * Write all the headers in our row to the output stream.
	 * @param ostr the stream to write.
	 * @throws IOException if an I/O issue occurs.
	 */
	protected void writeHeaders(DataOutputStream ostr)
		throws IOException
	{
		String hdrs = encodeHeaders();
		byte[] bytes = null;
		try {
			// Any failure to use this encoding falls back below.
			bytes = hdrs.getBytes("ASCII7");
		}
		catch(Exception ex) {
			// Fall back to the platform default encoding:
			bytes = hdrs.getBytes();
		}
		// Writes only the header lines; the blank line that ends the block is not written here.
		ostr.write(bytes);
	}
	
	
	/**
	 * Write the headers into a buffer.
	 * @return String with encoded headers.
	 */
	protected String encodeHeaders()
	{
		StringBuffer buf = new StringBuffer();
		encodeHeaders(buf);
		return buf.toString();
	}
	
	
	/**
	 * Write the headers into a buffer.
	 * @param buf Headers are written to this buffer.
	 */
	protected void encodeHeaders(StringBuffer buf)
	{
		// Order is sorted by name ignoring case, not the order in which headers were added.
		Iterator i = headers.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			String value = (String)headers.get(key);
			buf.append(key);
			buf.append(": ");
			buf.append(value);
			buf.append("\r\n");
		}
	}

}
