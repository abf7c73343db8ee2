package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

/**
 * This wraps the Interface "IScriptErrorList" (COM library: "Microsoft Internet Controls").
 * 
 */
public class IScriptErrorList extends JComObject
{
	/**
	 * These methods are used through a wrapper that CScriptErrorList loads from itself. The
	 * wrapper can also come from _ezjcomCoerceObject on another object that supports this
	 * interface.
	 */
	static
	{
		// This must load before any native method of this interface is called. A missing library
		// fails class initialization with an UnsatisfiedLinkError.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method wraps the COM dispatchable method "advanceError" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native void advanceError()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "retreatError" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native void retreatError()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "canAdvanceError" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int canAdvanceError()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "canRetreatError" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int canRetreatError()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getErrorLine" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int getErrorLine()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getErrorChar" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int getErrorChar()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getErrorCode" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int getErrorCode()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getErrorMsg" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native String getErrorMsg()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getErrorUrl" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native String getErrorUrl()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getAlwaysShowLockState" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int getAlwaysShowLockState()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getDetailsPaneOpen" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int getDetailsPaneOpen()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setDetailsPaneOpen" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native void setDetailsPaneOpen(int value)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getPerErrorDisplay" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native int getPerErrorDisplay()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setPerErrorDisplay" of interface "IScriptErrorList"
	 * of the object "CScriptErrorList" in the COM library "Microsoft Internet Controls".
	 */
	public native void setPerErrorDisplay(int value)
		throws JComException;

	/**
	 * This creates an uninitialized object which must be set with __JComLoad().
	 */
	private IScriptErrorList()
	{
	}

	/**
	 * This constructor attempts to load the COM interface from an
	 * existing COM object.  The "_ezjcomCoerceObject()" method may be used instead
	 * of this constructor.
	 * @throws ClassCastException If the object/interface specified does not support 
	 * this interface.
	 */
	private IScriptErrorList(JComObject comobject)
		throws JComException
	{
		// An unsupported interface is reported as ClassCastException, not JComException. Callers
		// of _ezjcomCoerceObject must therefore handle both, because __JComLoad itself may still
		// throw JComException.
		if (!__JComLoad(comobject))
			throw new ClassCastException("Object/interface passed does not support \"IScriptErrorList\"");
	}

	/**
	 * Creates an uninitialized object for this interface.  This uninitialized
	 * object is suitable for use as an [out] parameter (to have an interface
	 * returned into it) by COM methods.
	 */
	public static IScriptErrorList _ezjcomGetInstance()
	{
		// Each call returns a new, unloaded wrapper. CScriptErrorList.__JComInitialize takes one
		// of these and loads it from itself.
		return new IScriptErrorList();
	}

	/**
	 * Casts the passed JComObject to this COM interface, allowing access to
	 * the interface methods.  Throws a ClassCastException if the JComObject
	 * does not support this COM interface.
	 */
	public static IScriptErrorList _ezjcomCoerceObject(JComObject comobject)
		throws JComException
	{
		// This returns a separate wrapper on every call and never returns null, since failure
		// throws instead.
		return new IScriptErrorList(comobject);
	}

	/**
	 * This loads an existing interface from the passed JComObject.
	 * @return True if the object's interface was loaded; false if the object does
	 * not support this COM interface.
	 */
	native boolean __JComLoad(JComObject comobject) throws JComException;
}
