package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.util.Debug;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Provides a thread for synchronizing Mac OSX screen images.
 */
public final class ScreenRefreshThread
    implements Runnable
{
  /**
   * Minimum time between position checks (mS)
   */
  private final static int MIN_MOUSE_TIME = 100;

  /**
   * Interval between full refreshes
   */
  private final static long POLL_INTERVAL = 4000;


  /**
   * Our parent host
   */
  private MacXAppSharingHost host = null;

  /**
   * The refresh thread
   */
  private Thread refreshThread = null;

  /**
   * Defines whether we're running or not.
   */
  private volatile boolean running = false;

  /**
   * Defines whether we're paused or not.
   */
  private volatile boolean paused = false;

  /**
   * The bounds we're capturing
   */
  private Rectangle bounds = new Rectangle(0, 0, 0, 0);

  /**
   * Our full screen size
   */
  private int origWidth = JDTileCapture.getDisplayWidth();

  /**
   * Our full screen size
   */
  private int origHeight = JDTileCapture.getDisplayHeight();

  /**
   * The number of rows we're capturing
   */
  private int nRows = 0;

  /**
   * The number of columns we're capturing
   */
  private int nCols = 0;

  /**
   * Background colour
   */
  private short bgColour = 0;

  /**
   * Number of tiles to retain in the cache
   */
  private int cacheSize = 0;

  /**
   * Global buffer for tile processing
   */
  private byte[] tileBuf = new byte[516];

  /**
   * Last mouse position sent
   */
  private Point lastMouse = new Point(0, 0);

  /**
   * Global buffer for mouse position
   */
  private Point curMouse = new Point(0, 0);

  /**
   * Last time we checked mouse pos
   */
  private long lastMouseTime = 0;

  /**
   * Cursor info record
   */
  private JDTileCapture.CursorInfo cinfo = new JDTileCapture.CursorInfo();

  /**
   * Successive cursor error count
   */
  private int cursorErrorCount = 0;

  /**
   * ID of the last cursor image we sent
   */
  private long lastCursorID = 0;

  /**
   * List of running applications we're sharing
   */
  private Object[] sharedApps = null;

  /**
   * When we last checked for terminated apps
   */
  private long lastAppCheck = 0;

  /**
   * When we last checked for visibility changes
   */
  private long lastVisCheck = 0;

  /**
   * List of regions to send even if unchanged
   */
  private ArrayList resendArea = new ArrayList();

  /**
   * Should we purge the tile cache?
   */
  private boolean flush = false;


  /** Initializes a new instance of ScreenRefreshThread */
  public ScreenRefreshThread(MacXAppSharingHost asHost, int pixOrgX, int pixOrgY,
                             int pixWidth, int pixHeight, short bgcol,
                             int cacheSz)
  {
    host = asHost;
    bounds.x = pixOrgX;
    bounds.y = pixOrgY;
    bounds.width = pixWidth;
    bounds.height = pixHeight;
    // Round up to whole 16-pixel tiles. 1000 px gives 1015/16 = 63 columns, with the last one
    // partly filled.
    nCols = (pixWidth + 16 - 1) / 16;
    nRows = (pixHeight + 16 - 1) / 16;
    bgColour = bgcol;
    cacheSize = cacheSz;
  }




  /** Whether this instance is running or not */
  public final boolean isRunning()
  {
    return running;
  }

  /**  Whether this instance is paused or not */
  public final boolean isPaused()
  {
    return paused;
  }

  /**
   * Get the list of apps we're sharing
   * @return List of shared Apps, or null if we're sharing a region
   */
  final Object[] getSharedApps()
  {
    return sharedApps;
  }

  /**
   * Starts sharing the given screen region.
   * @param select Process ID(s) to track OR a screen Rectangle to share
   */
  public final void startHosting(Object select)
  {
    Debug.lockEnter(this, "startHosting", "OSX Screen Update Thread", this);
    synchronized (this)
    {
      // A restart is refused until the previous thread has passed its finally block, even after
      // stopHosting.
      if (running || (refreshThread != null && refreshThread.isAlive()))
        throw new RuntimeException("Sharing is already started.");
      // Opened before the thread starts and closed by run() when it ends.
      JDTileCapture.openScreenEncode(nCols, nRows, bgColour, cacheSize);
      if (select != null)
      {
        try
        {
          if (select instanceof java.awt.Rectangle)
          {
          Rectangle rgn = (Rectangle) select;
            sharedApps = null;
            // Region sharing clears any previous app list.
            JDTileCapture.setSharedApps(new MacProcessInfo[0]);
            JDTileCapture.setSharedRegion(rgn.x, rgn.y, rgn.width, rgn.height);
          }
          else if (select instanceof Object[])
          {
            sharedApps = (Object[]) select;
            JDTileCapture.setSharedApps(sharedApps);
          }
          else
          {
            Debug.message(this, "startHosting",
                "Unrecognized selector: " + select.getClass().getName());
          }
        }
        catch (Throwable t)
        {
          // A bad selector is only logged, and sharing still starts.
          Debug.exception(this, "startSharing", t, true);
        }
      }
      // Flush and resend requests left from an earlier session are dropped.
      flush = false;
      resendArea.clear();
      // Set before the thread starts, so a stopHosting that comes before it runs is kept.
      running = true;
      refreshThread = new Thread(this, "AppSharing Screen Refresh Thread");
      refreshThread.start();
    }
    Debug.lockLeave(this, "startHosting", "OSX Screen Update Thread", this);
  }

  /**
   * Stops sharing the screen.
   */
  public final void stopHosting()
  {
    Debug.lockEnter(this, "stopHosting", "OSX Screen Update Thread", this);
    synchronized (this)
    {
      running = false;
      // Wakes a paused thread so it sees running false. Otherwise the thread exits at its next
      // check of running.
      notify();
    }
    Debug.lockLeave(this, "stopHosting", "OSX Screen Update Thread", this);
  }

  /**
   * Stops sharing the screen or shared application temporarily.
   */
  public final void pauseHosting()
  {
    if (!paused && AppShareDebug.PAUSE.show())
      Debug.message(this, "pauseHosting", "Pausing AppShare");

    Debug.lockEnter(this, "pauseHosting", "OSX Screen Update Thread", this);
    synchronized (this)
    {
      paused = true;
    }
    Debug.lockLeave(this, "pauseHosting", "OSX Screen Update Thread", this);
  }

  /**
   * Resumes sharing the screen or shared application.
   */
  public final void resumeHosting()
  {
    if (paused && AppShareDebug.PAUSE.show())
      Debug.message(this, "resumeHosting", "Resuming AppShare");

    Debug.lockEnter(this, "resumeHosting", "OSX Screen Update Thread", this);
    try
    {
      synchronized (this)
      {
        if (paused)
        {
          paused = false;
          // Notifies only on a real pause-to-resume change.
          notify();
        }
      }
    }
    finally
    {
      Debug.lockLeave(this, "resumeHosting", "OSX Screen Update Thread", this);
    }
  }

  /**
   * Clear the cache on both ends
   */
  public final void flushCache()
  {
    if (!running)
      return;

    flush = true;
  }

  /**
   * Resend the area of the host window specified.  This will cause an update of
   * the specified area even if the transmitted screen has already been
   * updated. <P>
   *
   * If the region specified is empty or outside the current bounds, nothing
   * happens.
   *
   * @param rgn the region to resend
   */
  public final void resend(Rectangle rgn)
  {
    if (!running)
      return;
    else if (bounds == null || bounds.isEmpty())
      return;
    // The area is clipped to the shared bounds. A region outside them gives an empty intersection
    // and is ignored.
    Rectangle clipped = bounds.intersection(rgn);
    if (clipped.isEmpty())
      return;

    Debug.lockEnter(this, "resend", "AppShare Resend Region List", this);
    try
    {
      synchronized (resendArea)
      {
        resendArea.add(clipped);
      }
    }
    finally
    {
      Debug.lockLeave(this, "resend", "AppShare Resend Region List", this);
    }
  }

  /**
   * Resend the full shared area.  If sharing is stopped, nothing happens.
   */
  public final void resend()
  {
    if (!running)
      return;
    else if (bounds == null || bounds.isEmpty())
      return;

    Debug.lockEnter(this, "resend", "AppShare Resend Region List", this);
    try
    {
      synchronized (resendArea)
      {
        resendArea.add(bounds);
      }
    }
    finally
    {
      Debug.lockLeave(this, "resend", "AppShare Resend Region List", this);
    }
  }

  /**
   * Repeatedly scans all the tiles in the shared area looking for changes and
   * sends any changed tiles to the host.  It uses a serpentine scan: even rows
   * are scanned left to right, odd rows right to left.  It keeps rescanning
   * until a pass finds no changed tiles. <P>
   *
   * The thread exits when <code>stopHosting</code> is called or the screen
   * resolution changes.
   */
  public void run()
  {
    boolean screenChanged = false;
    int prevCols = nCols;
    int prevRows = nRows;
    int scanFirstRow = 0;
    int scanFirstCol = 0;
    int scanLastRow = nRows - 1;
    int scanLastCol = nCols - 1;
    Rectangle sharedArea = new Rectangle();
    long lastPollTime = System.currentTimeMillis();

    try
    {
      // Dead apps are pruned before the app list is handed to capture. If none remain, the host is
      // told to shut down.
      if (sharedApps != null)
      {
        // Scan for dead apps
        checkRunningApps();
        // Set our shared applications again
        JDTileCapture.setSharedApps(sharedApps);
        JDTileCapture.setWatchedApps(sharedApps);
        // Get the bounds
        JDTileCapture.getSharedRegionBounds(sharedArea);
        host.sendAreaChanged(sharedArea);
      }
      else
      {
        JDTileCapture.getSharedRegionBounds(sharedArea);
      }
      // These are inclusive tile indexes. x=40, width=100 gives columns 2 to 139/16 = 8.
      scanFirstRow = sharedArea.y / 16;
      scanFirstCol = sharedArea.x / 16;
      scanLastRow = (sharedArea.y + sharedArea.height - 1)
          / 16;
      scanLastCol = (sharedArea.x + sharedArea.width - 1)
          / 16;
      // Every tile is flagged so the first pass sends the whole area.
      JDTileCapture.flagAllTiles();

      while (running)
      {
        // Starts as true so the inner loop runs at least one pass.
        boolean found = true;
        int curWidth = JDTileCapture.getDisplayWidth();
        int curHeight = JDTileCapture.getDisplayHeight();
        int curColCount;
        int curRowCount;

        // If screen resolution has changed, stop sharing
        if (curWidth != origWidth || curHeight != origHeight)
        {
          // Any resolution change ends sharing, including a larger one. The finally block closes
          // the encoder.
          host.sendShutDown(3);
          return;
        }

        curColCount = (curWidth + 16 - 1)
            / 16;
        curRowCount = (curHeight + 16 - 1)
            / 16;
        // Past the return above, the display size equals the original. This fires when the display
        // has fewer tile columns or rows than the shared area. It flags the tiles past the display
        // edge once, then records the smaller counts so it does not repeat.
        if ((curRowCount < prevRows && curRowCount < nRows) ||
            (curColCount < prevCols && curColCount < nCols))
        {
          if (curColCount < nCols)
            JDTileCapture.flagTiles(curColCount, 0, nCols - curColCount, nRows);
          if (curRowCount < nRows)
            JDTileCapture.flagTiles(0, curRowCount, nCols, nRows - curRowCount);
          prevCols = curColCount;
          prevRows = curRowCount;
          screenChanged = true;
        }

        // Passes repeat until one finds no flagged tile.
        while (found && running)
        {
          int curRow, curCol;
          boolean extendedScan = false;

          found = false;
          // Once an interval, force a full refresh
          if (System.currentTimeMillis() - lastPollTime > POLL_INTERVAL)
          {
            // Every 4 s all tiles are flagged, so missed changes are picked up.
            JDTileCapture.flagAllTiles();
            lastPollTime = System.currentTimeMillis();
          }

          // check for cache flush
          if (flush)
          {
            // Cleared before flushing, so a flushCache() call made during the flush is handled on
            // the next pass. The order is: clear the encoder history, flag every tile, then tell
            // the host to drop its tile data.
            flush = false;
            // Clear the tile cache at both ends
            JDTileCapture.flushHistoryCache();
            JDTileCapture.flagAllTiles(true);
            host.flushTileData();
          }

          // Check for any areas that should be resent (includes whole shared
          // region for a full refresh command)
          Debug.lockEnter(this, "run", "AppShare Resend Region List", this);
          try
          {
            synchronized (resendArea)
            {
              while (!resendArea.isEmpty())
              {
                // Drained oldest first under the same lock that resend() uses to add entries.
                Rectangle resendRect = (Rectangle) resendArea.remove(0);
                if (resendRect != null && !resendRect.isEmpty())
                {
                  flagArea(resendRect, true);
                  int resendFirstRow = resendRect.y / 16;
                  int resendFirstCol = resendRect.x / 16;
                  int resendLastRow = (resendRect.y + resendRect.height - 1)
                      / 16;
                  int resendLastCol = (resendRect.x + resendRect.width - 1)
                      / 16;
                  // The scan range grows to cover the resend area, which may lie outside the
                  // shared area.
                  if (resendFirstRow < scanFirstRow)
                  {
                    scanFirstRow = resendFirstRow;
                    extendedScan = true;
                  }
                  if (resendLastRow > scanLastRow)
                  {
                    scanLastRow = resendLastRow;
                    extendedScan = true;
                  }
                  if (resendFirstCol < scanFirstCol)
                  {
                    scanFirstCol = resendFirstCol;
                    extendedScan = true;
                  }
                  if (resendLastCol > scanLastCol)
                  {
                    scanLastCol = resendLastCol;
                    extendedScan = true;
                  }
                }
              }
            }
          }
          finally
          {
            Debug.lockLeave(this, "run", "AppShare Resend Region List", this);
          }

          // Serpentine scan: even rows left to right, odd rows right to left.
          for (curRow = scanFirstRow, curCol = ((curRow & 1) == 0 ?
              scanFirstCol : scanLastCol); curRow <= scanLastRow && running;)
          {
            // Check for paused state
            if (paused)
            {
              Debug.lockEnter(this, "run", "OSX Screen Update Thread", this);
              synchronized (this)
              {
                // Waits in 2 s slices and re-checks both flags. resumeHosting and stopHosting
                // notify to end the wait early.
                while (paused && running)
                {
                  try
                  {
                    wait(2000);
                  }
                  catch (InterruptedException ex)
                  {
                  }
                }
              }
              Debug.lockLeave(this, "run", "OSX Screen Update Thread", this);
              if (!running)
                break;
            }

            // These checks run once per tile step. The mouse is checked after more than 100 ms,
            // apps on a termination signal or every 15 s, and visibility at most once a second.
            long curTime = System.currentTimeMillis();
            // See if it's time to check cursor position
            if (curTime - lastMouseTime > MIN_MOUSE_TIME)
            {
              // Clear interval counter
              lastMouseTime = curTime;

              // Check for position/shape changes
              checkMouse();
            }

            // See if we need to check for app termination
            if (sharedApps != null &&
                (JDTileCapture.isWatchedAppTerminated() ||
                 curTime - lastAppCheck > 1000 * 15))
            {
              // Clear interval counter
              lastAppCheck = curTime;

              // Check for termination
              if (checkRunningApps())
              {
                JDTileCapture.setWatchedApps(sharedApps);
                // The shared apps changed, so the visibility check below is forced.
                screenChanged = true;
              }
            }

            // See if we need to check for window visibility change
            if (sharedApps != null && curTime - lastVisCheck > 1000 &&
                (screenChanged || JDTileCapture.checkScreenChanged()))
            {
              // Clear screen changed flag
              screenChanged = false;

              // Clear interval counter
              lastVisCheck = curTime;

              // Reset the app regions.
              if (JDTileCapture.setSharedApps(sharedApps))
              {
                Rectangle area = new Rectangle();
                int firstRow, firstCol, lastRow, lastCol;

                // Get the bounds
                JDTileCapture.getSharedRegionBounds(area);

                // Flag both the old and new areas, then handle any change
                flagArea(sharedArea, false);
                // Both the old and the new area are flagged, so vacated tiles are redrawn and
                // newly covered ones get sent.
                flagArea(area, false);
                if (!sharedArea.equals(area))
                {
                  JDTileCapture.clearScreenRegion(sharedArea, area);
                  host.sendAreaChanged(area);
                  sharedArea = area;
                  firstRow = sharedArea.y / 16;
                  firstCol = sharedArea.x / 16;
                  lastRow = (sharedArea.y + sharedArea.height - 1)
                      / 16;
                  lastCol = (sharedArea.x + sharedArea.width - 1)
                      / 16;
                  // During an extended scan the range only grows, so flagged resend tiles still
                  // get scanned. Line 640 resets it after the pass.
                  if (!extendedScan)
                  {
                    scanFirstRow = firstRow;
                    scanFirstCol = firstCol;
                    scanLastRow = lastRow;
                    scanLastCol = lastCol;
                  }
                  else
                  {
                    if (firstRow < scanFirstRow)
                      scanFirstRow = firstRow;
                    if (firstCol < scanFirstCol)
                      scanFirstCol = firstCol;
                    if (lastRow > scanLastRow)
                      scanLastRow = lastRow;
                    if (lastCol > scanLastCol)
                      scanLastCol = lastCol;
                  }
                }
              }
            }

            // A flagged tile counts as found even when encoding yields no bytes, so another pass
            // follows.
            if (JDTileCapture.checkTile(curCol, curRow))
            {
              processTile((short) curCol, (short) curRow);
              found = true;
            }

            // Serpentine step: at the end of a row, the column stays at the edge where the next
            // row starts. For columns 2..8, row 0 runs 2→8 and row 1 runs 8→2. The start column
            // follows the parity of the absolute row.
            if ((curRow & 1) == 0)
            {
              if (++curCol > scanLastCol)
              {
                ++curRow;
                curCol = scanLastCol;
              }
            }
            else
            {
              if (--curCol < scanFirstCol)
              {
                ++curRow;
                curCol = scanFirstCol;
              }
            }
          } // For rows

          // Scan the whole new shared area if we extended any of the boundaries
          if (extendedScan)
          {
            // The range widened for resends is valid for one pass only, then it shrinks back to
            // the shared area.
            scanFirstRow = sharedArea.y / 16;
            scanFirstCol = sharedArea.x / 16;
            scanLastRow = (sharedArea.y + sharedArea.height - 1)
                / 16;
            scanLastCol = (sharedArea.x + sharedArea.width - 1)
                / 16;
          }
        }

        if (running)
        {
          try
          {
            Thread.sleep(15);
          }
          catch (InterruptedException ex)
          {
          }
        }
      } // Run
    }
    finally
    {
      // This runs on every exit, whether stop, resolution change or exception. Clearing
      // refreshThread lets startHosting start again. The encoder opened in startHosting is closed
      // outside the lock.
      Debug.lockEnter(this, "run", "OSX Screen Update Thread", this);
      synchronized (this)
      {
        running = false;
        refreshThread = null;
      }
      Debug.lockLeave(this, "run", "OSX Screen Update Thread", this);
      JDTileCapture.closeScreenEncode();
    }
  }

  /**
   * Checks to make sure the watched applications are running, and that we're
   * sharing something
   */
  private boolean checkRunningApps()
  {
    boolean result = false;
    int nLeft = sharedApps.length;

    for (int ix = 0; ix < sharedApps.length; ix++)
    {
      // Null entries count as already gone.
      if (sharedApps[ix] == null)
        nLeft--;
      else if (!JDTileCapture.isAppRunning(sharedApps[ix]))
      {
        if (AppShareDebug.TERMINATION.show())
          Debug.message("App " + sharedApps[ix] + " has quit.");
        nLeft--;
        // Dead entries are nulled in place, then compacted below.
        sharedApps[ix] = null;
      }
    }
    // When no app is left, the host is told to shut down. The list is kept and false is returned.
    if (nLeft == 0)
      host.sendShutDown(2);
    else if (nLeft != sharedApps.length)
    {
      // Survivors are compacted in order, and true is returned only when the list shrank. Three
      // apps with one quit gives a new array of 2.
      Object[] remainingApps = new Object[nLeft];
      for (int ix = 0, pos = 0; ix < sharedApps.length && pos < remainingApps.length; ix++)
        if (sharedApps[ix] != null)
          remainingApps[pos++] = sharedApps[ix];

      sharedApps = remainingApps;
      result = true;
    }
    return result;
  }

  /**
   * If the cursor shape or position has changed, transmit the info and update
   * the position. <P>
   *
   * @dependencies
   * - this must be called frequently from within the main procesing loop
   */
  private void checkMouse()
  {
    JDTileCapture.getMousePosGlobal(curMouse);
    // Outside the shared region, neither the shape nor the position is sent.
    if (!JDTileCapture.isPointShared(curMouse.x, curMouse.y))
      return;
    if (cinfo != null && cinfo.hasCursorChanged() &&
        JDTileCapture.isFrontAppShared(sharedApps))
    {
      int err = cinfo.loadCurrentCursor();
      if (err == 0)
      {
        cursorErrorCount = 0;
        // The checksum identifies the image. An unchanged image is not resent.
        if (cinfo.checksum != lastCursorID)
        {
          short[] pixData = convertCursorImage(cinfo);
          if (pixData != null)
          {
            host.sendCursorChanged(cinfo.checksum, cinfo.width,
                                   cinfo.height, cinfo.hotSpotX,
                                   cinfo.hotSpotY, pixData);
            lastCursorID = cinfo.checksum;
          }
        }
      }
      else if (++cursorErrorCount > 3)
      {
        RuntimeException dummy = new RuntimeException(
            "Error loading current cursor info:\n" + cinfo.getErrorInfo());
        Debug.exception(this, "checkMouse", dummy, true);
        cinfo = null;
      }
      else
      {
        if (AppShareDebug.CURSOR.show())
          Debug.message(this, "checkMouse",
              "Error getting cursor, cursor discarded: " + err);
      }
    }

    if (bounds.contains(curMouse) && !lastMouse.equals(curMouse))
    {
      host.sendCursorPos(curMouse);
      // Copied field by field because curMouse is a reused buffer. Assigning the reference would
      // make the two always equal.
      lastMouse.x = curMouse.x;
      lastMouse.y = curMouse.y;
    }
  }

  /**
   * Extract a bitfield from the buffer
   */
  private int extractBits(byte[] data, int bitpos, int bitlen)
  {
    // Bits are numbered from the most significant bit of data[0]. A field that runs past the end
    // is rejected here rather than by an array index error.
    if (bitpos + bitlen > data.length * 8)
      throw new RuntimeException("Invalid bitfield extraction: " + bitpos + " for " + bitlen + " / " + (data.length * 8));

    int ix = bitpos / 8;
    // The mask keeps only the bits of the first byte at and after bitpos, because the arithmetic
    // shift fills with ones. For bitpos 11: 11 % 8 = 3, 0xffffff00 >> 3 = 0xffffffe0, and its
    // complement 0x1f keeps the low 5 bits of byte 1.
    long result = data[ix] & 0xff & ~(0xffffff00 >> (bitpos % 8));
    // This is the number of bits gathered so far. For bitpos 11 it is 16 - 11 = 5, so an 8-bit
    // field pulls in one more byte (13 bits) and then shifts right by 5.
    int bitcount = 8 * (ix + 1) - bitpos;
    while (bitcount < bitlen)
    {
      result = (result << 8) | (data[++ix] & 0xff);
      bitcount += 8;
    }

    return (int) (result >> (bitcount - bitlen));
  }

  /**
   * Convert the Mac OSX current cursor image to 5-bit 555 format for sending
   * to the client.
   *
   * @param info the cursor image to convert
   */
  private short[] convertCursorImage(JDTileCapture.CursorInfo info)
  {
    if (AppShareDebug.CURSOR.show())
      Debug.message(this, "convertCursorImage",
                    "Cursor changed to " + info);

    short[] result = new short[info.width * info.height];

    try
    {
      // For each row
      for (int row = 0, pos = 0; row < info.height; row++)
      {
        // Offsets are in bits. Each row starts at rowBytes * 8, so any padding at the end of a row
        // is skipped.
        int baseOffset = row * info.rowBytes * 8;
        // For each column
        for (int col = 0; col < info.width; col++)
        {
          int chan;
          short colour = 0;
          int offset = baseOffset + col * info.nChannels * info.nBits;

          // A bounds check on the whole pixel before reading it, so truncated data throws with the
          // row and column. The throw is caught below and null is returned.
          if (offset + info.nChannels * info.nBits > info.data.length * 8)
            throw new RuntimeException("Truncated cursor image data at row/col "
                                       + row + "," + col + " of "
                                       + info);

          // Check alpha
          chan = 0;
          // With four channels, the first one is alpha. Only its top bit decides transparency, and
          // a transparent pixel skips the colour channels.
          if (info.nChannels == 4)
          {
            int alphaBits;

            chan++;
            alphaBits = extractBits(info.data, offset, info.nBits);
            // transparent if top bit is 0
            if ((alphaBits >> (info.nBits - 1)) == 0)
            {
              // All colour channels are 0
              colour = (short) 0x8000;
              result[pos++] = colour;
              continue;
            }
          }

          // For each colour channel
          for (; chan < info.nChannels; chan++)
          {
            int chanBits = extractBits(info.data, offset + chan * info.nBits,
                                       info.nBits);

            // Channels are scaled to 5 bits. With 8 bits, 200 >> 3 = 25. With 4 bits, 1010 becomes
            // 10100 | 1 = 10101, so the top bits are repeated into the low end.
            if (info.nBits >= 5)
              chanBits >>= (info.nBits - 5); // truncate lower bits
            else
              // expand lower bits to the right
              chanBits = (chanBits << (5 - info.nBits)) |
                  (chanBits >> (info.nBits - (5 - info.nBits)));
            // Channels are packed in data order, with the first colour channel landing in bits
            // 10-14. An opaque pixel leaves bit 15 clear, so 0x8000 appears only for transparent
            // pixels.
            colour = (short) ((colour << 5) | (chanBits & 0x1f));
          }

          result[pos++] = colour;
        }
      }
      return result;
    }
    catch (Throwable t)
    {
      StringBuffer extraInfo = new StringBuffer(1024);
      // From here on, running is this local process list and not the field. Each listing sits in
      // its own try so one failure still leaves the other and the exception logged.
      Object[] running = JDTileCapture.getProcessList("**vClass**");
      extraInfo.append("\nRunning:");
      try
      {
        for (int ix = 0; ix < running.length; ix++)
        {
          String text = null;
          if (running[ix] instanceof MacProcessInfo)
          {
            MacProcessInfo macProc = (MacProcessInfo) running[ix];
            text = macProc.getName() + " (" + Long.toHexString(macProc.getPSN()) + (macProc.isRunning() ? "" : ",dead") + ")";
          }
          else
            text = running[ix].toString();
          extraInfo.append(" " + text);
        }
      }
      catch (Throwable t2)
      {
        Debug.message(this, "convertCursorImage",
              "Error listing running apps: " + t2);
      }
      if (sharedApps != null)
      {
        extraInfo.append("\nShared:");
        try
        {
          for (int ix = 0; ix < sharedApps.length; ix++)
          {
            String text = null;
            if (sharedApps[ix] instanceof MacProcessInfo)
            {
              MacProcessInfo macProc = (MacProcessInfo) sharedApps[ix];
              text = macProc.getName() + " (" + Long.toHexString(macProc.getPSN()) + (macProc.isRunning() ? "" : ",dead") + ")";
            }
            else
              text = sharedApps[ix].toString();
            extraInfo.append(" " + text);
          }
        }
        catch (Throwable t2)
        {
          Debug.message(this, "convertCursorImage",
                "Error listing shared apps: " + t2);
        }
      }

      Debug.exception(this, "convertCursorImage", t, true,
          "Processing: " + info + extraInfo);
    }

    // Reached only after a failure. checkMouse then sends nothing and keeps lastCursorID, so the
    // next cursor change tries again.
    return null;
  }

  /**
   * Mark all the tiles in the specified area.
   *
   * @param area the area to flag
   * @param flushCache True to flush server-side history as well
   */
  private final void flagArea(Rectangle area, boolean flushCache)
  {
    if (area.isEmpty())
      return;

    int c = area.x / 16;
    int r = area.y / 16;
    // Tile span covering the area. x=40, width=100 gives c=2 and w = 139/16 - 2 + 1 = 7.
    int w = (area.x + area.width - 1) / 16 - c + 1;
    int h = (area.y + area.height - 1) / 16 - r + 1;

    JDTileCapture.flagTiles(c, r, w, h, flushCache);
  }

  /**
   * Process a tile and send it if necessary.
   *
   * @param c the tile column to check
   * @param r the tile row to check
   * @return true if tile was sent
   */
  private final boolean processTile(short c, short r)
  {
    // tileBuf is reused for every tile. A result of 0 means nothing is sent.
    int nbytes = JDTileCapture.encodeScreenRegion(c, r, tileBuf, 0);

    if (nbytes > 0)
    {
      host.sendTileData(tileBuf, 0, nbytes);
      return true;
    }

    return false;
  }

}
