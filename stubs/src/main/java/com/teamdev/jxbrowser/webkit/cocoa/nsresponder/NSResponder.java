// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa.nsresponder;

import com.jniwrapper.Bool;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.teamdev.jxbrowser.webkit.cocoa.nsevent.NSEvent;
import com.teamdev.jxbrowser.webkit.cocoa.nsobject.NSObject;

public class NSResponder extends NSObject
{
    public NSResponder()
    {
    }

    public NSResponder(boolean autoInitialize)
    {
        super(autoInitialize);
    }

    public NSResponder(Pointer.Void id)
    {
        super(id);
    }

    public NSResponder(String name, Parameter[] args)
    {
        super(name, args);
    }

    public Bool performKeyEquivalent(NSEvent event)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public Bool performMnemonic(String mnemonic)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
