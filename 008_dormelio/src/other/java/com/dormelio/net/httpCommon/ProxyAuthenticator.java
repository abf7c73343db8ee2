package com.dormelio.net.httpCommon;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

/**
 * This class is used to process authentication schemes from a proxy server. This handler is
 * responsible for selecting the appropriate scheme handler. It is also responsible for
 * delegating to the scheme handler to actually perform the authentication.
 * <P>
 * This handler will make use of highest strength authentication scheme found during the
 * parsing process.
 */
public class ProxyAuthenticator
    implements AuthenticateHandler
{
    private I18n i18n = I18n.create(this);
    private ProxyAuthScheme scheme = null;

    /**
     * Analyze and process the response to determine if the given challenge can be
     * responded to.
     * <P>
     * When a new authentication challenge is encountered, each offered scheme name is
     * capitalized, the string "ProxyAuthScheme" is appended to it and an attempt is made
     * to instantiate a class with this name in this package. Schemes that cannot be
     * instantiated or that reject their parameters are ignored, allowing fallback to
     * other offered schemes.
     *
     * @param resp the current response from the server
     *
     * @return true if authentication is pending (request should be repeated); false if the
     * response is not recognized
     *
     * @throws IOException if an I/O error occurs
     */
    public boolean checkResponse(NetHttpResponse resp)
        throws IOException
    {
        // The first 407 picks a scheme, and every later response goes to that scheme. With no
        // scheme and no 407, the response is not handled.
        if (scheme == null && resp.getCode() == HttpURLConnection.HTTP_PROXY_AUTH)
        {
            HttpHeaderParser.parseAuth(resp, this);
            if (scheme == null)
            {
                // Thrown when no offered scheme could be loaded and accept its parameters.
                throw new IOException(i18n.getString(StringsProperties.PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME));
            }
            return true;
        }
        else if (scheme != null)
        {
            return scheme.checkResponse(resp);
        }
        else
        {
            return false;
        }
    }

    /**
     * Authenticate the given request. This method delegates processing to the scheme
     * handler as determined by the header parser.
     *
     * @param req the request to authenticate
     *
     * @throws IOException if an I/O error occurs
     */
    public void authenticate(NetHttpRequest req)
        throws IOException
    {
        if (scheme != null)
        {
            scheme.authenticate(req);
        }
    }

    /**
     * Query the status of the connection. If an authentication request has been outstanding,
     * this will determine if the connection should be dropped and re-established.
     *
     * @return true if a disconnect is required; false otherwise
     */
    public boolean disconnectRequired()
    {
        if (scheme != null)
        {
            return scheme.disconnectRequired();
        }
        else
        {
            return false;
        }
    }

    /**
     * Start a new authentication scheme. The authentication scheme name will have the
     * string "ProxyAuthScheme" appended to it and an attempt will be made to
     * instantiate a class by that name.
     *
     * @param name the authentication scheme name
     * @param args the authentication scheme name/value pairs
     *
     * @return true if authentication processing should continue with other schemes (this
     * handler is not satisfied); false if authentication processing should stop (this
     * handler is satisfied)
     */
    public boolean scheme(String name, HashMap args)
    {
        // The class name is built in this package. For example "digest" maps to
        // DigestProxyAuthScheme and "NTLM" maps to NtlmProxyAuthScheme.
        String path = this.getClass().getName();
        int lastDot = path.lastIndexOf(".");
        Class cls;
        Object inst;
        ProxyAuthScheme check = null;

        path = path.substring(0, lastDot);
        name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase(Locale.ENGLISH);
        path += "." + name + "ProxyAuthScheme";
        try
        {
            cls = Class.forName(path);
        }
        catch (ClassNotFoundException ex)
        {
            return true;
        }
        try
        {
            // Any failure to instantiate, or a class that is not a ProxyAuthScheme, only skips
            // this scheme.
            inst = cls.newInstance();
        }
        catch (Exception ex)
        {
            return true;
        }
        try
        {
            check = (ProxyAuthScheme) inst;
        }
        catch (ClassCastException ex)
        {
            return true;
        }

        if (!check.setArgs(args))
        {
            return true;
        }

        // The strongest accepted scheme wins, and on a tie the earlier one stays. For example NTLM
        // (25) replaces Digest (20).
        if (scheme == null)
        {
            scheme = check;
        }
        else if (check.getStrength() > scheme.getStrength())
        {
            scheme = check;
        }

        // Always true, so every offered scheme gets a chance to compete on strength.
        return true;
    }
}
