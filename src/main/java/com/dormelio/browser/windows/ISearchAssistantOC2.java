package com.dormelio.browser.windows;

import ezjcom.JComException;
import ezjcom.JComObject;

/**
 * This wraps the Interface "ISearchAssistantOC2" (COM library: "Microsoft Internet Controls").
 * 
 */
public class ISearchAssistantOC2 extends JComObject
{
	/**
	 * This class repeats every ISearchAssistantOC method and adds getShowFindPrinter, but it does
	 * not extend ISearchAssistantOC, and ISearchAssistantOC3 does not extend it. A wrapper of one
	 * type cannot stand in for another. Coerce the same JComObject separately to each interface
	 * needed.
	 */
	static
	{
		// This must load before any native method of this interface is called. A missing library
		// fails class initialization with an UnsatisfiedLinkError.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method wraps the COM dispatchable method "AddNextMenuItem" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void AddNextMenuItem(String bstrText, int idItem)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "SetDefaultSearchUrl" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void SetDefaultSearchUrl(String bstrUrl)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "NavigateToDefaultSearch" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void NavigateToDefaultSearch()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "IsRestricted" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean IsRestricted(String bstrGuid)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getShellFeaturesEnabled" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean getShellFeaturesEnabled()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getSearchAssistantDefault" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean getSearchAssistantDefault()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getSearches" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native ISearches getSearches()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getInWebFolder" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean getInWebFolder()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "PutProperty" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void PutProperty(boolean fPerProvider, String bstrName, String bstrValue)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "GetProperty" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String GetProperty(boolean fPerProvider, String bstrName)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setEventHandled" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setEventHandled(boolean fEventHandled)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "ResetNextMenu" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void ResetNextMenu()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "FindOnWeb" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void FindOnWeb()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "FindFilesOrFolders" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void FindFilesOrFolders()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "FindComputer" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void FindComputer()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "FindPrinter" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void FindPrinter()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "FindPeople" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void FindPeople()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "GetSearchAssistantURL" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String GetSearchAssistantURL(boolean fSubstitute, boolean fCustomize)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "NotifySearchSettingsChanged" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void NotifySearchSettingsChanged()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setASProvider" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setASProvider(String param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getASProvider" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String getASProvider()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "setASSetting" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void setASSetting(int param1)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getASSetting" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getASSetting()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "NETDetectNextNavigate" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void NETDetectNextNavigate()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "PutFindText" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native void PutFindText(String bstrText)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getVersion" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native int getVersion()
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "EncodeString" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native String EncodeString(String bstrValue, String bstrCharSet, boolean fEncodeSpecialEscapeChars)
		throws JComException;

	/**
	 * This method wraps the COM dispatchable method "getShowFindPrinter" of interface "ISearchAssistantOC2"
	 * in the COM library "Microsoft Internet Controls".
	 */
	public native boolean getShowFindPrinter()
		throws JComException;

	/**
	 * This creates an uninitialized object which must be set with __JComLoad().
	 */
	private ISearchAssistantOC2()
	{
	}

	/**
	 * This constructor attempts to load the COM interface from an
	 * existing COM object.  The "_ezjcomCoerceObject()" method may be used instead
	 * of this constructor.
	 * @throws ClassCastException If the object/interface specified does not support 
	 * this interface.
	 */
	private ISearchAssistantOC2(JComObject comobject)
		throws JComException
	{
		// An unsupported interface is reported as ClassCastException rather than JComException.
		// Callers must handle both, because __JComLoad may still throw JComException.
		if (!__JComLoad(comobject))
			throw new ClassCastException("Object/interface passed does not support \"ISearchAssistantOC2\"");
	}

	/**
	 * Creates an uninitialized object for this interface.  This uninitialized
	 * object is suitable for use as an [out] parameter (to have an interface
	 * returned into it) by COM methods.
	 */
	public static ISearchAssistantOC2 _ezjcomGetInstance()
	{
		// Each call returns a new, unloaded wrapper. It has no COM interface until __JComLoad
		// succeeds on it.
		return new ISearchAssistantOC2();
	}

	/**
	 * Casts the passed JComObject to this COM interface, allowing access to
	 * the interface methods.  Throws a ClassCastException if the JComObject
	 * does not support this COM interface.
	 */
	public static ISearchAssistantOC2 _ezjcomCoerceObject(JComObject comobject)
		throws JComException
	{
		// This returns a separate wrapper on every call and never returns null, since failure
		// throws. Coercing the same object to ISearchAssistantOC yields an unrelated Java type.
		return new ISearchAssistantOC2(comobject);
	}

	/**
	 * This loads an existing interface from the passed JComObject.
	 * @return True if the object's interface was loaded; false if the object does
	 * not support this COM interface.
	 */
	native boolean __JComLoad(JComObject comobject) throws JComException;
}
