package com.dormelio.util;

import java.net.MalformedURLException;

public class URLString
{
	/**
	 * Protocol specified in URL (must exist)
	 */
	String proto = "http";

	/**
	 * Host specified in URL (must exist)
	 */
	String host = "localhost";

	/**
	 * Port specified in URL (may be -1 if no port specified)
	 */
	int port = -1;

	/**
	 * Path specified in URL (may be null if no path specified)
	 */
	String path = null;

	// =========================================================================
	/**
	 * Create a default URLString object.
	 */
	public URLString()
	{
	}

	// =========================================================================
	/**
	 * Construct a URLString from the given String.
	 *
	 * @param url
	 *            URL as String.
	 *
	 * @throws MalformedURLException
	 *             If there are any format errors parsing the URL.
	 */
	public URLString(String url) throws MalformedURLException
	{
		// Any other failure inside, such as a null url or a non-numeric port, is rethrown below as
		// MalformedURLException.
		try
		{
			int separator = url.indexOf("://");

			if (separator < 0)
			{
				throw new MalformedURLException("No protocol specified in URL '" + url + "'");
			}

			String tmpProto = url.substring(0, separator);

			separator += 3;

			int colon = url.indexOf(':', separator);
			int slash = url.indexOf('/', separator);

			String tmpHost, tmpPort, tmpPath;

			if (colon < 0 && slash < 0)
			{
				tmpHost = url.substring(separator).trim();
				tmpPort = null;
				tmpPath = null;
			}

			else if (colon < 0)
			{
				tmpHost = url.substring(separator, slash).trim();
				tmpPort = null;
				tmpPath = url.substring(slash).trim();
			}

			else if (slash < 0)
			{
				tmpHost = url.substring(separator, colon).trim();
				tmpPort = url.substring(colon + 1).trim();
				tmpPath = null;
			}

			else if (slash < colon)
			{
				tmpHost = url.substring(separator, slash).trim();
				tmpPath = url.substring(slash).trim();
				tmpPort = null;
			}

			else
			{
				tmpHost = url.substring(separator, colon).trim();
				tmpPort = url.substring(colon + 1, slash).trim();
				tmpPath = url.substring(slash).trim();
			}

			if (tmpHost.equals(""))
			{
				throw new MalformedURLException("Empty host name not allowed '" + url + "'");
			}

			if (tmpPort != null && tmpPort.equals(""))
			{
				throw new MalformedURLException("Empty port specification not allowed '" + url + "'");
			}

			// A port is parsed only when a colon comes before any slash; "h:" was already rejected
			// above as an empty port.
			if (tmpPort != null)
			{
				port = Integer.parseInt(tmpPort);

				if (port < 1 || port > 65535)
				{
					throw new MalformedURLException("Port '" + port + "' out of range 1-65535");
				}
			}

			// Fields are assigned only after every check has passed. The parsed path keeps its
			// leading slash and does not go through setPath.
			host = tmpHost;
			proto = tmpProto;
			path = tmpPath;
		}

		catch (MalformedURLException ex)
		{
			// Rethrown unchanged so that the general handler below does not wrap it a second time.
			throw ex;
		}

		catch (Exception e)
		{
			throw new MalformedURLException("Exception while parsing URL '" + url + "'\n  " + e.toString());
		}
	}

	// =========================================================================
	/**
	 * Construct a URLString from a set of URL components.
	 *
	 * @param proto
	 *            Protocol.
	 * @param host
	 *            Host name.
	 * @param port
	 *            Port.
	 * @param path
	 *            Path.
	 */
	public URLString(String proto, String host, int port, String path)
	{
		// Nothing is validated here, unlike the parsing constructor; only the path is normalised.
		setProtocol(proto);
		setHost(host);
		setPort(port);
		setPath(path);
	}

	// =========================================================================
	/**
	 * Mutator method for the transfer protocol component in this URL.
	 *
	 * @param aProto
	 *            Protocol to be used for this URL.
	 */
	public void setProtocol(String aProto)
	{
		proto = aProto;
	}

	// =========================================================================
	/**
	 * Accessor method for the transfer protocol component in this URL.
	 *
	 * @return Protocol for this URL.
	 */
	public String getProtocol()
	{
		return proto;
	}

	// =========================================================================
	/**
	 * Mutator method for the host component in this URL.
	 *
	 * @param aHost
	 *            Host for this URL.
	 */
	public void setHost(String aHost)
	{
		host = aHost;
	}

	// =========================================================================
	/**
	 * Accessor method for the host component in this URL.
	 *
	 * @return Host for this URL.
	 */
	public String getHost()
	{
		return host;
	}

	// =========================================================================
	/**
	 * Mutator method for the port component in this URL.
	 *
	 * @param aPort
	 *            Port for this URL.
	 */
	public void setPort(int aPort)
	{
		port = aPort;
	}

	// =========================================================================
	/**
	 * Accessor method for the port component in this URL.
	 *
	 * @return Port for this URL.
	 */
	public int getPort()
	{
		return port;
	}

	// =========================================================================
	/**
	 * Mutator method for the path component in this URL.
	 *
	 * @param aPath
	 *            Path for this URL.
	 */
	public void setPath(String aPath)
	{
		// Null means no path. An empty path becomes "/", and a missing leading slash is added, so
		// "a/b" is stored as "/a/b".
		if (aPath != null)
		{
			if (aPath.length() == 0)
			{
				path = "/";
			}

			else if (aPath.charAt(0) == '/')
			{
				path = aPath;
			}

			else
			{
				path = "/" + aPath;
			}
		}

		else
		{
			path = null;
		}
	}

	// =========================================================================
	/**
	 * Accessor method for the path component in this URL.
	 *
	 * @return Path for this URL.
	 */
	public String getPath()
	{
		return path;
	}

	// =========================================================================
	/**
	 * Accessor method for the path without its leading slash.
	 *
	 * @return Path for this URL without the leading slash, or null if there is none.
	 */
	public String getName()
	{
		if (path == null)
		{
			return null;
		}

		// A bare "/" has no name; "/doc" gives "doc".
		if (path.length() < 2)
		{
			return null;
		}

		return path.substring(1);
	}

	// =========================================================================
	/**
	 * Method to convert URL into its String form.
	 *
	 * @return String form of URL.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(proto);

		buf.append("://");
		buf.append(host);

		if (port > 0)
		{
			buf.append(":");
			buf.append(port);
		}

		if (path != null)
		{
			buf.append(path);
		}

		return buf.toString();
	}
}
