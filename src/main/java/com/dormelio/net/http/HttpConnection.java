package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Threaded {@code HTTP} connection class implementing both full-duplex and half-duplex transport
 * for the NetHttp layer.
 */
public abstract class HttpConnection
	extends Thread
{
	/**
	 * 2^20 bytes, the body size of each full-duplex write request.
	 */
	public static final int WRITE_BLOCK_SIZE = 1048576; // 1 MByte

	/**
	 * Values returned by idle(): FAILED ends the run loop, DETACHED starts another cycle, and the
	 * rest select which attach steps run.
	 */
	public static final int FAILED = -1;
	public static final int DETACHED = 0;
	public static final int HALF_DUPLEX = 1;
	public static final int FULL_DUPLEX_READ = 2;
	public static final int FULL_DUPLEX_WRITE = 3;

	public static final long IDLE_WAIT = 100L;
	public static final long RESPONSE_WAIT = 20L;

	private Endpoint endpoint;
	private DataInputStream istr;
	private DataOutputStream ostr;

	protected int nLeft = 0;
	protected int mode = DETACHED;
	protected HttpDataHandler handler = null;
	protected IOException exception = null;
	/**
	 * Volatile because close() clears it from another thread while run() loops on it.
	 */
	protected volatile boolean running = true;

	public HttpConnection(String nm,
						  Endpoint ep,
						  DataInputStream in,
						  DataOutputStream out)
	{
		super(nm);
		endpoint = ep;
		istr = in;
		ostr = out;
	}

	public Endpoint getEndpoint()
	{
		return endpoint;
	}

	public DataInputStream getInputStream()
	{
		return istr;
	}

	public DataOutputStream getOutputStream()
	{
		return ostr;
	}

	public void run()
	{
		// Local copies, because close() nulls the fields while this thread may still be using the
		// endpoint and streams.
		Endpoint		ep = endpoint;
		DataInputStream 	in = istr;
		DataOutputStream	out = ostr;

		init(ep, in, out);

		while (running)
		{
			mode = idle(ep, in, out);

			switch (mode)
			{
				case FAILED:
					running = false;
					break;

				case DETACHED:
					break;

				case HALF_DUPLEX:
					/// Attach for reading the response body.
					handler.readAttach(this);

					/// Send the next request carrying any pending write data and attach it
					/// for writing.
					if (intermission(out, handler.writeAvailable()))
						handler.writeAttach(this);

					/// Read the end sequencing of the response.
					epilogue(in, out);
					break;

				case FULL_DUPLEX_READ:
					/// Attach for reading the response body.
					handler.readAttach(this);

					/// Read the end sequencing of the response.
					epilogue(in, out);
					break;

				case FULL_DUPLEX_WRITE:
					/// Attach for writing the request body.
					handler.writeAttach(this);

					/// Read the end sequencing of the response (wait for acknowledgment of
					/// request when in full-duplex mode).
					epilogue(in, out);
					break;

				default:
					Debug.error(this,
								"run",
								"Invalid mode returned from idle - " + mode);

					running = false;
					break;
			} // switch()

			// Reset after each cycle so available() reports 0 until idle() reattaches.
			mode = DETACHED;
		} // while()

		shutdown(in, out);

		if (NetDebug.CONNECTIONS.show())
		{
			Debug.message(this,
						  "run",
						  "Closed HTTP connection " + getName() +
						  " from " + ep.getInetAddress() + ":" + ep.getPort() +
						  " to port " + ep.getLocalPort());
		}

		// Reached on every exit from the loop, whether by failure, epilogue or close().
		ep.closeForce();

		/// Help GC if any references linger.
		ep = null;
		in = null;
		out = null;
	}

	protected abstract void init(Endpoint ep,
								 DataInputStream istr,
								 DataOutputStream ostr);

	protected abstract int idle(Endpoint ep,
							    DataInputStream istr,
							    DataOutputStream ostr);

	protected abstract boolean intermission(DataOutputStream ostr,
											int len);

	protected abstract void epilogue(DataInputStream istr,
									 DataOutputStream ostr);

	protected abstract void shutdown(DataInputStream istr,
									 DataOutputStream ostr);

	public void close()
	{
		running = false;
		interrupt();

		endpoint = null;
		istr = null;
		ostr = null;
	}

	/*
	 *******************************************************************************************
	 *
	 * Reads/Writes
	 *
	 *******************************************************************************************
	 */

	public int available() throws IOException
	{
		exceptionCheck();

		switch (mode)
		{
			case HALF_DUPLEX:
				return nLeft;

			case FULL_DUPLEX_READ:
				// Limited both by what remains of the body and by what the stream can return
				// without blocking.
				return Math.min(nLeft, istr.available());

			case FULL_DUPLEX_WRITE:
				return nLeft;
		}

		return 0;
	}

	/**
	 * Perform a read operation on the connection, limited to the data left in the current
	 * response body.
	 *
	 * @param buffer buffer to fill with data.
	 * @param off index in {@code buffer} at which to start filling.
	 * @param len maximum number of bytes to read.
	 * @param timeout socket timeout to use for this read in msec.
	 *
	 * @return actual number of bytes read.
	 * @throws IOException on I/O error.
	 */
	public int read(byte[] buffer,
					int off,
					int len,
					int timeout)
		throws IOException
	{
		int saved = 0;
		int nRead = 0;

		exceptionCheck();

		try
		{
			// The caller's timeout applies to this read only. The finally block restores the old
			// one unless close() has cleared the endpoint.
			saved = endpoint.getSoTimeout();
			endpoint.setSoTimeout(timeout);
			// Never reads past the current body; with nLeft 0 the request length is 0.
			nRead = istr.read(buffer, off, Math.min(len, nLeft));

			if (nRead > 0)
				nLeft -= nRead;

			/// Release this connection for reading once the block is exhausted.
			if (nLeft == 0)
				handler.readDetach(this, "Read block exhausted.");
		}
		finally
		{
			if (endpoint != null)
				endpoint.setSoTimeout(saved);
		}

		return nRead;
	}

	/**
	 * Perform a write operation to the connection, limited to the room left in the current
	 * request body.
	 */
	public int write(byte[] buffer,
					 int off,
					 int len)
		throws IOException
	{
		exceptionCheck();

		// May write less than len. Example: nLeft 300, len 1000 writes 300 and detaches, and the
		// caller must send the rest elsewhere.
		int nWritten = Math.min(len, nLeft);
		ostr.write(buffer, off, nWritten);
		nLeft -= nWritten;

		/// Release this connection for writing once the block is complete.
		if (nLeft == 0)
			handler.writeDetach(this, "Write block complete.");

		return nWritten;
	}

	/**
	 * Raise exceptions posted by the connection thread.
	 */
	protected void exceptionCheck() throws IOException
	{
		// Cleared before throwing, so a stored exception is raised once only.
		if (exception != null)
		{
			IOException io = exception;
			exception = null;
			throw io;
		}

		// The endpoint is null only after close().
		if (endpoint == null) throw new IOException("Endpoint is closed.");
	}

	/**
	 * Ascertain the character mnemonic for the given mode value.
	 *
	 * @param mode the mode value.
	 *
	 * @return the textual mnemonic representing the mode.
	 */
	public static String getModeName(int mode)
	{
		switch (mode)
		{
			case FAILED:
				return "FAILED";
			case DETACHED:
				return "DETACHED";
			case HALF_DUPLEX:
				return "HALF-DUPLEX";
			case FULL_DUPLEX_READ:
				return "FULL-DUPLEX-READ";
			case FULL_DUPLEX_WRITE:
				return "FULL-DUPLEX-WRITE";
		}

		return "**INVALID**";
	}
}
