package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.util.Base64;
import com.dormelio.util.HttpHeaders;
import com.dormelio.util.HttpResponse;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implements the "Basic" scheme for Proxy-Authenticate authentication.
 */
public class BasicProxyAuthScheme
        implements ProxyAuthScheme
{
    /** authentication realm. */
    private String realm = null;

    /** Contains the authorization header when one has been created. */
    private String auth;

    /** authentication data. */
    private ProxyAuthData authData = null;

    /** disconnect flag. */
    private boolean disconnect = true;

    /**
     * Sets parameters associated with this scheme.  For the "basic"
     * scheme, only the 'realm' parameter is expected.
     *
     * @param args the scheme parameters.
     * @return true if all the prespecified parameters are present. When using
     *         the "basic" implementation, the realm must be present.
     */
    public boolean setArgs(HashMap args)
    {
        // The realm is assigned even when absent, so a failed call also clears any realm kept from
        // an earlier challenge.
        this.realm = (String) args.get("realm");

        if (this.realm == null) {
            return false;
        }

        return true;
    }

    /**
     * Returns the strength of this authentication scheme.  The "basic"
     * scheme always has the same strength.
     *
     * @return a strength value for this authentication scheme. Higher
     *         values represent stronger schemes.
     */
    public int getStrength()
    {
        // Only meaningful relative to other schemes' strengths; this is below the digest scheme's
        // 20, so digest wins when both are offered.
        return 5;  // strength is hardcoded
    }

    /**
     * Checks to see that the proxy authentication was successful.
     *
     * @param resp the HTTP network response message.
     * @return true if the authentication failed and the request should be retried.
     */
    public boolean checkResponse(NetHttpResponse resp)
    {
        // 407 means the proxy rejected the credentials; they are voided in the store so the next
        // authenticate fetches new ones.
        if (((HttpResponse) resp).getCode() == 407) {
            if (authData != null) {
                ProxyAuthDataStore.voidAuthData(authData);
                disconnect = true;  // Must close connection, if next auth attempt fails.
                authData = null;
            }

            // Clearing the cached header forces authenticate to rebuild it on the retry.
            auth = null;
            return true;
        }
        // Any other status counts as success, so the connection may be reused.
        disconnect = false;
        return false;
    }

    /**
     * Converts the given userid and password into an encoded authorization
     * string using the "basic" scheme. The text is encoded as "ASCII7" where
     * available, otherwise with the platform default encoding.
     *
     * @param user the userid.
     * @param pass the password.
     * @return an encoded string formed as: "Basic " + base64_encode(user :
     *         pass).
     */
    private String getBasicAuth(String user, String pass)
    {
        // For user "bob" and password "pw" the encoded text is "bob:pw".
        String userPass = user + ":" + pass;
        StringBuffer auth = new StringBuffer("Basic ");
        byte[] bytes;

        try {
            // If this charset name is unsupported, the platform default is used instead, and
            // non-ASCII characters may then encode differently between machines.
            bytes = userPass.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException ex) {
            bytes = userPass.getBytes();
        }

        Base64.encode(bytes, auth);

        return auth.toString();
    }

    /**
     * Authenticate the proxy connection.  Set the 'Proxy-Authorization' header.
     *
     * @param req the HTTP request message.
     * @throws IOException if authentication data cannot be retrieved.
     */
    public void authenticate(NetHttpRequest req)
            throws IOException
    {
        // Credentials are fetched once and the header is cached; it is reused for every request
        // until a 407 clears it.
        if (auth == null) {
            authData = ProxyAuthDataStore.getAuthData("basic", realm);
            auth = getBasicAuth(authData.getUser(), authData.getPass());
        }

        ((HttpHeaders) req).setHeader("Proxy-Authorization", auth);
    }

    /**
     * Checks to see the that connection needs to be closed and reopened
     * before another request can be sent.
     *
     * @return true if a disconnect is required before resubmitting a request.
     */
    public boolean disconnectRequired()
    {
        // Starts as true, so a disconnect is reported as required until a non-407 response has
        // been checked.
        return disconnect;
    }
}
