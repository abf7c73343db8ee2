package com.dormelio.platform.windows;

import com.dormelio.platform.Platform;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

/**
 * This class provides a mechanism to access the handle of the native Windows
 * window.
 */
public class WinHandle {
    private static final boolean IS_JAWT_SUPPORTED = Platform
            .checkJavaVersion("1.3+");
    private static final boolean IS_JAWT_WINDOW_SUPPORTED = Platform
            .checkJavaVersion("1.4+");

    private static boolean isAvailable = false;

    static {
        // Any failure, including a missing library or an error from init, leaves isAvailable
        // false, so get() returns null instead of throwing.
        try {
            System.loadLibrary("WinPlatform");
            init(System.getProperty("java.home"));
            isAvailable = true;
        } catch (Throwable t) {
            isAvailable = false;
        }
    }

    private native static void init(String javaHome);

    private native static long getHWND(Component comp);

    private native static long getHWNDFromTitle(String windowTitle);

    private WinHandle() {
    }

    public static boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Get the window handle by inspecting the passed component object with
     * various JRE accessor methods. Currently Java 1.4 and Java 1.3 are
     * supported.
     * <p>
     * A Java 1.4 JRE is required to get a handle on a Window object, Java 1.3
     * is adequate for Canvas objects.
     * <p>
     * Otherwise the title of a Frame or Dialog is used to look up the handle.
     * 
     * @param c
     *            {@link java.awt.Component} of which to return window handle.
     * 
     * @return {@link Long} HWND or null if hwnd cannot be found.
     */
    public static Object get(Component c) {

        if (!isAvailable)
            return null;

        long wndHnd = 0;
        // Canvas needs 1.3+ and Window needs 1.4+. When this path applies, its result is returned
        // as is, with no title fallback.
        if (IS_JAWT_SUPPORTED && ((c instanceof Canvas)
                || (IS_JAWT_WINDOW_SUPPORTED && (c instanceof Window)))) {

            wndHnd = getHWND(c);

            // A zero handle means not found and is reported as null.
            return (wndHnd != 0L ? new Long(wndHnd) : null);
        }

        /* Use the windowTitle if all else fails. */
        String title = null;

        if (c instanceof Frame)
            title = ((Frame) c).getTitle();
        else if (c instanceof Dialog)
            title = ((Dialog) c).getTitle();

        // Null or empty titles are not looked up, and other component types also end here with
        // null.
        if (title != null && title.length() > 0) {
            wndHnd = getHWNDFromTitle(title);
            return (wndHnd != 0L ? new Long(wndHnd) : null);
        }

        return null;
    }
}
