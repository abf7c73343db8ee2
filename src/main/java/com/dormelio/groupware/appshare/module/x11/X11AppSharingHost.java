package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ApplicationInformation;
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

/**
 * Application sharing host implementation for X11 displays, backed by
 * a native library.
 */
public class X11AppSharingHost extends AppSharingHost
{
    private static final String EXTENSION_SEARCH_PATH_PROP = "com.dormelio.appShare.x11ExtensionPath";
    private static final String SOLARIS_SEARCH_PATH = ":/usr/openwin/lib:/usr/X11/lib:/usr/openwin/sfw/lib:/usr/sfw/lib";
    private static final String LINUX_SEARCH_PATH = ":/usr/X11/lib:/usr/X11R6/lib";

    private static boolean loadedLib = false;

    private I18n i18n = new I18n(this);

    private short bkgCol = 0;
    private int colReduceMode = 2;
    private int cacheLen = 32767;
    private int frameID = 0;
    private Thread tileScanner = null;
    private boolean sharing = false;

    public static final DebugFlag FRAME = Debug.getDebugFlag("appShare.x11.frame");
    public static final DebugFlag COLOURMAP = Debug.getDebugFlag("appShare.x11.colourmap");
    public static final DebugFlag CURSOR = Debug.getDebugFlag("appShare.x11.cursor");
    public static final DebugFlag X11AOI = Debug.getDebugFlag("appShare.x11.aoi");

    /** The X11AppSharing library's side of this host. */
    private final X11AppSharing library = new X11AppSharing(this);

    static
    {
        try
        {
            X11AppSharing.loadLibrary();

            // If the native library cannot report its version, this default is logged as "1.0.0".
            // A reported 0x00020103 would be logged as "2.1.3".
            int libVers = 0x00010000;
            try
            {
                libVers = nativeGetLibraryVersion();
            }
            catch(Throwable e)
            {
            }

            Debug.message("Loaded X11AppSharing native lib, version " + (libVers >> 16) + "." + ((libVers >> 8) & 0xFF) + "." + (libVers & 0xFF));

            // Trap any JNI initialization error and DO NOT load AppShare.
            // If the native layer cannot initialize for the current X
            // display, hosting is not allowed.

            try
            {
                // loadedLib becomes true only if both initialization and the display check
                // succeed. Otherwise the constructor refuses to create a host.
                nativeInitializeLibrary(getSearchPath());
                nativeCheckDisplay();

                loadedLib = true;
            }
            catch(Throwable e)
            {
                loadedLib = false;
                // A display that cannot host is always logged. A library that fails to load is
                // logged only when host debugging is on.
                Debug.message((X11AppSharingHost.x11AppSharingHostClass != null ? X11AppSharingHost.x11AppSharingHostClass : (X11AppSharingHost.x11AppSharingHostClass = loadClass("com.dormelio.groupware.appshare.module.x11.X11AppSharingHost"))), "<clinit>", "X display cannot host AppSharing: " + Debug.getStackTrace(e));
            }
        }
        catch(Throwable e)
        {
            loadedLib = false;
            if (AppShareDebug.HOST.show())
                Debug.message((X11AppSharingHost.x11AppSharingHostClass != null ? X11AppSharingHost.x11AppSharingHostClass : (X11AppSharingHost.x11AppSharingHostClass = loadClass("com.dormelio.groupware.appshare.module.x11.X11AppSharingHost"))), "<clinit>", "Failed to load library: " + Debug.getStackTrace(e));
        }
    }

    protected static String[] getSearchPath()
    {
        // The system property, if set, replaces the platform default list entirely.
        String searchPath = System.getProperty(EXTENSION_SEARCH_PATH_PROP);
        if (searchPath == null)
        {
            switch(Platform.getOS())
            {
                // Platform.getOS() value 210 selects the Solaris list. Every other value gets the
                // Linux list.
                case 210:
                    searchPath = SOLARIS_SEARCH_PATH;
                    break;
                default:
                    searchPath = LINUX_SEARCH_PATH;
                    break;
            }
        }

        // Empty tokens are not returned, so the leading ':' adds no entry. The Linux default
        // yields two paths.
        StringTokenizer parser = new StringTokenizer(searchPath, ":", false);

        int count = parser.countTokens();
        if (count < 0)
            count = 0;
        String[] result = new String[count];

        count = 0;
        while(parser.hasMoreTokens())
        {
            result[count] = parser.nextToken();
            count++;
        }

        return (result);
    }

    /**
     * Returns the version of the native library.  The major version is
     * encoded in the upper 16 bits, the minor version in bits 8-15 and
     * the patch level in the lowest 8 bits.
     *
     * @return the library version
     */
    protected static int nativeGetLibraryVersion()
    {
        return X11AppSharing.getLibraryVersion();
    }

    /**
     * Initializes the native AppSharing library.  The array of
     * extension search paths is used when loading the X extension
     * libraries.
     *
     * @param extensionSearchPaths array of search paths.
     */
    protected static void nativeInitializeLibrary(String[] extensionSearchPaths)
    {
        X11AppSharing.initializeLibrary(extensionSearchPaths);
    }

    /**
     * Sets the client mask used by the native layer.
     *
     * @param mask the new mask
     */
    protected static void nativeSetClientMask(int mask)
    {
        X11AppSharing.setClientMask(mask);
    }

    /**
     * Checks that the X display can host AppSharing; fails with an
     * exception when it cannot.
     *
     * @see #nativeInitializeLibrary(String[])
     */
    protected static void nativeCheckDisplay()
    {
        X11AppSharing.checkDisplay();
    }

    protected Rectangle[] nativeGetWindowRects()
    {
        return library.getWindowRects();
    }

    protected ApplicationInformation[] nativeGetAppList(ApplicationInformation[] prevList, String applicationID, int frameWindowID)
    {
        return library.getAppList(prevList, applicationID, frameWindowID);
    }

    protected void nativeGetAppBounds(Object[] appList, Rectangle bounds)
    {
        library.getAppBounds(appList, bounds);
    }

    protected int nativeGetFrameID(Frame appFrame)
    {
        return library.getFrameID(appFrame);
    }

    protected void nativeInitialize(short bkgCol, int cacheLen, int colReduceMode)
    {
        library.initialize(bkgCol, cacheLen, colReduceMode);
    }

    protected void nativeTerminate()
    {
        library.terminate();
    }

    protected void nativeStartRegion(int x, int y, int width, int height)
    {
        library.startRegion(x, y, width, height);
    }

    protected void nativeStartApp(Object[] appList, boolean raiseApp)
    {
        library.startApp(appList, raiseApp);
    }

    protected void nativeStop()
    {
        library.stop();
    }

    protected void nativePause()
    {
        library.pause();
    }

    protected void nativeResume()
    {
        library.resume();
    }

    protected void nativeResend(int x, int y, int width, int height)
    {
        library.resend(x, y, width, height);
    }

    protected void nativeFlushCache()
    {
        library.flushCache();
    }

    protected void nativeMovePointer(int x, int y)
    {
        library.movePointer(x, y);
    }

    protected void nativeSetButton(int button, boolean down)
    {
        library.setButton(button, down);
    }

    protected void nativeKeyInput(int keyCode, char keyChar, boolean down)
    {
        library.keyInput(keyCode, keyChar, down);
    }

    protected void nativeScrollWheel(int amount)
    {
        library.scrollWheel(amount);
    }

    /**
     * Creates a new instance of the <code>X11AppSharingHost</code> class.
     *
     * @throws RuntimeException if the native library fails to load
     */
    public X11AppSharingHost()
    {
        if (!loadedLib)
            throw (new RuntimeException("AppSharing not available, failed to load native library."));

        // The mask is sent to the native layer only when the system property holds a parsable
        // integer.
        Integer val = Integer.getInteger("com.dormelio.appShare.x11ClientMask");
        if (val != null)
            nativeSetClientMask(val.intValue());
    }

    // ---------------------------
    // -- Public/package methods --
    // ---------------------------

    /**
     * Specifies a <code>Frame</code> whose native window ID is looked
     * up once the <code>Frame</code> is visible.
     *
     * @param frame the <code>Frame</code> instance associated with
     *              the current application
     */
    public void setAppFrame(final Frame frame)
    {
        super.setAppFrame(frame);

        Runnable runner = new Runnable()
        {
            LightweightTimer timer = null;

            @Override
            public void run()
            {
                // This reads the appFrame field rather than the frame argument, so the super call
                // above must set it first. While the frame is hidden, the check repeats every 100
                // ms on one reused timer.
                if (!appFrame.isVisible())
                {
                    if (timer == null)
                        timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, this);
                    timer.scheduleIn(100);
                }
                else
                    frameID = nativeGetFrameID(appFrame);
            }
        };

        Debug.swingInvokeLater(runner);
    }

    /**
     * Returns the capabilities implemented by this instance.
     *
     * @return the capabilities of this instance
     */
    public int getBaseCapabilities()
    {
        return (3);
    }

    /**
     * Returns the desktop coordinates of the regions that are being
     * captured.
     *
     * @return a list of desktop coordinate regions that are being captured.
     */
    public Rectangle[] getWindowRects()
    {
        return (nativeGetWindowRects());
    }

    /**
     * Returns an array of of <code>ApplicationInformation</code> instances
     * that describe all the currently active applications available for
     * sharing.  If the <code>prevList</code> is non-null, it's passed to
     * the native layer to update the list.  If no list is produced, an
     * empty array is returned.
     *
     * @param prevList if non-null, this list is used to create the new array
     * @param myAppID  if non-null, the application ID associated with this
     *                 application.  This <code>String</code> is used to identify
     *                 one of the items in the list if it is present.
     * @return the array of shareable applications
     */
    public ApplicationInformation[] getApplicationList(ApplicationInformation[] prevList, String myAppID)
    {
        ApplicationInformation[] result = nativeGetAppList(prevList, myAppID, frameID);
        // A null native result never reaches the caller. An empty prevList is returned as is;
        // otherwise a new empty array is returned.
        if (result != null)
            return (result);
        else if (prevList != null && prevList.length == 0)
            return (prevList);
        else
            return (new ApplicationInformation[0]);
    }

    /**
     * Returns bounds of the collective set of display areas occupied
     * by the windows of the given applications.
     *
     * @param appList a list of AppSharing application resources
     * @return the display bounds
     */
    public Rectangle getAppDisplayBounds(Object[] appList)
    {
        Rectangle bounds = new Rectangle();
        nativeGetAppBounds(appList, bounds);
        return (bounds);
    }

    // --------------------------------------
    // -- Mouse and input event processing --
    // --------------------------------------

    /**
     * Processes a key input event by passing the status, key code, and
     * unicode character to the native layer.
     *
     * @param e the <code>KeyInputEvent</code> to process
     */
    public void keyInput(KeyInputEvent e)
    {
        // Input is dropped unless sharing is on; setSharing controls that.
        if (!sharing) return;

        int keyCode = e.getKeyCode();
        if (keyCode == KeyEvent.VK_UNDEFINED)
            keyCode = ASKeyUtils.remapGlyph(e.getUnicode());

        nativeKeyInput(keyCode, e.getUnicode(), e.getPressed());
    }

    /**
     * Processes a button input event by passing the button click status
     * and button number to the native layer.
     *
     * @param e the <code>ButtonInputEvent</code> to process
     */
    public void buttonInput(ButtonInputEvent e)
    {
        if (sharing)
            nativeSetButton(e.getButton(), e.getPressed());
    }

    /**
     * Processes a mouse moved event by passing the pointer position to
     * the native layer.
     *
     * @param e the <code>MouseMoveEvent</code> to process
     */
    public void mouseMoved(MouseMoveEvent e)
    {
        if (sharing)
            nativeMovePointer(e.getX(), e.getY());
    }

    /**
     * Processes a scroll wheel event by passing the scroll amount to
     * the native layer.
     *
     * @param ev the <code>ScrollWheelEvent</code> to process
     */
    public void scrollWheelMoved(ScrollWheelEvent ev)
    {
        if (sharing)
            nativeScrollWheel(ev.getAmount());
    }

    // ----------------------------------------
    // -- Screen transmit pause/resume methods -
    // ----------------------------------------

    /**
     * Request that the host pause sending screen data
     */
    public void pauseSending()
    {
        nativePause();
    }

    /**
     * Request that the host resume sending screen data
     */
    public void resumeSending()
    {
        nativeResume();
    }

    // -----------------------------
    // -- AppSharing control methods
    // -----------------------------

    /**
     * Specifies the background colour, stored as a 15-bit RGB value.
     *
     * @param colour the background <code>Color</code>
     */
    public void setBackgroundColor(Color colour)
    {
        // Each channel keeps its top 5 bits. For example, Color(255,128,0) gives red 31, green 16,
        // blue 0, which packs to 0x7E00 (32256).
        int blue5 = colour.getBlue() >> 3;
        int green5 = colour.getGreen() >> 3;
        int red5 = colour.getRed() >> 3;

        this.bkgCol = (short)((red5 << 10) | (green5 << 5) | blue5);
    }

    /**
     * Specifies the number of previous frames to hold in the transmit
     * cache.
     *
     * @param historyCnt the number of screen regions to remember
     */
    public void setHistoryCount(int historyCnt)
    {
        this.cacheLen = historyCnt;
    }

    /**
     * Specifies the AppSharing color reduction mode.  By default
     * this is set to 2.
     *
     * @param reduceMode the new color reduction mode.
     */
    public void setColorReduction(int reduceMode)
    {
        this.colReduceMode = reduceMode;
    }

    /**
     * Starts sharing the specified desktop region.
     *
     * @param rgn the region to share
     * @throws RuntimeException if AppSharing is already active
     */
    public void showRegion(final Rectangle rgn)
    {
        // An empty region is rejected before the lock is taken.
        if (rgn.isEmpty())
        {
            Debug.message(this, "showRegion", "Empty AppSharing region.");
            throw new RuntimeException("Empty AppSharing region.");
        }

        Debug.lockEnter(this, "showRegion", "Start/Stop Lock", this);
        try
        {
            synchronized (this)
            {
                Thread tmp = this.tileScanner;
                // A scanner thread that has already ended is cleared so that a new share can
                // start. A live one blocks the new share.
                if (tmp != null)
                {
                    if (tmp.isAlive())
                    {
                        Debug.message(this, "showRegion", "AppSharing already running.");
                        throw new RuntimeException("AppSharing already running.");
                    }
                    else
                        this.tileScanner = null;
                }

                try
                {
                    // Settings are read only here, so changes to colour, history or reduction made
                    // while sharing take effect on the next show.
                    nativeInitialize(this.bkgCol, this.cacheLen, this.colReduceMode);

                    tmp = new WorkerThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                nativeStartRegion(rgn.x, rgn.y, rgn.width, rgn.height);
                            }
                            catch(Throwable e)
                            {
                                Debug.exception(this, "run", e, true);
                                fireShutDown(4);
                            }
                        }
                    }, "X11TileScanner-Region");
                    tmp.setDaemon(true);
                    tmp.start();

                    // tileScanner is assigned only after a successful start. If nativeInitialize
                    // fails, it stays null, and setSharing(true) then throws.
                    this.tileScanner = tmp;
                }
                catch(RuntimeException rex)
                {
                    Debug.exception(this, "showRegion", rex, true);
                    throw rex;
                }
                catch(Throwable e)
                {
                    Debug.exception(this, "showRegion", e, true);
                    throw new RuntimeException("Failed to start AppSharing: " + e);
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "showRegion", "Start/Stop Lock", this);
        }
    }

    /**
     * Starts sharing the specified application windows.
     * The application is brought to the front if the raise parameter
     * is <code>true</code>.
     *
     * @param appList  the application resources to be shared
     * @param raiseApp if <code>true</code>, the windows are
     *                 brought to the front; otherwise the shared state
     *                 is left as is.
     * @throws RuntimeException if AppSharing is already active
     * @throws RuntimeException if <code>appList</code> is empty
     */
    public void showApplications(final Object[] appList, final boolean raiseApp)
    {
        if (appList != null && appList.length != 0)
        {
            Debug.lockEnter(this, "showApplications", "Start/Stop Lock", this);
            try
            {
                synchronized (this)
                {
                    Thread tmp = this.tileScanner;
                    // This follows the same restart rule as showRegion: a finished scanner is
                    // cleared, and a live one blocks the new share.
                    if (tmp != null)
                    {
                        if (tmp.isAlive())
                        {
                            Debug.message(this, "showApplications", "AppSharing already running.");
                            throw new RuntimeException("AppSharing already running.");
                        }
                        else
                            this.tileScanner = null;
                    }

                    try
                    {
                        nativeInitialize(this.bkgCol, this.cacheLen, this.colReduceMode);

                        tmp = new WorkerThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    nativeStartApp(appList, raiseApp);
                                }
                                catch(Throwable e)
                                {
                                    Debug.exception(this, "run", e, true);
                                    fireShutDown(4);
                                }
                            }
                        }, "X11TileScanner-Apps");
                        tmp.setDaemon(true);
                        tmp.start();

                        // tileScanner is assigned only after the thread has started, so a failed
                        // native initialization leaves sharing unable to turn on.
                        this.tileScanner = tmp;
                    }
                    catch(RuntimeException rex)
                    {
                        Debug.exception(this, "showApplications", rex, true);
                        throw rex;
                    }
                    catch(Throwable e)
                    {
                        Debug.exception(this, "showApplications", e, true);
                        throw new RuntimeException("Failed to start AppSharing: " + e);
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "showApplications", "Start/Stop Lock", this);
            }
        }
        else
        {
            Debug.message(this, "showApplications", "Empty AppSharing application list.");
            throw new RuntimeException("Empty AppSharing application list.");
        }
    }

    /**
     * Turns sharing on and off.  Input events are only passed to the
     * native layer while sharing is on.
     *
     * @param doSharing starts sharing if <code>true</code>; stops
     *                  sharing when <code>false</code>
     * @throws IllegalStateException if sharing is turned on before
     *                               anything is shown
     */
    public void setSharing(boolean doSharing)
    {
        Debug.lockEnter(this, "setSharing", "Start/Stop Lock", this);
        try
        {
            synchronized (this)
            {
                // Eliminate the no-op sharing calls.

                if (this.sharing == doSharing)
                    return;

                // Turning on sharing without having the scanner threads
                // generating display capture images is considered improper
                // application error.

                else if (doSharing && this.tileScanner == null)
                    throw (new IllegalStateException("App show not enabled before sharing turned on."));

                this.sharing = doSharing;
            }
        }
        finally
        {
            Debug.lockLeave(this, "setSharing", "Start/Stop Lock", this);
        }
    }

    /**
     * Stops sharing of the display or application windows, waits for
     * the scanner thread to finish and terminates the native layer.
     */
    public void stop()
    {
        Debug.lockEnter(this, "stop", "Start/Stop Lock", this);
        try
        {
            synchronized (this)
            {
                // The field is cleared first, so a later show can start even if the old thread is
                // still winding down.
                Thread tmp = this.tileScanner;
                this.tileScanner = null;

                // We grant a stopper thread 5000ms to force the native library
                // and the thread to shutdown.

                long waitStart = System.currentTimeMillis();
                long waitUntil = waitStart + 5000;
                long dt = waitUntil + 1;

                do
                {
                    try
                    {
                        // setSharing re-enters the same monitor, which Java allows, and stops
                        // input being forwarded before the native layer stops.
                        setSharing(false);
                        nativeStop();

                        // Joining from the scanner thread itself would only wait out the timeout.
                        // The loop is left here, but nativeTerminate still runs below.
                        if (tmp == Thread.currentThread())
                        {
                            Debug.message(this, "stop", "WARNING: called from TileScanner thread!\n" + Debug.getStackTrace(new RuntimeException()));
                            break;
                        }

                        // Each pass waits at most 1000 ms. The loop repeats until the thread ends
                        // or the 5000 ms deadline passes.
                        if (tmp != null)
                            tmp.join(1000);
                    }
                    catch(Throwable e)
                    {
                        if (AppShareDebug.HOST.show())
                            Debug.message(this, "stop", "Thread.join failed: " + Debug.getStackTrace(e));

                        // Be sure to spend at least 250ms cycling through the
                        // kill loop.

                        long elapsed = System.currentTimeMillis() - waitStart;
                        // After an early failure, a short sleep keeps the retry loop from
                        // spinning.
                        if (elapsed < 200)
                        {
                            try
                            {
                                Thread.sleep(250 - elapsed);
                            }
                            catch(Throwable se)
                            {
                            }
                        }
                    }

                    waitStart = System.currentTimeMillis();
                    dt = waitUntil - waitStart;
                } while(dt > 1 && tmp != null && tmp.isAlive());

                // If tmp is still alive, it's still ignoring the stop command.

                if (tmp != null && tmp.isAlive())
                {
                    // The thread is logged but not forced to end, and the native layer is
                    // terminated anyway.
                    Debug.exception(this, "stop", new RuntimeException("TileScanner ignored STOP"), true, tmp.toString());
                }

                // Terminate the X11AppSharing library for this run.

                nativeTerminate();
            }
        }
        finally
        {
            Debug.lockLeave(this, "stop", "Start/Stop Lock", this);
        }
    }

    /**
     * Flushes the capture cache.  This does not affect sharing.
     */
    public void flush()
    {
        nativeFlushCache();
    }

    /**
     * Because the TileScanner uses some sort of change detection, regions that are
     * previously drawn are not necessarily updated as new viewers join or old viewers
     * need the region re-transmitted because of frame decoding errors. This call forces
     * the specified region to be sent again.
     *
     * @param rgn the UI's best guess of an error region
     */
    public void resend(Rectangle rgn)
    {
        nativeResend(rgn.x, rgn.y, rgn.width, rgn.height);
    }

    /**
     * Because the TileScanner uses some sort of change detection, regions that are
     * previously drawn are not necessarily updated as new viewers join or old viewers
     * need the region re-transmitted because of frame decoding errors. This call forces
     * the entire frame to be sent again.
     */
    public void resend()
    {
        // The 0xFFFF width and height ask for the entire frame, as the method description states.
        nativeResend(0, 0, 0xFFFF, 0xFFFF);
    }

    static Class x11AppSharingHostClass;

    static Class loadClass(String className)
    {
        try
        {
            return (Class.forName(className));
        }
        catch(ClassNotFoundException e)
        {
            // The checked exception becomes an Error, so the lookup can be used inside the static
            // initializer.
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
