/*
 * Wraps a COM object that can also be hosted as an ActiveX control, exposing the
 * ISearchAssistantOC3 interface and listener registration for _SearchAssistantEvents. Construction
 * first asks native code to create the object, then loads the interface and only then completes
 * ActiveX setup. Any failed step throws JComException, so the constructor returns only after every
 * step has succeeded.
 */
package com.dormelio.browser.windows;

import ezjcom.JComActiveXContainer;
import ezjcom.JComActiveXObject;
import ezjcom.JComException;

public class SearchAssistantOC extends JComActiveXObject
{
    ISearchAssistantOC3 _intfISearchAssistantOC3;

    public ISearchAssistantOC3 getISearchAssistantOC3()
    {
        return _intfISearchAssistantOC3;
    }

    public void addJComEventListener(_SearchAssistantEvents listener) throws JComException
    {
        _JComAddEventListener(listener);
    }

    public void removeJComEventListener(_SearchAssistantEvents listener) throws JComException
    {
        _JComRemoveEventListener(listener);
    }

    public SearchAssistantOC() throws JComException
    {
        // Delegates to the flag constructor with false; the flag goes unchanged to the native
        // creation call.
        this(false);
    }

    public SearchAssistantOC(boolean useExisting) throws JComException
    {
        if(!__JComCreateObject(useExisting))
            throw new JComException("Object creation failed for COM object \"SearchAssistantOC\"");
        // Reached only when native creation has returned true.
        __JComInitialize();
    }

    public void __JComInitialize() throws JComException
    {
        _intfISearchAssistantOC3 = ISearchAssistantOC3._ezjcomGetInstance();
        if(!_intfISearchAssistantOC3.__JComLoad(this))
            throw new JComException("COM Interface \"ISearchAssistantOC3\" was not found for COM object \"SearchAssistantOC\"");
        // Runs only after the interface loaded, because a failed load throws before this call.
        ezJComInitActiveX();
    }

    public void setActiveXContainer(JComActiveXContainer container)
            throws JComException
    {
        // The container is dereferenced without a check, so passing null throws
        // NullPointerException.
        container.setActiveX(this);
    }

    private native boolean __JComCreateObject(boolean useExisting) throws JComException;

    static 
    {
        // Runs once, when the class initializes. If the native library cannot be found,
        // loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("JShDocVw");
    }
}
