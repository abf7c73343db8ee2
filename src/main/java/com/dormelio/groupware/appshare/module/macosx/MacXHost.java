package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppShareModule;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.ScrollWheelEvent;
import com.dormelio.groupware.appshare.module.common.ASKeyUtils;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

/**
 * The AppShare hosting class for Mac OS X. Provides access to the native
 * hosting code through an encapsulated instance of the library.
 */

public class MacXHost extends AppSharingHost
{
    /** The name of the native library to load */
    private final static String JNI_LIB_NAME = "appsharemac";
    /** The major version assumed when the native library cannot report one */
    private final static int LIB_DEFAULT_VERSION = 2;


    /** Flag indicating if we have been able to load the native library */
    private static boolean libLoaded = false;
    /** Flag indicating if we have already initialized the native library */
    private static volatile boolean libInited = false;
    /** Flag indicating if the JVM is based on the Cocoa framework (else Carbon) */
    private final static boolean usingCocoa = Platform.checkJavaVersion("1.4+");
    /** Flag indicating we should reverse cursor byte order (Tiger, Intel bug) */
    private final static boolean TIGER_INTEL_CURSOR_BUG =
            Platform.getArch() == 101 &&
            Platform.checkOSVersion(202, "10.4*");
    /** Flag indicating if the native OpenGL implementation is available */
    private final static boolean canUseOpenGL = 
            (Platform.getVersion() > 10) ||
            ((Platform.getVersion() == 10) && (Platform.getRelease() >= 2));


    /** Debug flag for window configurations */
    public static final DebugFlag FRAME =
            Debug.getDebugFlag("appShare.mac.frame");
    /** Debug flag to disable OPENGL usage */
    public final static DebugFlag NO_OPEN_GL =
            Debug.getDebugFlag("appShare.mac.noOpenGL");
    /** Debug flag to disable guard monitor on main thread when it runs the event loop */
    public final static DebugFlag MAIN_THREAD_WAIT =
            Debug.getDebugFlag("appShare.mac.mainThreadWait");

    /*
     *  Load the native library.
     */  
    static {
        // Throwing from the static initializer makes the class unusable. Any later reference to it
        // fails with an initialization error instead of reaching isLoaded().
        if (!usingCocoa) {
            throw new RuntimeException("Unsupported Carbon JVM.");
        }
        try {
            System.loadLibrary(JNI_LIB_NAME);
            try {
                // libLoaded becomes true only after a native call has worked, which proves the
                // library's native methods are linked.
                setCocoaFrameworkNative(usingCocoa);
                libLoaded = true;
            }
            catch (Throwable t3) {
                libLoaded = false;
                Debug.exception(MacXHost.class, "<clinit>", t3, true,
                        "Could not set native framework type: cocoa=" +
                        usingCocoa);
            }
        }
        catch (Throwable t) {
            libLoaded = false;
            if (AppShareDebug.HOST.show()) {
                Debug.message(MacXHost.class, "<clinit>",
                        "Failed to load native library: " + JNI_LIB_NAME + "\n" +
                        Debug.getStackTrace(t));
            }
        }
    }


    /**
     * Check if the native library has been successfully loaded and linked
     * before this method was called.
     * 
     * @return boolean true if the native library was loaded and linked before
     *         this call
     */

    public static boolean isLoaded()
    {
        return libLoaded;
    }


    /** The thread running region or application sharing */
    private Thread tileScanner = null;
    /** The AppShare submodule mode */
    private int mode = 0;
    /** Flag indicating we are currently sharing region or application */
    private boolean sharing = false;
    /** Background color that was previously set */
    private short bkgCol = 0;
    /** The pixel color reduction mode we're currently using */
    private int colReduceMode = 2;
    /** Length of varying history */
    private int cacheLen = Short.MAX_VALUE;
    /** Flag for excluding the menubar when doing app-sharing (vs region) */
    private boolean excludeMenuBar = true;
    /** The check box for configuring use of OpenGL */
    private JCheckBoxMenuItem openGLCheckBox = 
            new CCheckBoxMenuItem(i18n.getString("MacXHost.useOpenGLCheckBox"));
    /** Flag for enabling use of OpenGL hardware-acceleration */
    private boolean useOpenGL = canUseOpenGL;
    /** Copy of the last set of apps to be shared (for past process serials) */
    private Object[] runningApps = null;

    /**
     * Class constructor. Initializes the native library if it hasn't been
     * initialized already.
     * 
     * @throws Exception if there's a problem loading or initializing
     * the native library
     */
        
    public MacXHost() throws Exception
    {
        openGLCheckBox.setSelected(useOpenGL);
        openGLCheckBox.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The flag is only read when a session starts. updateUI disables the checkbox
                // while sharing is showing.
                useOpenGL = openGLCheckBox.isSelected();
            }
        });
        // The library counts as loaded only if setCocoaFrameworkNative also succeeded, so a
        // library that loads but fails to link is rejected here.
        if (!isLoaded()) {
            throw new RuntimeException("AppShare hosting is not available: " +
                    "native library is not loaded.");
        }
        if (!usingCocoa) {
            throw new RuntimeException("Unsupported Carbon JVM.");
        }
        // This is a quick volatile check without the lock. initializeLibrary checks again under
        // the class lock, so concurrent constructors initialize only once.
        if (!MacXHost.libInited) {
            initializeLibrary();
        }
    }


    /**
     * Return base AppShare host capabilities.
     * 
     * @return int the capabilities of the host
     */
    public int getBaseCapabilities()
    {
        return 3;
    }


    /**
     * Excluding the menu bar when sharing is supported on this platform.
     * 
     * @return boolean always true
     */
    public boolean isExcludeMenuBarSupported()
    {
        return true;
    }


    /**
     * Add the UI items in this module to the passed-in UI list.
     * 
     * @param list the list to add UI items to
     */
    public void updateUI(AppShareModule.UIElementList list)
    {
        if (AppShareDebug.UI.show()) {
            Debug.message(this, "updateUI", "canUseOpenGL=" + canUseOpenGL);
        }
        // The item is registered under the same 1, 3 pair that removeUI uses to remove it.
        list.addItem(canUseOpenGL, 1, 3, openGLCheckBox);
        // The OpenGL choice cannot be changed while a session is showing.
        openGLCheckBox.setEnabled(!isShowing());
    }

    public void removeUI(Module module, ModularApp app)
    {
        app.removeInterfaceItem(module, 1, 3, openGLCheckBox);
    }

    /**
     * Return an array of <code>Rectangle</code>s that are descriptions of the
     * device coordinates of the currently available windows on this
     * computer. Some of the returned windows may not be suitable for sharing.
     * 
     * <p>Must not be called from the Swing thread.</p>
     * 
     * @return Rectangle[] representing the visible window bounds
     */

    public Rectangle[] getWindowRects()
    {
        // The native window query must not run on the Swing thread.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot call from Swing thread");
        }
        
        return getWindowListNative();
    }


    /**
     * @see AppSharingHost#getApplicationList
     */

    public ApplicationInformation[] getApplicationList(
            ApplicationInformation[] prevList, String me)
    {
        ApplicationInformation[] list = 
                getApplicationListNative(me, 
                i18n.getString("MacXHost.blueBoxName"));
        
        // When nothing has changed, the previous array instance is returned, so an unchanged list
        // keeps its identity. Any difference in length, order or content returns the new list.
        if (prevList == null) {
            return list;
        }
        if (prevList.length != list.length) {
            return list;
        }
        for (int ix = 0; ix < list.length; ix++) {
            // Elements are compared in order, so the same applications in a different order count
            // as a change.
            if (!list[ix].equals(prevList[ix])) {
                return list;
            }
        }
        return prevList;
    }


    /**
     * @see AppSharingHost#getAppDisplayBounds
     */

    public Rectangle getAppDisplayBounds(Object[] appList)
    {
        // Every element must be a non-null MacXAppInfo, otherwise getProcessIDs throws.
        long[] procs = getProcessIDs(appList);
        Rectangle r = getApplicationBoundsNative(procs, excludeMenuBar);
        return r;
    }
    

    /**
     * @see AppSharingHost#setBackgroundColor
     */

    public void setBackgroundColor(Color colour)
    {
        int blue5 = colour.getBlue() >> 3;
        int green5 = colour.getGreen() >> 3;
        int red5 = colour.getRed() >> 3;
        // Packs the color as 5 bits per channel with red highest and the top bit left at zero. For
        // example, Color(255, 128, 0) gives red5=31, green5=16 and blue5=0, so the result is
        // (31<<10)|(16<<5)|0 = 0x7E00.
        bkgCol = (short)((red5 << 10) | (green5 << 5) | blue5);
    }
    

    /**
     * @see AppSharingHost#setHistoryCount
     */

    public void setHistoryCount(int historyCnt)
    {
        cacheLen = historyCnt;
    }


    /**
     * @see AppSharingHost#setColorReduction
     */

    public void setColorReduction(int reduceMode)
    {
        colReduceMode = reduceMode;
        setColourReductionModeNative(reduceMode);
    }


    /**
     * @see AppSharingHost#setExcludeMenuBar
     */

    public void setExcludeMenuBar(boolean exclude)
    {
        excludeMenuBar = exclude;
    }


    /**
     * @see AppSharingHost#getExcludeMenuBar
     */

    public boolean getExcludeMenuBar()
    {
        return excludeMenuBar;
    }


    /**
     * Begin the Application Sharing/Hosting process with a definite AppShare
     * region. The tile scanner runs on a new daemon thread; only a single
     * tile scanner can run at any one time. Must not be called from the
     * Swing thread.
     *
     * @param rgn the AppShare region
     * @throws RuntimeException if the region is empty, sharing is already
     *         running or it could not be started
     */

    public void showRegion(final Rectangle rgn)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot start AppShare hosting " +
                    "from Swing thread.");
        }
        // An empty region is rejected before the lock is taken, so nothing is initialized for it.
        if (rgn.isEmpty()) {
            Debug.message(this, "showRegion", "Empty AppSharing region.");
            throw new RuntimeException("Empty AppSharing region.");
        }
        Debug.lockEnter(this, "showRegion", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                // Only one scanner may run at a time. A previous session must have been stopped,
                // or its thread must have finished.
                if (isShowing()) {
                    Debug.message(this, "showRegion", 
                            "AppSharing already running.");
                    throw new RuntimeException("AppSharing already running.");
                }
                tileScanner = null;
                runningApps = null;
                try {
                    // OpenGL use, history length, color reduction and menu bar exclusion are
                    // passed in only when a session starts. Changing them during a session does
                    // not reach the native side until the next start.
                    initializeNative(bkgCol, cacheLen,
                            colReduceMode, excludeMenuBar, useOpenGL);
                    Thread tmp = new WorkerThread(new Runnable()
                    {
                        public void run()
                        {
                            try {
                                if (AppShareDebug.HOST.show()) {
                                    Debug.message(this, "run", 
                                            "entering startRegionNative: " + 
                                            rgn + (useOpenGL ? " using OpenGL" : ""));
                                }
                                startRegionNative(rgn.x, rgn.y, rgn.width, rgn.height);
                            }
                            catch (Throwable t) {
                                Debug.exception(this, "run", t, true);
                                // A native failure in the scanner ends the session and is reported
                                // to listeners instead of being thrown. The thread then exits, so
                                // isShowing() becomes false.
                                fireShutDown(4);
                            }
                            finally {
                                if (AppShareDebug.HOST.show()) {
                                    Debug.message(this, "run", 
                                            "exited startRegionNative.");
                                }
                            }
                        }
                    }, "AppSharingTileScanner-Region");
                    tmp.setDaemon(true);
                    tmp.start();
                    // tileScanner is assigned only after the thread has started. If
                    // initializeNative or start throws, isShowing() stays false and a new attempt
                    // is allowed.
                    tileScanner = tmp;
                }
                catch(RuntimeException rex) {
                    Debug.exception(this, "showRegion", rex, true);
                    throw rex;
                }
                catch (Throwable t) {
                    Debug.exception(this, "showRegion", t, true);
                    throw new RuntimeException("Failed to start AppSharing: " + t);
                }
            }
        }
        finally {
            Debug.lockLeave(this, "showRegion", "Start/Stop Lock", this);
        }
    }


    /**
     * Begin the Application Sharing/Hosting process with a list
     * of Applications. The tile scanner runs on a new daemon thread; only a
     * single tile scanner can run at any one time. Must not be called from
     * the Swing thread.
     * 
     * @param appList the applications to share; must not be null or empty
     * @param raise whether to raise the applications sharing.
     * @throws RuntimeException if the list is empty, sharing is already
     *         running or it could not be started
     */

    public void showApplications(final Object[] appList, final boolean raise)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot start AppShare hosting " +
                    "from Swing thread.");
        }
        Debug.lockEnter(this, "showApplications", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                if (isShowing()) {
                    Debug.message(this, "showApplications", 
                            "AppSharing already running.");
                    throw new RuntimeException("AppSharing already running.");
                }
                tileScanner = null;
                // This check comes before getProcessIDs, which would fail on a null list.
                if (appList == null || appList.length == 0) {
                    Debug.message(this, "showApplications", 
                            "Empty AppSharing application list.");
                    throw new RuntimeException("Empty AppSharing application list.");
                }
                final long[] procs = getProcessIDs(appList);
                if (procs == null || procs.length == 0) {
                    Debug.message(this, "showApplications", 
                            "Invalid AppSharing process ID list.");
                    throw new RuntimeException("Invalid AppSharing process ID list.");
                }
                // The confirmation dialog is shown while this instance's monitor is held. Other
                // start, stop or setSharing calls block until the user answers.
                if (appsIncludesClassic(appList) && !excludeMenuBar) {
                    int which = ModalDialog.showConfirmDialog(
                            appFrame, 
                            i18n.getString("MacXHost.classicMenuMessage"), 
                            i18n.getString("MacXHost.classicMenuTitle"),
                            0);
                    // Only an answer of 1 changes the setting. The change is stored in the field,
                    // so it also applies to later sessions.
                    if (which == 1) {
                        excludeMenuBar = true;
                    }
                }
                try {
                    initializeNative(bkgCol, cacheLen, colReduceMode, 
                            excludeMenuBar, useOpenGL);
                    
                    Thread tmp = new WorkerThread(new Runnable()
                    {
                        public void run()
                        {
                            try {
                                if (AppShareDebug.HOST.show()) {
                                    StringBuffer appNames = new StringBuffer(256);
                                    for (int ix = 0; ix < appList.length; ix++) {
                                        if (appNames.length() > 0) {
                                            appNames.append(", ");
                                        }
                                        appNames.append(appList[ix]);
                                    }
                                    Debug.message(this, "run", 
                                            "entering startAppNative: " + 
                                            appNames.toString() +
                                            (excludeMenuBar ? ", Excluding menu bar" : "") +
                                            (useOpenGL ? ", using OpenGL" : "") +
                                            (raise ? ", raising windows" : ""));
                                }
                                startAppNative(procs, raise);
                            }
                            catch(Throwable t) {
                                Debug.exception(this, "run", t, true);
                                fireShutDown(4);
                            }
                            finally {
                                if (AppShareDebug.HOST.show()) {
                                    Debug.message(this, "run", 
                                            "exited startAppNative.");
                                }
                            }
                        }
                    }, "AppSharingTileScanner-Apps");
                    tmp.setDaemon(true);
                    tmp.start();
                    tileScanner = tmp;
                    // The caller's array is kept, not copied. runningAppsChanged nulls out entries
                    // of this same array when applications terminate.
                    runningApps = appList;
                }
                catch(RuntimeException rex) {
                    Debug.exception(this, "showApplications", rex, true);
                    throw rex;
                }
                catch (Throwable t) {
                    Debug.exception(this, "showApplications", t, true);
                    throw new RuntimeException("Failed to start AppSharing: " + t);
                }
            }
        }
        finally {
            Debug.lockLeave(this, "showApplications", "Start/Stop Lock", this);
        }
    }


    /**
     * @see AppSharingHost#isShowing
     */

    public boolean isShowing()
    {
        Thread tmp = tileScanner;
        if (tmp == null) {
            return false;
        }
        // A scanner that returned on its own counts as not showing, even though stop() was never
        // called.
        return tmp.isAlive();
    }


    /**
     * @see AppSharingHost#isSharing
     */

    public boolean isSharing()
    {
        return sharing;
    }


    /**
     * @see AppSharingHost#setSharing
     */

    public void setSharing(boolean on)
    {
        if (AppShareDebug.HOST.show()) {
            Debug.message(this, "setSharing", "sharing=" + on);
        }
        Debug.lockEnter(this, "setSharing", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                if (on) {
                    // Sharing (input injection) can only be turned on while a scanner thread is
                    // alive. Turning it off is always allowed.
                    if (!isShowing()) {
                        throw new IllegalStateException(
                                "App show not enabled before sharing turned on.");
                    }
                    sharing = true;
                }
                else {
                    sharing = false;
                }
            }
        }
        finally {
            Debug.lockLeave(this, "setSharing", "Start/Stop Lock", this);
        }
    }


    /**
     * Stop the tile scanner thread. Waits up to about five seconds for the
     * scanner to finish, unless called from the Swing thread, in which case
     * the stop is done on a separate thread.
     */

    public void stop()
    {
        // If stopping from the Swing thread, do it in a dedicated thread.
        if (SwingUtilities.isEventDispatchThread()) {
            // On the Swing thread the stop happens asynchronously, and this method returns before
            // the scanner has stopped.
            Thread worker = new WorkerThread()
            {
                public void run()
                { MacXHost.this.stop(); }
            };
            worker.start();
            return;
        }

        Debug.lockEnter(this, "stop", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                Thread tmp = tileScanner;
                // Clearing these first makes isShowing() false and turns runningAppsChanged() into
                // a no-op, even while the old thread is still winding down.
                tileScanner = null;
                runningApps = null;
                long waitStart = System.currentTimeMillis();
                long waitUntil = waitStart + 5000;
                // This starting value is replaced at the end of each pass. The loop condition only
                // sees dt as recomputed from the fixed waitUntil deadline.
                long dt = waitUntil - waitStart + 1;
                // Each pass asks the native scanner to stop again and then waits up to one second
                // for it. The loop ends when the thread has died, when no thread was running, or
                // when the five-second deadline has passed.
                do
                {
                    try {
                        // Turning sharing off first means input events are dropped from this point
                        // on. setSharing takes the same monitor again, which is allowed because
                        // Java monitors are reentrant.
                        setSharing(false);
                        stopNative();
                        // On the scanner's own thread, joining itself would just wait out its own
                        // timeout, so the loop stops here. Because that thread is still alive, the
                        // check below then logs "TileScanner ignored STOP" before terminateNative
                        // runs.
                        if (tmp == Thread.currentThread()) {
                            Debug.message(this, "stop", "WARNING: " +
                                    "called from TileScanner thread!\n" +
                                    Debug.getStackTrace(new RuntimeException()));
                            break;
                        }
                        if (tmp != null) {
                            // Try to wait for the scan thread to stop.
                            tmp.join(1000);
                        }
                    }
                    catch (Throwable ex) {
                        if (AppShareDebug.HOST.show()) {
                            Debug.message(this, "stop", "Thread.join failed: " + 
                                    Debug.getStackTrace(ex));
                        }
                        // If join failed early in a pass, sleep for the rest of roughly 250 ms so
                        // a repeatedly failing join does not spin. After the first pass, waitStart
                        // is the end of the previous pass, not the start of stop().
                        long elapsed = System.currentTimeMillis() - waitStart;
                        if (elapsed < 200) {
                            try {
                                Thread.sleep(250 - elapsed);
                            }
                            catch (Throwable ignored) {
                            }
                        }
                    }
                    waitStart = System.currentTimeMillis();
                    dt = waitUntil - waitStart;
                } while (dt > 1 && tmp != null && tmp.isAlive());
                
                if (tmp != null && tmp.isAlive()) {
                    Debug.exception(this, "stop", 
                            new RuntimeException("TileScanner ignored STOP"),
                            true, tmp.toString());
                }
                // This runs whether or not the scanner thread actually exited within the wait.
                terminateNative();
            }
        }
        finally {
            Debug.lockLeave(this, "stop", "Start/Stop Lock", this);
        }
    }


    /**
     * Pause sending of data to the recipient.
     */

    public void pauseSending()
    {
        pauseNative();
    }


    /**
     * Resume sending of data to the recipient.
     */

    public void resumeSending()
    {
        resumeNative();
    }


    /**
     * Flush any cached data.
     */

    public void flush()
    {
        flushNative();
    }


    /**
     * Resend a complete copy of all the contents of the given region.
     * 
     * @param rgn the region to send
     */

    public void resend(Rectangle rgn)
    {
        resendNative(rgn.x, rgn.y, rgn.width, rgn.height);
    }

    /**
     * Resend a complete copy of everything, using a region large enough to
     * cover all screens.
     */

    public void resend()
    {
        // The origin is -0x40000000 (-1073741824) so that adding the width Integer.MAX_VALUE
        // (2147483647) gives a right edge of 1073741823, which still fits in an int. Bottom edges
        // work the same way, so the rectangle reaches far past every screen in all directions
        // without overflowing.
        resendNative(-0x40000000, -0x40000000, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }


    /**
     * Inject a mouse button event. Ignored unless currently sharing.
     * 
     * @param e mouse button input event
     */

    public void buttonInput(ButtonInputEvent e)
    {
        // Input events arriving while sharing is off are silently dropped.
        if (!isSharing()) {
            return;
        }
        setMouseButtonNative(e.getButton(), e.getPressed());
    }


    /**
     * Inject a key stroke by translating the virtual key code into a native
     * key code. Ignored unless currently sharing.
     * 
     * @param e key input event
     */

    public void keyInput(KeyInputEvent e)
    {
        if (!isSharing()) {
            return;
        }
        
        int kcode = e.getKeyCode();
        char glyph = e.getUnicode();
        boolean down = e.getPressed();
        
        // Infer a virtual keycode from the glyph if none was available.
                
        if (kcode == KeyEvent.VK_UNDEFINED) {
            // Events without a virtual key code fall back to a code derived from the typed
            // character.
            kcode = ASKeyUtils.remapGlyph(glyph);
        }
        if (kcode == KeyEvent.VK_UNDEFINED) {
            Debug.message(this, "keyInput", "Failed to inject keystroke '" + 
                    glyph + "' 0x" + Integer.toHexString(glyph) + " " + 
                    (down ? "Down" : "Up") + 
                    " due to an invalid virtual keycode.");
            return;
        }
        
        int nativeCode = MacCommonBase.translateKeyCode(kcode);
        
        // A negative native code means the key has no Mac equivalent, so the event is dropped.
        if (nativeCode < 0) {
            Debug.message(this, "keyInput", "Failed to inject keystroke '" + 
                    glyph + "' 0x" + Integer.toHexString(glyph) + " " + 
                    (down ? "Down" : "Up") + 
                    ", could not map virtual keycode to native.");
            return;
        }

        keyStrokeNative(glyph, nativeCode, down);
    }


    /**
     * Move the global mouse. Ignored unless currently sharing.
     * 
     * @param e mouse move event
     */

    public void mouseMoved(MouseMoveEvent e)
    {
        if (!isSharing()) {
            return;
        }
        setGlobalMousePosNative(e.getX(), e.getY());
    }


    /**
     * Inject a scroll wheel movement. The amount is negated before it is
     * passed to the native code. Ignored unless currently sharing.
     * 
     * @param ev scroll wheel event
     */

    public void scrollWheelMoved(ScrollWheelEvent ev)
    {
        if (!isSharing()) {
            return;
        }

        // The sign is flipped because the native wheel direction is opposite to the incoming
        // amount.
        scrollWheelNative(-ev.getAmount());
    }


    /**
     * Called with the process serial numbers of the applications still
     * running. Shared applications that are no longer running are dropped,
     * and listeners are notified with the remaining ones.
     * 
     * @param runningPSN array of running serial numbers
     */

    public void runningAppsChanged(long[] runningPSN)
    {
        // A null list means sharing was stopped or a region is being shared, so there is nothing
        // to report.
        if (runningApps == null) {
            // Stopped.
            return;
        }
        ArrayList appList = new ArrayList();
        for (int ix = 0; ix < runningApps.length; ix++) {
            if (runningApps[ix] == null) {
                continue;
            }
            // Entries that are not MacXAppInfo are skipped and left out of the list passed to
            // listeners.
            if (runningApps[ix] instanceof MacXAppInfo) {
                MacXAppInfo curApp = (MacXAppInfo)runningApps[ix];
                boolean running = false;
                long psn = curApp.getProcessSerial();
                for (int px = 0; px < runningPSN.length; px++) {
                    // Process serial numbers are compared exactly, and the first match ends the
                    // search.
                    if (psn == runningPSN[px]) {
                        appList.add(curApp);
                        running = true;
                        break;
                    }
                }
                if (!running) {
                    if (AppShareDebug.HOST.show()) {
                        Debug.message(this, "runningAppsChanged", 
                                "Application terminated: " + runningApps[ix]);
                    }
                    // The entry is nulled so later notifications skip this application. This
                    // writes into the array that was passed to showApplications.
                    runningApps[ix] = null;
                }
            }
        }
        if (AppShareDebug.HOST.show()) {
            Debug.message(this, "runningAppsChanged", 
                    "Still running: " + appList);
        }
        // Listeners are always notified, even if every shared application has terminated and the
        // list is empty.
        fireRunningApplicationsChanged(appList.toArray());
    }


    /**
     * Initialize the static native library once, passing it the address of
     * the ModalDialog reveal lock.
     * 
     * @throws Exception if the native library could not be
     *         initialized for any reason.
     */

    private static void initializeLibrary() throws Exception
    {
        // The flag is set under the class lock before any native work runs, so only the first
        // caller initializes. If a later step in this method throws, later constructors will not
        // try again.
        synchronized (MacXHost.class) {
            if (libInited) {
                return;
            }
            libInited = true;
        }
        
        int libVersion = 0;
        try {
            libVersion = getVersionNative();
        } catch (Throwable t) {
            // The fallback is encoded in the same 0x00MMnnBB layout as getVersionNative, so 2 <<
            // 16 = 0x20000 is logged as "2.0.0". A reported 0x020103 would be logged as "2.1.3".
            libVersion = LIB_DEFAULT_VERSION << 16;
        }
        Debug.message("MacXHost: loaded native AppShare hosting lib, version: " +
                (libVersion >> 16) + "." + ((libVersion >> 8) & 0xff) + "." +  
                (libVersion & 0xff));
        
        // Reverse the cursor byte order on Intel-based Tiger.
        
        setReverseCursorByteOrderNative(TIGER_INTEL_CURSOR_BUG);  
        
        final Number revealLock = (Number)ModalDialog.getRevealLock();
        final MacCommonBase.CarbonLock cLock = MacCommonBase.getCarbonLock();

        Runnable initializer = new Runnable()
        {
            public void run()
            {
                long modalRevealLockAddr = 0;
                // With no reveal lock available, the native side receives 0.
                if (revealLock != null) {
                    modalRevealLockAddr = revealLock.longValue();
                }
                initializeLibraryNative(modalRevealLockAddr);
            }
        };
        // The native initialization runs through the Carbon lock instead of directly on the
        // calling thread.
        cLock.runCarbon(initializer);
    }


    /**
     * Get the current position of the global mouse. Must not be called from
     * the Swing thread.
     * 
     * @param pos receives the mouse position coordinates
     */

    private void getGlobalMousePos(Point pos)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot call from Swing thread");
        }
        getGlobalMousePosNative(pos);
    }


    /**
     * Test the point (x,y) to see if it is in the area covered by any of the
     * current tiles. Must not be called from the Swing thread.
     * 
     * @param x the point x coordinate to compare against the tiles
     * @param y the point y coordinate to compare against the tiles
     * @return boolean as to whether (x,y) is in any of the current tiles.
     */

    private boolean isPointShared(int x, int y)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot call from Swing thread");
        }
        
        return isPointSharedNative(x, y);
    }


    /**
     * Some convenience code for getting Long array of process IDs.
     * 
     * @param list source AppShare module application list
     * 
     * @return corresponding list of process IDs 
     */
    
    private long[] getProcessIDs(Object[] list)
    {
        // The list must not be null, and every element must be a MacXAppInfo.
        long[] result = new long[list.length];  
        
        for (int ix = 0; ix < list.length; ix++) {
            result[ix] = 
                    ((MacXAppInfo)list[ix]).getProcessSerial();
        }
        
        return result;
    }


    /**
     * Check whether the application list includes any Classic apps.
     * 
     * @param list source AppShare module application list
     * @return whether the list contains classic applications
     */
    
    private boolean appsIncludesClassic(Object[] list)
    {
        // As in getProcessIDs, every element must be a non-null MacXAppInfo.
        for (int ix = 0; ix < list.length; ix++) {
            if (((MacXAppInfo)list[ix]).isClassic()) {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Set reversal of cursor byte order, to work around a bug on Intel-based 
     * Tiger.
     * 
     * @param reverse what to set reverse-byte-order flag to
     */
    
    private native static void setReverseCursorByteOrderNative(boolean reverse);


    /**
     * Return version of AppShare hosting library.
     * 
     * @return 0x00MMnnBB (major, minor, bug-fix) of library
     */

    private native static int getVersionNative();

    
    /**
     * Set the flag in the library indicating which native-type of JVM is being
     * used.
     */

    private native static void setCocoaFrameworkNative(boolean cocoa);

    
    /**
     * Initialize this static native library.
     *
     * @param revealLockAddr address of the ModalDialog reveal lock, or 0
     */

    private native static void initializeLibraryNative(long revealLockAddr);

    
    /**
     * Clean up this static native library.
     */

    private native static void finalizeLibraryNative();


    /**
     * Return an array of <code>Rectangle</code>s that are descriptions of the
     * device coordinates of the currently available windows on this
     * computer.
     * 
     * @return Rectangle[] representing the visible window bounds
     */
    
    private native Rectangle[] getWindowListNative();


    /**
     * Get the list of system applications.
     * 
     * @param me the name of this Java client
     * @param blueBoxName the name Classic Mac applications run in
     * @return an array of application information structures
     */

    private native ApplicationInformation[] getApplicationListNative(
            String me, String blueBoxName);


    /**
     * Determine the extent of the windows owned by the given processes.
     * 
     * @param procs the list of Mac process IDs 
     * @param menuClosed whether menu bar should be ignored when calcing result
     * 
     * @return the bounds thus found
     */

    private native Rectangle getApplicationBoundsNative(long[] procs, 
            boolean menuClosed);
    

    /**
     * Initialization for a sharing session, called before sharing starts.
     * 
     * @param bkgCol background color as 5-bit-per-channel RGB
     * @param cacheLen desired history cache length
     * @param colReduceMode the pixel color reduction mode we're currently using
     * @param exclMnBr whether to exclude the menubar when doing app sharing
     * @param openGL whether to use OpenGL
     */
    
    private native void initializeNative(short bkgCol, int cacheLen,
            int colReduceMode, boolean exclMnBr, boolean openGL);


    /**
     * Clean up after being initialized.
     */
        
    private native void terminateNative();
    

    /**
     * Set the method of reducing the colour depth for pixels sent to this 
     * recipient.
     * 
     * @param mode the algorithm to use for reducing colour depth
     */
    
    private native void setColourReductionModeNative(int mode);

    
    /**
     * Start sharing the given region. Runs until stopped.
     * 
     * @param x left edge of rectangle
     * @param y top edge of rectangle
     * @param w width of rectangle
     * @param h height of rectangle
     */

    private native void startRegionNative(int x, int y, int w, int h);


    /**
     * Start sharing the windows of the given Mac OS X processes. Runs until
     * stopped.
     * 
     * @param procs the process IDs to share
     * @param all whether to raise the applications' windows
     */
        
    private native void startAppNative(long[] procs, boolean all);
    
    
    /**
     * Stop the running tile scanner.
     */

    private native void stopNative();


    /**
     * Pause sending to the recipients.
     */

    private native void pauseNative();


    /**
     * Resume sending to the recipients.
     */

    private native void resumeNative();


    /**
     * Resend a complete copy of all the contents of the selected region.
     * 
     * @param x upper left x-coordinate
     * @param y upper left y-coordinate
     * @param width width of region
     * @param height height of region
     */

    private native void resendNative(int x, int y, int width, int height);
    

    /**
     * Flush any cached data.
     */
    
    private native void flushNative();


    /**
     * Get the current position of the global mouse.
     * 
     * @param pos receives the mouse position coordinates
     */

    private native void getGlobalMousePosNative(Point pos);
    
    
    /**
     * Set the global position of the mouse.
     * 
     * @param x location
     * @param y location 
     */
    
    private native void setGlobalMousePosNative(int x, int y);
    
    
    /**
     * Set the global state of mouse buttons.
     * 
     * @param button number
     * @param pressed state, true for down
     */
    
    private native void setMouseButtonNative(int button, boolean pressed);
    
    
    /**
     * Scroll the mouse wheel.
     * 
     * @param amount and direction to rotate wheel
     */
    
    private native void scrollWheelNative(int amount);
    

    /**
     * Press or release a key.
     * 
     * @param glyph the character of the key
     * @param vKey the native key code
     * @param down true for press, false for release
     */
    
    private native void keyStrokeNative(char glyph, int vKey, boolean down);

    
    /**
     * Test the point (x,y) to see if it is in the area covered by any of the
     * current tiles.
     * 
     * @param x the point x coordinate to compare against the tiles
     * @param y the point y coordinate to compare against the tiles
     * @return boolean as to whether (x,y) is in any of the current tiles.
     */
    
    private native boolean isPointSharedNative(int x, int y);


    /**
     * Does the front window intersect the capture region.
     */
    
    private native boolean frontIntersectsRegionNative();


    /**
     * Is the front window "shared".
     */
    
    private native boolean isFrontAppSharedNative();
    
}
