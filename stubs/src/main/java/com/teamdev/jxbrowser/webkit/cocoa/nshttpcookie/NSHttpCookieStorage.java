// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nshttpcookie;

import com.teamdev.jxbrowser.webkit.cocoa.nsarray.NSArray;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;
import com.teamdev.jxbrowser.webkit.cocoa.nsurl.NSURL;

public class NSHttpCookieStorage extends NSObject
{
    public static NSHttpCookieStorage sharedHTTPCookieStorage()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSArray cookies()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSArray cookiesForURL(NSURL url)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public void setCookie(NSHttpCookie cookie)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public void deleteCookie(NSHttpCookie cookie)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
