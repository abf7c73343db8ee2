// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nsdate;

import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;

public class NSDate extends NSObject
{
    public NSTimeInterval timeIntervalSince1970()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public static NSDate NSDate_dateWithTimeIntervalSinceReferenceDate(NSTimeInterval interval)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
