package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * HTTP tunnel implementation.
 */
public class HttpTunnelImpl implements EndpointTunnelImpl
{
    /**
     * Returns a new instance of the HTTP endpoint.
     * @param host Host name to be contacted.
     * @param port Port to be contacted on the host.
     * @param tunnelHost Basic HTTP tunnel host name to be contacted for this connection.
     * @param tunnelPort Basic HTTP tunnel port on the tunnelHost to be contacted for this connection.
     * @param options Options controlling how this endpoint will operate.
     * @throws UnknownHostException if <CODE>HOST</CODE> refers to a host that cannot be contacted.
     * @throws IOException if an HTTP tunnel cannot be established between the client and server.
     */
    public Endpoint getInstance(String host, int port, String tunnelHost, int tunnelPort, HashMap options) throws UnknownHostException, IOException
    {
        // Every call builds a new HttpEndpoint; nothing is cached or shared between calls.
        return new HttpEndpoint(host, port, tunnelHost, tunnelPort, options);
    }
}
