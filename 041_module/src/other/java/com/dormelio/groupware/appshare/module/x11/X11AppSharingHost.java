/*
 * Hosts application sharing on an X11 display by passing each operation to a native library,
 * X11AppSharing, which the static initializer loads and checks once. If that fails, the
 * constructor refuses to build a host. A share starts with showRegion or showApplications. Each
 * one sets up the native side with the colour, cache and reduction values stored by the setters,
 * then runs a native capture call on a daemon tile-scanner thread. Remote input reaches native
 * code only while setSharing has turned sharing on, and setSharing refuses to do that before a
 * scanner exists. stop clears the scanner, turns sharing off, asks native code to stop, waits up
 * to five seconds for the thread and then terminates the native side, all under the same instance
 * monitor that the start methods and setSharing use.
 */
package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.ScrollWheelEvent;
import com.dormelio.groupware.appshare.module.common.ASKeyUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.StringTokenizer;

public class X11AppSharingHost extends AppSharingHost
{
    /**
     * System property used to override searching operating system-based
     * defaults for the X11 dynamic libraries.
     */
    private static final String EXTENSION_SEARCH_PATH_PROP =
        "com.dormelio.appShare.x11ExtensionPath"; // NOI18N

    /**  Default extension library search paths for Solaris and Linux. */
    private static final String SOLARIS_SEARCH_PATH =
        ":/usr/openwin/lib:/usr/X11/lib:/usr/openwin/sfw/lib:/usr/sfw/lib";  // NOI18N
    private static final String LINUX_SEARCH_PATH =
        ":/usr/X11/lib:/usr/X11R6/lib";              // NOI18N


    private static boolean loadedLib = false;

    static
    {
        //
        // Load the native Application Sharing library from the library
        // search path.
        //
        try
        {
            // This throws, for example an UnsatisfiedLinkError, when the library is not on
            // java.library.path; the outer catch then leaves loadedLib false, so every constructor
            // call fails.
            System.loadLibrary("X11AppSharing");

            // The version is packed as major<<16 | minor<<8 | patch, so 0x00010203 would print
            // 1.2.3. This default is kept when the version call throws, such as when the loaded
            // library has no such native entry point.
            int libVers = 0x00010000;
            try
            {
                libVers = nativeGetLibraryVersion();
            }
            catch (Throwable ignord)
            {
                // Just report this as the default, prior version
            }
            Debug.message("Loaded X11AppSharing native lib, version "
                          + (libVers>>16)        // major version, bits 16..23
                          + "."                  // NOI18N
                          + ((libVers>>8)&0xff)  // minor version, bits 8..15
                          + "."                  // NOI18N
                          + (libVers&0xff) );    // patch rev,     bits 0..7

            try
            {
                //
                // Looks like the library loaded.  Try initializing it.  Any
                // failure on the init call (like not having an X11 display) is just
                // reported and then AppSharing is turned off.
                //
                nativeInitializeLibrary(getSearchPath());
                // Runs only after the search path has been installed; loadedLib becomes true only
                // when both calls return without throwing.
                nativeCheckDisplay();
                loadedLib = true;
            }
            catch (Throwable t)
            {
                loadedLib = false;
                Debug.message(X11AppSharingHost.class, "<clinit>", // NOI18N
                    "X display cannot host AppSharing: " // NOI18N
                    + Debug.getStackTrace(t)
                );
            }
        }
        catch (Throwable t)
        {
            loadedLib = false;
            // A load failure is logged only when host debugging is on, while the display failure
            // above is always logged.
            if (AppShareDebug.HOST.show())
            {
                Debug.message(X11AppSharingHost.class, "<clinit>", // NOI18N
                    "Failed to load library: " + Debug.getStackTrace(t) // NOI18N
                );
            }
        }
    }

    /**
     * Returns the directories handed to nativeInitializeLibrary: the property value if it is set,
     * otherwise an OS default, split on colons. StringTokenizer drops empty segments, so the
     * leading colon of the defaults adds no entry; the Linux default yields {"/usr/X11/lib",
     * "/usr/X11R6/lib"}.
     */
    protected static String[] getSearchPath()
    {
        // Determine the search path from the system property, if set...
        String searchPath = System.getProperty(EXTENSION_SEARCH_PATH_PROP);
        if (searchPath == null)
        {
            // ...or try operating system defaults.
            switch (Platform.getOS())
            {
                // Only this OS code selects the Solaris list; every other value falls to the Linux
                // list.
                case 210: // Solaris
                    searchPath = SOLARIS_SEARCH_PATH;
                    break;
                default:
                    searchPath = LINUX_SEARCH_PATH;
            }
        }

        //
        // Parse the path into an array of string elements.  Each element
        // should be a full path to a directory containing extension libraries.
        //
        StringTokenizer parser = new StringTokenizer(searchPath, ":", false);
        int count = parser.countTokens();
        if (count < 0)
            count = 0;

        // The array is sized from countTokens before iterating, so each token fills exactly one
        // slot, and an empty property value gives a zero-length array.
        String[] result = new String[count];
        int ix = 0;
        while (parser.hasMoreTokens())
        {
            result[ix] = parser.nextToken();
            ix++;
        }

        return result;
    }


    //----  Auxiliary Native Routines  -------------------------------------

    protected static native int nativeGetLibraryVersion();

    protected static native void nativeInitializeLibrary(String[] searchPath);
    // MUST WORK BEFORE ANYTHING ELSE

    protected static native void nativeSetClientMask(int clientMask);
    protected static native void nativeCheckDisplay(); // MUST WORK BEFORE ANYTHING ELSE

    protected native Rectangle[] nativeGetWindowRects();


    protected native Object[] nativeGetAppList(
        Object[] prevList, String me, int frameID);
    protected native void nativeGetAppBounds(Object[] appList, Rectangle bounds);
    protected native int nativeGetFrameID(Frame frame);


    //----  Native Routines That Simulate the Basic App Sharing Operations  --

    protected native void nativeInitialize(short bkgCol,
                                           int cacheLen,
                                           int colReduceMode);
    protected native void nativeTerminate();
    protected native void nativeStartRegion(int x, int y, int w, int h);
    protected native void nativeStartApp(Object[] appList, boolean raise);
    protected native void nativeStop();
    protected native void nativePause();
    protected native void nativeResume();
    protected native void nativeResend(int x, int y, int w, int h);
    protected native void nativeFlushCache();

    protected native void nativeMovePointer(int x, int y);
    protected native void nativeSetButton(int butt, boolean in);
    protected native void nativeKeyInput(int keyCode, char unicode, boolean in);
    protected native void nativeScrollWheel(int amount);


    private I18n i18n = new I18n(this);

    /**
     * bkgCol, cacheLen and colReduceMode are read only when a show method calls nativeInitialize,
     * so changing them does not affect a share that is already running.
     */
    private short bkgCol = 0;
    private int colReduceMode = 2;
    private int cacheLen = 32767;
    /**
     * This stays 0 until the runnable in setAppFrame sees the frame visible; it is passed on to
     * nativeGetAppList.
     */
    private int frameID = 0;

    /**
     * Non-null from a successful show until stop; setSharing relies on it to tell whether a show
     * has started.
     */
    private Thread tileScanner = null;
    /**
     * Gates all four input methods; remote input is dropped while this is false.
     */
    private boolean sharing = false;

    public static final DebugFlag FRAME =
        Debug.getDebugFlag("appShare.x11.frame"); // NOI18N
    public static final DebugFlag COLOURMAP =
        Debug.getDebugFlag("appShare.x11.colourmap"); // NOI18N
    public static final DebugFlag CURSOR =
        Debug.getDebugFlag("appShare.x11.cursor"); // NOI18N
    public static final DebugFlag X11AOI =
        Debug.getDebugFlag("appShare.x11.aoi"); // NOI18N

    public X11AppSharingHost()
    {
        // Fails before any instance exists whose native methods would run against a library that
        // never initialized.
        if (!loadedLib)
        {
            throw new RuntimeException("AppSharing not available, "
                + "failed to load native library.");
        }

        // When this system property is absent, nativeSetClientMask is not called at all.
        Integer val = Integer.getInteger("com.dormelio.appShare.x11ClientMask"); // NOI18N
        if (val != null)
            nativeSetClientMask(val.intValue());
    }

    public void setAppFrame(Frame frame)
    {
        super.setAppFrame(frame);

        // The frame may not be showing yet, and nativeGetFrameID is called only once it is
        // visible. The runnable reschedules itself every 100 ms through one reused timer until
        // then, and frameID stays 0 in the meantime.
        Runnable runner = new Runnable()
        {
            LightweightTimer timer = null;
            public void run()
            {
                // Retry until the frame is visible, then fetch its X11 ID.
                if (!appFrame.isVisible())
                {
                    if (timer == null)
                        timer = new LightweightTimer((byte) 2, this);
                    timer.scheduleIn(100L);
                }
                else
                {
                    frameID = nativeGetFrameID(appFrame);
                }
            }
        };
        Debug.swingInvokeLater(runner);

    }

    public int getCapabilities()
    {
        return 3;
    }

    public Rectangle[] getWindowRects()
    {
        return nativeGetWindowRects();
    }

    /**
     * Passes the current frameID, which is still 0 if setAppFrame has not yet seen the frame
     * visible.
     */
    public Object[] getApplicationList(Object[] prevList, String me)
    {
        return nativeGetAppList(prevList, me, frameID);
    }

    public Rectangle getAppDisplayBounds(Object[] appList)
    {
        Rectangle bounds = new Rectangle();
        // Native code fills the new Rectangle in place, so the bounds returned are whatever it
        // writes.
        nativeGetAppBounds(appList, bounds);
        return bounds;
    }

    public void keyInput(KeyInputEvent e)
    {
        if (!sharing)
            return;

        int code = e.getKeyCode();

        // A key with no Java key code gets a code mapped from its character, so the native side
        // still receives a code along with the raw character.
        if (code == KeyEvent.VK_UNDEFINED)
            code = ASKeyUtils.remapGlyph(e.getUnicode());

        nativeKeyInput(code, e.getUnicode(), e.getPressed());
    }

    public void buttonInput(ButtonInputEvent e)
    {
        if (sharing)
            nativeSetButton(e.getButton(), e.getPressed());
    }

    public void mouseMoved(MouseMoveEvent e)
    {
        if (sharing)
            nativeMovePointer(e.getX(), e.getY());
    }

    public void scrollWheelMoved(ScrollWheelEvent ev)
    {
        if (sharing)
            nativeScrollWheel(ev.getAmount());
    }

    /**
     * Pause and resume go straight to native code without checking sharing or the scanner.
     */
    public void pauseSending()
    {
        nativePause();
    }

    public void resumeSending()
    {
        nativeResume();
    }

    /**
     * {@inheritDoc}
     */
    public void setBackgroundColor(Color colour)
    {
        // Keeps the top five bits of each 8-bit channel and packs them as red, green, blue in 15
        // bits. For example, Color(255, 128, 0) gives red5 31, green5 16 and blue5 0, so bkgCol is
        // (31<<10)|(16<<5) = 0x7E00.
        int blue5 = colour.getBlue() >> 3;
        int green5 = colour.getGreen() >> 3;
        int red5 = colour.getRed() >> 3;
        bkgCol = (short) ((red5 << 10) | (green5 << 5) | (blue5));
    }

    /**
     * {@inheritDoc}
     */
    public void setHistoryCount(int len)
    {
        cacheLen = len;
    }

    /**
     * {@inheritDoc}
     */
    public void setColorReduction(int col)
    {
        colReduceMode = col;
    }

    /**
     * Starts sharing on a screen region.
     *
     * @param rgn region of the screen to share
     */
    public void showRegion(final Rectangle rgn)
    {
        // Checked before taking the lock, so an empty region never reaches nativeInitialize.
        if (rgn.isEmpty())
        {
            Debug.message(this, "showRegion", "Empty AppSharing region."); // NOI18N
            throw new RuntimeException("Empty AppSharing region.");
        }

        // lockEnter and lockLeave bracket the monitor, and the finally makes lockLeave run even
        // when the start throws.
        Debug.lockEnter(this,"showRegion","Start/Stop Lock",this); // NOI18N
        try
        {
            synchronized (this)
            {
                Thread tmp = tileScanner;
                if (tmp != null)
                {
                    // A live scanner means a share is in progress and must be stopped first; a
                    // dead one is cleared so that a new share can start.
                    if (tmp.isAlive())
                    {
                        Debug.message(this, "showRegion", "AppSharing already running."); // NOI18N
                        throw new RuntimeException("AppSharing already running.");
                    }
                    tileScanner = null;
                }

                try
                {
                    // Runs on the calling thread before the scanner starts, so a setup failure
                    // reaches the caller as an exception rather than through fireShutDown.
                    nativeInitialize(bkgCol, cacheLen, colReduceMode);

                    tmp = new WorkerThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Blocks on the scanner thread for the life of the share. A
                                // failure here cannot reach the caller of showRegion, so it is
                                // logged and reported through fireShutDown.
                                nativeStartRegion(rgn.x, rgn.y, rgn.width, rgn.height);
                            }
                            catch (Throwable t)
                            {
                                Debug.exception(this, "run", t, true); // NOI18N
                                fireShutDown(4);
                            }
                        }
                    }, "X11TileScanner-Region"); // NOI18N
                    // Daemon, so a scanner stuck in native code does not keep the JVM alive.
                    tmp.setDaemon(true);
                    tmp.start();
                    // Assigned only after start succeeds, so a failed start leaves tileScanner
                    // null and setSharing(true) is still refused.
                    tileScanner = tmp;
                }
                catch (RuntimeException rex)
                {
                    // A RuntimeException is rethrown unchanged, while any other Throwable, such as
                    // a linkage error, is wrapped below so that callers only ever see a
                    // RuntimeException.
                    Debug.exception(this, "showRegion", rex, true); // NOI18N
                    throw rex;
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "showRegion", t, true); // NOI18N
                    throw new RuntimeException("Failed to start AppSharing: " // NOI18N
                        + t);
                }
            }
        }
        finally
        {
            Debug.lockLeave(this,"showRegion","Start/Stop Lock",this); // NOI18N
        }
    }

    /**
     * Starts sharing on an application list.
     *
     * @param appList list of applications to share
     * @param raise make applications come to the top of the window stack
     */
    public void showApplications(final Object[] appList, final boolean raise)
    {
        // A null or empty list is refused; otherwise the start sequence matches showRegion, with
        // nativeStartApp running on the scanner thread.
        if (appList == null || appList.length == 0)
        {
            Debug.message(this, "showApplications", "Empty AppSharing application list."); // NOI18N
            throw new RuntimeException("Empty AppSharing application list.");
        }

        Debug.lockEnter(this,"showApplications","Start/Stop Lock",this); // NOI18N
        try
        {
            synchronized (this)
            {
                Thread tmp = tileScanner;
                if (tmp != null)
                {
                    if (tmp.isAlive())
                {
                        Debug.message(this, "showApplications", "AppSharing already running."); // NOI18N
                        throw new RuntimeException("AppSharing already running.");
                    }
                    tileScanner = null;
                }

                try
                {
                    nativeInitialize(bkgCol, cacheLen, colReduceMode);

                    tmp = new WorkerThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                nativeStartApp(appList, raise);
                            }
                            catch (Throwable t)
                            {
                                Debug.exception(this, "run", t, true);
                                fireShutDown(4);
                            }
                        }
                    }, "X11TileScanner-Apps"); // NOI18N
                    tmp.setDaemon(true);
                    tmp.start();
                    tileScanner = tmp;
                }
                catch (RuntimeException rex)
                {
                    Debug.exception(this, "showApplications", rex, true); // NOI18N
                    throw rex;
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "showApplications", t, true);
                    throw new RuntimeException("Failed to start AppSharing: " + t);
                }
            }
        }
        finally
        {
            Debug.lockLeave(this,"showApplications","Start/Stop Lock",this); // NOI18N
        }
    }

    /**
     * Turns sharing of captured data on and off.  Turning sharing on when
     * application display has not previously been enabled results in an
     * IllegalStateException.
     *
     * @param on <code>true</code> to turn on sharing, <code>false</code> to
     * turn off sharing
     */
    public void setSharing(boolean on)
    {
        Debug.lockEnter(this,"setSharing","Start/Stop Lock",this); // NOI18N
        try
        {
            synchronized(this)
            {
                // Setting the value it already has does nothing, so setSharing(false) never throws
                // and setSharing(true) while already sharing skips the scanner check.
                if (sharing != on)
                {
                    if (on && tileScanner == null)
                    {
                        throw new IllegalStateException(
                            "App show not enabled before sharing turned on.");
                    }

                    sharing = on;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this,"setSharing","Start/Stop Lock",this); // NOI18N
        }
    }

    public void stop()
    {
        Debug.lockEnter(this,"stop","Start/Stop Lock",this); // NOI18N
        try
        {
            synchronized (this)
            {
                // The field is cleared at once, so setSharing(true) is refused until a later show
                // starts a new scanner.
                Thread tmp = tileScanner;
                tileScanner = null;

                long waitStart = System.currentTimeMillis();
                // The whole wait is capped at 5000 ms. The do-while recomputes dt before the loop
                // condition first reads it.
                long waitUntil = waitStart + 5000;
                long dt = 5001;

                do
                {
                    try
                    {
                        /* Make sure sharing is turned off as soon as we start this
                         * stop.
                         */
                        setSharing(false);

                        // Called on every pass, so a scanner that missed an earlier stop request
                        // is asked again after each one-second join.
                        nativeStop();

                        // A scanner that calls stop on its own thread cannot wait for itself,
                        // since a join would only wait out its timeout. The loop ends here and
                        // termination goes ahead.
                        if (tmp == Thread.currentThread())
                        {
                            Debug.message(this, "stop", // NOI18N
                                "WARNING: called from TileScanner thread!\n" // NOI18N
                                + Debug.getStackTrace(new RuntimeException()));
                            break;
                        }
                        else if (tmp != null)
                        {
                            // Waits at most one second per pass; the loop condition then decides
                            // whether to ask again.
                            tmp.join(1000);
                        }
                    }
                    catch (Throwable ex)
                    {
                        if (AppShareDebug.HOST.show())
                        {
                            Debug.message(this, "stop", // NOI18N
                                "Thread.join failed: " + Debug.getStackTrace(ex)); // NOI18N
                        }
                        // elapsed counts from the start of this pass. A failure within 200 ms
                        // sleeps until about 250 ms have passed (for example, a failure at 50 ms
                        // sleeps 200 ms), so a failing call does not spin the loop.
                        long elapsed = System.currentTimeMillis() - waitStart;
                        if (elapsed < 200) {
                            try
                            {
                                Thread.sleep(250 - elapsed);
                            }
                            catch (Throwable ignord)
                            {
                                ;
                            }
                        }
                    }

                    waitStart = System.currentTimeMillis();
                    // dt is the time left in the 5000 ms budget. The loop ends once 1 ms or less
                    // remains or the thread has died.
                    dt = waitUntil - waitStart;
                }
                while (dt > 1 && tmp != null && tmp.isAlive());

                // A scanner still alive after the budget is only reported; nativeTerminate runs
                // either way.
                if (tmp != null && tmp.isAlive())
                {
                    Debug.exception(this, "stop", // NOI18N
                        new RuntimeException("TileScanner ignored STOP"), // NOI18N
                        true,
                        tmp.toString());
                }

                // Runs under the same monitor as nativeInitialize in the show methods, so no new
                // show can initialize while termination is in progress.
                nativeTerminate();
            }
        }
        finally
        {
            Debug.lockLeave(this,"stop","Start/Stop Lock",this); // NOI18N
        }
    }

    public void flush()
    {
        nativeFlushCache();
    }

    public void resend(Rectangle rgn)
    {
        nativeResend(rgn.x, rgn.y, rgn.width, rgn.height);
    }

    public void resend()
    {
        // Requests a resend from origin 0,0 with width and height 0xFFFF (65535).
        nativeResend(0, 0, 0xFFFF, 0xFFFF);
    }

}
