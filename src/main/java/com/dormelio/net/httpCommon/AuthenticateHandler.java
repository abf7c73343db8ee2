package com.dormelio.net.httpCommon;

import com.sun.java.util.collections.HashMap;

/**
 * Receives the authentication schemes a proxy offers, as parsed by
 * {@link HttpHeaderParser#parseAuth(NetHttpResponse, AuthenticateHandler)}.
 */
public interface AuthenticateHandler
{
    /**
     * @param name the scheme name, in lower case
     * @param args the scheme's parameters by name
     * @return false to stop parsing, true to be offered the next scheme
     */
    public boolean scheme(String name, HashMap args);
}
