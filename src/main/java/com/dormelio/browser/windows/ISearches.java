package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComIterator;
import ezjcom.JComObject;
import ezjcom.JComVariant;

/**
 * This wraps the Interface "ISearches" (COM library: "Microsoft Internet Controls").
 * 
 */
public class ISearches extends JComObject
{
	/**
	 * Item has a form with no arguments and a form taking a JComVariant index. ezjcomEnumerator
	 * instead pushes every item of the collection into the passed iterator, so no index handling
	 * is needed there.
	 */
	static
	{
		// This must load before any native method of this interface is called.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method wraps the COM dispatchable method "getCount" of interface "ISearches"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getCount()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getDefault" of interface "ISearches"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String getDefault()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Item" of interface "ISearches"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native ISearch Item()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Item" of interface "ISearches"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native ISearch Item(JComVariant index)
		throws JComException;

	/**
	 * This method wraps the collection enumerator of interface "ISearches";
	 * the passed iterator receives the items of the collection.
	 */
	public native void ezjcomEnumerator(JComIterator iterator)
		throws JComException;

	/**
	 * This creates an uninitialized object which must be set with __JComLoad().
	 */
	private ISearches()
	{
	}

	/**
	 * This constructor attempts to load the COM interface from an
	 * existing COM object.  The "_ezjcomCoerceObject()" method may be used instead
	 * of this constructor.
	 * @throws ClassCastException If the object/interface specified does not support 
	 * this interface.
	 */
	private ISearches(JComObject comobject)
		throws JComException
	{
		// An unsupported interface is reported as ClassCastException rather than JComException,
		// and __JComLoad may still throw JComException itself.
		if (!__JComLoad(comobject))
			throw new ClassCastException("Object/interface passed does not support \"ISearches\"");
	}

	/**
	 * Creates an uninitialized object for this interface.  This uninitialized
	 * object is suitable for use as an [out] parameter (to have an interface
	 * returned into it) by COM methods.
	 */
	public static ISearches _ezjcomGetInstance()
	{
		// Each call returns a new, unloaded wrapper. ISearchAssistantOC, OC2 and OC3 declare this
		// type as the result of getSearches.
		return new ISearches();
	}

	/**
	 * Casts the passed JComObject to this COM interface, allowing access to
	 * the interface methods.  Throws a ClassCastException if the JComObject
	 * does not support this COM interface.
	 */
	public static ISearches _ezjcomCoerceObject(JComObject comobject)
		throws JComException
	{
		// This returns a separate wrapper on every call and never returns null, since failure
		// throws.
		return new ISearches(comobject);
	}

	/**
	 * This loads an existing interface from the passed JComObject.
	 * @return True if the object's interface was loaded; false if the object does
	 * not support this COM interface.
	 */
	native boolean __JComLoad(JComObject comobject) throws JComException;
}
