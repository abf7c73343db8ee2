package com.dormelio.jinx.client;

/**
 * Supplies the user name and password for a proxy realm. Each time new
 * credentials are had for a realm, its serial number goes up, so a caller
 * whose credentials failed asks again with the serial number it used.
 *
 * @see PromptProxyAuthInfo
 */
public interface ProxyAuthInfo
{
    /**
     * @param realm  the proxy realm
     * @param serial the serial number of the credentials that failed
     * @return the user name, or null if none was given
     */
    public String getUser(String realm, int serial);

    /**
     * @param realm  the proxy realm
     * @param serial the serial number of the credentials that failed
     * @return the password, or null if none was given
     */
    public String getPass(String realm, int serial);

    /**
     * @param realm the proxy realm
     * @return the serial number of the current credentials of the realm,
     *         or -1 if there are none
     */
    public int getSerialNo(String realm);
}
