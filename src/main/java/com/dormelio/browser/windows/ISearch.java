package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

/**
 * This wraps the Interface "ISearch" (COM library: "Microsoft Internet Controls").
 * 
 */
public class ISearch extends JComObject
{
	static
	{
		// This must load before any native method of this interface is called.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method wraps the COM dispatchable method "getTitle" of interface "ISearch"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String getTitle()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getId" of interface "ISearch"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String getId()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getURL" of interface "ISearch"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String getURL()
		throws JComException;

	/**
	 * This creates an uninitialized object which must be set with __JComLoad().
	 */
	private ISearch()
	{
	}

	/**
	 * This constructor attempts to load the COM interface from an
	 * existing COM object.  The "_ezjcomCoerceObject()" method may be used instead
	 * of this constructor.
	 * @throws ClassCastException If the object/interface specified does not support 
	 * this interface.
	 */
	private ISearch(JComObject comobject)
		throws JComException
	{
		// An unsupported interface is reported as ClassCastException rather than JComException,
		// and __JComLoad may still throw JComException itself.
		if (!__JComLoad(comobject))
			throw new ClassCastException("Object/interface passed does not support \"ISearch\"");
	}

	/**
	 * Creates an uninitialized object for this interface.  This uninitialized
	 * object is suitable for use as an [out] parameter (to have an interface
	 * returned into it) by COM methods.
	 */
	public static ISearch _ezjcomGetInstance()
	{
		// Each call returns a new, unloaded wrapper. ISearches.Item declares this type as its
		// result.
		return new ISearch();
	}

	/**
	 * Casts the passed JComObject to this COM interface, allowing access to
	 * the interface methods.  Throws a ClassCastException if the JComObject
	 * does not support this COM interface.
	 */
	public static ISearch _ezjcomCoerceObject(JComObject comobject)
		throws JComException
	{
		// This returns a separate wrapper on every call and never returns null, since failure
		// throws.
		return new ISearch(comobject);
	}

	/**
	 * This loads an existing interface from the passed JComObject.
	 * @return True if the object's interface was loaded; false if the object does
	 * not support this COM interface.
	 */
	native boolean __JComLoad(JComObject comobject) throws JComException;
}
