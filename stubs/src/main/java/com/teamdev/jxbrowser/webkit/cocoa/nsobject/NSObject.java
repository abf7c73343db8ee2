// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nsobject;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;

public class NSObject extends Parameter
{
    public NSObject()
    {
    }

    public NSObject(boolean autoInitialize)
    {
    }

    public NSObject(Pointer.Void id)
    {
    }

    public NSObject(String name, Parameter[] args)
    {
    }

    protected void init(Parameter[] args)
    {
    }
}
