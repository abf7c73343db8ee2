package com.dormelio.browser.windows;

import ezjcom.JComEventListener;
import ezjcom.JComException;
import ezjcom.JComObject;
import ezjcom.JComVariant;

/**
 * This wraps the Java dispatch interface (in COM: "DWebBrowserEvents2")
 * (COM library: "Microsoft Internet Controls").
 * 
 */
public abstract class DWebBrowserEvents2 extends JComEventListener
{
	/**
	 * Values go back to the caller only through array parameters. These are Cancel in
	 * BeforeNavigate2, NewWindow2, WindowClosing, FileDownload and NavigateError, and CX and CY in
	 * ClientToHostWindow. A handler writes into the array to change the result, because
	 * reassigning the parameter changes nothing outside the handler. Several URL, flag and status
	 * arguments arrive as JComVariant rather than String or int, unlike the same-named data in
	 * DWebBrowserEvents. Handlers must convert them themselves. The JComObject arguments are plain
	 * objects; to call interface methods on one, pass it to the matching wrapper's
	 * _ezjcomCoerceObject.
	 */
	static
	{
		// This must load before the constructor's native call. The class is abstract, so the load
		// happens when its first concrete subclass is initialized.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "StatusTextChange" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void StatusTextChange(String szText);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "ProgressChange" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void ProgressChange(int nProgress, int lProgressMax);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "CommandStateChange" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void CommandStateChange(int lCommand, boolean bEnable);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "DownloadBegin" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void DownloadBegin();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "DownloadComplete" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void DownloadComplete();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "TitleChange" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void TitleChange(String szText);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "PropertyChange" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void PropertyChange(String szProperty);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "BeforeNavigate2" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void BeforeNavigate2(JComObject pDisp, JComVariant url, JComVariant Flags, JComVariant TargetFrameName, JComVariant PostData, JComVariant Headers, boolean[] Cancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "NewWindow2" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void NewWindow2(JComObject ppDisp, boolean[] Cancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "NavigateComplete2" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void NavigateComplete2(JComObject pDisp, JComVariant URL);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "DocumentComplete" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void DocumentComplete(JComObject pDisp, JComVariant URL);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnQuit" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnQuit();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnVisible" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnVisible(boolean bVisible);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnToolBar" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnToolBar(boolean bToolBar);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnMenuBar" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnMenuBar(boolean bMenuBar);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnStatusBar" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnStatusBar(boolean bStatusBar);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnFullScreen" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnFullScreen(boolean bFullScreen);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "OnTheaterMode" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void OnTheaterMode(boolean bTheaterMode);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowSetResizable" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void WindowSetResizable(boolean bResizable);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowSetLeft" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void WindowSetLeft(int Left);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowSetTop" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void WindowSetTop(int Top);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowSetWidth" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void WindowSetWidth(int Width);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowSetHeight" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void WindowSetHeight(int Height);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowClosing" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void WindowClosing(boolean IsChildWindow, boolean[] Cancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "ClientToHostWindow" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void ClientToHostWindow(int[] CX, int[] CY);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "SetSecureLockIcon" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void SetSecureLockIcon(int SecureLockIcon);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "FileDownload" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void FileDownload(boolean[] Cancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "NavigateError" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void NavigateError(JComObject pDisp, JComVariant url, JComVariant Frame, JComVariant StatusCode, boolean[] Cancel);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "PrintTemplateInstantiation" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void PrintTemplateInstantiation(JComObject pDisp);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "PrintTemplateTeardown" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void PrintTemplateTeardown(JComObject pDisp);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "UpdatePageStatus" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void UpdatePageStatus(JComObject pDisp, JComVariant nPage, JComVariant fDone);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "PrivacyImpactedStateChange" method of the COM event interface "DWebBrowserEvents2".
	 */
	public abstract void PrivacyImpactedStateChange(boolean bImpacted);

	/**
	 * Creates a new COM class object of type "DWebBrowserEvents2".
	 * @throws JComException If the creation fails.
	 */
	public DWebBrowserEvents2()
		throws JComException
	{
		// This runs from the abstract base, so native setup happens before any subclass field
		// initializer or constructor body. Subclass state is not yet set while it runs. A
		// JComException here aborts construction.
		__JComEventListenerInit();
	}

	/**
	 * Performs initialization of the event listener.  Called internally from the
	 * framework.
	 */
	private native boolean __JComEventListenerInit() throws JComException;
}
