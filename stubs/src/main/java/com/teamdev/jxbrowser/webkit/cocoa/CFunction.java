// Stand-in for the JxBrowser Cocoa bindings (commercial, served by no registry): only the
// members that parts 219-221 call. No Objective-C runtime exists here, so every call fails.
package com.teamdev.jxbrowser.webkit.cocoa;

public class CFunction
{
    private final String selector;

    CFunction(String selector)
    {
        this.selector = selector;
    }

    public Object invoke(Object receiver)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public Object invoke(Object receiver, Class<?> returnType)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public Object invoke(Object receiver, Object[] args)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }

    public Object invoke(Object receiver, Class<?> returnType, Object[] args)
    {
        throw new UnsupportedOperationException("No Objective-C runtime");
    }
}
