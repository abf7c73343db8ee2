package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * This class contains the thread necessary to perform the following tasks:
 *
 * <ul>
 *   <li>Establish and authenticate new secondary HTTP connections and register them with the
 *       associated HTTP endpoint.</li>
 *
 *   <li>Terminate any alternate connections that fail or are aborted.</li>
 * </ul>
 */
public class HttpAltCaller
	extends Thread
{
	/*
	 *******************************************************************************************
	 *
	 * Member Data
	 *
	 *******************************************************************************************
	 */

	private static final int SETUP_TIMEOUT = 15000;

	private InetAddress proxyAddr = null;
	private int proxyPort = 0;

	private String target;
	private int port;
	private HttpEndpoint primary;

	private Endpoint ep = null;
	private DataInputStream istr = null;
	private DataOutputStream ostr = null;

	private NetHttpRequest req = null;

	private byte[] key = null;
	private boolean aborted = false;
	private ProxyAuthenticator proxy = new ProxyAuthenticator();

	/*
	 *******************************************************************************************
	 *
	 * Construction
	 *
	 *******************************************************************************************
	 */

	/**
	 * Secondary HTTP connection construction.
	 *
	 * @param target the target host name to which to attach.
	 * @param port the port on the target to which to attach.
	 * @param proxyAddr the address of the proxy to traverse or null.
	 * @param proxyPort the port on {@code proxyAddr} identifying the port to traverse.
	 * @param auth the Diffie-Hellman handler to use for authentication.
	 * @param primary the primary connection associated with this connection.
	 */
	public HttpAltCaller
		(String target,
		 int port,
		 InetAddress proxyAddr,
		 int proxyPort,
		 DiffieHellman auth,
		 HttpEndpoint primary)
	{
		this.target = target;
		this.port = port;
		this.proxyAddr = proxyAddr;
		this.proxyPort = proxyPort;
		this.primary = primary;

		// The request and its sequence number are fixed at construction, so authenticate() can
		// derive the key from the same path that run() sends.
		req = new NetHttpRequest(target, port, 0, 2,
			primary.getSessionID(), primary.nextSequenceNo(), DiffieHellman.getKeyLength(), false);
	}

	/*
	 *******************************************************************************************
	 *
	 * Public Methods
	 *
	 *******************************************************************************************
	 */

	/**
	 * Return the port to which we are attached. This port is used as a key to identify a
	 * connection to the primary.
	 *
	 * @return our destination port.
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Authenticate the alternative connection. The key derived from the request path is
	 * handed to the waiting connection thread, which sends it to the server.
	 *
	 * @param auth the Diffie-Hellman handler used to derive the authentication key.
	 */
	public void authenticate(DiffieHellman auth)
	{
		synchronized (this)
		{
			key = auth.getKey(req.getPath());

			/// Wake the connection thread waiting for the key.
			notifyAll();
		}
	}

	/**
	 * Abort the secondary connection. A secondary connection pending authentication is aborted
	 * and reported to the primary as failed.
	 */
	public void abort()
	{
		synchronized (this)
		{
			aborted = true;

			/// Wake the connection thread waiting for the key.
			notifyAll();
		}
	}

	/*
	 *******************************************************************************************
	 *
	 * Main Thread
	 *
	 *******************************************************************************************
	 */

	/**
	 * Run the alternate connection thread.
	 */
	@Override
	public void run()
	{
		try
		{
			/// Connect to the target and ready the streams.
			ep = primary.connect(target, port, proxyAddr, proxyPort, proxy);

			// Bounds each handshake read to 15 s; reset to 0 before the endpoint is handed to the
			// primary.
			ep.setSoTimeout(SETUP_TIMEOUT);
			istr = new DataInputStream(ep.getInputStream());
			ostr = new DataOutputStream(ep.getOutputStream());

			/// Send the request headers, then wait for the authentication key (or an abort).
			proxy.authenticate(req);
			req.send(ostr);

			synchronized (this)
			{
				// Looping covers spurious wakeups. Exceptions from wait(), including interrupts,
				// are ignored, so only authenticate() or abort() ends the wait.
				while (key == null && !aborted)
				{
					try
					{
						this.wait();
					} catch (Exception ex)
					{
						/// Catch all.
					}
				}

				/// If aborted we don't write our key and instead terminate the connection.
				if (aborted)
				{
					primary.altFailed(this);
					close();

					return;
				}

				// The key follows the headers as the request body, within the length declared by
				// getKeyLength().
				ostr.write(key);
			}

			/// Read the response and verify authentication for the connection.
			NetHttpResponse resp = new NetHttpResponse(istr);
			proxy.checkResponse(resp);

			if (resp.getCode() != 200)
			{
				/// Alternate connection authentication failed so quit while we're ahead.
				primary.altFailed(this);
				close();

				return;
			}

			// The session ID follows the response as a 4-byte big-endian int.
			int id = istr.readInt();

			/// The server must answer with the primary's session ID.
			if (id != primary.getSessionID())
			{
				/// Alternate connection authentication failed so quit while we're ahead.
				primary.altFailed(this);
				close();

				return;
			}

			/// Connected: hand the connection over to the primary.
			ep.setSoTimeout(0);
			primary.altConnected(this, ep, istr, ostr, proxy);
		} catch (IOException ex)
		{
			/// Catch all connect errors and bail.
			primary.altFailed(this);
			close();
		}
	}

	/**
	 * Force the endpoint of this connection closed, if one was opened.
	 */
	private void close()
	{
		// ep is still null if connect() threw, in which case nothing is closed.
		Endpoint closeEP = ep;

		if (closeEP != null)
			closeEP.closeForce();
	}
}
