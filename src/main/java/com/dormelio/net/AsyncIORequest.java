package com.dormelio.net;

import java.io.IOException;

/**
 * A read or write on an {@link AsyncEndpoint} that has completed.
 */
public interface AsyncIORequest
{
    /**
     * Collect the outcome of the request.
     *
     * @return the number of bytes transferred, or -1 at the end of the stream
     * @throws IOException if the transfer failed
     */
    public int finishRequest()
        throws IOException;
}
