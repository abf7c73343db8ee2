package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Implementation of an endpoint through a proxy.
 */
public class ProxyEndpoint implements Endpoint
{
	private Socket real = null;
	/**
	 * Guards the closed flag. It is protected so subclasses can synchronize on the same object.
	 */
	protected Object lock = new Object();
	private boolean closed = false;
	private boolean fullDuplex = true;
	private InetAddress proxyAddr = null;
	private int proxyPort = 0;
	private InputStream istr = null;

	// Used to call Socket.isConnected() where it is available

	private static boolean isConnectedAvailable = true;
	/**
	 * Lookup of Socket.isConnected by reflection, done on first use. Once it fails,
	 * isConnectedAvailable stays false for every endpoint in the process.
	 */
	private static Method isConnectedMethod = null;
	private static Class[] emptySig = new Class[0];
	private static Object[] emptyArgs = new Object[0];

	/**
	 * Constructs an endpoint from a <code>java.net.Socket</code>.
	 *
	 * @param actual the proxy socket (<code>Socket</code>)
	 */
	public ProxyEndpoint(Socket actual)
	{
		real = actual;
	}

	/**
	 * Returns the address of the host at the other end of the connection. Same as
	 * <code>Socket.getInetAddress()</code> for socketed endpoints.
	 *
	 * @return the address
	 */
	public InetAddress getInetAddress()
	{
		return real.getInetAddress();
	}

	/**
	 * Returns the remote port. Same as <code>Socket.getPort()</code> for socketed
	 * endpoints.
	 *
	 * @return the port
	 */
	public int getPort()
	{
		return real.getPort();
	}

	/**
	 * Returns the address of the proxy currently being used.
	 *
	 * @return the address
	 */
	public InetAddress getProxyAddress()
	{
		return proxyAddr;
	}

	/**
	 * Returns the port of the proxy currently being used.
	 *
	 * @return the port
	 */
	public int getProxyPort()
	{
		return proxyPort;
	}

	/**
	 * Sets a new proxy address and port.
	 *
	 * @param addr the new address
	 * @param port the new port
	 */
	protected void setProxy(InetAddress addr, int port)
	{
		proxyAddr = addr;
		proxyPort = port;
	}

	/**
	 * Returns the local address. Same as <code>Socket.getLocalAddress()</code> for
	 * socketed endpoints.
	 *
	 * @return the address
	 */
	public InetAddress getLocalAddress()
	{
		return real.getLocalAddress();
	}

	/**
	 * Returns the local port. Same as <code>Socket.getLocalPort()</code> for socketed
	 * endpoints.
	 *
	 * @return the port
	 */
	public int getLocalPort()
	{
		return real.getLocalPort();
	}

	/**
	 * Returns the input stream. The first call to this method will create a pushback
	 * stream which is returned henceforth for all calls to this method.
	 *
	 * @return the input stream
	 * @exception IOException if this can't be obtained
	 */
	public synchronized InputStream getInputStream() throws IOException
	{
		if (istr == null) {
			istr = real.getInputStream();
			// Wrapped only once and then cached, because bytes unread into this stream (up to 64)
			// would be lost if a fresh wrapper were made on a later call.
			istr = new PushbackInputStream(istr, 64);
		}
		return istr;
	}

	/**
	 * Returns the output stream.
	 *
	 * @return the output stream
	 * @exception IOException if this can't be obtained
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return real.getOutputStream();
	}

	/**
	 * Sets the TCP no-delay attrib.
	 *
	 * @param on whether to enable or disable
	 * @exception SocketException if this can't be set
	 */
	public void setTcpNoDelay(boolean on) throws SocketException
	{
		real.setTcpNoDelay(on);
	}

	/**
	 * Returns the TCP no-delay attrib.
	 *
	 * @return <code>true</code> if active; <code>false</code> if not
	 * @exception SocketException if this can't be obtained
	 */
	public boolean getTcpNoDelay() throws SocketException
	{
		return real.getTcpNoDelay();
	}

	/**
	 * Sets the SO linger attrib.
	 *
	 * @param on        whether to enable or disable
	 * @param linger    the linger-time
	 * @exception SocketException if this can't be set
	 */
	public void setSoLinger(boolean on, int linger) throws SocketException
	{
		real.setSoLinger(on, linger);
	}

	/**
	 * Returns the SO linger attrib.
	 *
	 * @return the linger time
	 * @exception SocketException if this can't be obtained
	 */
	public int getSoLinger() throws SocketException
	{
		return real.getSoLinger();
	}

	/**
	 * Sets the SO timeout attrib.
	 *
	 * @param timeout the timeout value
	 * @exception SocketException if this can't be set
	 */
	public void setSoTimeout(int timeout) throws SocketException
	{
		real.setSoTimeout(timeout);
	}

	/**
	 * Returns the SO timeout attrib.
	 *
	 * @return the timeout
	 * @exception SocketException if this can't be obtained
	 */
	public int getSoTimeout() throws SocketException
	{
		return real.getSoTimeout();
	}

	/**
	 * Closes the endpoint.
	 *
	 * @exception IOException if this can't be closed
	 */
	public void close() throws IOException
	{
		synchronized (lock) {
			if (!isClosed()) {
				real.close();
				// Set only after close returns normally. If the socket close throws, the endpoint
				// still reports open, and closeForce covers that case.
				closed = true;
			}
		}
	}

	/**
	 * Forces the endpoint closed. If an attempt is made to close the endpoint but gives an
	 * error, then the endpoint state is set to closed anyway.
	 */
	public void closeForce()
	{
		try {
			close();
		} catch (IOException ex) {
			// Marks the endpoint closed even though the socket close failed, so later close calls
			// skip the socket.
			closed = true;
		}
	}

	/**
	 * Returns a boolean indicating the closed state of the endpoint.
	 *
	 * @return <code>true</code> if closed; <code>false</code> if not
	 */
	public boolean isClosed()
	{
		synchronized (lock) {
			return closed;
		}
	}

	/**
	 * Returns a boolean indicating the connected (i.e. currently "connected") state of the
	 * endpoint. If the underlying endpoint supports this (via <code>Socket.isConnected()
	 * </code>) then the result of this is returned. If the underlying endpoint doesn't
	 * support this then the negation of the closed state is returned, {@link
	 * #isClosed()}.
	 *
	 * @return <code>true</code> if connected; <code>false</code> if not
	 */
	public boolean isConnected()
	{
		// After any earlier lookup or invoke failure, every call falls back to the closed flag.
		if (!isConnectedAvailable) return !isClosed();

		// Find the "isConnected" method (if it exists)
		if (isConnectedMethod == null) {
			try {
				// The Socket class object is loaded once and cached in socketClass.
				Method ic=(socketClass == null ? (socketClass = loadClass("java.net.Socket")) : socketClass).getMethod("isConnected", emptySig);
				isConnectedMethod = ic;
			} catch (NoSuchMethodException ex) {
				isConnectedAvailable = false;
				return !isClosed();
			}
		}

		// We got it, use it
		try {
			// Invoked on the current real socket, so after setSocket this reflects the new socket.
			Boolean ic = (Boolean) isConnectedMethod.invoke(real, emptyArgs);
			return ic.booleanValue();
		} catch (Exception ex) {
			// Any invocation failure turns off the reflective path for the rest of the process.
			isConnectedMethod = null;
			isConnectedAvailable = false;
			return !isClosed();
		}
	}

	/**
	 * Returns a boolean indicating whether the endpoint is capable of full duplex
	 * operation.
	 *
	 * @return <code>true</code> if full duplex; <code>false</code> if not
	 */
	public boolean isFullDuplex()
	{
		return fullDuplex;
	}

	/**
	 * Sets if the endpoint (and underlying socket of this endpoint) is capable of full
	 * duplex operation.
	 *
	 * @param full if the endpoint is full duplex
	 */
	public void setFullDuplex(boolean full)
	{
		fullDuplex = full;
	}

	/**
	 * Changes the socket inside the endpoint. This allows the outside world to think it's
	 * working with the same endpoint while the inside of the endpoint knows we're working
	 * with a different physical socket. <em>This operation will set any existing pushback
	 * input stream to <code>null</code>.</em> The next call to {@link #getInputStream}
	 * will create a new pushback input stream.
	 *
	 * @param actual the new socket
	 */
	protected void setSocket(Socket actual)
	{
		real = actual;
		// The old pushback stream is dropped together with any bytes pushed back into it. The next
		// getInputStream call wraps the new socket's stream.
		istr = null;
	}

	/**
	 * Returns a socket-based view of the endpoint. The returned socket is live, e.g. any
	 * context-switch in the endpoint due to re-negotiated connections results in immediate
	 * use of the negotiated socket in the same <code>Socket</code> handle.
	 *
	 * @return the socket view on this endpoint
	 */
	public Socket getSocket()
	{
		// Each call makes a new view, which may be null if creation fails. The view delegates to
		// this endpoint, so it follows later setSocket changes.
		return ProxySocket.getInstance(this);
	}

	/**
	 * Gets the actual socket, which may change due to negotiations for higher level
	 * protocol.
	 *
	 * @see     #getSocket
	 *
	 * @return the actual socket
	 */
	Socket getRealSocket()
	{
		return real;
	}

	/**
	 * Returns a string which describes this endpoint, made of the class name and the
	 * local and remote ends of the underlying socket.
	 *
	 * @return the descriptive string
	 */
	public String toString()
	{
		// Reads the current real socket, so the text changes after setSocket.
		return getClass().getName() + ":" +
		real.getLocalPort() + "<=>" + real.getInetAddress() + ":" +
		real.getPort();
	}
	static Class socketClass;
	/**
	 * A missing class is rethrown as NoClassDefFoundError, so callers need not handle a checked
	 * exception.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
