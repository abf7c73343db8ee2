/*
 * Supplies HTTP Basic proxy credentials for one realm. setArgs must set the realm first.
 * authenticate then looks up a user and password once and caches the encoded Proxy-Authorization
 * value. checkResponse drops that cache on a 407, voiding any stored credentials, so the next
 * authenticate fetches new ones. disconnectRequired starts true and becomes false after any
 * non-407 response.
 */
package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.net.ProxyAuthRealm;
import com.dormelio.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Proxy authentication using the HTTP "Basic" scheme.
 *
 */

public class BasicProxyAuthScheme implements ProxyAuthScheme
{
    //*************************************************************************
    //* Private Instance Variables
    //*************************************************************************

    private String realm = null;
    /**
     * The cached header value; null means the next authenticate call fetches credentials again.
     */
    private String auth;
    private ProxyAuthData authData = null;
    /**
     * Starts true and is set back to true when a 407 voids credentials that were in use.
     */
    private boolean disconnect = true;

    //*************************************************************************
    //* BasicProxyAuthScheme Constructor
    //*************************************************************************

    /**
     * Create a new BasicProxyAuthScheme object.
     *
     */

    public BasicProxyAuthScheme()
    {
    }


    //*************************************************************************
    //* ProxyAuthScheme Implementation
    //*************************************************************************

    public boolean setArgs(HashMap args)
    {
        // Only the realm is read from args, and a missing realm makes setArgs return false.
        realm = (String)args.get("realm");
        if(realm == null) {
            return false;
        }

        return true;
    }

    public int getStrength()
    {
        return 5;
    }

    public boolean checkResponse(NetHttpResponse resp)
    {
        // A 407 means the proxy refused the credentials, and the caller gets true.
        if(resp.getCode() == 407) {
            if(authData != null) {
                ProxyAuthDataStore.voidAuthData(authData);
                disconnect = true;
                authData = null;
            }
            auth = null;
            return true;
        }
        disconnect = false;
        return false;
    }

    public void authenticate(NetHttpRequest req) throws IOException
    {
        if(auth == null) {
            authData = ProxyAuthDataStore.getAuthData("basic",
                new ProxyAuthRealm(realm));
            // The encoded value is cached, so later requests reuse it without another store
            // lookup.
            auth = getBasicAuth(authData.getUser(), authData.getPass());
        }
        req.setHeader("Proxy-Authorization", auth);
    }


    public boolean disconnectRequired()
    {
        return disconnect;
    }

    public static String getBasicAuth(String user, String pass)
    {
        // User and password are joined with a colon, for example "a" and "b" become "a:b", and the
        // Base64 form of those bytes follows "Basic ".
        String userPass = user + ":" + pass;

        StringBuffer auth = new StringBuffer("Basic ");

        byte[] bytes;
        try {
            bytes = userPass.getBytes("ASCII7");
        } catch(UnsupportedEncodingException ex) {
            // If the named charset is not supported, the platform default encoding is used.
            bytes = userPass.getBytes();
        }
        Base64.encode(bytes, auth);
        return auth.toString();
    }

    //*************************************************************************
}

//*****************************************************************************
// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 8
// End:
//*****************************************************************************
