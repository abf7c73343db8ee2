package com.dormelio.net;

import java.io.IOException;

/**
 * A connection whose reads and writes complete later, reporting to an
 * {@link AsyncIOListener}, when they cannot complete at once.
 */
public interface AsyncEndpoint
{
    /**
     * Start reading into a buffer.
     *
     * @param buf the buffer
     * @param off where the bytes go in the buffer
     * @param len the most bytes to read
     * @param lst told through <tt>readComplete</tt> when a read that could not
     *            complete at once has completed
     * @return the number of bytes read at once, 0 if the read completes later,
     *         or -1 at the end of the stream
     * @throws IOException if the read cannot be started
     */
    public int beginRead(byte[] buf, int off, int len, AsyncIOListener lst)
        throws IOException;

    /**
     * Start writing all the given bytes.
     *
     * @param buf the buffer
     * @param off where the bytes start in the buffer
     * @param len the number of bytes
     * @param lst told through <tt>writeComplete</tt> when a write that could
     *            not complete at once has completed
     * @return true if every byte was written at once
     * @throws IOException if the write cannot be started
     */
    public boolean beginWriteFully(byte[] buf, int off, int len,
        AsyncIOListener lst)
        throws IOException;
}
