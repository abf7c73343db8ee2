package com.dormelio.browser.windows;

import ezjcom.JComEventListener;
import ezjcom.JComException;

/**
 * This wraps the Java dispatch interface (in COM: "DShellNameSpaceEvents")
 * (COM library: "Microsoft Internet Controls").
 * 
 */
public abstract class DShellNameSpaceEvents extends JComEventListener
{
	static
	{
		// This must load before the constructor's native call can link.
		System.loadLibrary("JShDocVw");
	}

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "FavoritesSelectionChange" method of the COM event interface "DShellNameSpaceEvents".
	 */
	public abstract void FavoritesSelectionChange(int eSelectionChangeCode, int fForcedNavigate, String szName, String szUrl, int fwAttrib, String eType, int eCallback);

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "SelectionChange" method of the COM event interface "DShellNameSpaceEvents".
	 */
	public abstract void SelectionChange();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "DoubleClick" method of the COM event interface "DShellNameSpaceEvents".
	 */
	public abstract void DoubleClick();

	/**
	 * This method must be implemented by the user to handle the COM dispatchable
	 * "Initialized" method of the COM event interface "DShellNameSpaceEvents".
	 */
	public abstract void Initialized();

	/**
	 * Creates a new COM class object of type "DShellNameSpaceEvents".
	 * @throws JComException If the creation fails.
	 */
	public DShellNameSpaceEvents()
		throws JComException
	{
		// This runs from the abstract base constructor, so it happens before any subclass field
		// initializer or constructor body. The native setup cannot rely on subclass state. A
		// JComException here aborts construction.
		__JComEventListenerInit();
	}

	/**
	 * Performs initialization of the event listener.  Called internally from the
	 * framework.
	 */
	private native boolean __JComEventListenerInit() throws JComException;
}
