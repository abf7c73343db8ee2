package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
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
 * Helpers for window, screen and font handling. Extended frame state methods are
 * reached through reflection.
 */
public class Compatibility
{
    public static final int FRAME_NORMAL_STATE = Frame.NORMAL;
    public static final int FRAME_ICONIFIED_STATE = Frame.ICONIFIED;

    /**
     * Set once in the static block below: taken from Frame's own constants when reflection finds
     * them, otherwise computed as the bits just above ICONIFIED.
     */
    public static final int FRAME_MAXIMIZED_HORIZ_STATE;
    public static final int FRAME_MAXIMIZED_VERT_STATE;
    public static final int FRAME_MAXIMIZED_BOTH_STATE;

    private static Method getExtendedFrameState;
    private static Method setExtendedFrameState;
    private static Method isEchoingData;

    /**
     * Resolves the extended-state methods and maximize constants by reflection. If any lookup in
     * the outer try fails, both extended-state methods are cleared, so getFrameState and
     * setFrameState fall back to getState and setState.
     */
    static
    {
        int maxHoriz;
        int maxVert;
        int maxBoth;

        try {
            getExtendedFrameState = Frame.class.getMethod("getExtendedState");
            setExtendedFrameState = Frame.class.getMethod("setExtendedState",
                                                          new Class[] {int.class});
            // A missing AttendeeService class or method only leaves isEchoingData null. It does
            // not disturb the Frame lookups around it.
            try {
                Class attendeeService = Class.forName("com.dormelio.compatibility.attendeeService.AttendeeService");
                isEchoingData = attendeeService.getMethod("isEchoingData");
            } catch (Throwable t) {
                isEchoingData = null;
            }
            Field fld = Frame.class.getField("MAXIMIZED_HORIZ");
            maxHoriz = fld.getInt(null);
            fld = Frame.class.getField("MAXIMIZED_VERT");
            maxVert = fld.getInt(null);
            fld = Frame.class.getField("MAXIMIZED_BOTH");
            maxBoth = fld.getInt(null);
        } catch (Throwable t) {
            getExtendedFrameState = null;
            setExtendedFrameState = null;
            // Fallback bits. With ICONIFIED = 1 this gives HORIZ = 2, VERT = 4 and BOTH = 6, so
            // BOTH is exactly the two maximize flags combined.
            maxHoriz = Frame.ICONIFIED << 1;
            maxVert = maxHoriz << 1;
            maxBoth = maxHoriz | maxVert;
        }

        FRAME_MAXIMIZED_HORIZ_STATE = maxHoriz;
        FRAME_MAXIMIZED_VERT_STATE = maxVert;
        FRAME_MAXIMIZED_BOTH_STATE = maxBoth;
    }

    /**
     * Boxed once, so setFrameState can pass the usual states to Method.invoke without allocating a
     * new Integer each time.
     */
    private static final Integer FRAME_NORMAL_STATE_VALUE = new Integer(FRAME_NORMAL_STATE);
    private static final Integer FRAME_ICONIFIED_STATE_VALUE = new Integer(FRAME_ICONIFIED_STATE);
    private static final Integer FRAME_MAXIMIZED_BOTH_STATE_VALUE = new Integer(FRAME_MAXIMIZED_BOTH_STATE);
    private static final Integer FRAME_MAXIMIZED_HORIZ_STATE_VALUE = new Integer(FRAME_MAXIMIZED_HORIZ_STATE);
    private static final Integer FRAME_MAXIMIZED_VERT_STATE_VALUE = new Integer(FRAME_MAXIMIZED_VERT_STATE);

    private Compatibility()
    {
    }


    /**
     * Returns an array of all {@link Frame Frames} and their owned windows created by the
     * application.
     *
     * @return the array of {@link Window Windows}, or <code>null</code> if there are none
     */
    public static Window[] getWindowList()
    {
        ArrayList windows = new ArrayList(64);
        Frame[] list = Frame.getFrames();

        if (list == null) return null;

        // Each frame is followed by the windows it owns. Only one level of ownership is followed,
        // and the contains() checks keep a window from being listed twice.
        for (int ix = 0; ix < list.length; ix++) {
            if (list[ix] != null && !windows.contains(list[ix])) {
                windows.add(list[ix]);

                Window[] subWindows = list[ix].getOwnedWindows();

                if (subWindows != null) {
                    for (int jx = 0; jx < subWindows.length; jx++) {
                        if (subWindows[jx] != null && !windows.contains(subWindows[jx])) {
                            windows.add(subWindows[jx]);
                        }
                    }
                }
            }
        }

        // Returns null rather than an empty array when nothing was found, so callers must check
        // for null.
        if (windows.size() < 1) return null;

        return (Window[])windows.toArray(new Window[windows.size()]);
    }


    /**
     * Gets the extended state of the <code>Frame</code>, or its ordinary state when the
     * extended state is not available.
     *
     * @return the frame state represented as a combination of bitmask flags
     */
    public static int getFrameState(Frame frm)
    {
        int result = FRAME_NORMAL_STATE;

        // Any failure, including a null frame, yields FRAME_NORMAL_STATE instead of an exception.
        try {
            if (getExtendedFrameState != null) {
                result = ((Number)getExtendedFrameState.invoke(frm, new Object[] { })).intValue();
            } else {
                result = frm.getState();
            }
        } catch (Exception ex) {
            result = FRAME_NORMAL_STATE;
        }

        return result;
    }


    /**
     * Sets the extended state of the <code>Frame</code>, or its ordinary state when the
     * extended state is not available.
     *
     * @param state the state of this frame
     */
    public static void setFrameState(Frame frm, int state)
    {
        // On OS 202 with a version matching "10.2.*", a request for the normal state only makes
        // the frame visible; no state is set.
        if (Platform.checkOSVersion(202, "10.2.*") &&
            state == FRAME_NORMAL_STATE) {

            if (isEchoingData()) frm.setVisible(true);
        } else {
            // Every branch below changes the frame only when isEchoingData() is true. Reflection
            // failures are swallowed, so the caller cannot tell whether the state changed.
            try {
                if (setExtendedFrameState != null) {
                    // Known states reuse the cached Integer values; any other bit combination is
                    // boxed fresh.
                    Integer stateParam;
                    if (state == FRAME_NORMAL_STATE) {
                        stateParam = FRAME_NORMAL_STATE_VALUE;
                    } else if (state == FRAME_ICONIFIED_STATE) {
                        stateParam = FRAME_ICONIFIED_STATE_VALUE;
                    } else if (state == FRAME_MAXIMIZED_HORIZ_STATE) {
                        stateParam = FRAME_MAXIMIZED_HORIZ_STATE_VALUE;
                    } else if (state == FRAME_MAXIMIZED_VERT_STATE) {
                        stateParam = FRAME_MAXIMIZED_VERT_STATE_VALUE;
                    } else if (state == FRAME_MAXIMIZED_BOTH_STATE) {
                        stateParam = FRAME_MAXIMIZED_BOTH_STATE_VALUE;
                    } else {
                        stateParam = new Integer(state);
                    }
                    if (isEchoingData()) {
                        setExtendedFrameState.invoke(frm, new Object[] {stateParam});
                    }
                } else {
                    if (isEchoingData()) frm.setState(state);
                }
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }


    /**
     * Reports false when the method could not be resolved or the call fails, which stops
     * setFrameState from changing anything.
     */
    private static boolean isEchoingData()
    {
        if (isEchoingData == null) return false;

        try {
            return ((Boolean)isEchoingData.invoke(null, new Object[] { })).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Snapshot of a window's visibility, bounds and frame state, taken at construction. run()
     * restores the bounds if the window was moved, then the frame state, in that order.
     */
    protected static class WindowState implements Runnable
    {
        Window win = null;
        boolean wasVisible = false;
        boolean isIconified = false;
        boolean isMoved = false;
        int origState = FRAME_NORMAL_STATE;
        Rectangle origBounds = null;

        WindowState(Window w)
        {
            win = w;
            wasVisible = w.isVisible();
            // Copied so that later changes to the window's bounds don't alter the snapshot.
            origBounds = new Rectangle(w.getBounds());

            if (w instanceof Frame) origState = getFrameState((Frame)w);
        }

        public void run()
        {
            if (win == null) return;

            if (isMoved && origBounds != null) {
                win.setBounds(origBounds);

                try {
                    Thread.sleep(150);  /* wait for everything to settle */
                } catch (InterruptedException ex) {
                    /* ignore */
                }
            }

            if (win instanceof Frame) {
                setFrameState((Frame)win, origState);
            }
        }


        public String toString()
        {
            // The label falls back from title, to component name, to "N/A" whenever the previous
            // one is null or empty.
            if (win == null) return super.toString() + ",win=null";

            StringBuffer result = new StringBuffer(256);

            result.append(super.toString());
            String title = null;

            if (win instanceof Frame) {
                title = ((Frame)win).getTitle();
            } else if (win instanceof Dialog) {
                title = ((Dialog)win).getTitle();
            }
            if (title == null || title.equals("")) title = win.getName();
            if (title == null || title.equals("")) title = "N/A";
            result.append(",win=[" +
                          "title=" + title +
                          ",bounds=" + win.getBounds() +
                          (win.isShowing() ? ",showing" : ",hidden") +
                          "]");

            if (isIconified) result.append(",iconified,state=" + origState);
            if (isMoved) result.append(",moved,orig=" + origBounds);

            return result.toString();
        }
    }


    /**
     * Hides a window by moving it just outside the desktop.
     *
     * @param w window to hide
     *
     * @return a <code>Runnable</code> to undo the hide, or <code>null</code> if hiding
     *     failed
     */
    public static Runnable hideWindow(Window w)
    {
        WindowState undo = new WindowState(w);

        try {
            // A frame whose state is neither normal nor iconified is first set back to normal and
            // its bounds are captured again. Undo then restores the normal-size bounds before
            // reapplying the original state.
            if (w instanceof Frame && undo.origState != FRAME_NORMAL_STATE &&
                ((undo.origState & FRAME_ICONIFIED_STATE) == 0)) {

                setFrameState((Frame)w, FRAME_NORMAL_STATE);

                try {
                    // Gives the state change 250 ms to reach the window before its bounds are
                    // read.
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    /* ignore */
                }

                undo.origBounds.setBounds(w.getBounds());
            }

            Rectangle dt = getDesktopBounds();
            // Puts the window's top-left corner one pixel beyond the desktop's bottom-right
            // corner. For a desktop at 0,0 of size 1920x1080, that is 1921,1081.
            int xPos = dt.x + dt.width + 1;
            int yPos = dt.y + dt.height + 1;

            if (Platform.getOS() == 202) {
                // On OS 202 the window is also shrunk to 1x1 before the move. run() later restores
                // the full original bounds, size included.
                w.setSize(1, 1);

                try {
                    Thread.sleep(150);  /* give it a chance */
                } catch (InterruptedException ex) {
                    /* ignore */
                }
            }
            if (Platform.getOS() == 212) {
                // On OS 212 the position is pulled back 3 pixels each way, giving 1918,1078 for
                // the desktop above.
                xPos -= 3;
                yPos -= 3;
            }

            // An exception anywhere above returns null, so no undo object is available in that
            // case.
            w.setLocation(xPos, yPos);
            undo.isMoved = true;
            return undo;
        } catch (Exception ex) {
            /* ignore */
        }

        return null;
    }

    /**
     * Write failures are swallowed; the caller is not told whether the properties reached the
     * stream.
     */
    public static void storeProperties(Properties props, OutputStream out, String header)
    {
        try {
            props.store(out, header);
        } catch (IOException ex) {
            /* ignore */
        }
    }


    /**
     * Returns a <code>Rectangle</code> object containing the bounding box of the given
     * string in the current {@link Font} and rendering context .
     *
     * @param fm the <code>FontMetrics</code>.
     * @param text the string to get bounds on.
     * @param g the rendering context.
     *
     * @return a <code>Rectangle</code> containing the bounds of the text.
     */
    public static Rectangle getStringBounds(FontMetrics fm, String text, Graphics g)
    {
        Rectangle2D rect = null;

        rect = fm.getStringBounds(text, g);

        // getBounds rounds outward to the smallest integer rectangle that encloses the float
        // bounds. For example, x 0.5 with width 10.2 becomes x 0 with width 11.
        return rect.getBounds();
    }


    /**
     * Gets a class-specific Resource bundle.
     *
     * @param pkg package name of the resource bundle
     * @param bndle name of the resource bundle within the package
     * @param cls class whose class loader is used to find the bundle
     *
     * @return the bundle, or <code>null</code> if it can't be loaded
     */
    public static ResourceBundle getResourceFor(String pkg, String bndle, Class cls)
    {
        ResourceBundle rsrc = null;
        // Classes from the bootstrap loader report a null loader, so the system loader is used for
        // them.
        ClassLoader loader = cls.getClassLoader();

        if (loader == null) loader = ClassLoader.getSystemClassLoader();

        try {
            // The bundle is looked up by its full name pkg.bndle in the default locale. A missing
            // bundle yields null rather than MissingResourceException.
            rsrc = ResourceBundle.getBundle(pkg + "." + bndle, Locale.getDefault(), loader);
        } catch (Exception ex) {
            /* ignore; resource probably not found */
        }

        return rsrc;
    }

    /**
     * Gets the bounds of the device containing a specified point, or of the device the
     * given component lies on.
     *
     * @return the device bounds
     */
    public static Rectangle getDeviceBounds(Point loc, Component c)
    {
        // A null loc throws NullPointerException before any lookup.
        return getDeviceBounds(loc.x, loc.y, c);
    }

    /**
     * Gets the bounds of the device containing a specified point, or of the device the
     * given component lies on.
     *
     * @return the device bounds
     */
    public static Rectangle getDeviceBounds(int x, int y, Component c)
    {
        return getDeviceBounds(x, y, c, null);
    }

    /**
     * Gets the bounds of the device containing a specified point, or of the device the
     * given component lies on. If <code>ins</code> is given, it receives the device's
     * insets.
     *
     * @return the device bounds
     */
    public static Rectangle getDeviceBounds(int x, int y, Component c, Insets ins)
    {
        Rectangle result = null;
        Insets devInsets = null;

        // Zeroing comes first so the caller sees zero insets whenever no device insets are found.
        if (ins != null) ins.top = ins.left = ins.bottom = ins.right = 0;       // Default: zero insets

        GraphicsConfiguration gconf = getDevice(x, y, c);

        if (gconf != null) {
            result = gconf.getBounds();

            if (ins != null) devInsets = Platform.getScreenInsets(gconf);
        }

        if (result == null) {
            result = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());   // Default: full screen

            if (ins != null) devInsets = getMainScreenInsets();     // Default: main screen insets
        }

        // Copied field by field because ins is an out-parameter owned by the caller.
        if (devInsets != null) {
            ins.top = devInsets.top; ins.left = devInsets.left;
            ins.bottom = devInsets.bottom; ins.right = devInsets.right;
        }

        return result;
    }


    /**
     * Gets the graphics configuration for a location. On platforms 1 and 2 the screen
     * containing the given coordinates is chosen; on other platforms the configuration of
     * the window holding the supplied component is used. If neither yields a result, the
     * default screen's configuration is returned.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param c the component whose window is used on other platforms
     *
     * @return the matching graphics configuration; never <code>null</code>
     */
    public static GraphicsConfiguration getDevice(int x, int y, Component c)
    {
        GraphicsConfiguration result = null;

        if (Platform.getPlatform() == 2 || Platform.getPlatform() == 1) {

            /*
             * Among the screens containing (x, y), prefer the main screen, then the
             * larger one, then the one whose origin is nearest to (0, 0).
             */
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
            GraphicsDevice[] screens = ge.getScreenDevices();

            Rectangle curBounds = null;
            int curSize = -1;
            int curDist = Integer.MAX_VALUE;

            for (int i = 0; i < screens.length; i++) {
                boolean isMain = screens[i] == mainScreen;
                GraphicsConfiguration config = screens[i].getDefaultConfiguration();
                Rectangle configBounds = config.getBounds();

                if (configBounds.contains(x, y)) {
                    int configSize = configBounds.width * configBounds.height;
                    // Squared distance of the screen origin from 0,0; for example, a screen at
                    // 1920,0 scores 3686400. It only breaks ties between screens of equal area.
                    int configDist = configBounds.x * configBounds.x
                                     + configBounds.y * configBounds.y;

                    if (result == null
                        || isMain
                        || configSize > curSize
                        || ((configSize == curSize)
                            && (configDist < curDist))) {

                        result = config;
                        curSize = configSize;
                        curDist = configDist;
                    }
                }
            }
        } else if (c != null) {
            Window win = null;

            if (c instanceof Window) {
                win = (Window)c;
            } else {
                // windowForComponent gives null for a component that is not inside a window, which
                // leads to the default-screen fallback.
                win = SwingUtilities.windowForComponent(c);
            }

            if (win != null) {
                result = win.getGraphicsConfiguration();
            }
        }

        // Reached when no screen contains the point, no component was given, or the window has no
        // configuration.
        if (result == null) {
            GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();

            result = genv.getDefaultScreenDevice().getDefaultConfiguration();
        }

        return result;
    }


    /**
     * Gets the bounds of the desktop. On platforms 1 and 2 this is the union of all screen
     * bounds; on other platforms it is the bounds of the primary screen.
     *
     * @return the desktop bounds
     */
    public static Rectangle getDesktopBounds()
    {
        return getDesktopBounds(null);
    }


    /**
     * Gets the bounds of the desktop. On platforms 1 and 2 this is the union of all screen
     * bounds; on other platforms it is the bounds of the primary screen.
     *
     * @param insets the <code>Insets</code> object for desktop's insets (in/out)
     *
     * @return the desktop bounds
     */
    public static Rectangle getDesktopBounds(Insets insets)
    {
        Rectangle bounds = new Rectangle();

        getScreenBounds(bounds, insets);
        return bounds;
    }


    /**
     * Gets an array of the bounds of individual devices in the local environment.
     *
     * @param allScreens the <code>Rectangle</code> object for outer bounds of all screens
     *        (in/out)
     *
     * @return array of device bounds with the primary device as the first element
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens)
    {
        return getScreenBounds(allScreens, null);
    }


    /**
     * Gets an array of the bounds of individual devices in the local environment.
     *
     * @param allScreens the <code>Rectangle</code> object for outer bounds of all screens
     *        (in/out)
     * @param insets the <code>Insets</code> object for desktop's insets (in/out)
     *
     * @return array of device bounds with the primary device as the first element
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens,
                                              Insets    insets)
    {
        Platform.checkJavaVersion("1.4+");

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        boolean mainFound = false;
        ArrayList screenBounds = new ArrayList();
        ArrayList screenInsets = null;
        Rectangle desktopBounds = null;

        // Per-screen insets are collected only when the caller asked for them. This list stays
        // parallel to screenBounds, index for index.
        if (insets != null) screenInsets = new ArrayList();

        // The default screen device goes first in the result; the other
        // screens follow in device order.

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
        GraphicsDevice[] screens = ge.getScreenDevices();

        for (int i = 0; i < screens.length; i++) {
            boolean isMain = screens[i] == mainScreen;

            if (UtilDebug.SCREENS.show()) {
                Debug.message(Compatibility.class, "getScreenBounds",
                              "Device: " + screens[i].getIDstring()
                              + (isMain ? " (Default) " : " ")
                              + screens[i].getClass().getName());
            }

            GraphicsConfiguration dftConfig = screens[i].getDefaultConfiguration();

            Rectangle configBounds = null;

            for (int retry = 0; retry < 3; retry++) {
                try {
                    configBounds = dftConfig.getBounds();
                } catch (Throwable t) {
                    if (UtilDebug.SCREENS.show()) {
                        Debug.message(Compatibility.class, "getScreenBounds",
                                      (retry == 0 ? "" : ("Retry #" + retry + " ")) +
                                      Debug.getStackTrace(t));
                    }

                    // If the main screen's bounds can't be read, the toolkit screen size placed at
                    // 0,0 stands in for them.
                    if (isMain && configBounds == null) {
                        Dimension dim = toolkit.getScreenSize();

                        if (dim != null) {
                            configBounds = new Rectangle(0, 0, dim.width, dim.height);
                        }
                    }
                }
            }

            Rectangle r = new Rectangle();
            // A screen whose bounds could not be read is left out of both the result and the
            // union.
            if (configBounds != null) {
                r.setBounds(configBounds);

                if (UtilDebug.SCREENS.show()) {
                    Debug.message(Compatibility.class, "getScreenBounds",
                                  "  Config: " + r.x + "," + r.y + " " +
                                  r.width + "x" + r.height +
                                  (dftConfig.getColorModel() != null ?
                                   " " + dftConfig.getColorModel().getPixelSize() +
                                   " bits/pixel " + dftConfig.getColorModel() : ""));
                }

                if (desktopBounds == null) {
                    desktopBounds = r;
                } else {
                    // The union keeps the outer rectangle of all screens. For example, 0,0
                    // 1920x1080 and 1920,0 1280x1024 give 0,0 3200x1080.
                    desktopBounds = desktopBounds.union(r);
                }

                Insets devInsets = null;
                if (screenInsets != null) {
                    devInsets = Platform.getScreenInsets(dftConfig);
                    // Missing insets count as zero, so the two lists keep the same length.
                    if (devInsets == null) devInsets = new Insets(0, 0, 0, 0);

                    if (UtilDebug.SCREENS.show()) {
                        Debug.message(Compatibility.class, "getScreenBounds",
                                      "  Insets:  " + devInsets);
                    }
                }

                // The main screen goes to index 0; mainFound keeps any later match from displacing
                // it.
                if (!mainFound && isMain) {
                    screenBounds.add(0, r);
                    if (screenInsets != null) screenInsets.add(0, devInsets);
                    mainFound = true;
                } else {
                    screenBounds.add(r);

                    if (screenInsets != null) screenInsets.add(devInsets);
                }
            }
        }

        // Desktop insets are measured from the outer bounds. Each edge moves inward only for
        // screens reporting a nonzero inset on that side, and the largest move wins. For example,
        // the union 0,0 3200x1080 with a screen at 0,0 having top inset 25 gives insets.top = 25.
        if (insets != null) {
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

            while (iBounds.hasNext() && iInsets.hasNext()) {
                Rectangle bounds = (Rectangle)iBounds.next();
                Insets ins = (Insets)iInsets.next();

                if (bounds != null && ins != null) {
                    int sTop = bounds.y + ins.top;
                    int sLeft = bounds.x + ins.left;
                    int sBottom = bounds.y + bounds.height - ins.bottom;
                    int sRight = bounds.x + bounds.width - ins.right;

                    if (ins.top > 0 && sTop > iTop) iTop = sTop;
                    if (ins.left > 0 && sLeft > iLeft) iLeft = sLeft;
                    if (ins.bottom > 0 && sBottom < iBottom) iBottom = sBottom;
                    if (ins.right > 0 && sRight < iRight) iRight = sRight;
                }
            }

            insets.top = iTop - top;
            insets.left = iLeft - left;
            insets.bottom = bottom - iBottom;
            insets.right = right - iRight;
        }

        // On these platforms the outer bounds shrink to the first screen only after the insets
        // were computed from the union of all screens.
        if (Platform.getPlatform() != 2 && Platform.getPlatform() != 1) {
            if (screenBounds.size() > 0) {
                desktopBounds = new Rectangle((Rectangle)screenBounds.get(0));
            } else {
                desktopBounds = new Rectangle(0, 0, 0, 0);
            }
        }

        if (UtilDebug.SCREENS.show()) {
            Debug.message(Compatibility.class, "getScreenBounds",
                          "Outer bounds: " + desktopBounds
                          + " Insets: " + insets);
        }

        // allScreens is updated in place, and the returned array lists the main screen first.
        if (allScreens != null) allScreens.setBounds(desktopBounds);
        return (Rectangle[])screenBounds.toArray(new Rectangle[screenBounds.size()]);
    }

    /**
     * Gets the insets of the default screen device as reported by the platform.
     */
    public static Insets getMainScreenInsets()
    {
        Insets result = null;

        GraphicsEnvironment genv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsConfiguration gc = genv.getDefaultScreenDevice().getDefaultConfiguration();

        // Returns whatever the platform reports, null included; getDeviceBounds treats null as
        // zero insets.
        result = Platform.getScreenInsets(gc);

        if (UtilDebug.SCREENS.show()) {
            Debug.message(Compatibility.class, "getMainScreenInsets",
                          "insets=" + result);
        }

        return result;
    }


    /**
     * Sleeps for the specified number of milliseconds using a {@link Robot}.
     *
     * @param ms of milliseconds to sleep
     *
     * @throws RuntimeException if the <code>Robot</code> can't be created
     */
    public static void delay(int ms)
    {
        Robot bot = null;

        try {
            // Creates a new Robot on every call. AWTException is rethrown unchecked, carrying only
            // its message.
            bot = new Robot();
        } catch (AWTException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        bot.delay(ms);
    }


    /**
     * Waits until all events currently on the event queue have been processed.
     *
     * @throws IllegalThreadStateException if called on the AWT event dispatching thread
     */
    public static void waitForIdle()
    {
        Robot bot = null;

        try {
            bot = new Robot();
        } catch (AWTException ex) {
            throw new RuntimeException(ex.getMessage());
        }

        bot.waitForIdle();
    }


    /**
     * Gets the set of unique font family names in the local environment.
     *
     * @return the set of font family names in the local environment
     */
    public static String[] getFontFamilyNames()
    {
        return getFontFamilyNames(new String[0]);
    }


    /**
     * Gets a set of unique font family names in the local environment not matching any
     * name in the given <code>ignoring</code> <code>String</code> array
     *
     * @param ignoring array of <code>String</code>s to ignore
     *
     * @return the array of unique font family names
     */
    public static String[] getFontFamilyNames(String[] ignoring)
    {
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

        /* Use a HashMap to collapse like font family names */
        HashMap map = new HashMap(fonts.length);

        loop0: for (int ix = 0; ix < fonts.length; ix++) {
            String family = fonts[ix].getFamily();
            String name = fonts[ix].getName();

            // Fonts whose names begin with "." are never listed.
            if (name.startsWith(".")) continue;

            /* Ignore specified fonts */
            for (int jx = 0; jx < ignoring.length; jx++) {
                // A font is skipped when its name or family equals an ignored entry regardless of
                // case, or when its name starts with the lower-cased entry plus "." (for example,
                // ignoring "Dialog" drops "dialog.bold").
                if (name.equalsIgnoreCase(ignoring[jx]) ||
                    family.equalsIgnoreCase(ignoring[jx]) ||
                    name.startsWith(ignoring[jx].toLowerCase() + ".")) continue loop0;
            }

            // Keyed by family, so the result holds the first font name seen for each family, in
            // unspecified HashMap order. A font is also dropped when its name matches an earlier
            // family.
            if (!(map.containsKey(family) || map.containsKey(name))) {
                map.put(family, name);
            }
        }

        String[] result = new String[map.size()];
        result = (String[])map.values().toArray(result);

        return result;
    }


    /**
     * Gets all font family names
     *
     * @return the font family names available in the local environment
     */
    public static String[] getAllFontNames()
    {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    public static String decodeURLPath(String path, String encoding) throws UnsupportedEncodingException
    {
        // Decodes %xx escapes and also turns '+' into a space. An unknown encoding name throws
        // UnsupportedEncodingException.
        return URLDecoder.decode(path, encoding);
    }
}
