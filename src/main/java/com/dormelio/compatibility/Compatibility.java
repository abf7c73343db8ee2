package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Various compatibility routines for different Java versions and platforms.
 */
public class Compatibility
{
    /** Bitmask value for normal window state */
    public static final int FRAME_NORMAL_STATE = Frame.NORMAL;
    /** Bitmask value for iconified window state */
    public static final int FRAME_ICONIFIED_STATE = Frame.ICONIFIED;
    /** Bitmask value for maximized window state */
    public static final int FRAME_MAXIMIZED_BOTH_STATE;
    /** Bitmask value for maximized window state */
    public static final int FRAME_MAXIMIZED_HORIZ_STATE;
    /** Bitmask value for maximized window state */
    public static final int FRAME_MAXIMIZED_VERT_STATE;

    /** Internal reflection method */
    private static Method getExtendedFrameState = null;
    /** Internal reflection method */
    private static Method setExtendedFrameState = null;

    /*
     * Using reflection, look up the extended frame state methods
     * and get the constant values for maximized states.
     * Set the corresponding final values that are used
     * as input to setFrameState.
     */
    static
    {
        int maxHoriz;
        int maxVert;
        int maxBoth;

        // Throwable is caught so that a method or field missing from the runtime also lands in the
        // fallback, not only checked exceptions.
        try
        {
            // Look up getExtendedState/setExtendedState
            getExtendedFrameState = Frame.class.getMethod("getExtendedState");
            setExtendedFrameState = Frame.class.getMethod("setExtendedState",
                    new Class[] {int.class});
            
            // Read the MAXIMIZED_* constants
			Field fld = null;
            fld = Frame.class.getField("MAXIMIZED_HORIZ");
			maxHoriz = fld.getInt(null);
            fld = Frame.class.getField("MAXIMIZED_VERT");
			maxVert = fld.getInt(null);
            fld = Frame.class.getField("MAXIMIZED_BOTH");
			maxBoth = fld.getInt(null);
        }
        catch (Throwable t)
        {
            // Both reflection methods are cleared together, so callers fall back to
            // getState/setState whenever either lookup or any constant read failed.
            getExtendedFrameState = null;
            setExtendedFrameState = null;
            // Fallback bitmask values: horizontal 2, vertical 2 << 1 = 4, and both 2 | 4 = 6.
            maxHoriz = 2;
            maxVert = (maxHoriz << 1);
            maxBoth = (maxHoriz | maxVert);
        }

        FRAME_MAXIMIZED_HORIZ_STATE = maxHoriz;
        FRAME_MAXIMIZED_VERT_STATE = maxVert;
        FRAME_MAXIMIZED_BOTH_STATE = maxBoth;
    }

    /** Integer values needed to be used as arguments for setFrameState */
    private static final Integer FRAME_NORMAL_STATE_VALUE = 
        new Integer(FRAME_NORMAL_STATE);
    private static final Integer FRAME_ICONIFIED_STATE_VALUE =
        new Integer(FRAME_ICONIFIED_STATE);
    private static final Integer FRAME_MAXIMIZED_BOTH_STATE_VALUE =
        new Integer(FRAME_MAXIMIZED_BOTH_STATE);
    private static final Integer FRAME_MAXIMIZED_HORIZ_STATE_VALUE =
        new Integer(FRAME_MAXIMIZED_HORIZ_STATE);
    private static final Integer FRAME_MAXIMIZED_VERT_STATE_VALUE =
        new Integer(FRAME_MAXIMIZED_VERT_STATE);

    /**
     * Private class constructor to prevent instantiation.
     */
    private Compatibility()
    {
        // static interface
    }

    /**
     * Calls the java.awt.Toolkit getBestCursorSize method.
     *
     * @param preferredWidth width in pixels of the desired cursor size
     * @param preferredHeight height in pixels of the desired cursor size
     * @return The closest supported custom cursor size to the
     * desired size, or a dimension with a width and height of 0 if
     * custom cursors are not supported by this Toolkit implementation
     * @see java.awt.Toolkit#getBestCursorSize
     */
    public static Dimension getBestCursorSize(int preferredWidth, int preferredHeight)
    {
        Toolkit tk = Toolkit.getDefaultToolkit();

        return tk.getBestCursorSize(preferredWidth, preferredHeight);
    }
	
	public static Cursor createCustomCursor(Image cursor, Point hotSpot, String name)
		throws IndexOutOfBoundsException
	{
		Toolkit tk = Toolkit.getDefaultToolkit();
		
		// Toolkit throws IndexOutOfBoundsException when the hot spot lies outside the cursor
		// image.
		return tk.createCustomCursor(cursor, hotSpot, name);	
	}

    /**
     * Get a list of application-owned windows: all frames and the
     * windows directly owned by them.
     *
     * @return
     *  an array of <code>Window</code>s that have been created, <code>null</code>
     *  will be returned when no frame list is available or no windows exist.
     */
    public static Window[] getWindowList()
    {
        // Frames and their directly owned windows only; windows owned by those windows are not
        // walked.
        ArrayList windows = new ArrayList(64);
        Frame[] list = Frame.getFrames();

        if (list == null)
        {
            return(null);
        }

        for (int ix = 0; ix < list.length; ix++)
        {
            // contains() keeps each window once even if the same object is reported twice. It is a
            // linear scan, so the cost grows with the square of the window count.
            if ((list[ix] != null) && (!windows.contains(list[ix])))
            {
                windows.add(list[ix]);

                Window[] subWindows = list[ix].getOwnedWindows();

                if (subWindows != null)
                {
                    for (int jx = 0; jx < subWindows.length; jx++)
                    {
                        if ((subWindows[jx] != null) &&
                            (!windows.contains(subWindows[jx])))
                        {
                            windows.add(subWindows[jx]);
                        }
                    }
                }
            }
        }

        // An empty result is reported as null, never as a zero-length array.
        if (windows.size() < 1)
        {
            return(null);
        }
        else
        {
            return((Window[]) windows.toArray(new Window[windows.size()]));
        }
    }

    /**
     * Returns an integer bitmask indicating the state of
     * the given Frame. Supported values include:
     *   NORMAL - normal state
     *   ICONIFIED - iconified state
     *   MAXIMIZED_HORIZONTAL - width is maximized but height is not
     *   MAXIMIZED_VERTICAL - height is maximized but width is not
     *   MAXIMIZED_BOTH - both width and height are maximized
     *
     * @return state bitmask.
     */
    public static int getFrameState(Frame frm)
    {
        int result = FRAME_NORMAL_STATE;

        try
        {
            if (getExtendedFrameState != null)
            {
                // With a null frame, invoke or getState throws and the catch below reports NORMAL.
                result = ((Number) getExtendedFrameState.invoke(frm)).intValue();
            }
            else
            {
                result = frm.getState();
            }
        }
        catch (Exception ex)
        {
            result = Frame.NORMAL;
        }

        return(result);
    }

    /**
     * Sets the state of the given <code>Frame</code>.  Supported values include:
     *
     * <table border="1" cellspacing="1" cellpadding="2" width="100%">
     *   <tr><td>Frame.NORMAL</td>    <td>normal state</td>               </tr>
     *   <tr><td>Frame.ICONIFIED</td> <td>iconified state</td>            </tr>
     *   <tr><td>Compatibility.FRAME_MAXIMIZED_HORIZ_STATE</td>
     *       <td>width is maximized but height is not</td>
     *   </tr>
     *   <tr><td>Compatibility.FRAME_MAXIMIZED_VERT_STATE</td>
     *       <td>height is maximized but width is not</td>
     *   </tr>
     *   <tr><td>Compatibility.FRAME_MAXIMIZED_BOTH_STATE</td>
     *       <td>both width and height are maximized</td>
     *   </tr>
     * </table>
     *
     * @param frm       the frame to set the state of
     * @param state     the new state as a bitmask of these flags
     */
    public static void setFrameState(Frame frm, int state)
    {
        // On Mac OS X 10.2, restoring to the normal state only makes
        // the window visible.
        if (Platform.checkOSVersion(202, "10.2.*") &&
            (state == Frame.NORMAL))
        {
            // Only NORMAL takes this path on that OS version; setState and setExtendedState are
            // not called, so an iconified or maximized frame keeps that state.
            frm.setVisible(true);
        }
        else
        {
            // Every failure, including a null frame, is swallowed below, so the caller gets no
            // sign of whether the state changed.
            try
            {
                // When the setExtendedState method is available
                if (setExtendedFrameState != null)
                {
                    // Well-known states reuse the boxed constants. Any other bitmask, such as
                    // ICONIFIED combined with a maximized bit, is boxed fresh.
                    Integer stateParam;

                    // map well-known values to constants
                    if (state == Frame.NORMAL)
                    {
                        stateParam = FRAME_NORMAL_STATE_VALUE;
                    }
                    else if (state == Frame.ICONIFIED)
                    {
                        stateParam = FRAME_ICONIFIED_STATE_VALUE;
                    }
                    else if (state == FRAME_MAXIMIZED_HORIZ_STATE)
                    {
                        stateParam = FRAME_MAXIMIZED_HORIZ_STATE_VALUE;
                    }
                    else if (state == FRAME_MAXIMIZED_VERT_STATE)
                    {
                        stateParam = FRAME_MAXIMIZED_VERT_STATE_VALUE;
                    }
                    else if (state == FRAME_MAXIMIZED_BOTH_STATE)
                    {
                        stateParam = FRAME_MAXIMIZED_BOTH_STATE_VALUE;
                    }
                    else
                    {
                        // map others to new integer
                        stateParam = new Integer(state);
                    }

                    setExtendedFrameState.invoke(frm, 
                      new Object[] { stateParam });
                }
                else
                {
                    frm.setState(state);
                }
            }
            catch (Exception ex)
            {
                // ignore failures to change the state
            }
        }
    }

    /**
     * Hide a window by moving it off-screen.  A frame that is in a
     * non-normal, non-iconified state (e.g. maximized) is first restored
     * to the normal state.
     *
     * <p>This method will return an object that can
     *  be run later to restore the window's original state.
     *
     * @param w the window to hide
     * @return an object used for undoing the method (restoring the window's previous state)
     *  and <code>null</code> if an error occurred while attempting to hide
     *  and the window wasn't moved.  Execute the runnable <code>run()</code> method
     *  to restore the window to the state it was in before the method was called. 
     */
    public static Runnable hideWindow(Window w)
    {
        // Created outside the try, so w must not be null. The snapshot is taken before any change
        // so that run() can undo what follows.
        WindowState undo = new WindowState(w);

        try
        {
            // if the frame is in a non-normal state and not iconified,
            // restore it to the normal state first
            if (((w instanceof Frame)) && (undo.origState != Frame.NORMAL) &&
                   ((undo.origState & Frame.ICONIFIED) == 0x00))
            {
                setFrameState((Frame) w, Frame.NORMAL);

                // give the window manager time to apply the state change
                // before reading the new bounds
                try
                {
                    Thread.sleep(250);
                }
                catch (InterruptedException ex)
                {
                    // ignore attempts to interrupt
                }

                // Records the restored normal-size bounds instead of the maximized ones, so the
                // undo first puts the frame back at its normal size and then run() reapplies the
                // maximized state.
                undo.origBounds.setBounds(w.getBounds());
            }

            Rectangle dt = getDesktopBounds();
            // One pixel past the desktop's bottom-right corner; for a desktop of (0,0,1920,1080)
            // the window goes to (1921,1081).
            int xPos = dt.x + dt.width + 1;
            int yPos = dt.y + dt.height + 1;

            // On Mac OS X 10.2, shrink the window before
            // moving it off-screen.
            if ((Platform.getOS() == Platform.OS_MAC_OS_X))
            {
                w.setSize(1, 1);

                // small delay after the size change
                try
                {
                    Thread.sleep(150);
                }
                catch (InterruptedException ex)
                {
                    // ignore attempts to interrupt
                }
            }

            // Different position required on this OS
            if ((Platform.getOS() == 211))
            {
                // On OS code 211 the position is pulled back 3 pixels on each axis, e.g. to
                // (1918,1078) for the desktop above.
                xPos -= 3;
                yPos -= 3;
            }

            w.setLocation(xPos, yPos);

            // Set only after the move, so run() restores bounds only when they were changed here.
            // Any exception on the way makes this method return null.
            undo.isMoved = true;

            return(undo);
        }
        catch (Exception ex)
        {
        }

        return(null);
    }

    /**
     * Store properties to a stream and ignore any <code>IOException</code> if it
     * is thrown.  In this case, if the properties cannot be stored this is not
     * a serious problem (and unlikely that it can be recovered from).
     *
     * @param props the properties
     * @param stream the stream to store
     * @param header a comment describing the properties
     */
    public static void storeProperties(Properties props, OutputStream stream,
        String header)
    {
        try
        {
            // The stream is neither closed here nor on failure; the caller owns it and must close
            // it.
            props.store(stream, header);
        }
        catch (IOException ex)
        {
            // not a fatal error
        }
    }

    /**
     * Returns the bounds of the specified string as a
     * <code>Rectangle</code> using the
     * specified <code>Graphics</code>.
     * @return Rectangle the bounding Rectangle
     * @see FontMetrics#getStringBounds
     */
    public static Rectangle getStringBounds(FontMetrics fm, String text,
        Graphics g)
    {
        Rectangle2D rect = fm.getStringBounds(text, g);

        // getBounds returns the smallest integer rectangle enclosing the float bounds, e.g. x 0.5
        // with width 10.2 becomes x 0 with width 11.
        return(rect.getBounds());
    }

    /**
     * Get a resource bundle using the class loader of <code>c</code>, or
     * the system class loader if it has none.
     *
     * @param packageName the package name
     * @param bundleName the bundle name within the package
     * @param c the class to use
     * @return the resource bundle or <code>null</code> on error
     */
    public static ResourceBundle getResourceFor(String packageName, 
        String bundleName, Class c)
    {
        ResourceBundle rsrc = null;
        // A null loader means c was loaded by the bootstrap loader. c itself must not be null,
        // since this line runs outside the try.
        ClassLoader loader = c.getClassLoader();

        // if the class loader is null use the system loader
        if (loader == null)
        {
            loader = ClassLoader.getSystemClassLoader();
        }

        try
        {
            // The base name joins package and bundle with a dot, e.g. "a.b" and "Res" give
            // "a.b.Res". A missing bundle is caught and yields null.
            rsrc =
                ResourceBundle.getBundle(packageName + "." + bundleName,
                    Locale.getDefault(), loader);
        }
        catch (Exception ex)
        {
            // failed to load
        }

        return(rsrc);
    }

    /**
     * Get a GraphicsConfiguration bounds at the given point.  Select the GraphicsConfiguration
     * that contains the point, or default to the current GraphicsConfiguration if
     * not known.
     *
     * @param loc the point that at least part of the desired component is located at
     * @param c the component used to lookup the associated {@link GraphicsConfiguration}
     * @return the size of the screen
     */
    public static Rectangle getDeviceBounds(Point loc, Component c)
    {
        return getDeviceBounds(loc.x, loc.y, c);
    }

    /**
     * Get a GraphicsConfiguration bounds at the given point.  Select the GraphicsConfiguration
     * that contains the point, or default to the current GraphicsConfiguration if
     * not known.  If no screen is found, the {@link java.awt.Toolkit} screen size is used.
     *
     * @param x x-coordinate of a point that at least part of the desired window is located at
     * @param y y-coordinate of a point that at least part of the desired window is located at
     * @param c the component used to lookup the associated {@link GraphicsConfiguration}
     * @return the size of the screen
     */
    public static Rectangle getDeviceBounds(int x, int y, Component c)
    {
        Rectangle result = null;

        // On platform codes 1 and 2 the component is ignored and the point chooses the screen. On
        // other platforms the point is ignored and the component's window, or the default screen,
        // chooses it.
        if ((Platform.getPlatform() == Platform.PLATFORM_MACINTOSH) ||
            (Platform.getPlatform() == Platform.PLATFORM_WINDOWS))
        {
            // choose the main screen if it contains the point, otherwise
            // the largest screen containing the point
            int resultArea = -1;
            // resultArea starts at -1, so the first containing screen always wins, even one of
            // zero area. resultDist2 only breaks ties between equal areas.
            int resultDist2 = Integer.MAX_VALUE;
            Rectangle[] screens = Compatibility.getScreenBounds(null);

            for (int ix = 0; ix < screens.length; ix++)
            {
                // When no screen contains the point, result stays null and the toolkit screen size
                // is used below.
                if ((screens[ix] != null) && (screens[ix].contains(x, y)))
                {
                    // quick shortcut if this is the
                    // same as the main screen, just
                    // go with it
                    if (ix == 0)
                    {
                        // Index 0 is the main screen, as ordered by getScreenBounds, so it takes
                        // priority over any larger screen.
                        result = screens[ix];

                        break;
                    }

                    int area = screens[ix].width * screens[ix].height;
                    // Squared distance of the screen's top-left corner from (0,0); for a screen at
                    // (-1280,0) this is 1638400.
                    int dist2 = (screens[ix].x * screens[ix].x) +
                        (screens[ix].y * screens[ix].y);

                    if (area > resultArea)
                    {
                        result = screens[ix];
                        resultArea = area;
                        resultDist2 = dist2;
                    }
                    else if ((area == resultArea) && (dist2 < resultDist2))
                    {
                        // if the same area, favor the screen
                        // that is located closest to the origin
                        result = screens[ix];
                        resultArea = area;
                        resultDist2 = dist2;
                    }
                }
            }
        }
        else
        {
            // under other platforms, use the screen of the component's
            // window, or the default screen
            Window win = SwingUtilities.windowForComponent(c);
            GraphicsConfiguration gconf = null;

            if (win != null)
            {
                gconf = win.getGraphicsConfiguration();
            }

            if (gconf == null)
            {
                GraphicsEnvironment genv =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

                gconf = genv.getDefaultScreenDevice().getDefaultConfiguration();
            }

            if (gconf != null)
            {
                result = gconf.getBounds();
            }
        }

        // default to toolkit screen size
        if (result == null)
        {
            // Last resort, placed at the origin with the toolkit's screen size.
            result = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        }

        return(result);
    }

    /**
     * Get the desktop's outside bounds (may include multiple screens).  Under
     * some platforms, the (0,0) point may be a secondary screen, and some
     * screens may be located to the left or above that point.
     *
     * @return the desktop's bounds
     */
    public static Rectangle getDesktopBounds()
    {
        return getDesktopBounds(null);
    }

    /**
     * Get a desktop bounds that may be used to ensure windows are within
     * the desktop.  Optionally if the insets parameter is non-<code>null</code>,
     * this will archive the largest common reserved area of all the screens.
     * The reserved area is intended to be a domain-specific safe area to work
     * in, e.g. not the entire screen, but somewhere that will be visible and
     * available for use.  If there are multiple screen, the same reserved area
     * will be used on all screens.
     *
     * <p>For instance if the screen height is 600 pixels, but there is a
     * dock on the bottom of the screen and it takes up 40 pixels, the
     * bottom inset value would set to a 40 (non-negative) value.
     *
     * <p>On platforms other than X11 and Mac OS X, only the main screen is used.
     *
     * @param insets a non-<code>null</code> value to be set to an {@link Insets}
     *  value isntance value that will contain the suggested reserved area, and will
     *  be all 0's, in the value is unknown
     * @return a <code>Rectangle</code> containing the desktop bounds
     */
    public static Rectangle getDesktopBounds(Insets insets)
    {
        Rectangle bounds = new Rectangle();

        getScreenBounds(bounds, insets);

        return(bounds);
    }

    /**
     * Returns bounds of each screen available on the platform.
     *
     * @param allScreens output bounds, set to bounds of all screens combined
     * @return the bounds of each screen, with the main system screen as index 0
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens)
    {
        return(getScreenBounds(allScreens, null));
    }

    /**
     * Returns bounds of each screen available on the platform, and
     * optionally the insets for each screen.
     *
     * @param allScreens optional output bounds, set to bounds of all screens combined
     * @param insets optional array of insets for each screen, a <code>null<code> value
     *  means that this information will not be reported
     * @return the bounds of each screen, with the main system screen as index 0
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens, Insets insets)
    {
        // Per-screen insets are only queried on Java 1.4 or later. Older runtimes get insets for
        // the main screen alone and zero insets for every other screen.
        boolean canGetInsets = Platform.checkJavaVersion("1.4+");
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        boolean mainFound = false;
        ArrayList screenBounds = new ArrayList();
        ArrayList screenInsets = null;
        Rectangle desktopBounds = null;

        if (insets != null)
        {
            screenInsets = new ArrayList();
        }

        GraphicsEnvironment ge = 
          GraphicsEnvironment.getLocalGraphicsEnvironment();

        GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
        GraphicsDevice[] screens = ge.getScreenDevices();

        for (int i = 0; i < screens.length; i++)
        {
            boolean isMain = (screens[i] == mainScreen);

            if (UtilDebug.SCREENS.show())
            {
                Debug.message(Compatibility.class, "getScreenBounds",
                    "Device: " + screens[i].getIDstring() +
                    (isMain ? " (Default) " : " ") + 
                    screens[i].getClass().getName());
            }

            GraphicsConfiguration dftConfig =
                screens[i].getDefaultConfiguration();

            Rectangle configBounds = null;

            // reading the configuration bounds may fail, so it is retried
            for (int retry = 0; retry < 3; retry++)
            {
                try
                {
                    configBounds = dftConfig.getBounds();
                }
                catch (Throwable t)
                {
                    if (UtilDebug.SCREENS.show())
                    {
                        Debug.message(Compatibility.class, "getScreenBounds",
                            ((retry == 0) ? "" : ("Retry #" + retry + " ")) +
                            Debug.getStackTrace(t));
                    }

                    // Only the main screen gets a toolkit-size fallback placed at (0,0).
                    if (isMain && (configBounds == null))
                    {
                        // fall back to the toolkit screen size for the main screen
                        Dimension dim = toolkit.getScreenSize();

                        if (dim != null)
                        {
                            configBounds = new Rectangle(0, 0, dim.width, dim.height);
                        }
                    }
                }
            }

            Rectangle r = new Rectangle();

            if (configBounds != null)
            {
                r.setBounds(configBounds);

                if (UtilDebug.SCREENS.show())
                {
                    Debug.message(Compatibility.class, "getScreenBounds",
                        "  Config: " + r.x + "," +
                        r.y + " " + r.width + "x" + r.height +
                        ((dftConfig.getColorModel() != null) 
                            ? (" " + dftConfig.getColorModel().getPixelSize() +
                            " bits/pixel " + dftConfig.getColorModel()) 
                            : ""));
                }

                if (desktopBounds == null)
                {
                    desktopBounds = r;
                }
                else
                {
                    // The union of all readable screens, which may start at negative coordinates
                    // when a screen lies left of or above the main one.
                    desktopBounds = desktopBounds.union(r);
                }

                if (screenInsets != null)
                {
                    Insets devInsets = null;

                    if (canGetInsets)
                    {
                        devInsets = Platform.getScreenInsets(dftConfig);
                    }
                    else if (isMain)
                    {
                        // assume the query insets is for
                        // the main device
                        devInsets = getMainScreenInsets();
                    }

                    if (devInsets == null)
                    {
                        devInsets = new Insets(0, 0, 0, 0);
                    }

                    if (UtilDebug.SCREENS.show())
                    {
                        Debug.message(Compatibility.class, "getScreenBounds",
                            "  Insets:  " + devInsets);
                    }

                    // The main screen is inserted at index 0, which getDeviceBounds relies on. Its
                    // insets go to the same position, so both lists stay index-aligned for the
                    // loop that computes the common insets.
                    if (!mainFound && isMain)
                    {
                        screenBounds.add(0, r);
                        screenInsets.add(0, devInsets);
                        mainFound = true;
                    }
                    else
                    {
                        screenBounds.add(r);
                        screenInsets.add(devInsets);
                    }
                }
                else
                {
                    if (!mainFound && isMain)
                    {
                        screenBounds.add(0, r);
                        mainFound = true;
                    }
                    else
                    {
                        screenBounds.add(r);
                    }
                }
            }
        }

        // optionally compute largest common insets
        if (insets != null)
        {
            // Worked example: screens (0,0,1920,1080) with top inset 22 and (1920,0,1280,1024)
            // with bottom inset 40 give a desktop of (0,0,3200,1080). The top edge moves to 22 and
            // the bottom edge to 1024 - 40 = 984, so the result is top 22 and bottom 1080 - 984 =
            // 96, both measured from the outer desktop edges.
            int top = desktopBounds.y;
            int left = desktopBounds.x;
            int bottom = desktopBounds.y + desktopBounds.height;
            int right = desktopBounds.x + desktopBounds.width;
            int iTop = top;
            int iLeft = left;
            int iBottom = bottom;
            int iRight = right;
            Iterator iBounds = screenBounds.iterator();
            Iterator iInsets = screenInsets.iterator();

            while (iBounds.hasNext() && iInsets.hasNext())
            {
                Rectangle bounds = (Rectangle) iBounds.next();
                Insets ins = (Insets) iInsets.next();

                if ((bounds != null) && (ins != null))
                {
                    int sTop = bounds.y + ins.top;
                    int sLeft = bounds.x + ins.left;
                    int sBottom = (bounds.y + bounds.height) - ins.bottom;
                    int sRight = (bounds.x + bounds.width) - ins.right;

                    // Only sides with a positive inset narrow the common area. Each side keeps the
                    // most restrictive edge seen on any screen, so one screen's reserved strip
                    // applies to the whole desktop.
                    if ((ins.top > 0) && (sTop > iTop))
                    {
                        iTop = sTop;
                    }

                    if ((ins.left > 0) && (sLeft > iLeft))
                    {
                        iLeft = sLeft;
                    }

                    if ((ins.bottom > 0) && (sBottom < iBottom))
                    {
                        iBottom = sBottom;
                    }

                    if ((ins.right > 0) && (sRight < iRight))
                    {
                        iRight = sRight;
                    }
                }
            }

            insets.top = iTop - top;
            insets.left = iLeft - left;
            insets.bottom = bottom - iBottom;
            insets.right = right - iRight;
        }

        // This runs after the insets above, so on these platforms the insets stay relative to the
        // union of all screens while the returned bounds shrink to the main screen alone.
        if ((Platform.getPlatform() != Platform.PLATFORM_MACINTOSH) &&
            (Platform.getPlatform() != Platform.PLATFORM_WINDOWS))
        {
            // on other platforms, use just the main screen
            if (screenBounds.size() > 0)
            {
                desktopBounds = new Rectangle((Rectangle) screenBounds.get(0));
            }
            else
            {
                // A zero rectangle when no screen bounds could be read.
                desktopBounds = new Rectangle(0, 0, 0, 0);
            }
        }

        if (UtilDebug.SCREENS.show())
        {
            Debug.message(Compatibility.class, "getScreenBounds",
                "Outer bounds: " + desktopBounds + " Insets: " + insets);
        }

        if (allScreens != null)
        {
            allScreens.setBounds(desktopBounds);
        }

        return((Rectangle[]) screenBounds.toArray(
            new Rectangle[screenBounds.size()]));
    }

    /**
     * Get the main screen insets, i.e. the area of the main screen
     * reserved by the platform.
     *
     * @return the taskbar or reserved area
     */
    public static Insets getMainScreenInsets()
    {
        Insets result = null;

        // Before Java 1.4 the insets are fixed: 22 pixels at the top on platform code 2, and zero
        // on every side elsewhere.
        if (Platform.checkJavaVersion("1.4+"))
        {
            // get from the platform screen insets of the default screen
            GraphicsEnvironment genv =
                GraphicsEnvironment.getLocalGraphicsEnvironment();

            GraphicsConfiguration gc =
                genv.getDefaultScreenDevice().getDefaultConfiguration();

            result = Platform.getScreenInsets(gc);
        }
        else
        {
            // handle known platform values
            if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH)
            {
                // reserve the top of the screen for the menu bar
                result = new Insets(22, 0, 0, 0);
            }
            else
            {
                // default to full screen
                result = new Insets(0, 0, 0, 0);
            }
        }

        if (UtilDebug.SCREENS.show())
        {
            Debug.message(Compatibility.class, "getMainScreenInsets",
                "insets=" + result);
        }

        return(result);
    }

    /**
     * Delay the specified number of milliseconds using a <code>Robot</code>.
     *
     * @param ms the milliseconds to delay
     * @throws RuntimeException if a <code>Robot</code> cannot be created
     */
    public static void delay(int ms)
    {
        Robot bot = null;

        try
        {
            bot = new Robot();
        }
        catch (AWTException ex)
        {
            // Only the message is kept; the AWTException is not attached as the cause. A
            // HeadlessException from the Robot constructor is unchecked and passes straight
            // through.
            throw new RuntimeException(ex.getMessage());
        }

        bot.delay(ms);
    }

    /**
     * Wait for events to finish being processed.  This method will
     * only be aware of automated events (normally <code>Robot</code>
     * performed events).
     *
     * @throws RuntimeException if a <code>Robot</code> cannot be created
     */
    public static void waitForIdle()
    {
        Robot bot = null;

        try
        {
            bot = new Robot();
        }
        catch (AWTException ex)
        {
            // Same wrapping as in delay: the message is kept and the cause is dropped.
            throw new RuntimeException(ex.getMessage());
        }

        bot.waitForIdle();
    }

    /**
     * Gets a list of font names, one per font family, from all installed fonts.
     * Fonts whose names start with a dot are skipped.
     *
     * @return a list of font names, one for each font family
     */
    public static String[] getFontFamilyNames()
    {
        return(getFontFamilyNames(new String[0]));
    }
    
    /**
     * Gets a list of font names, one per font family, from all installed fonts.
     * Fonts whose names start with a dot are skipped.
     *
     * @param ignoring list of names to ignore; a font is skipped when its name
     *  or family equals one of these (ignoring case), or its name starts with
     *  the lower-case entry followed by a dot
     * @return a list of font names, one for each font family
     */
    public static String[] getFontFamilyNames(String[] ignoring)
    {
        // get a list of all the installed fonts
        Font[] fonts =
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

        // maps each family to the first font name found for it
        HashMap map = new HashMap(fonts.length);

        fontLoop: for (int ix = 0; ix < fonts.length; ix++)
        {
            String family = fonts[ix].getFamily();
            String name = fonts[ix].getName();

            // ignore fonts whose names start with a dot
            if (!name.startsWith("."))
            {
                // if the font is ignored, simply skip it
                for (int jx = 0; jx < ignoring.length; jx++)
                {
                    // Name and family compare without case, but the prefix check is case-sensitive
                    // on the font name: an entry "Foo" skips "foo.bold" but not "Foo.bold".
                    if (name.equalsIgnoreCase(ignoring[jx]) ||
                            family.equalsIgnoreCase(ignoring[jx]) ||
                            name.startsWith(ignoring[jx].toLowerCase() +
                            "."))
                    {
                        continue fontLoop;
                    }
                }

                // Keyed by family, so only the first font seen per family is kept. A font whose
                // name already appears as a family key is also skipped. The result follows HashMap
                // order and is not sorted.
                if (!map.containsKey(family) && !map.containsKey(name))
                {
                    map.put(family, name);
                }            
            }
        }

        String[] result = new String[map.size()];

        result = (String[]) map.values().toArray(result);

        return(result);
    }

    /**
     * Get a list of all available font family names.
     *
     * @return an array of all available font family names
     * @see GraphicsEnvironment#getAvailableFontFamilyNames()
     */
    public static String[] getAllFontNames()
    {
        return(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    }

    /**
     * Decode a URL encoded path, such as "%20" entries back to spaces and other characters.
     *
     * @param path the character string that is to be decoded
     * @param enc the name of a supported character encoding, such as "UTF-8"
     * @return the newly decoded string
     * @throws UnsupportedEncodingException If the named encoding is not supported
     * @see URLDecoder#decode(String, String)
     */
    public static String decodeURLPath(String path, String enc)
    throws UnsupportedEncodingException
    {
        // URLDecoder also turns '+' into a space, so a literal plus sign in the path has to arrive
        // encoded as %2B.
        return(URLDecoder.decode(path, enc));
    }
    
    /**
     * This class allows a window to be temporarily hidden and later
     * restored to its previous state.
     */
    protected static class WindowState implements Runnable
    {
        /** The window that we are restoring the state of */
        Window win = null;

        /** Whether the window was visible when this state was created */
        boolean wasVisible = false;

        /** Whether the window has been iconified */
        boolean isIconified = false;

        /** Whether the window's bounds has been moved */
        boolean isMoved = false;

        /** original frame state, maybe iconified, maximized, and similar */
        int origState = Frame.NORMAL;

        /** This window's original bounds */
        Rectangle origBounds = null;
        
        /**
         * Create a new window state
         *
         * @param w the window to track the state of
         */
        WindowState(Window w)
        {
            win = w;
            wasVisible = w.isVisible();

            // do not take reference of bounds, we need to keep
            // this rectangle separated from the window
            origBounds = new Rectangle(w.getBounds());

            // only frames have a state
            if ((w instanceof Frame))
            {
                // Only frames carry a state. Other windows keep NORMAL, which run() never applies
                // to them.
                origState = Compatibility.getFrameState((Frame) w);
            }
        }

        /**
         * Restore the state of the given window
         */
        public void run()
        {
            // cannot restore a null window
            if (win == null)
            {
                return;
            }

            // restore any changes to window bounds
            if (isMoved && (origBounds != null))
            {
                // Bounds go back first, so a frame that is re-maximized below starts from its
                // normal-size bounds.
                win.setBounds(origBounds);

                // give the window manager time to apply the bounds
                try
                {
                    Thread.sleep(150);
                }
                catch (InterruptedException ex)
                {
                    // ignore attempts to interrupt
                }
            }
            
            if (win instanceof Frame)
            {
            	// Frames are shown again before their state is reapplied. Other windows only get
            	// their bounds back.
            	win.show();
            	
                // origState was read when this object was created, so a maximized frame is
                // maximized again and an iconified one is iconified again.
                Compatibility.setFrameState((Frame) win, origState);
                
                // give the state change time to complete
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException iex)
				{
				}
            }
        }

        /**
         * Describe the tracked window and its saved state.
         *
         * @return a description of this window state.
         */
        public String toString()
        {
            if (win == null)
            {
                return(super.toString() + ",win=null");
            }

            StringBuffer result = new StringBuffer(256);

            result.append(super.toString());

            String title = null;

            if (win instanceof Frame)
            {
                title = ((Frame) win).getTitle();
            }
            else if (win instanceof Dialog)
            {
                title = ((Dialog) win).getTitle();
            }

            // The title falls back to the component name, and then to "N/A" when both are null or
            // empty.
            if ((title == null) || title.equals(""))
            {
                title = win.getName();
            }

            if ((title == null) || title.equals(""))
            {
                title = "N/A";
            }

            result.append(",win=[title=" + title + ",bounds=" +
                win.getBounds() + (win.isShowing() ? ",showing" : ",hidden") +
                "]");

            if (isIconified)
            {
                result.append(",iconified,state=" + origState);
            }

            if (isMoved)
            {
                result.append(",moved,orig=" + origBounds);
            }

            return(result.toString());
        }
    }
}
