package com.dormelio.net.httpCommon;

import com.sun.java.util.collections.HashMap;

import java.io.IOException;

/**
 * One proxy authentication scheme. Schemes are found by name:
 * <tt>com.dormelio.net.httpCommon.&lt;Name&gt;ProxyAuthScheme</tt>.
 *
 * @see ProxyAuthenticator
 */
public interface ProxyAuthScheme
{
    /**
     * @param args the parameters the proxy gave for the scheme
     * @return false if the scheme cannot be used with them
     */
    public boolean setArgs(HashMap args);

    /**
     * @return the strength of the scheme; the strongest usable one is chosen
     */
    public int getStrength();

    /**
     * @param resp the proxy's response
     * @return true if the request must be sent again
     * @throws IOException if the proxy refused the credentials
     */
    public boolean checkResponse(NetHttpResponse resp)
        throws IOException;

    /**
     * Add the credentials to a request.
     *
     * @param req the request
     * @throws IOException if no credentials can be had
     */
    public void authenticate(NetHttpRequest req)
        throws IOException;

    /**
     * @return true if the connection must be closed before sending again
     */
    public boolean disconnectRequired();
}
