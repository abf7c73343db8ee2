package com.dormelio.net.httpCommon;

import com.dormelio.util.I18n;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;

/**
 * This class authenticates a request to a (proxy) server using a
 * <code>ProxyAuthScheme</code>.  If multiple schemes are given to this class,
 * the strongest supported scheme will be used (as determined by the
 * <code>getStrength()</code> method of the <code>ProxyAuthScheme</code>).
 *
 * @see #scheme(String,HashMap)
 */
public class ProxyAuthenticator
        implements AuthenticateHandler
{
    /** Access to i18n resources. */
    private I18n i18n = new I18n(this);

    /** The selected scheme for this connection. */
    private ProxyAuthScheme scheme = null;

    /**
     * Figure out which scheme to use to handle authentication, as directed by
     * the contents of the response, if no scheme has been selected yet.
     *
     * @param  resp   The response to check.
     * @return <b><code>true</code></b> if the request should be sent again,
     *         <b><code>false</code></b> otherwise.
     * @throws IOException if the proxy asks for authentication and none of
     * the offered schemes is supported.
     */
    public boolean checkResponse(NetHttpResponse resp)
            throws IOException
    {
        // 407: proxy authentication required
        if ((this.scheme == null) && (resp.getCode() == 407))
        {
            // Decode the authentication requests
            HttpHeaderParser.parseAuth(resp, this);

            // Test for a scheme match
            if (this.scheme == null) {
                // parseAuth is expected to report each offered scheme through scheme(). scheme
                // stays null when none could be loaded or none accepted its arguments.
                throw new IOException(i18n.getString("ProxyAuthenticator.noSupportedScheme"));
            }

            // Force the request to be redone
            return true;
        }
        else if (this.scheme != null) {
            // Once a scheme is chosen, later responses, including further 407s, go to that scheme
            // and are never parsed again.
            return this.scheme.checkResponse(resp);
        }
        else {
            return false;
        }
    }

    /**
     * Authenticate the request, using the current scheme.
     *
     * @param  req    The request to authenticate.
     * @throws IOException if there is an I/O problem.
     */
    public void authenticate(NetHttpRequest req)
            throws IOException
    {
        // No scheme is chosen until a 407 has been seen, so earlier requests go out without
        // credentials.
        if (this.scheme != null) {
            this.scheme.authenticate(req);
        }
    }

    /**
     * Determines whether the authentication scheme in use decides that the
     * caller should make a new connection prior to making a new request.
     *
     * @return <b><code>true</code></b> if a new connection should be made;
     *         <b><code>false</code></b> if the same connection can be kept.
     */
    public boolean disconnectRequired()
    {
        if (this.scheme != null) {
            return this.scheme.disconnectRequired();
        }
        else {
            return false;
        }
    }

    /**
     * This method is called by authentication handlers to declare the schemes
     * they support and provide scheme arguments for those schemes.
     * <p>
     * The scheme class is looked up in this package as
     * <code>&lt;Name&gt;ProxyAuthScheme</code>.  Schemes that cannot be
     * loaded or that reject the arguments are skipped.
     * </p>
     *
     * @param  name   The name of the supported scheme.  The scheme name is
     * normalized to an all-lowercase word with the first letter capitalized
     * before a scheme is searched for.
     * @param  args   The arguments of the scheme.
     * @return Always <b><code>true</code></b>, so the next scheme
     *         available is checked for.
     */
    public boolean scheme(String name, HashMap args)
    {
        // Scheme classes are looked up in this class's own package. A stronger scheme replaces the
        // current one only when its strength is strictly greater, so on a tie the one reported
        // first is kept.
        String                  path = this.getClass().getName();
        final int               lastDot = path.lastIndexOf(".");
        boolean                 valid = false;
        ProxyAuthScheme         check = null;

        // Normalize the arguments
        path = path.substring(0, lastDot);
        // "BASIC" or "basic" becomes "Basic", so the lookup is for
        // "com.dormelio.net.httpCommon.BasicProxyAuthScheme".
        name = name.substring(0, 1).toUpperCase() +
                name.substring(1).toLowerCase();

        // Look up the class
        path = path + "." + name + "ProxyAuthScheme";
        Class cls;
        try {
            cls = Class.forName(path);
        }
        catch (ClassNotFoundException ex) {
            // No class found
            return true;
        }
        Object  inst;
        try {
            inst = cls.newInstance();
        }
        catch (Exception ex) {
            // Cannot instantiate
            return true;
        }
        try {
            // Any failure to load, create, cast or configure the class returns true, so the
            // remaining offered schemes are still tried.
            check = (ProxyAuthScheme)inst;
        }
        catch (ClassCastException ex) {
            // Not a ProxyAuthScheme
            return true;
        }

        // Build and validate the scheme
        if (check.setArgs(args) == false) {
            // invalid values, try next
            return true;
        }

        // Decide whether to pick this one
        if (this.scheme == null) {
            // First one, grab it...
            this.scheme = check;
        } else if (check.getStrength() > this.scheme.getStrength()) {
            // Stronger one, grab it...
            this.scheme = check;
        }

        // Done for now....
        return true;
    }
}
