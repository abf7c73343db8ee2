package com.dormelio.browser.windows;

import ezjcom.JComEventListener;
import ezjcom.JComException;

/**
 * This wraps the Java dispatch interface (in COM: "DShellWindowsEvents")
 * (COM library: "Microsoft Internet Controls").
 * 
 */
public abstract class DShellWindowsEvents extends JComEventListener
{
	static
	{
		// This must load before the constructor's native call can link.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowRegistered" method of the COM event interface "DShellWindowsEvents".
	 */
	public abstract void WindowRegistered(int lCookie);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "WindowRevoked" method of the COM event interface "DShellWindowsEvents".
	 */
	public abstract void WindowRevoked(int lCookie);

	/**
	 * Creates a new COM class object of type "DShellWindowsEvents".
	 * @throws JComException If the creation fails.
	 */
	public DShellWindowsEvents()
		throws JComException
	{
		// This runs before any subclass field initializer or constructor body. A JComException
		// here aborts construction.
		__JComEventListenerInit();
	}

	/**
	 * Performs initialization of the event listener.  Called internally from the
	 * framework.
	 */
	private native boolean __JComEventListenerInit() throws JComException;
}
