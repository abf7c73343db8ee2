package com.dormelio.net;

/**
 * What proxy credentials are asked for, such as a realm, as shown to the
 * user who gives them.
 *
 * @see ProxyAuthData#getContext()
 */
public interface ProxyAuthContext
{
    /**
     * @return the label shown with the value
     */
    public String getLabel();

    /**
     * @return the value, such as the realm name
     */
    public String getValue();

    /**
     * @return true if the user may change the value
     */
    public boolean isWritable();
}
