package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.util.Debug;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/**
 * JNI interface to native code that reads screen tile data for transmission.
 */
public final class JDTileCapture
{
	public final static class CursorInfo
	{
		public int          seed;           // compared against the native cursor id
		public int          width;          // width in pixels
		public int          height;         // height in pixels
		public int          hotSpotX;       // x cursor hot spot coordinate
		public int          hotSpotY;       // y cursor hot spot coordinate
		public int          depth;          // cursor depth
		public int          nChannels;      // number of color channels
		public int          nBits;          // bits per channel
		public int          rowBytes;       // bytes per image row
		public long         psn;            // psn of owning process
		public byte[]       data;           // packed image pixels
		public long         checksum;       // checksum of data[]
		/**
		 * Collects warnings from loadCurrentCursor(); a call returning 0 empties it before the
		 * rowBytes check, and failed calls keep appending.
		 */
		private StringBuffer errorInfo;

		public CursorInfo()
		{
			errorInfo = new StringBuffer(256);

			seed = 0;
			width = 0;
			height = 0;
			hotSpotX = 0;
			hotSpotY = 0;
			depth = 0;
			nChannels = 0;
			nBits = 0;
			rowBytes = 0;
			psn = 0;
			data = null;
			checksum = 0;
		}

		/**
		 * Compares the stored seed with the native cursor id, so a new instance (seed 0) reports a
		 * change unless the native id is also 0.
		 */
		public boolean hasCursorChanged()
		{
			return (seed != getCursorIDNative());
		}

		public int loadCurrentCursor()
		{
			// Codes: 0 is success and -1, -3, -4, -5, -6 are known failures; any other nonzero
			// code is logged as unrecognized. Only a 0 result clears earlier warnings.
			int result = getCursorNative(this);

			if (result == -1)
				{
					String msg = "Warning " + result + ": native memory allocation error.";
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}
			else if (result == -3)
				{
					String msg = "Warning " + result + ": cursor image data length mismatch.";
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}
			else if (result == -4)
				{
					String msg = "Warning " + result + ": cursor image data length incorrect.";
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}
			else if (result == -5)
				{
					String msg = "Warning " + result + ": cursor image dimensions invalid: " +
									 width + "x" + height;
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}
			else if (result == -6)
				{
					String msg = "Warning " + result + ": cursor image hot spot invalid: " +
									 hotSpotX + "," + hotSpotY;
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}
			else if (result != 0)
				{
					String msg = "Warning " + result + ": unrecognized error code.";
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}
			else
				errorInfo.setLength(0);

			// Runs on every result, including failures. Expected bytes per row round bits up to
			// whole bytes: 16 px x 4 channels x 8 bits gives (512+7)/8 = 64, and 5 px x 1 x 1 bit
			// gives 1.
			if (rowBytes != (width * nChannels * nBits + 7) / 8)
				{
					String msg = "Warning: rowBytes differs, got " + rowBytes + " for " + width +
									 " x " + (nChannels * nBits) + " bits/pixel (" +
									 "expected " + (width * nChannels * nBits + 7) / 8 + ")";
					errorInfo.append(msg + "\n");
					if (AppShareDebug.CURSOR.show())
						{
							Debug.message(this, "loadCurrentCursor", msg);
						}
				}

			return result;
		}

		public String getErrorInfo()
		{
			return errorInfo.toString();
		}

		public String toString()
		{
			// Any bytes beyond the packed row length are shown as rowPad.
			int rowLen = (width * nChannels * nBits + 7) / 8;

			return "CursorInfo " +
							 "w=" + width + ",h=" + height +
							 ",hsX=" + hotSpotX + ",hsY=" + hotSpotY +
							 ",depth=" + depth + ",nCh=" + nChannels + ",bits/ch=" + nBits +
							 ",rowbytes=" + rowBytes + ",rowPad=" + (rowBytes - rowLen) +
							 ",psn=0x" + Long.toHexString(psn) +
							 ",crc=0x" + Long.toHexString(checksum) +
							 ",len=" + (data == null ? "N/A" : "" + data.length) +
							 ",data=" + getDataText();
		}

		private String getDataText()
		{
			if (data == null)
				{
					return "N/A";
				}
			// Hex bytes are grouped by pixel when there are 1 to 3 channels; otherwise they are
			// grouped in fours.
			int           grpSz = (nChannels > 0 && nChannels < 4) ? nChannels : 4;
			// Each byte takes two hex digits, plus one separator per group.
			StringBuffer  buf = new StringBuffer(data.length * 2 + data.length / grpSz + 1);

			for (int ix = 0; ix < data.length; ix++)
				{
					String txt = Integer.toHexString(data[ix] & 0xFF);
					if (txt.length() < 2)
						buf.append("0" + txt);
					else if (txt.length() > 2)
						buf.append(txt.substring(txt.length() - 2));
					else
						buf.append(txt);
					// Puts a space after each full group except at the end, so "[aabbccdd
					// eeff0011]" for 8 bytes with 4 channels.
					if (ix % grpSz == (grpSz - 1) && ix < data.length - 1)
						buf.append(" ");
				}

			return "[" + buf + "]";
		}
	}

	private static MacCommonBase.CarbonLock carbonLock =
		MacCommonBase.getCarbonLock();
	private static final String JNILibName = "appsharemac";
	/**
	 * Shared window-bounds buffer holding 4 ints per window (x, y, width, height). It only grows,
	 * doubling whenever the native call reports it is too small.
	 */
	private static int[]        winData = new int[512];
	/**
	 * Serializes encoding, shared-region updates and queries, and shared-app changes, so the
	 * region cannot change partway through an encode.
	 */
	private static Object       regionLock = new Object();

	private static boolean                   loadedOK = false;
	static final RunVisCheck                 vis;

	/*
	 * Static Constructor.
	 */
	static
		{
			// A load failure is recorded rather than thrown. Callers should check isLoaded()
			// first, because every native method throws UnsatisfiedLinkError when the library is
			// absent.
			try
				{
		        System.loadLibrary(JNILibName);
		        loadedOK = true;
				}
			catch (Throwable t)
				{
					loadedOK = false;
					if (AppShareDebug.HOST.show())
						{
							Debug.message(JDTileCapture.class, "<clinit>",
														"Error loading native lib: " + t);
						}
				}
			// Created whether or not the library loaded.
			vis = new RunVisCheck();
		}

	public static boolean isLoaded()
	{
      return loadedOK;
	}

	public static void openScreenEncode(int nCols, int nRows, short bgColour, int cacheSize)
	{
		openScreenEncodeNative(nCols, nRows, bgColour, cacheSize);
	}

	public static void closeScreenEncode()
	{
		// Close and dispose are separate carbon-lock calls with a half-second pause between them,
		// so the lock is free during the pause. An interrupted sleep just moves on to dispose.
		carbonLock.runCarbon(
			new Runnable()
			{
				public void run()
				{
					closeScreenEncodeNative();
				}
			});
		try { Thread.sleep(500); }
		catch (Throwable t) { }
		carbonLock.runCarbon(
			new Runnable()
			{
				public void run()
				{
					disposeScreenEncodeNative();
				}
			});
	}
	public static void setExcludeMenuBar(boolean exclude)
	{
		setExcludeMenuBarNative(exclude);
	}
	/**
	 * Returns the native result unchanged.
	 */
	public static int encodeScreenRegion(short col, short row, byte[] buf, int bufpos)
	{
		int result = -1;

		Debug.lockEnter(null, "encodeScreenRegion",
										"OSX Screen Region Encode", regionLock);
		synchronized (regionLock)
			{
				result =  encodeScreenRegionNative(col, row, buf, bufpos);
			}
		Debug.lockLeave(null, "encodeScreenRegion",
										"OSX Screen Region Encode", regionLock);

		return result;
	}

	public static void clearScreenRegion(Rectangle clear, Rectangle keep)
	{
		Rectangle clearTiles = new Rectangle();
		Rectangle tileBounds = new Rectangle();

		// Converts the pixel rectangle into a range of tile columns (x, width) and rows (y,
		// height).
		AppShareTile.convertRect(clear, clearTiles, false);

		for (int r = clearTiles.y; r < clearTiles.y + clearTiles.height; r++)
			{
				for (int c = clearTiles.x; c < clearTiles.x + clearTiles.width; c++)
					{
						// getTileBounds takes the row first, while clearTileNative takes the
						// column first.
						AppShareTile.getTileBounds(r, c, tileBounds);
						// A null keep clears every tile in range. Tiles that touch keep even
						// partly are left alone.
						if (keep == null || !keep.intersects(tileBounds))
							clearTileNative(c, r);
					}
			}
	}

	/**
	 * Return the bounds of the visible windows.
	 */
	public static Rectangle[] getWindowList()
	{
		int nWindows = getWindowListNative(winData, true);
		// -1 means the buffer was too small, so it doubles (512 -> 1024 ints) and retries. Any
		// lower code yields an empty result.
		while (nWindows < 0)
			{
				winData = new int[winData.length * 2];
				nWindows = getWindowListNative(winData, true);
				if (nWindows < -1)
					return new Rectangle[0];
			}

		return makeWindowRects(nWindows, winData);
	}

	/**
	 * Return the bounds of the visible windows of the given app.
	 * @param	whichApp	The application to get windows for; may be null.
	 */
	public static Rectangle[] getAppWindowList(MacProcessInfo whichApp)
	{
		// A null app is passed to native code as psn 0.
		long psn = 0;

		if (whichApp != null)
			{
				psn = whichApp.getPSN();
			}

		int nWindows = getAppWindowListNative(winData, psn);
		while (nWindows < 0)
			{
				winData = new int[winData.length * 2];
				nWindows = getAppWindowListNative(winData, psn);
				if (nWindows < -1)
					return new Rectangle[0];
			}

		return makeWindowRects(nWindows, winData);
	}

	/**
	 * Get bounds that pertain to a list of apps rather than just a single
	 * one.
	 */
	public static Rectangle getAppWindowBounds(Object[] appList)
	{
		// Starts as an empty rectangle at 0,0, which is also the result for an empty list. Every
		// element must be a MacProcessInfo.
		Rectangle result = new Rectangle();

		for (int ix=0; ix < appList.length; ix++)
			{
				Rectangle r = getAppWindowBounds((MacProcessInfo)appList[ix]);
				if (r != null)
					{
						if (result.isEmpty())
							result = r;
						else if (!r.isEmpty())
							result = result.union(r);
					}
			}
		return result;
	}

	/**
	 * Get bounds that pertain to a single app.
	 */
	public static Rectangle getAppWindowBounds(MacProcessInfo whichApp)
	{
		// Same retry rule as getWindowList; an error gives an empty rectangle rather than null.
		int nWindows = getAppWindowListNative(winData, whichApp.getPSN());
		while (nWindows < 0)
			{
				winData = new int[winData.length * 2];
				nWindows = getAppWindowListNative(winData, whichApp.getPSN());
				if (nWindows < -1)
					return new Rectangle();
			}
		return computeWindowBounds(nWindows, winData);
	}

	private static Rectangle[] makeWindowRects(int nWindows, int[] winData)
	{
		Rectangle[] result = new Rectangle[nWindows];

		for (int ix=0; ix < nWindows; ix++)
			result[ix] = new Rectangle(winData[ix*4],
																			winData[ix*4+1],
																			winData[ix*4+2],
																			winData[ix*4+3]);
		return result;
	}

	private static Rectangle computeWindowBounds(int nWindows, int[] winData)
	{
		Rectangle result = new Rectangle();
		Rectangle rect = new Rectangle();

		for (int ix=0; ix < nWindows; ix++)
			{
				rect.x = winData[ix*4];
				rect.y = winData[ix*4+1];
				rect.width = winData[ix*4+2];
				rect.height = winData[ix*4+3];

				// Empty window rectangles are skipped so they do not stretch the union toward 0,0.
				if (!rect.isEmpty())
					{
						if (result.isEmpty())
							result = new Rectangle(rect);   // copy, rect is reused
						else if (!rect.isEmpty())
							result = result.union(rect);
					}
			}
		return result;
	}

	/**
	 * Return true if the front window intersects the given rectangle.
	 */
	public static boolean frontIntersects(Rectangle r)
	{
		return frontIntersectsNative(r.x, r.y, r.width, r.height);
	}

	/**
	 * Return true if the front window intersects the bounds given.
	 */
	public static boolean frontIntersects(int x, int y, int w, int h)
	{
		return frontIntersectsNative(x, y, w, h);
	}

	/**
	 * Returns the process list.
	 */
	public static Object[] getProcessList(String me)
	{
		return getProcessList(null, me);
	}

	/**
	 * Returns the process list, with trailing null entries removed.
	 */
	public static Object[] getProcessList(final Object[] prevList, final String me)
	{
		// The native process query runs under the carbon lock.
		Object[] procs = (Object[])carbonLock.runCarbonObj(
			new MacCommonBase.RunnableResult()
			{
				Object result = null;

				public void run()
				{
					result = getProcessListNative(prevList, me);
				}

				public Object objResult()
				{
					return result;
				}
			});

		// A null native result becomes an empty array.
		if (procs == null)
			{
				return new MacProcessInfo[0];
			}

		// Drops only trailing nulls, so [a, b, null, null] becomes [a, b]; nulls between entries
		// stay.
		if (procs.length > 0 && procs[procs.length-1] == null)
			{
				int count = procs.length;
				for (int ix=procs.length-1; ix >= 0 && procs[ix] == null; ix--)
					count--;
				if (count < 0)   // shouldn't be possible, but just in case
					count = 0;
				Object[] list2 = new Object[count];
				System.arraycopy(procs, 0, list2, 0, count);
				procs = list2;
			}

		return procs;
	}

	/**
	 *	Returns true if given process is still running.
	 */
	public static boolean isAppRunning(final Object whichApp)
	{
		// whichApp must be a MacProcessInfo.
		return carbonLock.runCarbonBool(
			new MacCommonBase.RunnableResult()
			{
				boolean result = false;

				public void run()
				{
					result = isAppRunningNative(((MacProcessInfo)whichApp).getPSN());
				}

				public boolean boolResult()
				{
					return result;
				}
			});
	}

	/**
	 * Set new rectangular shared region on screen.
	 */
	public static void setSharedRegion(int x, int y, int width, int height)
	{
		Debug.lockEnter(null, "setSharedRegion",
										"OS-X Shared Region Update", regionLock);
		synchronized (regionLock)
			{
				setSharedRegionNative(x, y, width, height);
			}
		Debug.lockLeave(null, "setSharedRegion",
										"OS-X Shared Region Update", regionLock);
	}

	/**
	 * Get the bounds of the current shared region.
	 *
	 * @param r Rectangle to receive the bounds
	 */
	public static void getSharedRegionBounds(Rectangle r)
	{
		// A null rectangle is ignored; otherwise r is filled in place.
		if (r == null)
			return;

		Debug.lockEnter(null, "getSharedRegionBounds",
										"OS-X Shared Region Get", regionLock);
		synchronized (regionLock)
			{
				getSharedRegionBoundsNative(r);
			}
		Debug.lockLeave(null, "getSharedRegionBounds",
										"OS-X Shared Region Get", regionLock);
	}


	/**
	 * This runs setSharedAppsNative on the Swing event thread.
	 */
	public static boolean setSharedApps(Object[] processList)
	{
		// A null list returns false without touching native state.
		if (processList == null)
			return false;

		// All calls share one RunVisCheck, so its input and result are reset before each hand-off.
		vis.list = processList;
		vis.result = false;

		try
			{
				// Blocks until the event thread finishes. If this is called on the event thread,
				// invokeAndWait throws; the error is printed and false is returned.
				SwingUtilities.invokeAndWait(vis);
			}
		catch (Throwable t)
			{
				t.printStackTrace();
			}
		return vis.result;
	}

	static class RunVisCheck implements Runnable
	{
		Object[] list = null;
		boolean result = false;

		public void run()
		{
			Debug.lockEnter(null, "run",
											"OS-X Shared App Update", regionLock);
			// Takes regionLock while running on the event thread.
			synchronized (regionLock)
				{
					result = setSharedAppsNative(list);
				}
			Debug.lockLeave(null, "run",
											"OS-X Shared App Update", regionLock);
			// Drops the list reference once it has been applied.
			list = null;
		}
	}

	/**
	 * Set up initial list of apps to watch to make sure they stay alive.
	 *
	 * @param processList list of apps to watch, or null for none.
	 */
	public static void setWatchedApps(Object[] processList)
	{
		final Object[] processList_final = processList;
		// A null list is the same as clearWatchedApps().
		carbonLock.runCarbon(
			new Runnable()
			{
				public void run()
				{
					setWatchedAppsNative(processList_final);
				}
			});
	}

	/**
	 * Clear out any previously watched apps.
	 */
	public static void clearWatchedApps()
	{
		carbonLock.runCarbon(
			new Runnable()
			{
				public void run()
				{
					setWatchedAppsNative(null);
				}
			});
	}

	/**
	 * @return true if a watched app has terminated.
	 */
	public static boolean isWatchedAppTerminated()
	{
		return isWatchedAppTerminatedNative();
	}

	/**
	 * Return whether the given point in screen coordinates is in the
	 * shared region.
	 *
	 * @return true if the point is in the shared region
	 */
	public static boolean isPointShared(int x, int y)
	{
		boolean result = false;

		Debug.lockEnter(null, "isPointShared",
										"OS-X Shared Region Test", regionLock);
		synchronized (regionLock)
			{
				result = isPointSharedNative(x, y);
			}
		Debug.lockLeave(null, "isPointShared",
										"OS-X Shared Region Test", regionLock);
		return result;
	}

	public static boolean isFrontAppShared(final Object[] sharedProcessList)
	{
		/*
		 * With no shared app list, the front app counts as shared.
		 */
		if (sharedProcessList == null)
			return true;

		return carbonLock.runCarbonBool(
			new MacCommonBase.RunnableResult()
			{
				boolean result = false;

				public void run()
				{
					result = isFrontAppSharedNative(sharedProcessList);
				}

				public boolean boolResult()
				{
					return result;
				}
			});
	}

	/**
	 * Set the number of bits of color to keep.
	 */
	public static native void setColorReduction(int colorReduction);

	/**
	 * Get the width of the main display in pixels.
	 */
	public static native int getDisplayWidth();

	/**
	 * Get the height of the main display in pixels.
	 */
	public static native int getDisplayHeight();

	/**
	 * Get the depth of the main display.
	 */
	public static native int getDisplayDepth();

	/**
	 * Flag all tiles to be sent on next capture, without clearing the cache.
	 */
	public static void flagAllTiles()
	{
		flagAllTiles(false);
	}

	/**
	 * Flag a region of tiles to be encoded on next capture.
	 *
	 * @param col column of upper-left tile
	 * @param row row of upper-left tile
	 * @param ncols number of columns in rect
	 * @param nrows number of rows in rect
	 */
	public static void flagTiles(int col, int row, int ncols, int nrows)
	{
		flagTiles(col, row, ncols, nrows, false);
	}

	/**
	 * Clear the tile history.
	 */
	public static native void flushHistoryCache();

	/**
	 * Flag all tiles to be sent on next capture.
	 *
	 * @param clearCache if true, also clear the cache
	 */
	public static native void flagAllTiles(boolean clearCache);

	/**
	 * Flag a region of tiles to be encoded on next capture.
	 *
	 * @param col column of upper-left tile
	 * @param row row of upper-left tile
	 * @param ncols number of columns in rect
	 * @param nrows number of rows in rect
	 * @param clearCache if true, also clear the cache
	 */
	public static native void flagTiles(int col, int row, int ncols, int nrows, boolean clearCache);

	/**
	 * Return true if the tile has changed.
	 *
	 * @param col column number of tile within screen
	 * @param row row number of tile within screen
	 * @return true if the tile has changed
	 */
	public static native boolean checkTile(int col, int row);

	/**
	 * Return true if the screen has changed.
	 */
	public static native boolean checkScreenChanged();

   /**
	 * Get the mouse position in global screen coordinates.
	 */
	public static void getMousePosGlobal( Point mousePos)
	{
		getMousePosGlobalNative(mousePos);
	}
   private static native void getMousePosGlobalNative(Point mousePos);

	public static native void dumpBitMap();

	private static native void openScreenEncodeNative(int nCols, int nRows, short bgColour, int cacheSize);
	private static native void closeScreenEncodeNative();
	private static native void disposeScreenEncodeNative();
	private static native void setExcludeMenuBarNative(boolean exclude);
	private static native int encodeScreenRegionNative(short col, short row, byte[] buf, int bufpos);
	private static native void clearTileNative(int col, int row);
	private static native int getCursorIDNative();
	private static native int getCursorNative(CursorInfo info);
	private static native int getWindowListNative(int[] data, boolean visibleOnly);
	private static native int getAppWindowListNative(int[] data, long psn);
	private static native boolean frontIntersectsNative(int x, int y, int w, int h);
	static native Object[] getProcessListNative(Object[] prevList, String me);
	static native boolean isAppRunningNative(long psn);
	private static native void setSharedRegionNative(int x, int y, int width, int height);
	private static native boolean setSharedAppsNative(Object[] list);
	private static native void setWatchedAppsNative(Object[] processList);
	private static native boolean isWatchedAppTerminatedNative();
	private static native void getSharedRegionBoundsNative(Rectangle r);
	private static native boolean isPointSharedNative(int x, int y);
	static native boolean isFrontAppSharedNative(Object[] sharedProcessList);
}
