package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.AWTException;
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
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class encapsulates the platform-specific behaviors of several AWT/Swing
 * components.
 * 
 */
public class Compatibility {
    /**
     * Method to get a Frame's extended state in Java 1.3 style (returns int).
     */
    private static Method getExtendedFrameState;

    /**
     * Method to set a Frame's extended state in Java 1.3 style (takes int).
     */
    private static Method setExtendedFrameState;

    /** Convenience reference so we can initialize static methods and objects */
    static Class compatibilityClass, frameClass;

    static {
        /*
         * Class.getMethod(...) throws if a reflected method (e.g. setExtendedState(int)) is not found. In that case,
         * we fall back to the plain Frame state methods, and we do NOT throw an exception.
         */
        try {
            // frameClass is filled in on first use by the conditional, so the second lookup reuses
            // the class found by the first. classForName throws NoClassDefFoundError and getMethod
            // throws NoSuchMethodException; both are caught below.
            getExtendedFrameState = ((frameClass == null) ? frameClass = classForName("java.awt.Frame") : frameClass)
                    .getMethod("getExtendedState");
            setExtendedFrameState = ((frameClass == null) ? frameClass = classForName("java.awt.Frame") : frameClass)
                    .getMethod("setExtendedState", int.class);
        } catch (Throwable t) {
            // Both are cleared together, so getFrameState and setFrameState either both use
            // reflection or both fall back to getState and setState.
            getExtendedFrameState = null;
            setExtendedFrameState = null;
        }
    }

    /**
     * Singleton instance -- never instantiated.
     */
    private Compatibility() {
    }

    /**
     * Determine the best size for a Cursor that the system allows the user to
     * define. This is commonly 16x16 or 32x32.
     * 
     * @param preferredWidth
     *            the desired cursor width; negative values indicate no
     *            preference
     * @param preferredHeight
     *            the desired cursor height; negative values indicate no
     *            preference
     */
    public static Dimension getBestCursorSize(int preferredWidth,
            int preferredHeight) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        return tk.getBestCursorSize(preferredWidth, preferredHeight);
    }

    /**
     * Create a custom Cursor object. Not all platforms allow all "cursors" to
     * any arbitrary icon. If the optional name is supplied for isntances where
     * the platform does not allow the provided image, an arbitrary cursor will
     * be used and its name will be this parameter. This is useful if, say, your
     * application needs to switch between your "hand" and "arrow" cursors, but
     * the platform only allows changing the cursor to the one main "red arrow"
     * cursor.
     * 
     * @param cursor
     *            the image to set the cursor to
     * @param hotSpot
     *            the location inside the image for the cursor's hot spot
     * @param name
     *            an optional name for the custom cursor
     * @throws IndexOutOfBoundsException
     *             if the hotSpot values are outside the bounds of the cursor
     */
    public static Cursor createCustomCursor(Image cursor, Point hotSpot,
            String name) throws IndexOutOfBoundsException {
        Toolkit tk = Toolkit.getDefaultToolkit();
        return tk.createCustomCursor(cursor, hotSpot, name);
    }

    /**
     * We use only the Frame.getFrames() API call, which returns a list of all
     * Frame instances in the application. We then query every frame for all of
     * its owned Windows. Once a final list of all frames and owned windows is
     * compiled, we return it.
     * 
     * @return an array of Window objects containing every Frame and its owned
     *         Windows, or null if there are none.
     */
    public static Window[] getWindowList() {
        /*
         * Create an ArrayList to hold Window objects; its initial size is
         * large (arbitrary at 64) to reduce the likelihood of growing the list
         * many times as windows are found.
         */
        ArrayList windows = new ArrayList(64);

        /* Add all the Frames */
        Frame[] list = Frame.getFrames();
        if (list == null) {
            return null;
        }

        for (int ix = 0; ix < list.length; ix++) {
            // A frame or window already in the list is skipped, so each appears once. Only windows
            // owned directly by a frame are collected; windows owned by those windows are not
            // visited.
            if (list[ix] != null && !windows.contains(list[ix])) {
                windows.add(list[ix]);

                /* Now get each Frame's owned Window list */
                Window[] subWindows = list[ix].getOwnedWindows();
                if (subWindows != null) {
                    for (int jx = 0; jx < subWindows.length; jx++) {
                        if (subWindows[jx] != null
                                && !windows.contains(subWindows[jx])) {
                            windows.add(subWindows[jx]);
                        }
                    }
                }
            }
        }

        // An empty result is reported as null, not as a zero-length array, so callers must check
        // for null.
        if (windows.size() < 1) {
            return null;
        }

        return (Window[]) windows.toArray(new Window[windows.size()]);
    }

    /**
     * Method to return a Frame's extended state in Java 1.3 and greater style.
     * If unable to use getExtendedFrameState method, just returns frm.getState().
     *
     * <p>Constants: <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.ICONIFIED - frame minimized to desktop <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.MAXIMIZED_BOTH - frame maximized vertically and horizontally <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.MAXIMIZED_HORIZ - frame maximized horizontally only <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.MAXIMIZED_VERT - frame maximized vertically only <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.NORMAL - frame is normal
     * 
     * @param frm the Frame to query
     * @return the Frame's state as an int
     */
    public static int getFrameState(Frame frm) {
        int result = Frame.NORMAL;

        try {
            if (getExtendedFrameState != null) {
                // invoke returns the int boxed, hence the cast through Number.
                result = ((Number) getExtendedFrameState.invoke(frm))
                        .intValue();
            } else {
                result = frm.getState();
            }
        } catch (Exception ex) {
            // Any failure, including a null frame, reports NORMAL, so callers cannot tell a
            // failure from a normal frame.
            result = Frame.NORMAL;
        }
        return result;
    }

    /**
     * Method to set a Frame's extended state in Java 1.3 and greater style.
     * If unable to use setExtendedFrameState method, just use frm.setState(state).
     *
     * <p>Constants: <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.ICONIFIED - frame minimized to desktop <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.MAXIMIZED_BOTH - frame maximized vertically and horizontally <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.MAXIMIZED_HORIZ - frame maximized horizontally only <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.MAXIMIZED_VERT - frame maximized vertically only <br>
     * &nbsp;&nbsp;&nbsp;&nbsp; Frame.NORMAL - frame is normal
     * 
     * @param frm   the Frame to set <br>
     * @param state the new frame state
     */
    public static void setFrameState(Frame frm, int state) {
        try {
            if (setExtendedFrameState != null) {
                // invoke takes object arguments, so the int is boxed. Exceptions are swallowed,
                // leaving the frame in whatever state it had.
                setExtendedFrameState.invoke(frm, new Integer(state));
            } else {
                frm.setState(state);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hide a window by shrinking it (on some platforms) and moving it to the
     * bottom-right corner of the desktop.
     * 
     * @param w window to hide
     * @return a WindowState token whose run() restores the window later, or null on failure
     */
    public static Runnable hideWindow(Window w) {
        WindowState undo = new WindowState(w);

        try {
            // Only a maximized frame (state neither NORMAL nor iconified) is first returned to
            // NORMAL. Its bounds are then read again, so run() later puts back the normal-size
            // bounds and reapplies the maximized state, rather than restoring the maximized
            // rectangle as plain bounds.
            if ((w instanceof Frame) && (undo.origState != Frame.NORMAL)
                    && ((undo.origState & Frame.ICONIFIED) == 0)) {
                setFrameState((Frame) w, Frame.NORMAL);
                try {
                    // The pause gives the window system time to apply the state change before the
                    // bounds are re-read. 250 ms is a fixed wait, not a guarantee that the change
                    // has finished.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    /* ignore */
                }
                undo.origBounds = new Rectangle(w.getBounds());
            }

            // When Platform.getOS() returns 202, the window is also shrunk to 1x1 before being
            // moved, with a 150 ms pause for the resize to take effect.
            if (Platform.getOS() == 202) {
                w.setSize(1, 1);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    /* ignore */
                }
            }

            Rectangle dt = getDesktopBounds();
            // The window's top-left corner goes to the last pixel of the desktop, so only one
            // pixel of it stays on screen. A desktop at 0,0 of 1920x1080 gives location 1919,1079.
            int xPos = dt.x + dt.width - 1;
            int yPos = dt.y + dt.height - 1;

            /* On this platform, pull the window a further 64 pixels in from the corner. */
            if (Platform.getOS() == 210) {
                // On the same 1920x1080 desktop this gives 1855,1015.
                xPos -= 64;
                yPos -= 64;
            }

            w.setLocation(xPos, yPos);
            // Set only after setLocation returned, so run() restores origBounds only when the move
            // happened.
            undo.isMoved = true;
            return undo;
        } catch (Exception e) {
            // ignore
        }

        // Any exception ends here with null, even if the frame state or size was already changed,
        // so no token exists to undo those earlier steps.
        return null;
    }

    /**
     * A safe wrapper around store() that ignores I/O errors. The stream is not closed.
     * 
     * @param props the Properties to store
     * @param stream the OutputStream to write to
     * @param header a Properties header string. Use null for no header.
     */
    public static void storeProperties(Properties props, OutputStream stream,
            String header) {
        try {
            props.store(stream, header);
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Obtains the rectangle required to surround the specified String when it
     * is rendered with the specified FontMetrics in the given Graphics context.
     * This is the integer bounding box of what FontMetrics.getStringBounds()
     * returns.
     * 
     * @param fm
     *            the FontMetrics
     * @param str
     *            the String whose bounds are to be calculated
     * @param ctx
     *            The Graphics context
     * @return A Rectangle containing the bounding box of the specified String
     */
    public static Rectangle getStringBounds(FontMetrics fm, String str,
            Graphics ctx) {
        Rectangle2D rect = fm.getStringBounds(str, ctx);
        return rect.getBounds();
    }

    /**
     * Loads the "Strings" resource bundle of a package using the ClassLoader of
     * the given class, or the system ClassLoader if the class has none.
     * 
     * @param pkg the pkg (package path string) for the .properties file
     * @param cls the resource Class from which we get the relevant ClassLoader
     * @return An instantiated Resource Bundle for the specified package name, or null if it could not be loaded.
     */
    public static ResourceBundle getResourceFor(String pkg, Class cls) {
        ResourceBundle rsrc = null;

        // Get ClassLoader for relevant Class
        ClassLoader loader = cls.getClassLoader();
        // Classes from the bootstrap loader report a null loader, so the system loader is used
        // instead.
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }

        try {
            // The bundle name is the package plus ".Strings", e.g. "com.example" loads
            // "com.example.Strings". A MissingResourceException lands in the catch and null is
            // returned.
            rsrc = ResourceBundle.getBundle(pkg + ".Strings",
                    Locale.getDefault(), loader);
        } catch (Exception e) {
            // rsrc stays null
        }
        return rsrc;
    }

    /**
     * Return the usable bounds of the virtual desktop; this is normally the primary screen, but if multiple screens
     * are laid in different rectangular shapes, this will create a virtual desktop that is the union of all the bounds.
     * i.e. it uses the outer edge rather than the smaller bounds per screen.
     * 
     * @return a single Rectangle that represents the full virtual desktop
     */
    public static Rectangle getDesktopBounds() {
        Rectangle r = new Rectangle();
        getScreenBounds(r);
        return r;
    }

    /**
     * Return the usable bounds for all physical screens; this is used to check that there will be no problems with
     * assumptions like windows being centered on whatever "screen" they are currently on.
     * 
     * @param allScreens an optional parameter; if non-null, forced to the bounds of all screens
     * @return the bounds of all physical screens, the default screen first
     */
    public static Rectangle[] getScreenBounds(Rectangle allScreens) {
        boolean isVirtual = false;
        boolean mainFound = false;
        ArrayList boxes = new ArrayList();
        Rectangle screenBounds = null;
        GraphicsEnvironment ge = GraphicsEnvironment
                .getLocalGraphicsEnvironment();
        GraphicsDevice mainScreen = ge.getDefaultScreenDevice();
        GraphicsDevice[] screens = ge.getScreenDevices();

        for (int i = 0; i < screens.length; i++) {
            if (UtilDebug.SCREENS.show()) {
                // compatibilityClass is resolved on first use, the same way as frameClass. This
                // only runs while SCREENS debugging is on.
                Debug.message(compatibilityClass == null ? compatibilityClass = classForName("com.dormelio.compatibility.Compatibility") : compatibilityClass, "getScreenBounds", "Device: " + screens[i].getIDstring()
                        + ((screens[i] == mainScreen) ? " (Default)" : ""));
                Debug.message(compatibilityClass == null ? compatibilityClass = classForName("com.dormelio.compatibility.Compatibility") : compatibilityClass, "getScreenBounds", "        " + screens[i].getClass().getName());
            }

            GraphicsConfiguration dftConfig = screens[i]
                    .getDefaultConfiguration();
            Rectangle r = dftConfig.getBounds();
            if (r != null) {
                if (UtilDebug.SCREENS.show()) {
                    Debug.message(compatibilityClass == null ? compatibilityClass = classForName("com.dormelio.compatibility.Compatibility") : compatibilityClass, "getScreenBounds", "  Config: " + r.x + "," + r.y + " " + r.width
                            + "x" + r.height
                            + ((dftConfig.getColorModel() != null)
                                    ? (" " + dftConfig.getColorModel().getPixelSize() + " bits/pixel " + dftConfig.getColorModel())
                                    : ""));
                }

                // A screen whose origin is not 0,0 marks a multi-screen layout; only then is the
                // union kept as the desktop.
                if ((r.x != 0) || (r.y != 0)) {
                    isVirtual = true;
                }

                // The default screen is placed first; mainFound keeps a second match from also
                // being inserted at index 0.
                if (!mainFound && (screens[i] == mainScreen)) {
                    boxes.add(0, r);
                    mainFound = true;
                } else {
                    boxes.add(r);
                }

                if (screenBounds == null) {
                    screenBounds = r;
                } else {
                    // Screens at 0,0 1920x1080 and 1920,0 1280x1024 give outer bounds of 0,0
                    // 3200x1080, which includes area no screen covers.
                    screenBounds = screenBounds.union(r);
                }
            }
        }

        /*
         * If no screen is offset from the origin, the desktop is just the first (default) screen.
         */
        if (!isVirtual) {
            // Without an offset screen the desktop is a copy of the first box, which is the
            // default screen when it was found. The copy keeps the desktop rectangle from aliasing
            // an entry of the returned array.
            if (boxes.size() > 0) {
                screenBounds = new Rectangle((Rectangle) boxes.get(0));
            } else {
                // With no screens at all, the desktop is an empty rectangle at the origin and the
                // returned array is empty.
                screenBounds = new Rectangle(0, 0, 0, 0);
            }
        }

        if (UtilDebug.SCREENS.show()) {
            Debug.message(compatibilityClass == null ? compatibilityClass = classForName("com.dormelio.compatibility.Compatibility") : compatibilityClass, "getScreenBounds", "Outer bounds: " + screenBounds
                    + (isVirtual ? " virtual" : ""));
        }

        if (allScreens != null) {
            // setBounds copies the values, so the caller's rectangle does not share state with the
            // result.
            allScreens.setBounds(screenBounds);
        }

        return (Rectangle[]) boxes.toArray(new Rectangle[boxes.size()]);
    }

    /**
     * Sleeps the thread for milliseconds.
     * @param ms the number of milliseconds to sleep
     */
    public static void delay(int ms) {
        Robot bot = null;
        try {
            // A new Robot is made on every call. If it cannot be created, the failure is rethrown
            // unchecked with only its message.
            bot = new Robot();
        } catch (AWTException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        // Robot.delay accepts 0 to 60000 ms and throws IllegalArgumentException outside that
        // range.
        bot.delay(ms);
    }

    /**
     * Stops thread until current event queue empties.
     */
    public static void waitForIdle() {
        Robot bot = null;
        try {
            bot = new Robot();
        } catch (AWTException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        // Robot.waitForIdle throws IllegalThreadStateException when called on the event dispatch
        // thread.
        bot.waitForIdle();
    }

    /* -------------------------------------------------------------- */
    /* ---------- Begin Font Utilities ------------------------------ */

    /**
     * Returns one font name per font family, without ignoring any family.
     * 
     * @return an array of Strings that list all of the valid font names, one per family.
     */
    public static String[] getFontFamilyNames() {
        return getFontFamilyNames(new String[] {});
    }

    /**
     * This does the actual work of returning the above.
     * 
     * @param ignoring a list of font family names to ignore. The rest of the strings will be returned (minus any
     * duplicate names).
     * @return an array containg the short names of the fonts minus the ignored ones.
     */
    public static String[] getFontFamilyNames(String[] ignoring) {
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAllFonts();
        // Keys are family names and values are the first accepted font name of that family. The
        // result order follows the HashMap and is unspecified.
        HashMap map = new HashMap(fonts.length);

        for (int ix = 0; ix < fonts.length; ix++) {
            String family = fonts[ix].getFamily();
            String name = fonts[ix].getName();

            /* Skip fonts whose names start with a dot. */
            if (name.startsWith(".")) {
                continue;
            }

            /* Is the current fontname in our ignor list we so don't add it */
            boolean ignor = false;
            for (int jx = 0; jx < ignoring.length; jx++) {
                // An entry matches a font name or family ignoring case, or a name that starts with
                // the lowercased entry followed by a dot. That prefix test is case-sensitive, so
                // "Dialog" excludes "dialog.bold".
                if (name.equalsIgnoreCase(ignoring[jx])
                        || family.equalsIgnoreCase(ignoring[jx])
                        || name.startsWith(ignoring[jx].toLowerCase() + ".")) {
                    ignor = true;
                    break;
                }
            }
            if (ignor) {
                continue;
            }

            // The second test also drops a font whose name equals a family already recorded.
            if (!map.containsKey(family) && !map.containsKey(name)) {
                map.put(family, name);
            }
        }

        String[] result = new String[map.size()];
        result = (String[]) map.values().toArray(result);

        return result;
    }

    /**
     * Returns the names of all font families available in the local graphics environment.
     * 
     * @return an array of Strings with the font family names.
     */
    public static String[] getAllFontNames() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();
    }

    /* ---------- End Font Utilities -------------------------------- */
    /* -------------------------------------------------------------- */

    /**
     * Class.forName() call that reports failure as an Error.
     *
     * @param className a Class name
     * @return the Class specified
     * @throws NoClassDefFoundError if the Class could not be loaded
     */
    static Class classForName(String className) {
        try {
            // The checked exception becomes an Error, so callers such as the static initializer
            // need no throws clause. The initializer catches Throwable to cover it.
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Helper class which preserves the state of a Window for later restoration.
     * Elements of the state include visibility, screen position, and, for
     * Frames, iconification, maximization.
     *
     */
    protected static class WindowState implements Runnable {
        Window win = null;

        boolean wasVisible = false;

        boolean isIconified = false;

        boolean isMoved = false;

        int origState = Frame.NORMAL;

        Rectangle origBounds = null;

        /**
         * Sole constructor.
         * 
         * @param w the window whose state is to be preserved
         */
        WindowState(Window w) {
            win = w;
            wasVisible = w.isVisible();

            // The bounds are copied so later moves of the window leave the saved rectangle
            // unchanged.
            origBounds = new Rectangle(w.getBounds());
            if (w instanceof Frame) {
                // Reads through getFrameState, so a frame whose state cannot be read is recorded
                // as NORMAL.
                origState = getFrameState((Frame) w);
            }
        }

        /**
         * Restore the window to the preserved state.
         */
        public void run() {
            if (win == null) {
                return;
            }

            // Bounds are put back before the frame state, so a reapplied maximized state is not
            // overridden by the setBounds call. The pause lets the move settle first.
            if (isMoved && (origBounds != null)) {
                win.setBounds(origBounds);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    /* ignore */
                }
            }

            if (win instanceof Frame) {
                // Frames are shown again before their saved state is reapplied; other windows are
                // only moved back.
                win.show();

                // This reapplies the state read in the constructor, e.g. MAXIMIZED_BOTH for a
                // frame that hideWindow had returned to NORMAL.
                setFrameState((Frame) win, origState);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    /* ignore */
                }
            }
        }

        /**
         * Return a short description of this WindowState.
         * 
         * @return the state description
         */
        public String toString() {
            if (win == null) {
                return super.toString() + ",win=null";
            }

            StringBuffer result = new StringBuffer(256);
            result.append(super.toString());

            String title = null;
            if (win instanceof Frame) {
                title = ((Frame) win).getTitle();
            } else if (win instanceof Dialog) {
                title = ((Dialog) win).getTitle();
            }

            // The title falls back from the Frame or Dialog title to the component name, then to
            // "N/A".
            if (title == null || title.equals("")) {
                title = win.getName();
            }

            if (title == null || title.equals("")) {
                title = "N/A";
            }

            result.append(",win=[title=" + title + ",bounds=" + win.getBounds()
                    + (win.isShowing() ? ",showing" : ",hidden") + "]");
            if (isIconified) {
                result.append(",iconified,state=" + origState);
            }
            if (isMoved) {
                result.append(",moved,orig=" + origBounds);
            }
            return result.toString();
        }

    }

}
