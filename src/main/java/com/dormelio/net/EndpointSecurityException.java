package com.dormelio.net;

import java.io.IOException;

/**
 * Thrown when an endpoint cannot be secured, or when the peer of a secured
 * endpoint cannot be verified.
 */
public class EndpointSecurityException
    extends IOException
{
    public EndpointSecurityException(String msg)
    {
        super(msg);
    }
}
