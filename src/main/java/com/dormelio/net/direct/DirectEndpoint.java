package com.dormelio.net.direct;

import com.dormelio.net.ProxyEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Establishes direct TCP connections.  Although this endpoint does not use
 * a "proxy", it extends {@link ProxyEndpoint} to provide a uniform API for
 * establishing connections.
 */
public class DirectEndpoint
        extends ProxyEndpoint
{
    /**
     * Connect to the given host on the given port.
     *
     * @param host name of host to connect to.
     * @param port port on the host to connect to.
     * @throws IOException if some error occurs.
     */
    public DirectEndpoint(String host, int port)
            throws IOException, UnknownHostException
    {
        // The socket is opened inside the super call, so a lookup or connect failure throws from
        // this constructor and no endpoint object is created.
        super(new Socket(host, port));
    }

    /**
     * Connect to the given host on the given port.
     *
     * @param host name of host to connect to.
     * @param port port on the host to connect to.
     * @throws IOException if some error occurs.
     */
    public DirectEndpoint(InetAddress host, int port)
            throws IOException
    {
        // Takes an already resolved address, so no name lookup happens here; only connection
        // errors are thrown.
        super(new Socket(host, port));
    }

    /**
     * Connect to the given host on the given port, operating from the given
     * local address and port.
     *
     * @param host      name of host to connect to.
     * @param port      port on the host to connect to.
     * @param localHost local address from which to connect.
     * @param localPort local port on which to connect.
     * @throws IOException if some error occurs.
     */
    public DirectEndpoint(String host, int port, InetAddress localHost, int localPort)
            throws IOException
    {
        // Binds to the given local address and port before connecting; with java.net.Socket, a
        // local port of 0 lets the system choose one.
        super(new Socket(host, port, localHost, localPort));
    }

    /**
     * Connect to the given host on the given port, operating from the given
     * local address and port.
     *
     * @param host      name of host to connect to.
     * @param port      port on the host to connect to.
     * @param localHost local address from which to connect.
     * @param localPort local port on which to connect.
     * @throws IOException if some error occurs.
     */
    public DirectEndpoint(InetAddress host, int port, InetAddress localHost,
                          int localPort)
            throws IOException
    {
        // Same local binding as above, without a name lookup for the remote host.
        super(new Socket(host, port, localHost, localPort));
    }
}
