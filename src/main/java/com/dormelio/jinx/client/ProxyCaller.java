package com.dormelio.jinx.client;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointSecurity;

import java.io.IOException;
import java.util.Properties;

/**
 * ProxyCaller completes a connection by tunnelling through the proxy
 * configured in the system properties for the given method.
 */
public class ProxyCaller extends DirectCaller
{
    // Helpers
    // ----------------------------------------------------------------------

    /** Read timeout in milliseconds for the tunnel socket */
    public static final int RESPONSE_TIMEOUT = 10000;

    // Fields
    // ----------------------------------------------------------------------

    /** Proxy host name, or null if none */
    private String proxyHost = null;

    /** Proxy host port, or -1 if none */
    private int proxyPort = -1;

    /** Proxy host port as a string */
    private String proxyPortStr = null;

    /** Options as read from the properties */
    private String proxyOptions = null;

    /** Tunnelling method, used as the prefix of the proxy properties */
    private String method = null;

    // Construction
    // ----------------------------------------------------------------------

    public ProxyCaller(String method)
    {
        this.method = method;

        // Check for a Proxy.
        Properties props = System.getProperties();

        // The properties are keyed by method. For example, method "http" reads "http.proxyHost",
        // "http.proxyPort" and "http.proxyOptions".
        this.proxyHost = props.getProperty(this.method + ".proxyHost");
        this.proxyPortStr = props.getProperty(this.method + ".proxyPort");
        this.proxyOptions = props.getProperty(this.method + ".proxyOptions");

        try
        {
            // A missing or non-numeric port is ignored and leaves -1, which run() rejects as out
            // of range.
            this.proxyPort = Integer.parseInt(this.proxyPortStr);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * As ProxyCaller(method), with the given tunnel options in place of the method's
     * proxyOptions property when they are not null.
     */
    public ProxyCaller(String method, String options)
    {
        this(method);

        if (options != null)
        {
            this.proxyOptions = options;
        }
    }

    // Public method - Runnable
    // ----------------------------------------------------------------------

    /**
     * Makes a proxy connection.
     */
    public void run()
    {
        Endpoint ep = null;
        String why = null;

        // Valid ports are 1 to 65535, so no tunnel is tried for an unset or bad port.
        if (this.proxyPort < 1 || this.proxyPort > 65535)
        {
            why = this.i18n.getString("ProxyCaller.invalidProxyPort", this.proxyPortStr);
            finish(null, why);
        }
        else
        {
            // Try to create an endpoint to the host.
            // Use the host and port
            try
            {
                // Create a tunnel.
                ep = EndpointCaller.tunnel(this.host, this.port,
                        this.proxyHost, this.proxyPort, this.method, this.proxyOptions);

                // Establish a read timeout for the tunnel socket:
                ep.setSoTimeout(RESPONSE_TIMEOUT);

                // Turn on security if required
                if (this.url.getProtocol().equals("ssljinx"))
                {
                    // TLS is layered over the tunnel and checked against the destination host, not
                    // the proxy.
                    ep = EndpointSecurity.secureClient(ep, this.url.getHost(), this.url.getPort());
                    EndpointSecurity.verifyDestination(ep, this.url.getHost(), this.targetQuery);
                }

                sayHello(ep);

                finish(ep, null);
                return;
            }
            catch (IOException ex)
            {
                // Whatever endpoint exists is force-closed, even a half-secured one, before the
                // failure is reported.
                if (ep != null)
                    ep.closeForce();

                finish(ex);
                return;
            }
        }
    }

    // Public method - URLCaller
    // ----------------------------------------------------------------------

    /**
     * Returns a short string describing the target of this caller. This
     * is usually the target host, but is "none" if the instance has no
     * target host.
     */
    public String getTarget()
    {
        if (this.host == null)
            return "none";

        Integer iPort = new Integer(this.port);
        // Shows -1 when the proxy port could not be parsed.
        Integer pPort = new Integer(this.proxyPort);

        return this.i18n.getString("ProxyCaller.target", this.host, iPort, this.proxyHost, pPort);
    }

    /**
     * Returns a short string describing the state of this caller. This can be
     * used to summarize the result of a call operation that has completed.
     */
    public String toString()
    {
        String desc;

        // Held so that done, endpoint and reason are read as one consistent state.
        synchronized (getLock())
        {
            if (isDone())
            {
                if (getEndpoint() != null)
                    desc = this.i18n.getString("ProxyCaller.successDesc", getTarget());
                else
                    desc = this.i18n.getString("ProxyCaller.failedDesc", getTarget(), getReason());
            }
            else
                desc = this.i18n.getString("ProxyCaller.workingDesc", getTarget());
        }

        return desc;
    }
}
