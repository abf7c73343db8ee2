/*
 * Wraps a plain COM object exposing IShellWindows, with listener registration for
 * DShellWindowsEvents. The constructor creates the native object and then loads the interface,
 * throwing JComException if either step fails. No ActiveX setup is done for this object.
 */
package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

public class ShellWindows extends JComObject
{
    IShellWindows _intfIShellWindows;

    public IShellWindows getIShellWindows()
    {
        return _intfIShellWindows;
    }

    public void addJComEventListener(DShellWindowsEvents listener) throws JComException
    {
        _JComAddEventListener(listener);
    }

    public void removeJComEventListener(DShellWindowsEvents listener) throws JComException
    {
        _JComRemoveEventListener(listener);
    }

    public ShellWindows() throws JComException
    {
        this(false);
    }

    /**
     * Both steps must succeed for the constructor to return; native creation runs first and a
     * false result stops construction.
     */
    public ShellWindows(boolean useExisting) throws JComException
    {
        if(!__JComCreateObject(useExisting))
            throw new JComException("Object creation failed for COM object \"ShellWindows\"");
        __JComInitialize();
    }

    public void __JComInitialize() throws JComException
    {
        _intfIShellWindows = IShellWindows._ezjcomGetInstance();
        // The field is assigned before this check, so it is already non-null when the load reports
        // failure.
        if(!_intfIShellWindows.__JComLoad(this))
            throw new JComException("COM Interface \"IShellWindows\" was not found for COM object \"ShellWindows\"");
    }

    private native boolean __JComCreateObject(boolean useExisting) throws JComException;

    static 
    {
        // Loaded once when the class initializes; if the library is missing, UnsatisfiedLinkError
        // is thrown.
        System.loadLibrary("JShDocVw");
    }
}
