// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nshttpcookie;

import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;
import com.teamdev.jxbrowser.webkit.cocoa.nsstring.NSString;

public class NSHttpCookieProperty extends NSObject
{
    public static NSHttpCookieProperty getInstance()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public NSString getPropertyName(String name)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
