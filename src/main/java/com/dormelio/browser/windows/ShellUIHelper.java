/*
 * Wraps a plain COM object exposing only IShellUIHelper, with no event registration and no ActiveX
 * hosting. The constructor creates the native object and then loads the interface, and either
 * failure throws JComException. After that, the getter returns the loaded interface.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

public class ShellUIHelper extends JComObject
{
    IShellUIHelper _intfIShellUIHelper;

    public IShellUIHelper getIShellUIHelper()
    {
        return _intfIShellUIHelper;
    }

    public ShellUIHelper() throws JComException
    {
        this(false);
    }

    public ShellUIHelper(boolean useExisting) throws JComException
    {
        // A false return from native creation aborts construction before the interface is loaded.
        if(!__JComCreateObject(useExisting))
            throw new JComException("Object creation failed for COM object \"ShellUIHelper\"");
        __JComInitialize();
    }

    public void __JComInitialize() throws JComException
    {
        _intfIShellUIHelper = IShellUIHelper._ezjcomGetInstance();
        if(!_intfIShellUIHelper.__JComLoad(this))
            throw new JComException("COM Interface \"IShellUIHelper\" was not found for COM object \"ShellUIHelper\"");
    }

    private native boolean __JComCreateObject(boolean useExisting) throws JComException;

    static 
    {
        // Runs on class initialization, before any instance can call the native creation method.
        System.loadLibrary("JShDocVw");
    }
}
