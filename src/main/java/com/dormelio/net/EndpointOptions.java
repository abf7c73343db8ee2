package com.dormelio.net;

import java.net.SocketException;

/**
 * The socket options of an endpoint, kept to be applied to, or read from,
 * another endpoint.
 */
public class EndpointOptions
{
    private boolean tcpNoDelay = false;
    private int soLinger = -1;
    private int soTimeout = 0;

    public void setTcpNoDelay(boolean on)
    {
        tcpNoDelay = on;
    }

    public boolean getTcpNoDelay()
    {
        return tcpNoDelay;
    }

    /**
     * @param on     true to linger on close
     * @param linger the linger time in seconds
     */
    public void setSoLinger(boolean on, int linger)
    {
        soLinger = on ? linger : -1;
    }

    /**
     * @return the linger time in seconds, or -1 if lingering is off
     */
    public int getSoLinger()
    {
        return soLinger;
    }

    public void setSoTimeout(int timeout)
    {
        soTimeout = timeout;
    }

    public int getSoTimeout()
    {
        return soTimeout;
    }

    /**
     * Read the options of an endpoint.
     *
     * @param ep the endpoint
     * @throws SocketException if an option cannot be read
     */
    public void get(Endpoint ep)
        throws SocketException
    {
        tcpNoDelay = ep.getTcpNoDelay();
        soLinger = ep.getSoLinger();
        soTimeout = ep.getSoTimeout();
    }

    /**
     * Apply these options to an endpoint.
     *
     * @param ep the endpoint
     * @throws SocketException if an option cannot be set
     */
    public void set(Endpoint ep)
        throws SocketException
    {
        ep.setTcpNoDelay(tcpNoDelay);
        ep.setSoLinger(soLinger >= 0, Math.max(soLinger, 0));
        ep.setSoTimeout(soTimeout);
    }
}
