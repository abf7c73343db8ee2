package com.dormelio.net;

import java.io.IOException;

/**
 * Thrown when an endpoint cannot be created with the tunnelling method or
 * the protocols asked for.
 */
public class EndpointException
    extends IOException
{
    public EndpointException(String msg)
    {
        super(msg);
    }
}
