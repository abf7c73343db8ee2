package com.dormelio.compatibility;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

/**
 * Class to work around windows on Mac OS X not regaining
 * keyboard focus after another window was closed.
 * <p>
 * This works by watching window events. When a window is
 * closing or closed, the next window that gets activated
 * is brought to the front.
 */
public class MacWindowFix implements AWTEventListener {
	
	/**
	 * Set by a closing or closed event and cleared by the next activation, so only the first
	 * window activated after a close is raised.
	 */
	private boolean fClosedOccured;

	{
		//  Register as an AWTEventListener to see the window events
	    Toolkit.getDefaultToolkit().addAWTEventListener(
		        this,
		        AWTEvent.WINDOW_EVENT_MASK);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.AWTEventListener#eventDispatched(java.awt.AWTEvent)
	 */
	public void eventDispatched(AWTEvent e){
		// The cast holds because only WINDOW_EVENT_MASK is registered.
		WindowEvent we = (WindowEvent)e;
		if (WindowEvent.WINDOW_ACTIVATED == we.getID()) {

			// If a window got activated and a close occurred before then
			// bring it to the front
			if (fClosedOccured) {
				fClosedOccured = false;
					// Runs on every activation that follows a close, whichever window it is.
					we.getWindow().toFront();
			}

		} else if (WindowEvent.WINDOW_CLOSING == we.getID()) {
			fClosedOccured = true;

		} else if (WindowEvent.WINDOW_CLOSED == we.getID()) {			
			fClosedOccured = true;
		}
	}
}
