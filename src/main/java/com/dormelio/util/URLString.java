package com.dormelio.util;

import java.net.MalformedURLException;

/**
 * This class implements a parser, holder and formater for the subset of URLs
 * that are of interest to VClass.
 * <p/>
 * The URL may optionally contain a port number.  A port number of -1 is used
 * to indicate that a port was not specified.
 */
public class URLString
{
	/**
	 * These defaults apply only to the no-argument constructor; the parsing constructor overwrites
	 * host, proto and path.
	 */
	String	 proto = "http";
	String	 host  = "localhost";
	int	 port  = -1;
	String	 path  = null;

	public URLString()
	{
	}

	/**
	 * Parse the URL and sore the parts.
	 *
	 * @param str the URL string to parse
	 *
	 * @throws MalformedURLException if parsing fails
	 */
	public URLString(String str) throws MalformedURLException
	{
		int separator = str.indexOf("://");
		int colon     = -1;
		int slash     = -1;

		if (separator < 0)
			throw new MalformedURLException(
				"No protocol specified in URL '" + str + "'");

		String tmpProto = str.substring(0,separator).toLowerCase();

		// Skip the three separator characters so that the ':' and '/' searches start at the host.
		separator += 3;
		colon = str.indexOf(':',separator);
		slash = str.indexOf('/',separator);

		String tmpHost  = null;
		String tmpPort  = null;
		String tmpPath  = null;
		if ((colon < 0) && (slash < 0)) {
			tmpHost = str.substring(separator).trim();
		} else if (colon < 0) {
			tmpHost = str.substring(separator,slash).trim();
			tmpPath = str.substring(slash).trim();
		} else if (slash < 0) {
			tmpHost = str.substring(separator,colon).trim();
			tmpPort = str.substring(colon+1).trim();
		} else if (slash < colon) {
			tmpHost = str.substring(separator,slash).trim();
			tmpPath = str.substring(slash).trim();
		} else {
			tmpHost = str.substring(separator,colon).trim();
			tmpPort = str.substring(colon+1,slash).trim();
			tmpPath = str.substring(slash).trim();
		}

		if (	tmpHost.equals("") &&
			(!tmpProto.equals("file")) &&
			(!tmpProto.equals("agenda")))
			throw new MalformedURLException(
				"Empty host name not allowed '" + str + "'");

		// A trailing ':' with no digits is accepted only for file URLs; the port then stays -1.
		if ((tmpPort != null) && tmpPort.equals("") && (!tmpProto.equals("file")))
			throw new MalformedURLException(
				"Empty port specification not allowed '" + str + "'");

		if ((tmpPort != null) && (!tmpPort.equals(""))) {
			try {
				port = Integer.parseInt(tmpPort);
			} catch (Throwable t) {
				Debug.message(this, "<init>",
					"Error parsing URL: '" + str + "'\n  " + t);
				throw new MalformedURLException(
					"Invalid port specification: " + tmpPort);
			}
			// Ports outside 1-65535 are rejected, so a parsed port is either -1 or in range.
			if ((port < 1) || (port > 65535))
				throw new MalformedURLException(
					"Port '" + port + "' out of range 1-65535");
		}

		host  = tmpHost;
		proto = tmpProto;
		path  = tmpPath;

	}

	/**
	 * Create a URL from the fed values.
	 *
	 * @param proto the protocol string
	 * @param host  the host to use
	 * @param port  the port number (1-65535) or zero or less for none
	 * @param path  the URL path to the ressource
	 */
	public URLString(String proto,String host,int port,String path)
	{
		// The setters lowercase the protocol and normalize the path. The port is not range-checked
		// here, so zero or below means none.
		this.setProtocol(proto);
		this.setHost(host);
		this.setPort(port);
		this.setPath(path);
	}

	/**
	 * A null protocol throws NullPointerException.
	 */
	public void   setProtocol(String proto) { this.proto = proto.toLowerCase(); }
	public String getProtocol()             { return this.proto; }


	public void   setHost(String host) { this.host = host; }
	public String getHost()            { return this.host; }

	public void   setPort(int port) { this.port = port; }
	public int    getPort()         { return this.port; }

	/**
	 * Keeps any non-null path starting with '/': "" becomes "/", "a" becomes "/a", and null stays
	 * null.
	 */
	public void   setPath(String path)
	{
		if (path != null) {
			if (path.length() == 0)
				this.path = "/";
			else if (path.charAt(0) == '/')
				this.path = path;
			else
				this.path = "/" + path;
		} else {
			this.path = null;
		}
	}

	public String getPath() { return this.path; }

	/**
	 * Get the path without its leading slash, or null if there is none.
	 */
	public String getName()
	{
		if (this.path == null)
			return null;

		// A path of just "/" has no name; "/x" gives "x".
		if (this.path.length() < 2)
			return null;

		return this.path.substring(1);
	}

	/**
	 * Format current values as string.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(this.proto);
		buf.append("://");
		buf.append(this.host);
		// Both -1 and 0 mean no port and are left out of the string.
		if (this.port > 0) {
			buf.append(":");
			buf.append(this.port);
		}

		if (this.path != null)
			buf.append(this.path);

		return buf.toString();
	}

	/**
	 * Compares equality by comparing strings.
	 *
	 * @param o object to compare
	 */
	public boolean equals(Object o)
	{
		// Equality is by formatted string, so two objects are equal when their protocol, host,
		// shown port and path all match. A null or non-URLString argument gives false.
		try {
			URLString other = (URLString) o;
			return toString().equals(other.toString());
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Returns hash code based on string.
	 */
	public int hashCode()
	{
		// Matches equals by hashing the same formatted string.
		return toString().hashCode();
	}
}
