// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.cookie;

public class HttpCookie
{
    private final String name;
    private final String value;
    private final String domain;
    private final String path;
    private final long expiresDate;
    private final boolean httpOnly;
    private final boolean secure;
    private final boolean sessionOnly;

    public HttpCookie(String name, String value, String domain, String path, long expiresDate,
        boolean httpOnly, boolean secure, boolean sessionOnly)
    {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.path = path;
        this.expiresDate = expiresDate;
        this.httpOnly = httpOnly;
        this.secure = secure;
        this.sessionOnly = sessionOnly;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPath()
    {
        return path;
    }

    public long getExpiresDate()
    {
        return expiresDate;
    }
}
