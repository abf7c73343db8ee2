package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.common.RobotEventInjector;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The AppShare host class for the Mac OS X platform.  This implements a
 * simple high level class that takes care of low level interfaces to the
 * native screen capture functions and the asynchronous screen capture process.
 */
public final class MacXAppSharingHost extends AppSharingHost
{
	/**
	 * On older JVM and MRJ versions, enable the AWT Robot through the
	 * "com.apple.macos.useRobot" system property.
	 */
	static
	{
		// The property is set only when both version checks fail. It is set in the static
		// initializer, so it runs before any injector creates a Robot.
		if(
			!Platform.checkJVMVersion("1.3.1_03-69+") &&
			!MacCommonBase.checkMRJVersion("3.2+")
		)
		{
			System.getProperties().put("com.apple.macos.useRobot", "true");
		}
	}


	/**
	 * The rectangle defining the current sharing region.
	 */
	protected int sharedWidth;
	protected int sharedHeight;
	protected int sharedLocX;
	protected int sharedLocY;

	/**
	 * This is the screen refresh background color.
	 */
	protected short bkgndColor;

	/**
	 * Number of previous tiles to cache for image compression.
	 */
	protected int historyCnt;

	/**
	 * Send window size.
	 */
	protected int sendWinSize;

	/**
	 * Active screen refresh thread while showing screen snapshots, else null.
	 */
	protected ScreenRefreshThread refresh;

	/**
	 * The active interface for event injection.  When null, event injection
	 * is not enabled.
	 */
	protected RobotEventInjector injector;

	/**
	 * The cursor shape storage list.
	 */
	protected long[] cursorList;

	/**
	 * The number of distinct cursor shapes saved in the cursor list.
	 */
	protected int nCursors;

	/**
	 * Class constructor.
	 */
	public MacXAppSharingHost()
	{
		// No instance can exist without the native capture library.
		if (!JDTileCapture.isLoaded())
		{
			throw new RuntimeException("AppShare hosting is not available: native library is not loaded.");
		}

		// Initialize internal state
		sharedWidth = 0;
		sharedHeight = 0;
		sharedLocX = 0;
		sharedLocY = 0;
		bkgndColor = 0;
		historyCnt = 0;
		sendWinSize = 0;
		refresh = null;
		injector = null;

		// Create the cursor table
		cursorList = new long[256];
		nCursors = 0;
	}


	/**
	 * Return the capabilities of this sharing class.
	 *
	 * @return a value representing the capabilities of this class.
	 */
	public int getCapabilities()
	{
		return 3;
	}

	/**
	 * Return an indication of whether the sharing class supports excluding
	 * the menu bar from view in the sharing stream.
	 *
	 * @return <code>true</code> if the menu bar can be optionally excluded
	 * 			( default), else <code>false</code> if it cannot.
	 */
	public boolean isExcludeMenuBarSupported()
	{
		return true;
	}

	/**
	 * Injects the given button event into the underlying operating
	 * system.
	 *
	 * @param	e The ButtonInputEvent to process.
	 */
	public void buttonInput(ButtonInputEvent e)
	{
		// Only process the event if we are hosting AND the event
		// occurs within the hosted area of interest.
		if(injector == null) return;
		// Button events are filtered by the real pointer position on the host, not by any event
		// coordinates.
		final Point mousePos;
		mousePos = new Point(-1, -1);
		JDTileCapture.getMousePosGlobal(mousePos);
		if (!JDTileCapture.isPointShared(mousePos.x, mousePos.y)) return;
		injector.buttonInput(e.getButton(), e.getPressed());
	}

	/**
	 * Injects the given keyboard event into the underlying operating
	 * system.
	 *
	 * @param	e The KeyInputEvent to process.
	 */
	public void keyInput(KeyInputEvent e)
	{
		// Only process the event if we are hosting AND the front
		// application is within the hosted area of interest.
		if (injector == null) return;
		// In the check below, the refresh thread supplies the shared applications, so key input
		// needs both input and showing enabled.
		if (refresh == null) return;
		final int kcode;
		final char glyph;
		final boolean down;
		final Rectangle sRect;
		final Object[] apps;

		kcode = e.getKeyCode();
		glyph = e.getUnicode();
		down = e.getPressed();
		apps = refresh.getSharedApps();
		// A non-null application list means application sharing, where the front application must
		// be one of them. Otherwise region sharing applies, where the front window must touch the
		// shared region bounds.
		if (apps != null)
		{
			if (!JDTileCapture.isFrontAppShared(refresh.getSharedApps()))
			{
				return;
			}
		}
		else
		{
			sRect = new Rectangle();
			JDTileCapture.getSharedRegionBounds(sRect);
			if (!JDTileCapture.frontIntersects(sRect)) return;
		}
		injector.keyInput(kcode, glyph, down);
	}

	/**
	 * Injects the given mouse movement event into the underlying operating
	 * system.
	 *
	 * @param	e The MouseMoveEvent to process.
	 */
	public void mouseMoved(MouseMoveEvent e)
	{
		// Only process the event if we are hosting AND the event
		// occurs within the hosted area of interest.
		if(injector == null) return;
		// Moves outside the shared area are dropped, so the remote pointer is never driven outside
		// it.
		if (!JDTileCapture.isPointShared(e.getX(), e.getY())) return;
		injector.mouseMoved(e.getX(), e.getY());
	}


	/**
	 * Temporarily stops sending screen updates to the remote viewers.
	 */
	public void pauseSending()
	{
		// Pause the screen refresh thread
		if (refresh != null)
		{
			refresh.pauseHosting();
		}
	}

	/**
	 * Resumes screen updates to the remote participants.
	 */
	public void resumeSending()
	{
		// Resume the hosting, but do not re-create other streams
		if (refresh != null) refresh.resumeHosting();
	}

	/**
	 * Set the background color of the shared app image, stored as a
	 * 15-bit (5 bits per component) value.
	 */
	public void setBackgroundColor(final Color color)
	{
		final short blue5 = (short)(color.getBlue() >> 3);
		final short green5 = (short)(color.getGreen() >> 3);
		final short red5 = (short)(color.getRed() >> 3);
		// Packs to 5 bits per channel, red in bits 10-14, green in 5-9 and blue in 0-4, so bit 15
		// stays clear. For example, Color(255, 128, 0) gives red5=31, green5=16, blue5=0, which is
		// (31<<10)|(16<<5)|0 = 0x7E00.
		this.bkgndColor = (short)((red5 << 10) | (green5 << 5) | blue5);
	}

	/**
	 * Set the number of previous tiles to cache for image compression.
	 */
	public void setHistoryCount(final int count)
	{
		this.historyCnt = count;
	}

	/**
	 * Instructs the screen sharing engine to reduce the color set.
	 *
	 * @param	reduceMode the color reduction mode.
	 */
	public void setColorReduction(final int reduceMode)
	{
		JDTileCapture.setColorReduction(reduceMode);
	}

	/**
	 * Starts the refresh thread for hosting AppShare using the areas of
	 * interest based on the parameter passed in.
	 *
	 * @param	select either a Rectangle region or an array of applications.
	 */
	private void startRefreshThread(Object select)
	{
		// Initialize internal state
		sharedWidth = JDTileCapture.getDisplayWidth();
		sharedHeight = JDTileCapture.getDisplayHeight();
		sharedLocX = 0;
		sharedLocY = 0;
		// Cursor indices restart at zero for every new session, matching the fresh canvas
		// definition.
		nCursors = 0;

		if (AppShareDebug.HOST.show())
		{
			Debug.message(this, "startRefreshThread",
				"Starting AppShare Hosting: [" +
				sharedLocX + "," + sharedLocY + "] " + sharedWidth + "x" + sharedHeight +
				"x" + JDTileCapture.getDisplayDepth() + " Bkg=0x" +
				Integer.toHexString(bkgndColor) + " Cache=" + historyCnt
			);
		}
		refresh = new ScreenRefreshThread(this,
			sharedLocX, sharedLocY, sharedWidth, sharedHeight, bkgndColor, historyCnt
		);
		// Listeners get the canvas definition only after the refresh thread has started hosting.
		refresh.startHosting(select);
		fireCanvasDefinition(sharedWidth, sharedHeight, bkgndColor, historyCnt);
	}

	/**
	 * Returns <code>true</code> if the sharing class is allowing
	 * remote input to be processed.
	 */
	public boolean isSharing()
	{
		return injector != null;
	}

	/**
	 * Prepares the sharing class to accept or prevent remote input.
	 *
	 * @param	inputOn <code>true</code> to allow remote input.
	 */
	public void setSharing(boolean inputOn)
	{
		if (AppShareDebug.HOST.show())
		{
			Debug.message(this, "setSharing", "sharing=" + inputOn);
		}
		if (inputOn)
		{
			// Remote input may only be turned on while showing. showRegion or showApplications
			// must come first.
			if (refresh == null)
			{
				throw new IllegalStateException("App show not enabled before sharing turned on.");
			}
			// Repeated calls with true keep the existing injector.
			if (injector == null)
			{
				injector = new RobotEventInjector();
			}
		}
		else
		{
			// Turning input off leaves screen sending running.
			releaseRobot();
		}
	}

	/**
	 * Returns <code>true</code> if the sharing class is currently sending
	 * screen updates to the remote participants.
	 */
	public boolean isShowing()
	{
		return refresh != null;
	}

	/**
	 * Sets whether to exclude the menu bar from the shared stream view.
	 *
	 * @param	exclude true to exclude the menu bar.
	 */
	public void setExcludeMenuBar(final boolean exclude)
	{
		JDTileCapture.setExcludeMenuBar(exclude);
	}

	/**
	 * Shares the entire desktop.
	 */
	private void showDesktop()
	{
		showRegion(new Rectangle(
			0, 0, JDTileCapture.getDisplayWidth(), JDTileCapture.getDisplayHeight()
		));
	}


	/**
	 * Starts up the screen capture thread so that a region of the screen
	 * can be sent to the participants.  Note that this can be enabled with or
	 * without sending the incoming events from the participants.
	 *
	 * @param	rgn the region on the screen to make visible to the clients.
	 */
	public void showRegion(Rectangle rgn)
	{
		// Only one refresh thread at a time; stop() must run before showing again.
		if(refresh != null)
		{
			throw new IllegalStateException(
				"Screen refresh thread already running."
			);
		}

		// Start the screen refresh thread for the region
		startRefreshThread(rgn);
	}


	/**
	 * Shares the given array of applications.
	 *
	 * @param	apps the list of applications to show.
	 */
	public void showApplications(Object[] apps)
	{
		if(refresh != null)
		{
			throw new IllegalStateException(
				"Screen refresh thread already running."
			);
		}

		// Start the screen refresh thread for the applications
		startRefreshThread(apps);
	}

	/**
	 * Stops the incoming event processing and screen capture operation to
	 * the connected participants.
	 */
	public void stop()
	{
		if(AppShareDebug.HOST.show())
		{
			Debug.message(this, "stop", "Stopping AppShare Hosting.");
		}

		// Stop the screen refresh thread, and clear the input
		if(refresh != null) refresh.stopHosting();
		// Every step here tolerates a host that is not showing, so stop() may be called at any
		// time.
		refresh = null;
		nCursors = 0;
		// stop() also ends remote input, so isSharing() returns false afterwards.
		releaseRobot();
	}


	/**
	 * Frees the underlying OS event injection class used in sharing mode.
	 */
	protected void releaseRobot()
	{
		if (injector != null) injector.dispose();
		injector = null;
	}


	/**
	 * Empties the screen tile storage so that new tiles are assured to be
	 * re-sent to all clients.
	 */
	public void flush()
	{
		if (refresh != null) refresh.flushCache();
	}

	/**
	 * Causes the screen to mark the given rectangle dirty and so
	 * will resend any affected tiles to the clients.
	 */
	public void resend(Rectangle rgn)
	{
		if (refresh != null) refresh.resend(rgn);
	}


	/**
	 * Causes the screen to resend everything.
	 */
	public void resend()
	{
		if (refresh != null) refresh.resend();
	}


	/**
	 * Returns a list of the windows rectangles
	 */
	public Rectangle[] getWindowRects()
	{
		final Rectangle[] winList;
		winList = JDTileCapture.getWindowList();
		// Callers always get an array, empty when the native list is null.
		return (winList != null ? winList : new Rectangle[0]);
	}

	/**
	 * Fetches the current list of applications.
	 *
	 * @param	prevList an optional previous list.
	 * @param	inAppName the name passed on to the native process list lookup.
	 */
	public Object[] getApplicationList(Object[] prevList, String inAppName)
	{
		// The cast requires a MacProcessInfo[] (or null); other array types throw
		// ClassCastException.
		return JDTileCapture.getProcessList(
			(MacProcessInfo[])prevList, inAppName
		);
	}

	/**
	 * Returns the bounds of the windows of the given applications.
	 *
	 * @param	appList the list of processes which contain the windows.
	 */
	public Rectangle getAppDisplayBounds(Object[] appList)
	{
		return JDTileCapture.getAppWindowBounds(appList);
	}

	/**
	 * Pass along a cursor position change to the shared listeners.
	 */
	public void sendCursorPos(Point newPos)
	{
		fireCursorMove(newPos.x, newPos.y);
	}

	/**
	 * Send the changes in the area of interest to the receivers.
	 */
	public void sendAreaChanged(Rectangle area)
	{
		fireAOIChanged(area);
	}

	/**
	 * Signals the receivers that the sharing session is shutting down.
	 */
	public void sendShutDown(int reason)
	{
		fireShutDown(reason);
	}

	/**
	 * Sends the cursor shape information to the clients.  A cursor id that
	 * is already in the list is sent as a change to the known cursor;
	 * otherwise a new cursor definition is sent.
	 *
	 * @param	cursID the native cursor id of the new cursor image.
	 * @param	width the width of the resulting cursor image.
	 * @param	height the height of the resulting cursor image.
	 * @param	hotX the hot point X location in the cursor image.
	 * @param	hotY the hot point Y location in the cursor image.
	 * @param	data the image data for the cursor.
	 */
	public void sendCursorChanged(
		long cursID, int width, int height, int hotX, int hotY, short[] data
	)
	{
		// A cursor id already in the table is only referenced by its index, so each shape's image
		// data goes out once per session.
		for (int ix = 0; ix < nCursors; ix++)
		{
			if (cursorList[ix] == cursID)
			{
				if (AppShareDebug.CURSOR.show())
				{
					Debug.message(this, "sendCursorChanged", "Changing cursor: " + ix);
				}
				fireCursorChange(ix);
				return;
			}
		}
		// Once 256 distinct shapes are defined, further new shapes are dropped and no cursor event
		// is sent for them.
		if (nCursors >= cursorList.length)
		{
			Debug.message(this, "sendCursorChanged", "Cursor table is full.");
			return;
		}
		if (AppShareDebug.CURSOR.show())
		{
			Debug.message(this, "sendCursorChanged",
				"Defining new cursor " + nCursors + ": " + cursID);
		}
		// The slot index is the cursor id the clients see. It is stored before the definition
		// fires and nCursors is raised only afterwards, so the index sent matches the slot.
		cursorList[nCursors] = cursID;
		fireCursorDefinition(nCursors, width, height, hotX, hotY, data);
		nCursors++;
	}

	/**
	 * Send the raw tile data on to the listeners.
	 */
	protected void sendTileData(byte[] buf, int offset, int sendLen)
	{
		fireTilesEncoding(buf, offset, sendLen);
	}

	/**
	 * Flushes the tile data in the receiving listeners caches.
	 */
	protected void flushTileData()
	{
		fireFlushTiles(true);
	}

}
