package com.dormelio.net.http;

import java.io.IOException;

/**
 * The end of an HTTP tunnel that the tunnel's HTTP connections carry data
 * for: each connection attaches to it to read or write a block of data.
 *
 * @see HttpConnection
 */
public interface HttpDataHandler
{
    /**
     * @return true once the tunnel is closed
     */
    public boolean isClosed();

    /**
     * @return the lock notified when the read connection changes
     */
    public Object getReadLock();

    /**
     * @return the lock notified when the write connection changes
     */
    public Object getWriteLock();

    /**
     * @return the connection data is read from now, or null
     */
    public HttpConnection getReadConnection();

    /**
     * @return the connection data is written to now, or null
     */
    public HttpConnection getWriteConnection();

    public void readAttach(HttpConnection c);

    public void writeAttach(HttpConnection c);

    public void readDetach(HttpConnection c, String why);

    public void writeDetach(HttpConnection c, String why);

    /**
     * @return the number of bytes waiting to be written
     */
    public int writeAvailable();

    /**
     * Report an error met by a connection.
     *
     * @param c  the connection
     * @param ex the error
     */
    public void postException(HttpConnection c, IOException ex);
}
