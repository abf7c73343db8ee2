// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nshttpcookie;

import com.jniwrapper.Pointer;
import com.teamdev.jxbrowser.webkit.cocoa.nsdate.NSDate;
import com.teamdev.jxbrowser.webkit.cocoa.nsdictionary.NSDictionary;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;
import com.teamdev.jxbrowser.webkit.cocoa.nsstring.NSString;

/**
 * The constructor passes the pointer to the NSObject constructor and does nothing else. Every
 * accessor and the cookieWithProperties factory throws UnsupportedOperationException. So a cookie
 * wrapper can be built, but none of its fields can be read.
 */
public class NSHttpCookie extends NSObject
{
    public NSHttpCookie(Pointer.Void id)
    {
        super(id);
    }

    public NSString name()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSString value()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSString domain()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSString path()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public boolean isSessionOnly()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public boolean isHTTPOnly()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public boolean isSecure()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSDate expiresDate()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public static NSHttpCookie cookieWithProperties(NSDictionary properties)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
