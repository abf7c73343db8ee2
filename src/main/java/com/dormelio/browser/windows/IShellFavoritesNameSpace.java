package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

/**
 * This wraps the Interface "IShellFavoritesNameSpace" (COM library: "Microsoft Internet Controls").
 * 
 */
public class IShellFavoritesNameSpace extends JComObject
{
	/**
	 * IShellNameSpace declares every method of this class and more, but neither class extends the
	 * other. A wrapper of one cannot stand in for the other, so coerce the same JComObject to each
	 * interface needed.
	 */
	static
	{
		// This must load before any native method of this interface is called. A missing library
		// fails class initialization with an UnsatisfiedLinkError.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method wraps the COM dispatchable method "MoveSelectionUp" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void MoveSelectionUp()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "MoveSelectionDown" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void MoveSelectionDown()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "ResetSort" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void ResetSort()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "NewFolder" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void NewFolder()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Synchronize" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Synchronize()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Import" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Import()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Export" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Export()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "InvokeContextMenuCommand" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void InvokeContextMenuCommand(String strCommand)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "MoveSelectionTo" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void MoveSelectionTo()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getSubscriptionsEnabled" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean getSubscriptionsEnabled()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "CreateSubscriptionForSelection" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean CreateSubscriptionForSelection()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "DeleteSubscriptionForSelection" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean DeleteSubscriptionForSelection()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "SetRoot" of interface "IShellFavoritesNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void SetRoot(String bstrFullPath)
		throws JComException;

	/**
	 * This creates an uninitialized object which must be set with __JComLoad().
	 */
	private IShellFavoritesNameSpace()
	{
	}

	/**
	 * This constructor attempts to load the COM interface from an
	 * existing COM object.  The "_ezjcomCoerceObject()" method may be used instead
	 * of this constructor.
	 * @throws ClassCastException If the object/interface specified does not support 
	 * this interface.
	 */
	private IShellFavoritesNameSpace(JComObject comobject)
		throws JComException
	{
		// An unsupported interface is reported as ClassCastException rather than JComException.
		// Callers must handle both, because __JComLoad may still throw JComException.
		if (!__JComLoad(comobject))
			throw new ClassCastException("Object/interface passed does not support \"IShellFavoritesNameSpace\"");
	}

	/**
	 * Creates an uninitialized object for this interface.  This uninitialized
	 * object is suitable for use as an [out] parameter (to have an interface
	 * returned into it) by COM methods.
	 */
	public static IShellFavoritesNameSpace _ezjcomGetInstance()
	{
		// Each call returns a new, unloaded wrapper. It has no COM interface until __JComLoad
		// succeeds on it.
		return new IShellFavoritesNameSpace();
	}

	/**
	 * Casts the passed JComObject to this COM interface, allowing access to
	 * the interface methods.  Throws a ClassCastException if the JComObject
	 * does not support this COM interface.
	 */
	public static IShellFavoritesNameSpace _ezjcomCoerceObject(JComObject comobject)
		throws JComException
	{
		// This returns a separate wrapper on every call and never returns null, since failure
		// throws. Use it on objects that arrive as plain JComObject, such as IShellNameSpace
		// selections.
		return new IShellFavoritesNameSpace(comobject);
	}

	/**
	 * This loads an existing interface from the passed JComObject.
	 * @return True if the object's interface was loaded; false if the object does
	 * not support this COM interface.
	 */
	native boolean __JComLoad(JComObject comobject) throws JComException;
}
