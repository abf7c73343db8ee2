/*
 * Adapts a CircularBuffer to the InputStream interface by passing each read and available call
 * straight to the buffer, so reads see only what the buffer holds.
 */
package com.dormelio.net.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data a half-duplex tunnel has queued in a buffer.
 */
public class QueuedInputStream
    extends InputStream
{
    private CircularBuffer buffer;

    public QueuedInputStream(CircularBuffer buffer)
    {
        this.buffer = buffer;
    }

    public int read() throws IOException
    {
        return buffer.read();
    }

    public int read(byte[] buf, int off, int len) throws IOException
    {
        // Returns the buffer's own count or end marker unchanged; no bounds checks are made here.
        return buffer.read(buf, off, len);
    }

    public int available()
    {
        return buffer.available();
    }
}
