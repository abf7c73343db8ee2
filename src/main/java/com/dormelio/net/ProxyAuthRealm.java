package com.dormelio.net;

import com.dormelio.util.I18n;

/**
 * The realm a proxy names when it asks for credentials; the user cannot
 * change it.
 */
public class ProxyAuthRealm
    implements ProxyAuthContext
{
    private static I18n i18n = I18n.create(ProxyAuthRealm.class);

    private String realm;

    public ProxyAuthRealm(String realm)
    {
        this.realm = realm;
    }

    public String getLabel()
    {
        return i18n.getStringLegacy("ProxyAuthRealm.label");
    }

    public String getValue()
    {
        return realm;
    }

    public boolean isWritable()
    {
        return false;
    }
}
