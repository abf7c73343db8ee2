package com.dormelio.groupware.appshare.module.macosx;

import java.awt.Rectangle;

/**
 * Listener for screen refresh events, each of which supplies a set of
 * rectangles.
 */
public interface ScreenRefreshListener
{

	/**
	 * Provides a screen refresh event object for receipt by a listener.
	 */
	interface RectSupplier
	{
		/**
		 * Get the number of rectangles for the event.
		 */
		public int getNumRects();

		/**
		 * Check to see if this object has more rectangles not yet
		 * fetched using getNextRect();
		 */
		public boolean hasMoreRects();

		/**
		 * Fetch the next rectangle from the list of rectangles in the event.
		 */
		public void getNextRect(Rectangle dest);

	}

	/**
	 * Called on this listener in order to allow the listener
	 * to process the refresh event.
	 *
	 * @param	ref the source of the rectangles.
	 * @param	nrgns the initial number of rectangles in the refresh update.
	 */
	public void screenRefreshCallback(RectSupplier ref, int nrgns);

}
