package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;

import java.io.IOException;
import java.util.Properties;

/****************************************************************
 * Extends {@link DirectCaller} to include a proxy.
 */
public class ProxyCaller
    extends DirectCaller
{
    // Constants----------------------------------------------------

    /** Number of milliseconds to wait for a server response. */
    public static final int RESPONSE_TIMEOUT= 10000;

    // Attributes---------------------------------------------------

    /** The proxy host name */
    private String proxyHost    = null;

    /** The proxy tcp port */
    private int proxyPort       = -1;

    /** The proxy tcp port (as string) */
    private String proxyPortStr = null;

    /** Provides options to be sent to the proxy. */
    private String proxyOptions = null;

    // Setup--------------------------------------------------------

    public ProxyCaller(String method)
    {
        this.method = method;

        Properties props = System.getProperties();
        // Settings are read from system properties keyed by the method, such as
        // "<method>.proxyHost".
        proxyHost = props.getProperty(method + ".proxyHost");
        proxyPortStr = props.getProperty(method + ".proxyPort");
        proxyOptions = props.getProperty(method + ".proxyOptions");

        proxyPort = -1;
        try {
            // A missing or non-numeric port leaves proxyPort at -1. parseInt throws
            // NumberFormatException for null as well.
            proxyPort = Integer.parseInt(proxyPortStr);
        } catch (Exception ex) {
            // expected
        }
    }

    public ProxyCaller(String method,
                       String host, int port, String opts)
    {

        this.method = method;
        proxyHost = host;
        proxyPortStr = Integer.toString(port);
        proxyOptions = opts;
        proxyPort = port;
    }

    // Operations---------------------------------------------------

    /** Connects to the host using the proxy if one is defined. */
    public void run()
    {
        Endpoint ep = null;
        String why=null;

        try {
            // The connection is tunnelled through the proxy. The response timeout applies to the
            // endpoint returned.
            ep = EndpointCaller.tunnel(host,port, proxyHost,proxyPort, method, proxyOptions);
            ep.setSoTimeout(RESPONSE_TIMEOUT);

            // For ssljinx, the secure layer is added inside the tunnel and checked against the
            // target URL host, not the proxy.
            if (url.getProtocol().equals("ssljinx")) {
                ep = EndpointSecurity.secureClient(ep, url.getHost(), url.getPort());
                EndpointSecurity.verifyDestination(ep, url.getHost(), targetQuery);
            }

            sayHello(ep);
            finish(ep, null);
        } catch (IOException iox) {
            // On failure, any endpoint already made is force-closed and the call finishes with the
            // error.
            if (ep != null) {
                ep.closeForce();
            }
            finish(iox);
            return;
        }
    }

    /** Describes the target we are calling. */
    public String getTarget()
    {
        // Without a proxy host, the plain direct description is used.
        if (host == null) {
            return "none";
        } else if (proxyHost == null) {
            return super.getTarget();
        } else {
            Integer iPort = new Integer(port);
            Integer pPort = new Integer(proxyPort);
            return i18n.getString("ProxyCaller.target", method, host, iPort, proxyHost, pPort);
        }
    }

    /** Returns a description of this call sequence. */
    public String toString()
    {
        String desc;
        // Holding the caller's lock keeps the done state, the endpoint and the reason from
        // changing while the description is built.
        synchronized (getLock()) {
            if (isDone()) {
                if (getEndpoint() != null) {
                    desc = i18n.getString("ProxyCaller.successDesc", getTarget());
                } else {
                    desc = i18n.getString("ProxyCaller.failedDesc", getTarget(), getReason());
                }
            } else {
                desc = i18n.getString("ProxyCaller.workingDesc", getTarget());
            }
        }
        return desc;
    }
}
