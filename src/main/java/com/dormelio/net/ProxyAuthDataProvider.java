package com.dormelio.net;

/**
 * Supplies the user name and password a proxy asks for, such as by asking
 * the user.
 *
 * @see ProxyAuthDataStore#setProvider(ProxyAuthDataProvider)
 */
public interface ProxyAuthDataProvider
{
    /**
     * Fill in the user name and password of the given request.
     *
     * @param data the scheme and realm asked for, to receive the answer
     * @return false if none was given
     */
    public boolean getProxyAuthData(ProxyAuthData data);
}
