package com.dormelio.jinx.client;

import com.dormelio.jinx.JinxConnectionException;

/**
 * Thrown when the server reports that the client took too long to answer
 * during the handshake.
 */
public class JinxTimeoutException
    extends JinxConnectionException
{
    public JinxTimeoutException(String msg)
    {
        super(msg);
    }
}
