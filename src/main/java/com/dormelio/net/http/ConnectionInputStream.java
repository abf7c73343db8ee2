package com.dormelio.net.http;

import com.dormelio.net.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * This class implements the input stream functionality for an {@link HttpEndpoint}.
 */
public class ConnectionInputStream
	extends InputStream
{
	/**
	 * Scratch array reused by read() so single-byte reads allocate nothing.
	 */
	private byte buf[] = new byte[1];
	private Endpoint endpoint = null;
	private HttpDataHandler handler = null;

	public ConnectionInputStream
		(Endpoint	ep,
		 HttpDataHandler handler)
	{
		this.endpoint = ep;
		this.handler = handler;
	}

	/**
	 * Read the next byte from the stream.
	 *
	 * @return the next byte or -1 if end of stream is reached.
	 */
	public int read() throws IOException
	{
		int nread = read(buf, 0, 1);

		// Both 0 and -1 from the block read are reported as end of stream.
		if (nread <= 0)
			return -1;
		else
			return buf[0] & 0xff;
	}

	/**
	 * Read the next buffer full or less of data from the stream.
	 *
	 * @param buffer the buffer to copy data from the stream into.
	 * @param off the offset in buf where data should be copied to.
	 * @param len the maximum amount of data to read.
	 *
	 * @return the actual amount of data read or -1 if end of stream is reached.
	 * @throws SocketException when closed.
	 * @throws InterruptedIOException on read timeout.
	 */
	public int read(byte[] buffer, int off, int len) throws IOException
	{
		int nRead = 0;

		if (handler.isClosed()) throw new SocketException("Connection closed.");

		int timeout = endpoint.getSoTimeout();
		long timeoutAt = 0;
		long now = 0;

		if(timeout > 0)
		{
			now = System.currentTimeMillis();
			timeoutAt = now + timeout;
		}

		// Repeats while the attached connection yields 0 bytes, until data arrives or the deadline
		// passes; with timeout 0 there is no deadline.
		while (((timeout == 0) || (now < timeoutAt)) && (nRead == 0))
		{
			Object lock = handler.getReadLock();
			HttpConnection connection;

			synchronized (lock)
			{
				// Re-checked after every wakeup; waits only while the handler has no read
				// connection attached.
				while (handler.getReadConnection() == null)
				{
					try
					{
						/// Note: if (timeout == 0) then we use the underlying timeoutless
						/// wait() call.
						if (timeout == 0)
							lock.wait();
						else
							lock.wait(timeoutAt - now);
					} catch (InterruptedException ex)
					{
						throw new InterruptedIOException();
					}

					if (timeout > 0)
					{
						now = System.currentTimeMillis();

						if (now > timeoutAt)
							throw new InterruptedIOException();
					}
				}

				connection = handler.getReadConnection();
			}

			// The time left until the deadline becomes the socket timeout for this one connection
			// read.
			if (timeout > 0)
				nRead = connection.read(buffer, off, len, (int)(timeoutAt - now));
			else
				nRead = connection.read(buffer, off, len, 0);

			if (timeout > 0)
				now = System.currentTimeMillis();
		}

		return nRead;
	}
}
