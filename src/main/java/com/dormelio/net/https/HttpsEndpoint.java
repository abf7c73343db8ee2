package com.dormelio.net.https;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This endpoint creates a connection to a remote server over HTTPS, using an
 * intermediate proxy server for a tunnel.  It also handles all details of
 * authorizing the client to the proxy server through the {@link
 * com.dormelio.net.httpCommon.ProxyAuthenticator} class.
 * <p>
 * The connection process works as follows:
 * <ol>
 * <li>Connect to the specified proxy server.</li>
 * <li>Send a CONNECT request for the target host and port to the proxy
 * server.</li>
 * <li>If the authenticator decides the request must be sent again, it is
 * resent with the authorization the authenticator supplies.</li>
 * <li>If the authorization scheme requires a fresh connection, the
 * underlying socket to the proxy server is closed and a new one opened
 * before the request is sent again.</li>
 * <li>Any response other than 200 that is not handled by the authenticator
 * ends the attempt with an error.</li>
 * </ol>
 * </p>
 *
 * @see com.dormelio.net.httpCommon.AuthenticateHandler
 * @see com.dormelio.net.httpCommon.ProxyAuthenticator#scheme(String,HashMap)
 */
public class HttpsEndpoint
    extends ProxyEndpoint
{
    /** A number used to distinguish different connections if they get logged.
     *  Used only for debugging. */
    private static int  connectSeq = 1;
    /** Lock held while doing the connectSeq stuff. */
    private static Object seqLock = new Object();

    /** Access to i18n resources. */
    private I18n i18n = new I18n(this);


    /** The target host to connect to. */
    private String      targetHost = null;
    /** The target port to connect to at host. */
    private int         targetPort = 443;

    /** The hostname of the proxy server to use to tunnel to. */
    private String      proxyHost = null;
    /** The address of the proxy server to use to tunnel to. */
    private InetAddress proxyAddr = null;
    /** The port to connect to on the proxy server. */
    private int         proxyPort = 80;

    /** The authenticator for ensuring the target is contacted. */
    private ProxyAuthenticator  proxy = new ProxyAuthenticator();

    /** The sequence number used to distinguish multiple connections. */
    private int         seq = 0;


    /**
     * Create a secure connection from this machine, through a proxy
     * server specified by name and port, to the host and port requested.  The
     * hostname of the proxy is resolved immediately upon object creation.
     *
     * @param  targetHost  The hostname of the site requested in the tunnel to
     * the proxy.
     * @param  targetPort   The port requested on the target site.
     * @param  proxyHost   The hostname of the proxy to tunnel through.
     * @param  proxyPort   The port to contact on the proxy.
     * @param  proxyArgs   Connection options (not used).
     * @throws IOException If there is a connection or authorization problem.
     * @throws UnknownHostException If the proxy hostname is unknown.
     */
    public HttpsEndpoint(String targetHost, int targetPort,
        String proxyHost, int proxyPort, HashMap proxyArgs)
        throws IOException, UnknownHostException
    {
        // Make the proxy connection
        super(new Socket(proxyHost, proxyPort));

        // Get a unique number for just this connection
        synchronized(seqLock) {
            // connectSeq is static and shared by every endpoint. The lock keeps each instance's
            // number distinct; the first one is 1.
            seq = connectSeq++;
        }

        if (NetDebug.HTTP_AUTH.show()) {
            Debug.message(this, "<init>", seq + ": connecting to " + proxyHost +
                ":" + proxyPort);
        }

        // Look up the hosts in question
        this.proxyHost = proxyHost;
        // The socket was already opened by name in super. The address resolved here is what init
        // uses for any reconnect.
        this.proxyAddr = InetAddress.getByName(proxyHost);
        this.proxyPort = proxyPort;

        // Set up the target host
        this.targetHost = targetHost;
        this.targetPort = targetPort;

        // Do the rest of the initialization
        init();
    }

    /**
     * Create a proxied connection from this machine, through a proxy
     * server specified by address and port, to the address and port
     * requested.
     *
     * @param  targetAddr  The address of the site requested in the tunnel to
     * the proxy.
     * @param  targetPort   The port requested on the target site.
     * @param  proxyAddr   The address of the proxy to tunnel through (already
     * resolved).
     * @param  proxyPort   The port to contact on the proxy.
     * @param  proxyArgs   Connection options (not used).
     * @throws IOException If there is a connection or authorization problem.
     */
    public HttpsEndpoint(InetAddress targetAddr, int targetPort,
        InetAddress proxyAddr, int proxyPort, HashMap proxyArgs)
        throws IOException
    {
        // Make the proxy connection
        super(new Socket(proxyAddr, proxyPort));

        // Get a unique number for just this connection
        synchronized(seqLock) {
            seq = connectSeq++;
        }

        if (NetDebug.HTTP_AUTH.show()) {
            Debug.message(this, "<init>", seq + ": connecting to " + proxyAddr +
                ":" + proxyPort);
        }

        // Grab the information from the request
        this.targetHost = targetAddr.getHostAddress();
        this.targetPort = targetPort;

        // Store the proxy values
        this.proxyAddr = proxyAddr;
        this.proxyPort = proxyPort;

        // Do the rest of the initialization
        init();
    }

    /**
     * Common initialization for all constructors.
     * <p>
     * Sends CONNECT requests to the proxy server until the tunnel is
     * established, authenticating and reconnecting as the authenticator
     * directs.
     * </p>
     *
     * @throws IOException if there is a connection or authorization problem.
     */
    private void init()
        throws IOException
    {
        boolean             reconnect = false;
        boolean             established = false;
        // istr and ostr are tied to this socket and are rebuilt whenever init replaces it.
        Socket              s = getSocket();
        DataInputStream     istr = new DataInputStream(s.getInputStream());
        DataOutputStream    ostr = new DataOutputStream(s.getOutputStream());
        // Scratch space used only to drain response bodies, 512 bytes at a time.
        byte []             buffer = new byte[512];

        if (NetDebug.CONNECTIONS.show()) {
            Debug.message(this, "init",
                "Create HTTPS connection from " + s.getInetAddress() + ":" +
                s.getPort() + " to port " + s.getLocalPort());
        }

        // The loop ends only on a 200 response or an exception. Each response the authenticator
        // accepts leads to another CONNECT.
        while (!established) {
            // Construct the CONNECT request (method 3)
            NetHttpRequest      req = new NetHttpRequest(this.targetHost,
                this.targetPort, 3, null, 0, false);
            // path is null because makeURI drops the path for method 3. The request line holds
            // "targetHost:targetPort", and Host repeats it.
            req.setHeader("Host", this.targetHost + ":" +
                this.targetPort);
            // This has no effect until a 407 has made the authenticator pick a scheme.
            this.proxy.authenticate(req);

            if (NetDebug.HTTP_AUTH.show()) {
                Debug.message(this, "init", seq + ": sending connect with auth " +
                    req.getHeader("Proxy-Authorization"));
            }

            // Send the request
            req.send(ostr);

            // Check the response for an auth failure
            NetHttpResponse     resp = new NetHttpResponse(istr);
            int                 len = resp.getLength();

            // Log what we got
            if (NetDebug.HTTP_AUTH.show()) {
                Debug.message(this, "init", seq + ": read " + resp.getCode() +
                    " response with auth " +
                    resp.getHeader("Proxy-Authenticate"));
            }

            // If the proxy sends a 407 offering no usable scheme, checkResponse throws. A true
            // result means the request is sent again.
            if (this.proxy.checkResponse(resp)) {
                // The body of this response is not read. It is lost when the socket closes.
                if (this.proxy.disconnectRequired()) {
                    if (NetDebug.HTTP_AUTH.show()) {
                        Debug.message(this, "init", seq + ": disconnecting.");
                    }

                    // Disconnect from the proxy server before reconnecting.
                    try {
                        s.close();
                    }
                    catch (IOException ex) {
                        // ignore close exceptions...
                        ;
                    }

                    // Open a fresh connection to the same proxy server

                    if (NetDebug.HTTP_AUTH.show()) {
                        Debug.message(this, "init", seq + ": connecting to " + proxyAddr + ":" +
                            proxyPort);
                    }
                    s = new Socket(this.proxyAddr, this.proxyPort);
                    istr = new DataInputStream(s.getInputStream());
                    ostr = new DataOutputStream(s.getOutputStream());
                    // Hands the new socket to the endpoint. Without this, later I/O on the
                    // endpoint would use the closed socket.
                    setSocket(s);

                    // Report there isn't a body, since it'll be closed by
                    // this point....
                    len = 0;
                }
            }
            else if (resp.getCode() != 200) {
                throw new IOException(i18n.getString("HttpsEndpoint.refused",
                                                     resp.getMessage()));
            }
            else {
                // All ok, connect as requested...
                established = true;
            }

            // discard the response body
            while (len > 0) {
                // The body is drained so the next response, or the tunnelled stream after a 200,
                // starts at a clean boundary. For a length of 1300 this reads 512, 512, then 276
                // bytes; a short read just loops again.
                int nToRead = Math.min(len, buffer.length);
                int nRead = istr.read(buffer, 0, nToRead);

                // The proxy closed the connection before the declared body length arrived.
                if (nRead < 0) {
                    throw new EOFException();
                }
                len -= nRead;
            }
        }
    }

    /**
     * Close the connection to the target host.
     *
     * @throws IOException If there was an I/O error.
     */
    public void close()
        throws IOException
    {
        if (NetDebug.CONNECTIONS.show()) {
            Debug.message(this, "close",
                    "Closed HTTPS connection from " + this.getInetAddress() +
                    ":" + this.getPort() + " to port " + this.getLocalPort());
        }
        super.close();
    }
}
