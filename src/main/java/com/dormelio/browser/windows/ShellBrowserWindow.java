/*
 * Wraps a plain COM object, not an ActiveX control, that exposes two interfaces: IWebBrowserApp
 * and IWebBrowser2. Listeners can be added for either of two event types through overloads that
 * forward to the same base registration. Construction creates the native object and then loads
 * both interfaces in order. If either interface is missing, JComException is thrown and the object
 * is not constructed.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

public class ShellBrowserWindow extends JComObject
{
    IWebBrowserApp _intfIWebBrowserApp;
    IWebBrowser2 _intfIWebBrowser2;

    public IWebBrowserApp getIWebBrowserApp()
    {
        return _intfIWebBrowserApp;
    }

    public IWebBrowser2 getIWebBrowser2()
    {
        return _intfIWebBrowser2;
    }

    public void addJComEventListener(DWebBrowserEvents listener) throws JComException
    {
        _JComAddEventListener(listener);
    }

    public void removeJComEventListener(DWebBrowserEvents listener) throws JComException
    {
        _JComRemoveEventListener(listener);
    }

    /**
     * Same registration path as the DWebBrowserEvents overload; the compile-time type of the
     * listener decides which overload is chosen.
     */
    public void addJComEventListener(DWebBrowserEvents2 listener) throws JComException
    {
        _JComAddEventListener(listener);
    }

    public void removeJComEventListener(DWebBrowserEvents2 listener) throws JComException
    {
        _JComRemoveEventListener(listener);
    }

    public ShellBrowserWindow() throws JComException
    {
        this(false);
    }

    /**
     * Native creation must return true before any interface is loaded; otherwise the constructor
     * stops with JComException.
     */
    public ShellBrowserWindow(boolean useExisting) throws JComException
    {
        if(!__JComCreateObject(useExisting))
            throw new JComException("Object creation failed for COM object \"ShellBrowserWindow\"");
        __JComInitialize();
    }

    public void __JComInitialize() throws JComException
    {
        _intfIWebBrowserApp = IWebBrowserApp._ezjcomGetInstance();
        if(!_intfIWebBrowserApp.__JComLoad(this))
            throw new JComException("COM Interface \"IWebBrowserApp\" was not found for COM object \"ShellBrowserWindow\"");
        // Reached only if IWebBrowserApp loaded, so a failure here means the first interface field
        // is already set while this one is not.
        _intfIWebBrowser2 = IWebBrowser2._ezjcomGetInstance();
        if(!_intfIWebBrowser2.__JComLoad(this))
            throw new JComException("COM Interface \"IWebBrowser2\" was not found for COM object \"ShellBrowserWindow\"");
    }

    private native boolean __JComCreateObject(boolean useExisting) throws JComException;

    static 
    {
        // Loaded once at class initialization; this same library name is loaded by the other
        // wrapper classes here as well.
        System.loadLibrary("JShDocVw");
    }
}
