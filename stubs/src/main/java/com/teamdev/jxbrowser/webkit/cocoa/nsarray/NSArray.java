// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nsarray;

import com.jniwrapper.Parameter;
import com.jniwrapper.UInt16;
import com.teamdev.jxbrowser.webkit.cocoa.Id;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;

public class NSArray extends NSObject
{
    public UInt16 count()
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public Id objectAtIndex(UInt16 index)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public static NSArray NSArray_arrayWithObjects(Parameter first, Parameter[] rest)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
