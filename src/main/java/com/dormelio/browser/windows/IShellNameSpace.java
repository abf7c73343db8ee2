package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;
import ezjcom.JComVariant;

/**
 * This wraps the Interface "IShellNameSpace" (COM library: "Microsoft Internet Controls").
 * 
 */
public class IShellNameSpace extends JComObject
{
	/**
	 * SetRoot(String) and setRoot(JComVariant) differ only in letter case and parameter type. They
	 * are separate Java methods wrapping separate COM members, so pick the one matching the member
	 * intended; getRoot pairs with setRoot. getSelectedItem and SelectedItems return plain
	 * JComObject. To call interface methods on them, pass them to the matching wrapper's
	 * _ezjcomCoerceObject. This class repeats the IShellFavoritesNameSpace methods but does not
	 * extend that class.
	 */
	static
	{
		// This must load before any native method of this interface is called. A missing library
		// fails class initialization with an UnsatisfiedLinkError.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method wraps the COM dispatchable method "MoveSelectionUp" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void MoveSelectionUp()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "MoveSelectionDown" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void MoveSelectionDown()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "ResetSort" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void ResetSort()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "NewFolder" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void NewFolder()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Synchronize" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Synchronize()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Import" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Import()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Export" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Export()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "InvokeContextMenuCommand" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void InvokeContextMenuCommand(String strCommand)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "MoveSelectionTo" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void MoveSelectionTo()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getSubscriptionsEnabled" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean getSubscriptionsEnabled()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "CreateSubscriptionForSelection" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean CreateSubscriptionForSelection()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "DeleteSubscriptionForSelection" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean DeleteSubscriptionForSelection()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "SetRoot" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void SetRoot(String bstrFullPath)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getEnumOptions" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getEnumOptions()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setEnumOptions" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setEnumOptions(int param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getSelectedItem" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native JComObject getSelectedItem()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setSelectedItem" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setSelectedItem(JComObject param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getRoot" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native JComVariant getRoot()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setRoot" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setRoot(JComVariant param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getDepth" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getDepth()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setDepth" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setDepth(int param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getMode" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getMode()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setMode" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setMode(int param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getFlags" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getFlags()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setFlags" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setFlags(int param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setTVFlags" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setTVFlags(int param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getTVFlags" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getTVFlags()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getColumns" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String getColumns()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setColumns" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setColumns(String param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getCountViewTypes" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getCountViewTypes()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "SetViewType" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void SetViewType(int iType)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "SelectedItems" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native JComObject SelectedItems()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "Expand" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void Expand(JComVariant var, int iDepth)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "UnselectAll" of interface "IShellNameSpace"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void UnselectAll()
		throws JComException;

	/**
	 * This creates an uninitialized object which must be set with __JComLoad().
	 */
	private IShellNameSpace()
	{
	}

	/**
	 * This constructor attempts to load the COM interface from an
	 * existing COM object.  The "_ezjcomCoerceObject()" method may be used instead
	 * of this constructor.
	 * @throws ClassCastException If the object/interface specified does not support 
	 * this interface.
	 */
	private IShellNameSpace(JComObject comobject)
		throws JComException
	{
		// An unsupported interface is reported as ClassCastException rather than JComException.
		// Callers must handle both, because __JComLoad may still throw JComException.
		if (!__JComLoad(comobject))
			throw new ClassCastException("Object/interface passed does not support \"IShellNameSpace\"");
	}

	/**
	 * Creates an uninitialized object for this interface.  This uninitialized
	 * object is suitable for use as an [out] parameter (to have an interface
	 * returned into it) by COM methods.
	 */
	public static IShellNameSpace _ezjcomGetInstance()
	{
		// Each call returns a new, unloaded wrapper. It has no COM interface until __JComLoad
		// succeeds on it.
		return new IShellNameSpace();
	}

	/**
	 * Casts the passed JComObject to this COM interface, allowing access to
	 * the interface methods.  Throws a ClassCastException if the JComObject
	 * does not support this COM interface.
	 */
	public static IShellNameSpace _ezjcomCoerceObject(JComObject comobject)
		throws JComException
	{
		// This returns a separate wrapper on every call and never returns null, since failure
		// throws. Coercing the same object to IShellFavoritesNameSpace gives an unrelated Java
		// type.
		return new IShellNameSpace(comobject);
	}

	/**
	 * This loads an existing interface from the passed JComObject.
	 * @return True if the object's interface was loaded; false if the object does
	 * not support this COM interface.
	 */
	native boolean __JComLoad(JComObject comobject) throws JComException;
}
