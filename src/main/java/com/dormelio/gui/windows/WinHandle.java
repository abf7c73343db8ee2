/*
 * Looks up the native window handle of an AWT component. A static initializer calls native init
 * with the Java home directory and records whether that succeeded; while it has not, get returns
 * null for every component. Canvas and Window components are resolved by a native call on the
 * component itself, with a native lookup by title as the fallback path, and a zero handle is
 * reported as null.
 */
package com.dormelio.gui.windows;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

public class WinHandle
{
    private static native void init(String javaDir);

    private static native long getHWND(Component c);

    private static native long getHWNDFromTitle(String title);

    private static final boolean IS_JAWT_SUPPORTED = (true);

    private static final boolean IS_JAWT_WINDOW_SUPPORTED = (true);

    /**
     * Set only by the static initializer; it stays false if native init throws.
     */
    private static boolean isAvailable = false;

    private WinHandle()
    {
    }

    /**
     * Indicates whether win handles are available or not.
     * 
     * @return true if this class can get window handles
     */
    public static boolean isAvailable()
    {
        return (isAvailable);
    }

    public static Object get(Component c)
    {
        long wndHnd = 0;
        String title = null;

        if (!isAvailable)
            return (null);

        if (IS_JAWT_SUPPORTED && IS_JAWT_WINDOW_SUPPORTED && ((c instanceof Canvas) || (c instanceof Window)))
        {
            wndHnd = getHWND(c);
            return (wndHnd == 0 ? null : new Long(wndHnd));
        }
        else
        {
            // Fall back to looking up the window by its title
            if (c instanceof Frame)
                title = ((Frame) c).getTitle();
            else if (c instanceof Dialog)
                title = ((Dialog) c).getTitle();

            // A missing or empty title skips the native lookup and yields null.
            if ((title != null) && (title.length() > 0))
            {
                wndHnd = getHWNDFromTitle(title);
                return (wndHnd == 0 ? null : new Long(wndHnd));
            }
            return (null);
        }
    }

    static
    {
        try
        {
            init(System.getProperty("java.home"));
            isAvailable = (true);
        }
        catch (Throwable t)
        {
            // Any Throwable, such as a link error from the native method, leaves handles
            // unavailable instead of failing class loading.
            isAvailable = (false);
        }
    }
}
