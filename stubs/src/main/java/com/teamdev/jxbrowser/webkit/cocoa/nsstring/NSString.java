// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nsstring;

import com.jniwrapper.AnsiString;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;

public class NSString extends NSObject
{
    public NSString(String string)
    {
    }

    public static NSString NSString_stringWithString(String string)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public AnsiString cString()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
