package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTileDefn;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;

/**
 * This class provides the basic abstract interface for application sharing
 * hosts.  A single shared screen can be represented by a single application
 * sharing host instance (an implementation of this class).
 * <p>
 * When an application sharing host instance is created it need not start
 * scanning the shared screen (or any other resource) immediately.  There are
 * separate methods for pausing and resuming.
 * <p>
 * This abstract interface includes the canvas definition and encoded tile
 * event interfaces.  It does not include handling for image definitions (i.e.
 * the raw pixel rectangle data).
 */
public abstract class AppSharingHost
        implements ButtonInputListener, KeyInputListener, MouseMoveListener,
        ScrollWheelListener
{

  /**
   * Bit 15 alone (0x8000 as a short). The short[] cursor crop treats pixels equal to this value as
   * empty, and never inverts them.
   */
  private static short CLEAR15 = -32768;
  /**
   * The regionType value indicating that no region is being sharing.
   */
  public static final int NONE = 0;
  /**
   * The regionType value indicating that the entire desktop (all screens, if
   * multiple) is being shared.
   */
  public static final int DESKTOP = 1;
  /**
   * The regionType value indicating that an arbitrary configurable region on
   * the desktop is being shared.
   */
  public static final int REGION = 2;
  /**
   * The regionType value indicating that the entire contents (desktop and
   * required windows) of a single application is being shared.
   */
  public static final int APPLICATION = 3;
  /**
   * The colorReduction value indicating that no color reduction should be
   * performed.
   */
  public static final int REDUCE_NONE = 0;
  /**
   * The colorReduction value indicating that a mild level of color
   * reduction should be performed.
   */
  public static final int REDUCE_MIN = 1;
  /**
   * The colorReduction value indicating that a standard (moderate) level of
   * color reduction should be performed.
   */
  public static final int REDUCE_STD = 2;
  /**
   * The colorReduction value indicating that a high level of color
   * reduction should be performed.
   */
  public static final int REDUCE_HIGH = 3;
  /**
   * The colorReduction value indicating that a maximum level of color
   * reduction should be performed.
   */
  public static final int REDUCE_MAX = 4;
  /**
   * A stop reason code indicating no reason is provided.
   */
  public static final int STOP_NO_REASON = 0;
  /**
   * A stop reason code indicating the stop was requested by the server.
   */
  public static final int STOP_BY_SERVER = 1;
  /**
   * A stop reason code indicating that the currently shared application
   * exited (for hosts that can trap that condition).
   */
  public static final int STOP_APP_EXIT = 2;
  /**
   * A stop reason code indicating that the shared screen size has been
   * changed in an incompatible way (i.e. smaller)
   */
  public static final int STOP_SCREEN_SIZE = 3;
  /**
   * A stop reason code indicating that the host has terminated because of a
   * non-remediable error.
   */
  public static final int STOP_HOST_ERROR = 4;
  private CanvasDefinitionListener canvasLst = null;
  private CursorDefinitionListener cursorDefLst = null;
  private CursorMoveListener cursorMoveLst = null;
  private CursorChangeListener cursorChgLst = null;
  private TilesEncodingListener tileLst = null;
  private AOIChangeListener areaLst = null;
  ShutDownListener shutDownLst = null;
  private MonitorListener monitorLst = null;
  private RunningApplictaionListener runningAppLst = null;
  /**
   * Volatile because the shutdown worker thread clears it while other threads read it.
   */
  volatile boolean shutdownPending = false;
  /**
   * These hold the last tile row and column worked out by getPartialTileInfo. -1 means unknown.
   */
  private int prevRow = -1;
  private int prevCol = -1;
  /**
   * The parent frame of the module.  This is used as the parent for any
   * host dialogs, such as the stop message.
   */
  protected Frame appFrame = null;
  /**
   * The internationalization object for this module.
   */
  protected I18n i18n = new I18n(this);
  /**
   * The default cap applied by getCapabilities. Only the package-private setter changes it.
   */
  private int capabilityLimit = 3;

  /**
   * Gets an int value representing the capabilities of this host.
   *
   * @return an int whose bits represent each of the various capabilities.
   */
  public final int getCapabilities()
  {
    // The limit caps the value numerically, not bit by bit: a base of 5 with the default limit 3
    // gives 3.
    return Math.min(capabilityLimit, getBaseCapabilities());
  }

  /**
   * Helper method to return the basic capabilities of the host (without
   * the capability limit being applied).
   *
   * @return an int whose bits represent each of the various capabilities.
   */
  protected int getBaseCapabilities()
  {
    // A host that does not override this reports 0, and no limit can raise that.
    return 0;
  }

  /**
   * Sets the capability max limit.
   *
   * @param limit sets the maximum capability level to the limit value passed.
   */
  void setCapabilityLimit(int limit)
  {
    this.capabilityLimit = limit;
  }
  /**
   * Returns true if this host implementation supports excluding the menu bar
   * from the shared region.
   */
  public boolean isExcludeMenuBarSupported()
  {
    return false;
  }

  /**
   * Updates the application frame with UI components.
   * <p>
   * The default implementation is a no-op.
   *
   * @param uiElem the UI element list to be updated.
   */
  @SuppressWarnings("unused")
  public void updateUI(AppShareModule.UIElementList uiElem)
  {
  }

  /**
   * Removes any UI components previously added to the application frame.
   * <p>
   * The default implementation is a no-op.
   *
   * @param srcModule the module that is removing its UI components
   * @param srcApp    the application container from which UI components are to be
   *                  removed
   */
  @SuppressWarnings("unused")
  public void removeUI(Module srcModule, ModularApp srcApp)
  {
  }

  /**
   * Sets the frame to be used as the parent of any host dialogs.
   *
   * @param appFrame the frame to be used.
   */
  /**
   * Shows whether sharing is paused, for hosts that show it on the screen
   * being shared.
   * <p>
   * The default implementation is a no-op.
   *
   * @param paused whether sharing is paused
   */
  @SuppressWarnings("unused")
  public void setPauseState(boolean paused)
  {
  }

  public void setAppFrame(Frame appFrame)
  {
    this.appFrame = appFrame;
  }

  /**
   * Adds a listener interested in receiving canvas definition events.
   *
   * @param l the CanvasDefinitionListener to add
   */
  public void addCanvasDefinitionListener(CanvasDefinitionListener l)
  {
    Debug.lockEnter(this, "addCanvasDefinitionListener", null, this);
    synchronized (this)
    {
      // Only one listener of each kind is allowed. A second add throws until the first is removed,
      // even when it passes the same object.
      if (canvasLst != null)
        throw new RuntimeException("Too many canvas definition listeners.");
      canvasLst = l;
    }
    Debug.lockLeave(this, "addCanvasDefinitionListener", null, this);
  }

  /**
   * Adds a listener interested in receiving cursor change events.
   *
   * @param l the CursorChangeListener to add
   */
  public void addCursorChangeListener(CursorChangeListener l)
  {
    Debug.lockEnter(this, "addCursorChangeListener", null, this);
    synchronized (this)
    {
      if (cursorChgLst != null)
        throw new RuntimeException("Too many cursor change listeners.");
      cursorChgLst = l;
    }
    Debug.lockLeave(this, "addCursorChangeListener", null, this);
  }

  /**
   * Adds a listener interested in receiving cursor definition events.
   *
   * @param l the CursorDefinitionListener to add
   */
  public void addCursorDefinitionListener(CursorDefinitionListener l)
  {
    Debug.lockEnter(this, "addCursorDefinitionListener", null, this);
    synchronized (this)
    {
      if (cursorDefLst != null)
        throw new RuntimeException("Too many cursor definition listeners.");
      cursorDefLst = l;
    }
    Debug.lockLeave(this, "addCursorDefinitionListener", null, this);
  }

  /**
   * Adds a listener interested in receiving cursor move events.
   *
   * @param l the CursorMoveListener to add
   */
  public void addCursorMoveListener(CursorMoveListener l)
  {
    Debug.lockEnter(this, "addCursorMoveListener", null, this);
    synchronized (this)
    {
      if (cursorMoveLst != null)
        throw new RuntimeException("Too many cursor movement listeners.");
      cursorMoveLst = l;
    }
    Debug.lockLeave(this, "addCursorMoveListener", null, this);
  }

  /**
   * Adds a listener interested in receiving tile encoding events.
   *
   * @param l the TilesEncodingListener to add
   */
  public void addTilesEncodingListener(TilesEncodingListener l)
  {
    Debug.lockEnter(this, "addTilesEncodingListener", null, this);
    synchronized (this)
    {
      if (tileLst != null)
        throw new RuntimeException("Too many tiles encoding listeners.");
      tileLst = l;
    }
    Debug.lockLeave(this, "addTilesEncodingListener", null, this);
  }

  /**
   * Adds a listener interested in AOI change events.
   *
   * @param l the AOIChangeListener to add
   */
  public void addAOIChangeListener(AOIChangeListener l)
  {
    Debug.lockEnter(this, "addAOIChangeListener", null, this);
    synchronized (this)
    {
      if (areaLst != null)
        throw new RuntimeException("Too many AOI change listeners.");
      areaLst = l;
    }
    Debug.lockLeave(this, "addAOIChangeListener", null, this);
  }

  /**
   * Adds a listener interested in host shut down events.
   *
   * @param l the ShutDownListener to add
   */
  public void addShutDownListener(ShutDownListener l)
  {
    Debug.lockEnter(this, "addShutDownListener", null, this);
    synchronized (this)
    {
      if (shutDownLst != null)
        throw new RuntimeException("Too many shut down listeners.");
      shutDownLst = l;
    }
    Debug.lockLeave(this, "addShutDownListener", null, this);
  }

  /**
   * Adds a listener interested in receiving image events.
   *
   * @param l the MonitorListener to add
   */
  public void addMonitorListener(MonitorListener l)
  {
    Debug.lockEnter(this, "addMonitorListener", null, this);
    synchronized (this)
    {
      if (monitorLst != null)
        throw new RuntimeException("Too many monitor listeners.");
      monitorLst = l;
    }
    Debug.lockLeave(this, "addMonitorListener", null, this);
  }

  /**
   * Adds a listener interested in receiving running application events.
   * @param l the RunningApplictaionListener to add
   */
  public void addRunningApplictaionListener(RunningApplictaionListener l)
  {
    synchronized (this)
    {
      // The same single-listener rule applies, without the Debug lock tracing used by the other
      // add methods.
      if (runningAppLst != null)
        throw new RuntimeException("Too many running application listeners.");
      runningAppLst = l;
    }
  }

  /**
   * Helper class for subclasses that fires a canvas definition.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param width     the width of the canvas
   * @param height    the height of the canvas
   * @param bgColor   the background color of the canvas (a 24-bit RGB value)
   * @param histCount the number of previous canvases in the history buffer
   */
  protected void fireCanvasDefinition(int width, int height, int bgColor,
          int histCount)
  {
    fireCanvasDefinition(0, 0, width, height, bgColor, histCount);
  }

  /**
   * Helper class for subclasses that fires a canvas definition.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param x         the x-offset of the canvas in screen coordinates
   * @param y         the y-offset of the canvas in screen coordinates
   * @param width     the width of the canvas
   * @param height    the height of the canvas
   * @param bgColor   the background color of the canvas (a 24-bit RGB value)
   * @param histCount the number of previous canvases in the history buffer
   */
  protected void fireCanvasDefinition(int x, int y, int width, int height,
          int bgColor, int histCount)
  {
    // The field is read once, so the null check and the call use the same listener even if another
    // thread removes it in between. Listener exceptions are logged, never rethrown.
    CanvasDefinitionListener l = canvasLst;
    if (l == null)
      return;
    try
    {
      CanvasDefinitionEvent evt = new CanvasDefinitionEvent(this, x, y, width,
              height, bgColor, histCount);
      l.canvasDefined(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireCanvasDefinition", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a cursor change event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param index the index of the newly selected cursor.
   */
  protected void fireCursorChange(int index)
  {
    CursorChangeListener l = cursorChgLst;
    if (l == null)
      return;
    try
    {
      CursorChangeEvent evt = new CursorChangeEvent(this, index);
      l.cursorChanged(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireCursorChange", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a cursor definition.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.  No normalization of the pixels is
   * required to fill the full width of the pixel data.
   *
   * @param index   the index of the cursor which is being defined
   * @param width   the width of the cursor in pixels
   * @param height  the height of the cursor in pixels
   * @param hotX    the x-coordinate of the cursor hotspot
   * @param hotY    the y-coordinate of the cursor hotspot
   * @param pixels  the pixels of the cursor, in left to right, top to
   *                bottom order, with alpha flag in bit 15, reversible color in
   *                bit 14, and 5-bit RGB values
   */
  protected void fireCursorDefinition(int index, int width, int height,
          int hotX, int hotY, short[] pixels)
  {
    // The crop works in place. The caller's array is overwritten, and the event carries the same
    // array with only its first width*height entries meaningful under the new width and height.
    // Any exception is logged and the listener is not called, including an index error from an
    // array shorter than width*height.
    CursorDefinitionListener l = cursorDefLst;
    if (l == null)
      return;
    try
    {
      // Crop cursor bitmap to remove transparent regions
      int cropTop = 0;
      // Only rows above hotY may be cropped, so the hotspot row always stays. cropTop ends at the
      // first row holding a non-empty pixel, or at hotY.
      topLoop:
      for (; cropTop < height && cropTop < hotY; ++cropTop)
      {
        col_loop:
        {
          for (int c = 0; c < width; ++c)
          {
            // A pixel equal to CLEAR15 counts as empty. Any other value stops the crop on this
            // side, including 0.
            if (pixels[cropTop * width + c] != CLEAR15)
              break col_loop;
          }
          continue topLoop;
        }
        break;
      }
      int cropLeft = 0;
      // Only columns left of hotX may be cropped. Rows above cropTop are already known to be
      // empty, so the scan starts at cropTop.
      leftLoop:
      for (; cropLeft < width && cropLeft < hotX; ++cropLeft)
      {
        row_loop:
        {
          for (int r = cropTop; r < height; ++r)
          {
            if (pixels[r * width + cropLeft] != CLEAR15)
              break row_loop;
          }
          continue leftLoop;
        }
        break;
      }
      int cropBottom = height - 1;
      // The loop stops at cropTop, so at least one row always remains. Columns left of cropLeft
      // are already known to be empty and are not rescanned.
      bottomLoop:
      for (; cropBottom > cropTop; --cropBottom)
      {
        col_loop:
        {
          for (int c = cropLeft; c < width; ++c)
          {
            if (pixels[cropBottom * width + c] != CLEAR15)
              break col_loop;
          }
          continue bottomLoop;
        }
        break;
      }
      int cropRight = width - 1;
      // Likewise at least one column always remains. Only the rows kept so far are scanned.
      rightLoop:
      for (; cropRight > cropLeft; --cropRight)
      {
        row_loop:
        {
          for (int r = cropTop; r <= cropBottom; ++r)
          {
            if (pixels[r * width + cropRight] != CLEAR15)
              break row_loop;
          }
          continue rightLoop;
        }
        break;
      }
      // This turns the last kept indices into counts. With cropTop 4 and last kept row 27,
      // cropBottom becomes 27 - 3 = 24 rows.
      cropBottom -= (cropTop - 1);
      cropRight -= (cropLeft - 1);
      // Copy the cropped pixels to the start of the array, inverting the
      // bits of non-transparent pixels that have the top bit set
      for (int r = 0; r < cropBottom; ++r)
      {
        for (int c = 0; c < cropRight; ++c)
        {
          // The destination index r*cropRight+c is never greater than the source index, since
          // cropRight <= width and both crop offsets are >= 0. A forward copy therefore never
          // overwrites a pixel it has yet to read.
          short pixel = pixels[(r + cropTop) * width + (c + cropLeft)];
          if ((pixel < 0) && (pixel != CLEAR15))
          {
            // The compound XOR narrows back to short and flips all 16 bits. Bit 15 is therefore
            // clear in the stored value.
            pixel ^= 0xFFFF;
          }
          pixels[r * cropRight + c] = pixel;
        }
      }
      // Adjust size and hotspot coordinates based on crop values
      height = cropBottom;
      // The hotspot shifts with the crop, e.g. hotX 10 with cropLeft 3 becomes 7. It never goes
      // negative, because the left and top crops never pass hotX or hotY.
      hotX -= cropLeft;
      hotY -= cropTop;
      width = cropRight;
      CursorDefinitionEvent evt = new CursorDefinitionEvent(this, index, width,
              height, hotX, hotY, pixels);
      l.cursorDefined(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireCursorDefinition", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a cursor definition.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.  No normalization of the pixels is
   * required to fill the full width of the pixel data.
   *
   * @param index   the index of the cursor which is being defined
   * @param width   the width of the cursor in pixels
   * @param height  the height of the cursor in pixels
   * @param hotX    the x-coordinate of the cursor hotspot
   * @param hotY    the y-coordinate of the cursor hotspot
   * @param pixels  the pixels of the cursor, in left to right, top to
   *                bottom order, with alpha in the top byte and three bytes of RGB
   *                information
   */
  protected void fireCursorDefinition(int index, int width, int height,
          int hotX, int hotY, int[] pixels)
  {
    // The cropping rules match the short[] variant, but here a pixel is empty when its top (alpha)
    // byte is zero. Pixel values are moved unchanged, within the caller's array.
    CursorDefinitionListener l = cursorDefLst;
    if (l == null)
      return;
    try
    {
      // Crop cursor bitmap to remove transparent regions
      int cropTop = 0;
      topLoop:
      for (; cropTop < height && cropTop < hotY; ++cropTop)
      {
        col_loop:
        {
          for (int c = 0; c < width; ++c)
          {
            if ((pixels[cropTop * width + c] & 0xFF000000) != 0x00000000)
              break col_loop;
          }
          continue topLoop;
        }
        break;
      }
      int cropLeft = 0;
      leftLoop:
      for (; cropLeft < width && cropLeft < hotX; ++cropLeft)
      {
        row_loop:
        {
          for (int r = cropTop; r < height; ++r)
          {
            if ((pixels[r * width + cropLeft] & 0xFF000000) != 0x00000000)
              break row_loop;
          }
          continue leftLoop;
        }
        break;
      }
      int cropBottom = height - 1;
      bottomLoop:
      for (; cropBottom > cropTop; --cropBottom)
      {
        col_loop:
        {
          for (int c = cropLeft; c < width; ++c)
          {
            if ((pixels[cropBottom * width + c] & 0xFF000000) != 0x00000000)
              break col_loop;
          }
          continue bottomLoop;
        }
        break;
      }
      int cropRight = width - 1;
      rightLoop:
      for (; cropRight > cropLeft; --cropRight)
      {
        row_loop:
        {
          for (int r = cropTop; r <= cropBottom; ++r)
          {
            if ((pixels[r * width + cropRight] & 0xFF000000) != 0x00000000)
              break row_loop;
          }
          continue rightLoop;
        }
        break;
      }
      cropBottom -= (cropTop - 1);
      cropRight -= (cropLeft - 1);
      // Copy relevant part of image to beginning of pixel array if needed
      if (cropRight != width)
      {
        // When columns were cropped, the kept rows are no longer contiguous, so each row is moved
        // separately. System.arraycopy copes with the overlap between source and destination in
        // the same array.
        for (int r = 0; r < cropBottom; ++r)
        {
          int src = (r + cropTop) * width + cropLeft;
          int dst = r * cropRight;
          // src equals dst only for row 0 when nothing was cropped above or to the left; that row
          // is already in place.
          if (src != dst)
            System.arraycopy(pixels, src, pixels, dst, cropRight);
        }
      }
      else if ((cropBottom != height) && (cropTop > 0))
      {
        // Here cropRight equals width, so cropLeft is 0 and the kept rows form one contiguous
        // block that a single copy moves to index 0. When cropTop is 0 the block already starts at
        // index 0 and no copy is needed.
        int src = cropTop * width + cropLeft;
        int len = cropRight * cropBottom;
        System.arraycopy(pixels, src, pixels, 0, len);
      }
      // Adjust size and hotspot coordinates based on crop values
      height = cropBottom;
      hotX -= cropLeft;
      hotY -= cropTop;
      width = cropRight;
      CursorDefinitionEvent evt = new CursorDefinitionEvent(this, index, width,
              height, hotX, hotY, pixels);
      l.cursorDefined(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireCursorDefinition", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a cursor move event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param x the x-coordinate of the cursor
   * @param y the y-coordinate of the cursor
   */
  protected void fireCursorMove(int x, int y)
  {
    CursorMoveListener l = cursorMoveLst;
    if (l == null)
      return;
    try
    {
      CursorMoveEvent evt = new CursorMoveEvent(this, x, y);
      l.cursorMoved(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireCursorMove", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a tile encoding event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param enc the array containing the tile and stream encoding fragments
   */
  protected void fireTilesEncoding(byte[] enc)
  {
    // enc.length is read before any try, so a null enc throws straight to the caller. The monitor
    // receives an empty rectangle at 0,0 and null pixels.
    fireTilesEncoding(enc, 0, enc.length, 0, 0, 0, 0, null);
  }

  /**
   * Helper class for subclasses that fires a tile encoding event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param enc      the array containing the tile and stream encoding fragments
   * @param x        the x-position of the upper-left corner of the affected
   *                 area
   * @param y        the y-position of the upper-left corner of the affected
   *                 area
   * @param width    the width of the affected area
   * @param height   the height of the affected area
   * @param newPixel the array containing the new pixel values, in left to
   *                 right, top to bottom order, with alpha flag in bit 15, reversible
   *                 color in bit 14, and 5-bit RGB values
   */
  protected void fireTilesEncoding(byte[] enc, int x, int y, int width,
          int height, short[] newPixel)
  {
    // enc.length is read here, outside the try, so a null enc throws to the caller.
    fireTilesEncoding(enc, 0, enc.length, x, y, width, height, newPixel);
  }

  /**
   * Helper class for subclasses that fires a tile encoding event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param enc       the array containing the tile and stream encoding fragments
   * @param offset    the index into the array where the encoding begins
   * @param length    the length of the encoding
   * @param x         the x-position of the upper-left corner of the affected
   *                  area
   * @param y         the y-position of the upper-left corner of the affected
   *                  area
   * @param width     the width of the affected area
   * @param height    the height of the affected area
   * @param newPixels the array containing the new pixel values, in left to
   *                  right, top to bottom order, with alpha flag in bit 15, reversible
   *                  color in bit 14, and 5-bit RGB values
   */
  protected void fireTilesEncoding(byte[] enc, int offset, int length,
          int x, int y, int width, int height, short[] newPixels)
  {
    // The tile listener and the monitor listener sit in separate try blocks, so a failure in one
    // still lets the other run. The monitor is notified even when no tile listener is registered.
    try
    {
      TilesEncodingListener l = tileLst;
      if (l != null)
      {
        // The tile info is built inside the try. A header it cannot parse therefore skips the tile
        // listener for this call, but not the monitor.
        if (AppShareDebug.TILE_INFO.show())
        {
          String info = getPartialTileInfo(enc, offset, length);
          Debug.message(this, "fileTilesEncoding", info);
        }
        TilesEncodingEvent evt = new TilesEncodingEvent(this, enc, offset,
                length);
        l.tilesEncoded(evt);
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireTilesEncoding", ex, true);
    }
    // Notify the monitor listener (if any)
    try
    {
      MonitorListener l = monitorLst;
      if (l != null)
      {
        MonitorEvent evt = new MonitorEvent(this, new Rectangle(x, y, width,
                height), newPixels);
        l.imageChanged(evt);
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireImageChanged", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a flush tiles event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param ack true for an event with an acknowledgement request
   */
  protected void fireFlushTiles(boolean ack)
  {
    TilesEncodingListener l = tileLst;
    if (l == null)
      return;
    try
    {
      TilesEncodingEvent evt = new TilesEncodingEvent(this, ack);
      l.flushBufferedTiles(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireTilesEncoding", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires an area-of-interest changed
   * event.  This method has no effect if no listener is currently registered.
   * This method marshals exceptions from listeners.
   *
   * @param region the area of interest as a rectangle in coordinates relative
   *               to the upper-left corner of the screen.
   */
  protected void fireAOIChanged(Rectangle region)
  {
    try
    {
      AOIChangeListener l = areaLst;
      if (l != null)
      {
        AOIChangeEvent evt = new AOIChangeEvent(this, 0, region);
        l.AOIChanged(evt);
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireAOIChanged", ex, true);
    }
    // Notify the monitor listener (if any)
    try
    {
      MonitorListener l = monitorLst;
      if (l != null)
      {
        // The monitor receives the same Rectangle instance that the caller passed and the AOI
        // listener received.
        MonitorEvent evt = new MonitorEvent(this, region, null);
        l.sharedBoundsChanged(evt);
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireAOIChanged", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires an area-of-interest changed
   * event.  This method has no effect if no listener is currently registered.
   * This method marshals exceptions from listeners.
   *
   * @param left   the x-position of the upper-left corner of the region
   * @param top    the y-position of the upper-left corner of the region
   * @param width  the width of the area of interest
   * @param height the height of the area of interest
   */
  protected void fireAOIChanged(int left, int top, int width, int height)
  {
    try
    {
      AOIChangeListener l = areaLst;
      if (l != null)
      {
        AOIChangeEvent evt = new AOIChangeEvent(this, 0,
                new Rectangle(left, top, width, height));
        l.AOIChanged(evt);
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireAOIChanged", ex, true);
    }
    // Notify the monitor listener (if any)
    try
    {
      MonitorListener l = monitorLst;
      if (l != null)
      {
        // Each listener gets its own Rectangle built from the same four values.
        MonitorEvent evt = new MonitorEvent(this, new Rectangle(left, top,
                width, height), null);
        l.sharedBoundsChanged(evt);
      }
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireAOIChanged", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires the "host is shutting down"
   * event.  This method has no effect if no listener is currently registered.
   * This method marshals exceptions from listeners.
   * <p>
   * <b>Note:</b> The event is delivered to the listener on a new thread, thus
   * allowing the host itself to complete the shutdown process.
   *
   * @param reason a value indicating why the host is shutting down (STOP_*
   *               values)
   */
  protected void fireShutDown(final int reason)
  {
    // Tile position tracking restarts on every shutdown request, even with no listener or with a
    // shutdown already pending.
    prevRow = -1;
    prevCol = -1;
    if (shutDownLst == null)
    {
      return;
    }
    // A request that arrives while an earlier delivery is still running is dropped, not queued.
    if (shutdownPending)
    {
      return;
    }
    Thread shutdownThread = new WorkerThread()
    {
      public void run()
      {
        try
        {
          // The listener is re-read on the worker thread, so one removed in the meantime is not
          // called.
          ShutDownListener l = shutDownLst;
          if (l != null)
          {
            ShutDownEvent evt = new ShutDownEvent(AppSharingHost.this, reason);
            l.shutDown(evt);
          }
        }
        catch (Exception ex)
        {
          Debug.exception(this, "fireShutDown", ex, true);
        }
        finally
        {
          shutdownPending = false;
        }
      }
    };
    // The flag is set before start, so a later call already sees the shutdown as pending. The
    // worker clears it in its finally block.
    shutdownPending = true;
    shutdownThread.start();
  }

  /**
   * Helper class for subclasses that fires an image changed event.  This
   * method has no effect if no listener is currently registered.  This method
   * marshals exceptions from listeners.
   *
   * @param x      the x-position of the upper-left corner of the affected
   *               area
   * @param y      the y-position of the upper-left corner of the affected
   *               area
   * @param width  the width of the affected area
   * @param height the height of the affected area
   * @param pixels the array containing the new pixel values, in left to
   *               right, top to bottom order, with alpha flag in bit 15, reversible
   *               color in bit 14, and 5-bit RGB values
   */
  protected void fireImageChanged(int x, int y, int width, int height,
          short[] pixels)
  {
    MonitorListener l = monitorLst;
    if (l == null)
      return;
    try
    {
      MonitorEvent evt = new MonitorEvent(this, new Rectangle(x, y, width,
              height), pixels);
      l.imageChanged(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireImageChanged", ex, true);
    }
  }

  /**
   * Helper class for subclasses that fires a running applications changed
   * event. This method has no effect if no listener is currently
   * registered. This method marshals exceptions from listeners.
   * <p>
   * The information expected by this method is as defined in
   * {@link #getApplicationList(ApplicationInformation[], String)}
   * 
   * @param info
   *          information on the applications running.
   */
  protected void fireRunningApplicationsChanged(Object[] info)
  {
    RunningApplictaionListener l = runningAppLst;
    if (l == null)
      return;
    try
    {
      RunningApplicationEvent evt = new RunningApplicationEvent(this, info);
      l.runningApplicationsChanged(evt);
    }
    catch (Exception ex)
    {
      Debug.exception(this, "fireRunningApplictaionListener", ex, true);
    }
  }

  /**
   * Processes a key input event.  If the key input event should be processed
   * immediately, then it should be performed synchronously as many hosts will
   * not preserve the order of input events.  However, hosts which allow
   * processing of key events to be deferred must process the events in the
   * same order received, with no other input event processed between pending
   * key events.
   *
   * @param evt the key event to be sent
   */
  public abstract void keyInput(KeyInputEvent evt);

  /**
   * Processes a mouse button input event.  If the mouse button input event
   * should be processed immediately, then it should be performed synchronously
   * as many hosts will not preserve the order of input events.  However, hosts
   * which allow processing of mouse button or mouse wheel events to be
   * deferred must process the events in the same order received, with no
   * other input event processed between earlier pending input events.
   *
   * @param evt the button input event to be sent
   */
  public abstract void buttonInput(ButtonInputEvent evt);

  /**
   * Processes a mouse movement input event.  Mouse input events are always
   * allowed to be processed asynchronously.  They are serialized with the
   * processing of all other input events, but if important for correct
   * results, implementations may collapse redundant mouse movement events to
   * eliminate any that are not needed.
   *
   * @param evt the mouse movement event to be sent
   */
  public abstract void mouseMoved(MouseMoveEvent evt);

  /**
   * Processes a mouse wheel input event.  If the mouse wheel input event should be processed immediately, then it should be performed synchronously
   * as many hosts will not preserve the order of input events.  However, hosts
   * which allow processing of mouse button or mouse wheel events to be
   * deferred must process the events in the same order received, with no
   * other input event processed between earlier pending input events.
   * <p>
   * The default implementation does nothing.
   *
   * @param evt the mouse wheel event to be sent
   */
  public void scrollWheelMoved(ScrollWheelEvent evt)
  {
  }

  /**
   * Tell the host to pause sending tiles event notifications.  This method
   * alters the state of the host and does not return until the state
   * transition is completed.
   */
  public abstract void pauseSending();

  /**
   * Removes a canvas definition listener.  Reduces the overhead for the
   * host.  This method may return before all canvas definition notifications
   * are completed.
   *
   * @param l the CanvasDefinitionListener to remove
   */
  public void removeCanvasDefinitionListener(CanvasDefinitionListener l)
  {
    Debug.lockEnter(this, "removeCanvasDefinitionListener", null, this);
    synchronized (this)
    {
      // Passing a listener other than the registered one does nothing, so a stale remove cannot
      // detach a newer listener.
      if (canvasLst != l)
        return;
      canvasLst = null;
    }
    Debug.lockLeave(this, "removeCanvasDefinitionListener", null, this);
  }

  /**
   * Removes a cursor change listener.  Reduces the overhead for the
   * host.  This method may return before all cursor change notifications
   * are completed.
   *
   * @param l the CursorChangeListener to remove
   */
  public void removeCursorChangeListener(CursorChangeListener l)
  {
    Debug.lockEnter(this, "removeCursorChangeListener", null, this);
    synchronized (this)
    {
      if (cursorChgLst != l)
        return;
      cursorChgLst = null;
    }
    Debug.lockLeave(this, "removeCursorChangeListener", null, this);
  }

  /**
   * Removes a cursor definition listener.  Reduces the overhead for the
   * host.  This method may return before all cursor definition notifications
   * are completed.
   *
   * @param l the CursorDefinitionListener to remove
   */
  public void removeCursorDefinitionListener(CursorDefinitionListener l)
  {
    Debug.lockEnter(this, "removeCursorDefinitionListener", null, this);
    synchronized (this)
    {
      if (cursorDefLst != l)
        return;
      cursorDefLst = null;
    }
    Debug.lockLeave(this, "removeCursorDefinitionListener", null, this);
  }

  /**
   * Removes a cursor movement listener.  Reduces the overhead for the
   * host.  This method may return before all cursor move notifications
   * are completed.
   *
   * @param l the CursorMoveListener to remove
   */
  public void removeCursorMoveListener(CursorMoveListener l)
  {
    Debug.lockEnter(this, "removeCursorMoveListener", null, this);
    synchronized (this)
    {
      if (cursorMoveLst != l)
        return;
      cursorMoveLst = null;
    }
    Debug.lockLeave(this, "removeCursorMoveListener", null, this);
  }

  /**
   * Removes a tiles encoding listener.  Reduces the overhead for the
   * host.  This method may return before all tiles encoding notifications
   * are completed.
   *
   * @param l the TilesEncodingListener to remove
   */
  public void removeTilesEncodingListener(TilesEncodingListener l)
  {
    Debug.lockEnter(this, "removeTilesEncodingListener", null, this);
    synchronized (this)
    {
      if (tileLst != l)
        return;
      tileLst = null;
    }
    Debug.lockLeave(this, "removeTilesEncodingListener", null, this);
  }

  /**
   * Removes an AOI change listener.  Reduces the overhead for the host.
   * This method may return before all AOI change notifications are completed.
   *
   * @param l the AOIChangeListener to remove
   */
  public void removeAOIChangeListener(AOIChangeListener l)
  {
    Debug.lockEnter(this, "removeAOIChangeListener", null, this);
    synchronized (this)
    {
      if (areaLst != l)
        return;
      areaLst = null;
    }
    Debug.lockLeave(this, "removeAOIChangeListener", null, this);
  }

  /**
   * Removes a shut down listener.  Reduces the overhead for the host.  This
   * method may return before the listener is no longer notified.
   *
   * @param l the ShutDownListener to remove
   */
  public void removeShutDownListener(ShutDownListener l)
  {
    Debug.lockEnter(this, "removeShutDownListener", null, this);
    synchronized (this)
    {
      if (shutDownLst != l)
        return;
      shutDownLst = null;
    }
    Debug.lockLeave(this, "removeShutDownListener", null, this);
  }

  /**
   * Removes a monitor listener.  Reduces the overhead for the host.
   * This method may return before all monitor notifications
   * are completed.
   *
   * @param l the MonitorListener to remove
   */
  public void removeMonitorListener(MonitorListener l)
  {
    Debug.lockEnter(this, "removeMonitorListener", null, this);
    synchronized (this)
    {
      if (monitorLst != l)
        return;
      monitorLst = null;
    }
    Debug.lockLeave(this, "removeMonitorListener", null, this);
  }

  /**
   * Removes a running applications listener.  Reduces the overhead for the host.
   * This method may return before all running application notifications
   * are completed.
   *
   * @param l the RunningApplictaionListener to remove
   */
  public void removeRunningApplictaionListener(RunningApplictaionListener l)
  {
    synchronized (this)
    {
      if (runningAppLst != l)
        return;
      runningAppLst = null;
    }
  }

  /**
   * Tell the host to resume sending tiles event notifications.  This method
   * alters the state of the host and does not return until the state
   * transition is completed.
   */
  public abstract void resumeSending();

  /**
   * Sets the background color of the shared display.
   *
   * @param color the background color to set
   */
  public abstract void setBackgroundColor(Color color);

  /**
   * Sets the history buffer count.
   *
   * @param count the number of previous canvases to retain in the history
   */
  public abstract void setHistoryCount(int count);

  /**
   * Sets the color depth reduction level.
   *
   * @param level the color reduction level (REDUCE_* values)
   */
  public abstract void setColorReduction(int level);

  /**
   * Sets whether the sharing should be active or not.  If an implementation
   * does not support such a state change, the method should do nothing.  Note
   * that this method should <b>only</b> be used if the host supports
   * configuration.  The proper use of this method is as follows:
   * <ol>
   * <li>Call setSharing(false).
   * <li>Show configuration dialog, perform configuration tasks, and then
   * hide the configuration dialog.
   * <li>Call setSharing(true).
   * </ol>
   * The default implementation of this method does nothing.
   *
   * @param on if true, the sharing should be made active, otherwise the
   *           sharing is paused
   */
  @SuppressWarnings("unused")
  public void setSharing(boolean on)
  {
  }

  /**
   * Tells whether this host is able to make use of elevated privileges.
   * <p>
   * The default implementation simply returns false.
   *
   * @return true if this host is able to take advantage of elevated
   *         privileges
   */
  public boolean extraPrivilegesAvailable()
  {
    return false;
  }

  /**
   * Requests extra privileges (those beyond the default privileges
   * defined for the owning application), possibly including use of other
   * tools, to perform a task.  Such tools may require separate input, such as
   * a username and password, from the same user who invoked this method.  The
   * user may or may not be forced to provide a positive response to a
   * yes/no question or dialog.  This method will not return until the
   * privileges have been obtained or the attempt discontinued.  This method
   * should not prompt the user for permission to try to elevate his
   * privileges until the {@link #extraPrivilegesAvailable()} method has
   * been called to confirm that this host supports the feature.
   * <p>
   * The default implementation simply returns false.
   *
   * @return true if extra privileges have been obtained
   */
  public boolean requestExtraPrivileges()
  {
    return false;
  }

  /**
   * Indicates that any extra privileges obtained by the host are no longer
   * needed (or will no longer be needed) and are being relinquished.  This
   * method can be called at any point in time.
   * <p>
   * The default implementation does nothing.
   */
  public void releaseExtraPrivileges()
  {
  }

  /**
   * Sets the exclude menu bar flag for the host.  Even if the host does not
   * support the capability to exclude the menu bar, this method must be
   * available to be called.  The default implementation of this method does
   * nothing.
   *
   * @param exclude true if the menu bar should be excluded, if present; false
   *                if the menu bar should be included in the shared display
   */
  @SuppressWarnings("unused")
  public void setExcludeMenuBar(boolean exclude)
  {
  }

  /**
   * Gets the exclude menu bar flag for the host.  The default implementation
   * always returns false.
   *
   * @return true if the menu bar is being excluded; otherwise false
   */
  public boolean getExcludeMenuBar()
  {
    return false;
  }

  /**
   * Sets the region to show on the remote user's display.
   * Note that hosts are <b>not</b> required to support multiple shared
   * windows/regions.  The default implementation rejects all such requests by
   * throwing a RuntimeException.  Subclasses that support more than one
   * region and thereby wish to handle this method should override the default
   * implementation.
   *
   * @param rgn the region to be displayed to the remote user
   */
  public void showRegion(Rectangle rgn)
  {
    throw new RuntimeException("Region showing unsupported.");
  }

  /**
   * Shows the given applications on the remote user's display.  The default
   * implementation rejects all such requests by throwing a RuntimeException.
   *
   * @param appId    the applications to be shown
   * @param raiseApp whether the applications should be raised
   */
  @SuppressWarnings("unused")
  public void showApplications(Object[] appId, boolean raiseApp)
  {
    throw new RuntimeException("Application showing unsupported.");
  }

  /**
   * Stops the host permanently.  A stopped host can never be restarted.
   */
  public abstract void stop();

  /**
   * Stops the host permanently.  A stopped host can never be restarted.
   * This method invokes the non-argument method to actually stop the host,
   * and then if the reason code is not STOP_NO_REASON it schedules the display
   * of a message to the user letting them know what reason code was provided.
   *
   * @param reasonCode a value indicating why the host is stopping
   */
  public void stop(int reasonCode)
  {
    // The host is stopped before the reason is examined, so STOP_NO_REASON still stops it but
    // shows no message.
    stop();
    final String reason;
    switch (reasonCode)
    {
      case STOP_NO_REASON:
        return;
      case STOP_BY_SERVER:
        reason = i18n.getString("AppSharingHost.serverStopReason");
        break;
      case STOP_APP_EXIT:
        reason = i18n.getString("AppSharingHost.appExitReason");
        break;
      case STOP_SCREEN_SIZE:
        reason = i18n.getString("AppSharingHost.screenSizeReason");
        break;
      case STOP_HOST_ERROR:
        reason = i18n.getString("AppSharingHost.hostErrorReason");
        break;
      default:
        // An unknown code still produces a message, which carries the numeric code.
        reason = i18n.getString("AppSharingHost.invalidReason", "" + reasonCode);
        break;
    }
    // The message is handed to a timer rather than shown during this call. reason is final so the
    // Runnable can capture it.
    LightweightTimer t = new LightweightTimer(new Runnable()
    {
      public void run()
      {
        ModalDialog.showMessageDialogAsync(120, appFrame, reason,
                i18n.getString(
                "AppSharingHost.stopMessageTitle"),
                0);
      }
    });
    t.scheduleIn(333);
  }

  /**
   * Flushes any buffered data the host may have.
   */
  public abstract void flush();

  /**
   * Causes a re-send of the specified image region in its entirety.  This can
   * be used to resync a particular window, for example.  Only the host knows
   * how to gather the image.
   *
   * @param region the screen bounds to resend
   */
  public abstract void resend(Rectangle region);

  /**
   * Causes a re-send of the shared region of the image.  Only the host knows
   * how to gather the image.
   */
  public abstract void resend();

  /**
   * Implements for a subclass the ability to return the rectangles on the
   * desktop that are occupied by windows or other graphic areas.  The
   * default implementation returns an empty array.
   *
   * @return an array containing Rectangle objects representing the bounds
   *         of windows' or graphic areas on the desktop
   */
  public Rectangle[] getWindowRects()
  {
    // Returns a new empty array, never null.
    return new Rectangle[0];
  }

  /**
   * Implements for a subclass the ability to return a list of applications that
   * are available for sharing.  The default implementation returns an empty
   * array.
   *
   * @param prevlist a previous application list for the purpose of recovering
   *            and/or updating application names.
   * @param  exclude name of the app to be excluded (the client app).
   *
   * @return an array containing the data for each application.
   */
  @SuppressWarnings("unused")
  public ApplicationInformation[] getApplicationList(ApplicationInformation[] prevlist,
					String exclude)
  {
    // Returns a new empty array, never null.
    return new ApplicationInformation[0];
  }

  /**
   * Returns the rectangular display bounds of the target application. This
   * method returns a rectangle which bounds all topmost-level windows of the
   * specified application. The application info should have been obtained
   * from a previous call to
   * {@link #getApplicationList(ApplicationInformation[], String)}.
   * The default implementation returns an empty rectangle.
   * 
   * @param appInfo
   *          specifies which application for which the bounds of all top-level
   *          windows are to be computed
   * @return a rectangle that bounds all top-level windows for the described
   *         application or an empty rectangle if none of the application's
   *         windows can be found or the spec of the application info cannot
   *         be interpreted by this host.
   */
  @SuppressWarnings("unused")
  public Rectangle getAppDisplayBounds(Object[] appInfo)
  {
    // All fields are zero: an empty rectangle at 0,0.
    return new Rectangle();
  }

  /**
   * Determines a starting tile location based on the encoded sequence and
   * formats the tile type as a readable string.
   *
   * @param enc the encoding buffer with the first tile header located at the
   *            offset
   * @param off the offset of the first tile header to be encoded
   * @param len the number of bytes to use for the partial encoding (not used)
   * @return a string of the form "(row,col)=TILE_TYPE" describing the
   *         location and type of the first tile in the partial encoding
   */
  private String getPartialTileInfo(byte[] enc, int off, int len)
  {
    StringBuffer buf = new StringBuffer();
    // Up to three bytes from off are read regardless of len. An out-of-range index throws into the
    // caller's catch, which skips the tile listener for that call.
    byte hdr = enc[off++];
    // The low 4 bits hold the tile type. Bits 5 and 6 (mask 0x60) choose how the position is
    // coded.
    byte tileType = (byte) (hdr & 0x0F);
    int r = -1;
    int c = -1;
    switch (hdr & 0x60)
    {
      case 0x00:  // Absolute position
      {
        // In the absolute form the column byte comes before the row byte. Both are read unsigned,
        // 0 to 255.
        c = enc[off++] & 0xFF;
        r = enc[off++] & 0xFF;
        break;
      }
      case 0x20:  // Next tile in the same row
      {
        // The relative forms need a position from an earlier call. After a reset to -1 they print
        // "(?,?)" and leave the tracked position unchanged.
        if (prevCol >= 0)
        {
          r = prevRow;
          c = prevCol + 1;
        }
        break;
      }
      case 0x40:  // Previous tile in the same row
      {
        if (prevCol >= 0)
        {
          r = prevRow;
          c = prevCol - 1;
        }
        break;
      }
      case 0x60:  // Tile in the next row, same column
      {
        if (prevRow >= 0)
        {
          r = prevRow + 1;
          c = prevCol;
        }
        break;
      }
    }
    if (r >= 0)
    {
      // Only a resolved position is remembered, so each relative header is taken from the last
      // known tile. This runs only while TILE_INFO output is shown, so tracking is kept only
      // during that time.
      prevRow = r;
      prevCol = c;
      buf.append("(");
      buf.append(r);
      buf.append(",");
      buf.append(c);
      buf.append(")=");
    }
    else
    {
      buf.append("(?,?)=");
    }
    buf.append(AppShareTileDefn.typeName(tileType));
    return buf.toString();
  }
}
