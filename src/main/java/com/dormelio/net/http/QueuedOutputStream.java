package com.dormelio.net.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Queues data in a buffer for a half-duplex tunnel to send.
 */
public class QueuedOutputStream
    extends OutputStream
{
    private CircularBuffer buffer;

    public QueuedOutputStream(CircularBuffer buffer)
    {
        this.buffer = buffer;
    }

    public void write(int value) throws IOException
    {
        buffer.write(value);
    }

    public void write(byte[] buf, int off, int len) throws IOException
    {
        buffer.write(buf, off, len);
    }
}
