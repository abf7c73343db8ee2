package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

/**
 * This wraps the COM class (COM library: "Microsoft Internet Controls").
 * 
 */
public class CScriptErrorList extends JComObject
{
	/**
	 * Every wrapper in this package loads the same native library in its own static block, so
	 * whichever class is used first links it.
	 */
	static
	{
		// This must run before any native method here is called. If the library cannot be found,
		// class initialization fails with an UnsatisfiedLinkError.
		System.loadLibrary("JShDocVw");
	}
	/**
	 * This stays null until __JComInitialize has run.
	 */
	IScriptErrorList _intfIScriptErrorList;

	/**
	 * Returns the native IScriptErrorList interface wrapper associated
	 * with this COM class object.
	 */
	public IScriptErrorList getIScriptErrorList()
	{
		return _intfIScriptErrorList;
	}

	/**
	 * Creates a new COM class object of type "CScriptErrorList".
	 * @throws JComException If the creation fails.
	 */
	public CScriptErrorList()
		throws JComException
	{
		this(false);
	}

	/**
	 * Creates a new COM class object of type "CScriptErrorList",
	 * optionally attaching to a currently existing instance of the object.
	 * @param attachToExisting Attempt to attach to an existing instance of 
	 * this COM class object.
	 * @throws JComException If the creation or attachment fails.
	 */
	public CScriptErrorList(boolean attachToExisting)
		throws JComException
	{
		// The COM object must exist before any interface can be loaded from it, so creation comes
		// first.
		if (!__JComCreateObject(attachToExisting))
			throw new JComException("Object creation failed for COM object \"CScriptErrorList\"");
		__JComInitialize();
	}

	/**
	 * Initializes all the COM interfaces (and their parent interfaces) supported by
	 * this object.  Called internally by the framework.
	 */
	public void __JComInitialize() throws JComException
	{
		_intfIScriptErrorList = IScriptErrorList._ezjcomGetInstance();
		// This loads the interface from this object. On failure the field keeps an unloaded
		// wrapper.
		if (!_intfIScriptErrorList.__JComLoad(this))
			throw new JComException("COM Interface \"IScriptErrorList\" was not found for COM object \"CScriptErrorList\"");
	}

	/**
	 * Creates the new COM object in the OS.  Called internally by the
	 * framework from the constructor.
	 */
	private native boolean __JComCreateObject(boolean fAttachToExisting)
		throws JComException;
}
