// Stand-in for the JxBrowser browser component (commercial, served by no registry): a plain
// stand-in with only the members that 011's JxBrowserContainer and parts 219-221 call.
package com.teamdev.jxbrowser.cookie;

import com.teamdev.jxbrowser.BrowserType;

public abstract class HttpCookieStorage
{
    public static HttpCookieStorage getInstance(BrowserType browserType)
    {
        throw new UnsupportedOperationException("No WebKit engine");
    }
}
