package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * Class which acts as a view of an <code>Endpoint</code> object.
 */
public class ProxySocket extends Socket
{
	private Endpoint actual = null;

	/**
	 * Creates a proxy socket from an endpoint.
	 *
	 * @param ep the endpoint
	 * @exception SocketException if it's impossible to create the socket
	 */
	private ProxySocket(Endpoint ep) throws SocketException
	{
		// There is no SocketImpl of its own. Every Socket method meant to work must be overridden
		// to delegate to the endpoint, because methods left alone act on this empty base socket.
		super((SocketImpl) null);
		actual = ep;
	}

	/**
	 * Creates a new socket view of an endpoint. This method allows us to avoid a thorny
	 * situation in which we would have to re-throw exceptions from constructors if we used
	 * the normal kind of constructor.
	 *
	 * @param ep the endpoint which we want to make a socket view for
	 * @return the socket view, or <code>null</code> on fail
	 */
	public static Socket getInstance(Endpoint ep)
	{
		try {
			// The constructor may throw SocketException. This factory logs that case and returns
			// null instead, so callers handle no checked exception.
			return new ProxySocket(ep);
		} catch (IOException ex) {
			Debug.exception(proxySocketClass == null ? (proxySocketClass = loadClass("com.dormelio.net.ProxySocket")) : proxySocketClass, "getInstance", ex, true);
			return null;
		}
	}

	/**
	 * Closes the socket (and the endpoint it looks at).
	 *
	 * @exception IOException if this can't be closed for some reason
	 */
	public void close() throws IOException
	{
		// Closes the endpoint itself, so the endpoint and every other socket view of it end up
		// closed.
		actual.close();
	}

	/**
	 * Returns the closed state of the socket.
	 *
	 * @return <code>true</code> if closed; <code>false</code> if not
	 */
	public boolean isClosed()
	{
		return actual.isClosed();
	}

	/**
	 * Returns the connected state of the socket.
	 *
	 * @return <code>true</code> if connected; <code>false</code> if not
	 */
	public boolean isConnected()
	{
		return actual.isConnected();
	}

	/**
	 * Returns the address of the host at the far-end of the connection.
	 *
	 * @return the address
	 */
	public InetAddress getInetAddress()
	{
		return actual.getInetAddress();
	}

	/**
	 * Returns the port of the host at the far-end of the connection.
	 *
	 * @return the port
	 */
	public int getPort()
	{
		return actual.getPort();
	}

	/**
	 * Returns the local address we're communicating by.
	 *
	 * @return the address
	 */
	public InetAddress getLocalAddress()
	{
		return actual.getLocalAddress();
	}

	/**
	 * Returns the local port we're communicating by.
	 *
	 * @return the port
	 */
	public int getLocalPort()
	{
		return actual.getLocalPort();
	}

	/**
	 * Returns the input stream from the endpoint.
	 *
	 * @return the input stream
	 * @exception IOException if the stream can't be retrieved
	 */
	public InputStream getInputStream() throws IOException
	{
		// A ProxyEndpoint hands back its one cached pushback stream, so all views share it and any
		// pushed-back bytes.
		return actual.getInputStream();
	}

	/**
	 * Returns the output stream from the endpoint.
	 *
	 * @return the output stream
	 * @exception IOException if the stream can't be retrieved
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return actual.getOutputStream();
	}

	/**
	 * Sets whether to use TCP no-delay or not.
	 *
	 * @param on if the option is to be turned off or on
	 * @exception SocketException if the option can't be changed
	 */
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		actual.setTcpNoDelay(on);
	}

	/**
	 * Returns the state of TCP no-delay.
	 *
	 * @return <code>true</code> if no-delay is on; <code>false</code> if off
	 * @exception SocketException if the option can't be read
	 */
	public boolean getTcpNoDelay() throws SocketException
	{
		return actual.getTcpNoDelay();
	}

	/**
	 * Sets the SO linger option.
	 *
	 * @param on whether lingering on close is wanted or not
	 * @param tm the linger timeout
	 * @exception SocketException if the option can't be set
	 */
	public void setSoLinger(boolean on, int tm) throws SocketException
	{
		actual.setSoLinger(on, tm);
	}

	/**
	 * Returns the value of the linger timeout.
	 *
	 * @return the linger timeout
	 * @exception SocketException if the timeout can't be read
	 */
	public int getSoLinger() throws SocketException
	{
		return actual.getSoLinger();
	}

	/**
	 * Sets the timeout value for this socket.
	 *
	 * @param tm the timeout
	 * @exception SocketException if the timeout can't be set
	 */
	public void setSoTimeout(int tm) throws SocketException
	{
		actual.setSoTimeout(tm);
	}

	/**
	 * Returns the value of the time-out.
	 *
	 * @return the timeout
	 * @exception SocketException if the timeout can't be read
	 */
	public int getSoTimeout() throws SocketException
	{
		return actual.getSoTimeout();
	}
	/**
	 * Holds the ProxySocket class object, loaded on first use by getInstance when logging a
	 * failure.
	 */
	static Class proxySocketClass;
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
