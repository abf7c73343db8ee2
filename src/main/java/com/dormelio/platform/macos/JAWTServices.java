package com.dormelio.platform.macos;

import com.dormelio.util.Debug;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * JAWT Carbon Native library access.
 */
public class JAWTServices
{
    /**
     * Listener that applies the native float to a window once it has
     * been shown.
     */
    private static final ComponentListener deferredFloater;

    /**
     * Static constructor used to load native code and do some basic
     * configured native library initialization.
     */
    static
    {
        System.loadLibrary("CocoaWindowServices");
        int vers = getVersionNative();
        // The version packs major in the upper bits, minor in bits 8-15 and patch in bits 0-7; for
        // example, 0x00020105 logs as "2.1.5".
        Debug.message(JAWTServices.class, "<clinit>", "Loaded cocoa window services lib version " + (vers >> 16) + "." + ((vers >> 8) & 0xff) + "." + (vers & 0xff));

        // Setup component listener
        deferredFloater = new ComponentAdapter()
        {
            // Components that are not Windows fail the cast and are ignored.
            public void componentShown(ComponentEvent ev)
            {
                // Try to get the float window we're trying to show
                Window w = null;
                try
                { w = (Window)ev.getComponent(); }
                catch(Throwable ignored) { w = null; }

                // Short-circuit if we couldn't get it
                if(w == null) return;

                // Defer native float past the end of its unpacking
                final Window win = w;
                // Floating is applied later, through Debug.swingInvokeLater, rather than inside
                // componentShown itself.
                Runnable floatAction = new Runnable()
                {
                    public void run()
                    {
                        // If we're still showing, force the float property
                        if(!win.isShowing()) return;
                        // The window may have been hidden again before this runs, which the
                        // isShowing() check above covers. Native errors are logged, not rethrown.
                        try
                        {
                            floatWindowNative(win, true);
                        }
                        catch(Throwable t)
                        {
                            Debug.exception(this, "componentShown", t, true,
                                "During deferred show of " + win);
                        }
                    }
                };
                Debug.swingInvokeLater(floatAction);
            }
        };
    }

    private static native int getVersionNative();

    /**
     * Natively sets or clears the floating state of the given window.
     *
     * @param window The window to change.
     * @param enable Whether to make the window float or not.
     */
    private static native int floatWindowNative(Window window, boolean enable);

    /**
     * Sets or clears the floating state of a window, reapplying it each
     * time the window is shown while floating is on.
     *
     * @param w The window to set as a floating window.
     * @param mode Whether to turn floating on or off.
     */
    public static void setFloatingWindow(Window w, boolean mode)
    {
        // Add/remove the deferral single time
        w.removeComponentListener(deferredFloater);
        // Removing first keeps at most one registration of the listener. With mode false it stays
        // removed, so later shows do not float the window. A hidden window gets no native call
        // now; with mode true, the listener applies floating at its next show.
        if(mode) w.addComponentListener(deferredFloater);

        // If we're not showing, just add the waiter
        if(!w.isShowing()) return;

        // If we get here, then we're not deferring it, so just do it now
        floatWindowNative(w, mode);
    }
}
