package com.dormelio.browser.windows;

import ezjcom.JComEventListener;
import ezjcom.JComException;
import ezjcom.JComVariant;

/**
 * This wraps the Java dispatch interface (in COM: "DWebBrowserEvents")
 * (COM library: "Microsoft Internet Controls").
 * 
 */
public abstract class DWebBrowserEvents extends JComEventListener
{
	/**
	 * Handlers that take a boolean[] (bCancel, bprocessed, bProcessOffline, and Quit's bCancel)
	 * get an array because a plain boolean parameter cannot carry a value back to the caller. A
	 * handler that should answer writes into the array. Reassigning the parameter itself has no
	 * effect outside the handler.
	 */
	static
	{
		// This must load before the constructor's native call. The class is abstract, so the load
		// happens when its first concrete subclass is initialized.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "BeforeNavigate" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void BeforeNavigate(String szURL, int nFlags, String szTargetFrameName, JComVariant pPostData, String szHeaders, boolean[] bCancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "NavigateComplete" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void NavigateComplete(String szURL);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "StatusTextChange" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void StatusTextChange(String szText);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "ProgressChange" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void ProgressChange(int nProgress, int nProgressMax);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "DownloadComplete" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void DownloadComplete();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "CommandStateChange" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void CommandStateChange(int lCommand, boolean bEnable);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "DownloadBegin" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void DownloadBegin();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "NewWindow" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void NewWindow(String szURL, int nFlags, String szTargetFrameName, JComVariant pPostData, String szHeaders, boolean[] bprocessed);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "TitleChange" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void TitleChange(String szText);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "FrameBeforeNavigate" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void FrameBeforeNavigate(String szURL, int nFlags, String szTargetFrameName, JComVariant pPostData, String szHeaders, boolean[] bCancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "FrameNavigateComplete" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void FrameNavigateComplete(String szURL);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "FrameNewWindow" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void FrameNewWindow(String szURL, int nFlags, String szTargetFrameName, JComVariant pPostData, String szHeaders, boolean[] bProcessOffline);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "Quit" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void Quit(boolean[] bCancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowMove" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void WindowMove();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowResize" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void WindowResize();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowActivate" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void WindowActivate();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "PropertyChange" method of the COM event interface "DWebBrowserEvents".
	 */
	public abstract void PropertyChange(String szProperty);

	/**
	 * Creates a new COM class object of type "DWebBrowserEvents".
	 * @throws JComException If the creation fails.
	 */
	public DWebBrowserEvents()
		throws JComException
	{
		// This runs from the abstract base, so it comes before every subclass field initializer
		// and constructor body. Subclass fields are still unset while it executes. A JComException
		// here aborts construction.
		__JComEventListenerInit();
	}

	/**
	 * Performs initialization of the event listener.  Called internally from the
	 * framework.
	 */
	private native boolean __JComEventListenerInit() throws JComException;
}
