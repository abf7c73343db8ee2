/*
 * Wraps a COM object that can be hosted as an ActiveX control, exposing two interfaces,
 * IWebBrowser and IWebBrowser2, and listeners for two event types. Construction follows a fixed
 * order: native creation, then loading IWebBrowser, then IWebBrowser2, then ActiveX setup.
 * JComException is thrown at the first step that fails, so ActiveX setup runs only when both
 * interfaces loaded. setActiveXContainer attaches the finished object to a host container.
 */
package com.dormelio.browser.windows;

import ezjcom.JComActiveXContainer;
import ezjcom.JComActiveXObject;
import ezjcom.JComException;

public class WebBrowser extends JComActiveXObject
{
    IWebBrowser _intfIWebBrowser;
    IWebBrowser2 _intfIWebBrowser2;

    public IWebBrowser getIWebBrowser()
    {
        return _intfIWebBrowser;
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
     * Forwards to the same base registration as the DWebBrowserEvents overload; the listener's
     * compile-time type selects which overload applies.
     */
    public void addJComEventListener(DWebBrowserEvents2 listener) throws JComException
    {
        _JComAddEventListener(listener);
    }

    public void removeJComEventListener(DWebBrowserEvents2 listener) throws JComException
    {
        _JComRemoveEventListener(listener);
    }

    public WebBrowser() throws JComException
    {
        this(false);
    }

    /**
     * The flag goes unchanged to native creation; a false result throws before any interface field
     * is assigned.
     */
    public WebBrowser(boolean useExisting) throws JComException
    {
        if(!__JComCreateObject(useExisting))
            throw new JComException("Object creation failed for COM object \"WebBrowser\"");
        __JComInitialize();
    }

    public void __JComInitialize() throws JComException
    {
        _intfIWebBrowser = IWebBrowser._ezjcomGetInstance();
        if(!_intfIWebBrowser.__JComLoad(this))
            throw new JComException("COM Interface \"IWebBrowser\" was not found for COM object \"WebBrowser\"");
        // Runs only after IWebBrowser loaded, since a failed load throws before this line.
        _intfIWebBrowser2 = IWebBrowser2._ezjcomGetInstance();
        if(!_intfIWebBrowser2.__JComLoad(this))
            throw new JComException("COM Interface \"IWebBrowser2\" was not found for COM object \"WebBrowser\"");
        // Called last, after both interfaces have loaded.
        ezJComInitActiveX();
    }

    public void setActiveXContainer(JComActiveXContainer container)
            throws JComException
    {
        // A null container is ignored here, so the call does nothing.
        if(container != null)
            container.setActiveX(this);
    }

    private native boolean __JComCreateObject(boolean useExisting) throws JComException;

    static 
    {
        // Runs on class initialization, so the native creation method is bound before any
        // constructor calls it.
        System.loadLibrary("JShDocVw");
    }
}
