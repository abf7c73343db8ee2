// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nsdictionary;

import com.teamdev.jxbrowser.webkit.cocoa.nsarray.NSArray;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;

public class NSDictionary extends NSObject
{
    public static NSDictionary NSDictionary_dictionaryWithObjects_forKeys(NSArray objects, NSArray keys)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
