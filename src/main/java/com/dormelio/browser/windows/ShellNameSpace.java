/*
 * Wraps a COM object that can be hosted as an ActiveX control, exposing IShellNameSpace and
 * listener registration for DShellNameSpaceEvents. The constructor creates the native object,
 * loads the interface and then runs ActiveX setup, throwing JComException at the first step that
 * fails. setActiveXContainer then hands the finished object to a host container.
 */
package com.dormelio.browser.windows;

import ezjcom.JComActiveXContainer;
import ezjcom.JComActiveXObject;
import ezjcom.JComException;

public class ShellNameSpace extends JComActiveXObject
{
    IShellNameSpace _intfIShellNameSpace;

    public IShellNameSpace getIShellNameSpace()
    {
        return _intfIShellNameSpace;
    }

    public void addJComEventListener(DShellNameSpaceEvents listener) throws JComException
    {
        _JComAddEventListener(listener);
    }

    public void removeJComEventListener(DShellNameSpaceEvents listener) throws JComException
    {
        _JComRemoveEventListener(listener);
    }

    public ShellNameSpace() throws JComException
    {
        this(false);
    }

    /**
     * The flag is passed unchanged to the native creation call; a false return aborts construction
     * before any interface is touched.
     */
    public ShellNameSpace(boolean useExisting) throws JComException
    {
        if(!__JComCreateObject(useExisting))
            throw new JComException("Object creation failed for COM object \"ShellNameSpace\"");
        __JComInitialize();
    }

    public void __JComInitialize() throws JComException
    {
        _intfIShellNameSpace = IShellNameSpace._ezjcomGetInstance();
        if(!_intfIShellNameSpace.__JComLoad(this))
            throw new JComException("COM Interface \"IShellNameSpace\" was not found for COM object \"ShellNameSpace\"");
        // Reached only after the interface load succeeded.
        ezJComInitActiveX();
    }

    public void setActiveXContainer(JComActiveXContainer container) throws JComException
    {
        // The container must not be null, since it is dereferenced directly.
        container.setActiveX(this);
    }

    private native boolean __JComCreateObject(boolean useExisting) throws JComException;

    static 
    {
        System.loadLibrary("JShDocVw");
    }
}
