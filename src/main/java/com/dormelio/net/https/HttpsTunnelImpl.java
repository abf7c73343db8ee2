package com.dormelio.net.https;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This endpoint tunnel creator creates HTTPS-compatible connections to a
 * remote host through an intermediate proxy server.  {@link HttpsEndpoint}
 * is used to make the connection.
 */
public class HttpsTunnelImpl
    implements EndpointTunnelImpl
{
    /**
     * Try to get to the host specified through an intermediate proxy host.
     *
     * @param  tgtHost  The name of the server the tunnel client wants to get
     * to.
     * @param  tgtPort   The port to contact the server on.
     * @param  proxyHost   The name of the proxy server to use to tunnel through.
     * @param  proxyPort  The port to contact the proxy server on.
     * @param  proxyArgs  Connection options passed to the endpoint.
     * @return The resolved endpoint, ready for use.
     * @throws IOException If the tunnel cannot be established.
     * @throws UnknownHostException if the proxy host is unknown.
     */
    public Endpoint getInstance(String tgtHost, int tgtPort,
        String proxyHost, int proxyPort, HashMap proxyArgs)
        throws UnknownHostException, IOException
    {
        // All the CONNECT and proxy authentication work happens inside this constructor, so the
        // endpoint returned is already tunnelled. Any failure surfaces here as an exception.
        return new HttpsEndpoint(tgtHost, tgtPort, proxyHost, proxyPort,
            proxyArgs);
    }
}
