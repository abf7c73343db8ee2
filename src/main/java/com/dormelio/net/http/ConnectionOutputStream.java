package com.dormelio.net.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Writes to a full-duplex tunnel through whichever HTTP connection is
 * attached to it for writing, waiting for one when none is.
 *
 * @see ConnectionInputStream
 */
public class ConnectionOutputStream
    extends OutputStream
{
    private byte buf[] = new byte[1];
    private HttpDataHandler handler = null;

    public ConnectionOutputStream(HttpDataHandler handler)
    {
        this.handler = handler;
    }

    public void write(int value) throws IOException
    {
        buf[0] = (byte) value;
        write(buf, 0, 1);
    }

    public void write(byte[] buffer, int off, int len) throws IOException
    {
        while (len > 0)
        {
            if (handler.isClosed()) throw new SocketException("Connection closed.");

            Object lock = handler.getWriteLock();
            HttpConnection connection;

            synchronized (lock)
            {
                while (handler.getWriteConnection() == null)
                {
                    try
                    {
                        lock.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        throw new InterruptedIOException();
                    }

                    if (handler.isClosed()) throw new SocketException("Connection closed.");
                }

                connection = handler.getWriteConnection();
            }

            // A connection takes at most what is left of its block, then detaches; the rest goes
            // to the next one.
            int nWritten = connection.write(buffer, off, len);

            off += nWritten;
            len -= nWritten;
        }
    }
}
