package com.dormelio.groupware.appshare.module.macosx;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppShareModule;
import com.dormelio.groupware.appshare.module.AppSharingHost;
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
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

/**
 * The host <code>AppSharingHost</code> implementation class for the
 * Mac OS X platform.
 */
public class MacXHost extends AppSharingHost {
    /** the name of the native JNI code library */
    private static final String JNI_LIB_NAME = "appsharemac";
    /** library load state */
    private static boolean libLoaded = false;
    /** has the library been initialized? */
    private static volatile boolean libInited = false;
    /** default library version */
    private static final int LIB_DEFAULT_VERSION = 2;
    /** whether using Cocoa or Carbon on OS X */
    private static final boolean usingCocoa =
        Platform.checkJavaVersion("1.4+");
    /**
     * Whether OpenGL can be used (Mac OS X 10.2 or later).
     */
    private static final boolean canUseOpenGL =
        ((Platform.getVersion() > 10)
        || ((Platform.getVersion() == 10) && (Platform.getRelease() >= 2)));
    /** debug flag "appShare.mac.frame" */
    public static final DebugFlag FRAME = Debug.getDebugFlag("appShare.mac.frame");
    /** flag to disable OpenGL */
    public static final DebugFlag NO_OPEN_GL = Debug.getDebugFlag("appShare.mac.noOpenGL");
    /** debug flag "appShare.mac.mainThreadWait" */
    public static final DebugFlag MAIN_THREAD_WAIT = Debug.getDebugFlag("appShare.mac.mainThreadWait");
    /** invokes a method within the Carbon runtime */
    private static Method carbonInvoke = null;
    /** the constructor for our Carbon access helper class */
    private static Constructor accessHelperCtor = null;

    static Class runnableClass;
    static Class macXHostClass;

    static {
        // The Carbon reflection helpers are needed only when not running on Cocoa (Java older than
        // 1.4). On any failure both stay null, and the constructor then refuses to build a host.
        if (!usingCocoa) {
            try {
                Class clientEvent = Class.forName("com.apple.mrj.macos.carbon.CarbonEventClient");
                Class carbonAccess = Class.forName("com.apple.mrj.macos.carbon.CarbonAccess");
                carbonInvoke = carbonAccess.getMethod("invokeCarbonEventClient", new Class[] { clientEvent });
                Class accessHelper = Class.forName("com.dormelio.groupware.appshare.module.macosx.CarbonAccessHelper");
                // runnableClass and macXHostClass are filled on first use and reused after that.
                accessHelperCtor = accessHelper.getConstructor(new Class[] { runnableClass == null ? (runnableClass = classForName("java.lang.Runnable")) : runnableClass });
            }
            catch (Throwable ex) {
                carbonInvoke = null;
                accessHelperCtor = null;
                Debug.message(macXHostClass == null ? (macXHostClass = classForName("com.dormelio.groupware.appshare.module.macosx.MacXHost"))
                                                    : macXHostClass, "<clinit>", "Failed to load QT4J Carbon helpers: " + Debug.getStackTrace(ex));
            }
        }

        // libLoaded becomes true only if the library loads and the framework type is also
        // accepted. Either failure leaves it false, and the constructor then throws.
        try {
            System.loadLibrary(JNI_LIB_NAME);
            try {
                setCocoaFrameworkNative(usingCocoa);
                libLoaded = true;
            }
            catch (Throwable ex) {
                libLoaded = false;
                Debug.exception(macXHostClass == null ? (macXHostClass = classForName("com.dormelio.groupware.appshare.module.macosx.MacXHost"))
                                                      : macXHostClass, "<clinit>", ex, true, "Could not set native framework type: cocoa=" + usingCocoa);
            }
        }
        catch (Throwable ex1) {
            libLoaded = false;
            // A missing library is logged only when the host debug flag is on.
            if (AppShareDebug.HOST.show()) {
                Debug.message(macXHostClass == null ? (macXHostClass = classForName("com.dormelio.groupware.appshare.module.macosx.MacXHost"))
                                                    : macXHostClass,
                    "<clinit>", "Failed to load native library: " + JNI_LIB_NAME + "\n" + Debug.getStackTrace(ex1));
            }
        }
    }

    /**
     * Returns whether the native library for this platform is successfully
     * loaded
     *
     * @return the library load state
     */
    public static boolean isLoaded() {
        return libLoaded;
    }

    private Thread tileScanner = null;
    private int mode = 0;
    private boolean sharing = false;
    /**
     * 0 packs to black in the 15-bit format.
     */
    private short bkgCol = 0;
    private int colReduceMode = 2;
    /**
     * 32767 until setHistoryCount() is called.
     */
    private int cacheLen = Short.MAX_VALUE;
    private boolean excludeMenuBar = true;
    /** whether or not OpenGL acceleration will be used to perform host tasks */
    private boolean useOpenGL;
    /** the checkbox to enable or disable OpenGL acceleration */
    private JCheckBoxMenuItem openGLCheckBox =
        new CCheckBoxMenuItem(i18n.getString("MacXHost.useOpenGLCheckBox"));

    public MacXHost() throws Exception {
        // The OpenGL default follows the OS version; the checkbox can change it before a session
        // starts.
        useOpenGL = canUseOpenGL;
        openGLCheckBox.setSelected(useOpenGL);
        openGLCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                useOpenGL = openGLCheckBox.isSelected();
            }
        });

        // These checks come after the listener is added, but a failure here throws, so no host is
        // created.
        if (!isLoaded()) {
            throw new RuntimeException("AppShare hosting is not available: native library is not loaded.");
        }
        else if (!usingCocoa && ((carbonInvoke == null) || (accessHelperCtor == null))) {
            throw new RuntimeException("AppShare hosting is not available: QT4J Carbon helpers failed to load.");
        }

        // A cheap unlocked test of the volatile flag. initializeLibrary() checks again under the
        // class lock.
        if (!libInited) {
            initializeLibrary();
        }
    }

    /**
     * Returns a combination of the available host capabilities.
     *
     * @return a bitfield enumerating the platform's host capabilities
     */
    public int getCapabilities() {
        return 3;
    }

    /**
     * Returns whether the menu bar can be excluded from a shared application
     * window.
     *
     * @return <code>true</code> when the menu bar can be excluded,
     *      <code>false</code> otherwise
     */
    public boolean isExcludeMenuBarSupported() {
        return true;
    }

    /**
     * Updates the UI elements for this module, using the specified list to
     * remove unused elements and add new ones.
     *
     * @param list the list of UI elements
     */
    public void updateUI(AppShareModule.UIElementList list) {
        if (AppShareDebug.UI.show()) {
            Debug.message(this, "updateUI", "canUseOpenGL=" + canUseOpenGL);
        }
        // The checkbox is offered only on OS versions where OpenGL is usable.
        list.addItem(canUseOpenGL, 1,
            3, openGLCheckBox);
        // useOpenGL is read only when a session starts, so the choice is locked while sharing
        // runs.
        openGLCheckBox.setEnabled(!isShowing());
    }

    /**
     * Removes all of this module's UI elements from the application interface.
     *
     * @param module the module using the interface items
     * @param app the application panel to remove the from
     */
    public void removeUI(Module module, ModularApp app) {
        app.removeInterfaceItem(module, 1,
            3, openGLCheckBox);
    }

    /**
     * Returns the active window bounds in global coordinates.
     *
     * This method should never be called from the Swing thread.
     *
     * @return array of rectangles in z-order or <code>null</code> if the
     *      information is not available
     * @throws RuntimeException if called from the Swing thread
     */
    public Rectangle[] getWindowRects() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot call from Swing thread");
        }

        return getWindowListNative();
    }

    /**
     * Returns a list of application information objects, filtered by the
     * native code.
     *
     * @param prevList the current application list, which may equal the
     *      application list this method returns; or <code>null</code> to obtain
     *      the application list unconditionally
     * @param me the name of the application to exclude from this list
     * @return the new list, or <code>prevList</code> if nothing changed
     */
    public Object[] getApplicationList(Object[] prevList, String me) {
        // The native list must not be null, because its length is read below.
        Object[] list =
            getApplicationListNative(me, i18n.getString("MacXHost.blueBoxName"));

        if (prevList == null) {
            return list;
        }

        if (prevList.length != list.length) {
            return list;
        }

        int ix;
        for (ix = 0; ix < list.length; ix++) {
            // The comparison is element by element in order. The same applications in a different
            // order count as a change and return the new array.
            if (!list[ix].equals(prevList[ix])) {
                return list;
            }
        }

        // Returning the caller's own array lets callers detect "no change" by reference.
        return prevList;
    }

    /**
     * Returns the display bounds of the specified applications.
     *
     * @param appList the display bean objects obtained from
     *      <CODE>getApplicationList</CODE>; each element must be a
     *      <CODE>MacXAppInfo</CODE>
     * @return the bounds of the applications
     */
    public Rectangle getAppDisplayBounds(Object[] appList) {
        //
        //	Call native code to obtain the surrounding rectangle for the
        // 	application(s) being shared.
        //
        long[] procs = getProcessIDs(appList);
        Rectangle r =
            getApplicationBoundsNative(procs, excludeMenuBar);

        return r;
    }

    /**
     * Sets the default background color, stored as a 15-bit RGB value.
     *
     * @param col the new background colour fill
     */
    public void setBackgroundColor(Color col) {
        // The shift drops the low three bits, mapping each 0..255 channel to 0..31.
        final int blue5 = (col.getBlue() >> 3);
        final int green5 = (col.getGreen() >> 3);
        final int red5 = (col.getRed() >> 3);
        // Packs the colour as 0RRRRRGGGGGBBBBB. For example, Color(255, 128, 0) gives red5 = 31,
        // green5 = 16 and blue5 = 0, so (31 << 10) | (16 << 5) = 0x7E00. The maximum of 0x7FFF
        // still fits in a positive short.
        bkgCol = (short)((red5 << 10) | (green5 << 5) | blue5);
    }

    /**
     * Sets the history count to the passed value.
     *
     * @param historyCnt the new history count
     */
    public void setHistoryCount(int historyCnt) {
        // Takes effect only at the next session start, when initializeNative() receives it.
        cacheLen = historyCnt;
    }

    /**
     * Sets the colour reduction mode.
     *
     * @param mode the colour reduction mode enumeration id requested from
     *      this module
     */
    public void setColorReduction(int mode) {
        // Applied to the native side at once and also kept for the next initializeNative() call.
        colReduceMode = mode;
        setColourReductionModeNative(mode);
    }

    /**
     * Sets whether or not the menu bar is included in the displayed applications.
     *
     * @param exclude <code>true</code> to exclude the menu bar
     */
    public void setExcludeMenuBar(boolean exclude) {
        // Read at the next session start and by getAppDisplayBounds().
        excludeMenuBar = exclude;
    }

    /**
     * Returns whether or not the menu bar is included in the displayed applications.
     *
     * @return <code>true</code> if the menu bar is to be excluded
     */
    public boolean getExcludeMenuBar() {
        return excludeMenuBar;
    }

    /**
     * Shows the specified region of the desktop.
     *
     * @param rgn region to capture (must not be <code>null</code>)
     * @throws RuntimeException if called from the Swing thread
     */
    public void showRegion(final Rectangle rgn) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot start AppShare hosting from Swing thread.");
        }
        // A null rgn throws NullPointerException here, before the lock is taken.
        if (rgn.isEmpty()) {
            Debug.message(this, "showRegion", "Empty AppSharing region.");
            throw new RuntimeException("Empty AppSharing region.");
        }

        // lockEnter/lockLeave only trace the monitor. The finally keeps the trace balanced when
        // the body throws.
        Debug.lockEnter(this, "showRegion", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                if (isShowing()) {
                    Debug.message(this, "showRegion", "AppSharing already running.");
                    throw new RuntimeException("AppSharing already running.");
                }

                // Cleared so that a failed start below leaves isShowing() false.
                tileScanner = null;

                try {
                    //initialise the native code
                    initializeNative(bkgCol, cacheLen, colReduceMode, excludeMenuBar, useOpenGL);

                    // startRegionNative() blocks for the whole sharing session. isShowing() is
                    // true exactly while this thread is alive, and stop() ends it through
                    // stopNative().
                    Thread tmp = new WorkerThread(new Runnable() {
                        public void run() {
                            //run the native tile scanner
                            try {
                                if (AppShareDebug.HOST.show()) {
                                    Debug.message(this, "run", "entering startRegionNative: "
                                        + rgn + (useOpenGL ? " using OpenGL" : ""));
                                }
                                startRegionNative(rgn.x, rgn.y, rgn.width, rgn.height);
                            }
                            catch (Throwable ex) {
                                Debug.exception(this, "run", ex, true);
                                // A native failure ends the session: listeners are told to shut
                                // down and the thread exits, which makes isShowing() false.
                                fireShutDown(4);
                            }
                            finally {
                                if (AppShareDebug.HOST.show()) {
                                    Debug.message(this, "run", "exited startRegionNative.");
                                }
                            }
                        }
                    }, "AppSharingTileScanner-Region");

                    // A daemon thread, so an unfinished scan does not keep the JVM from exiting.
                    tmp.setDaemon(true);
                    tmp.start();

                    // Assigned only after start(), so isShowing() becomes true only once a scanner
                    // thread exists. A failure above leaves the field null from the reset before
                    // the try.
                    tileScanner = tmp;
                }
                catch (RuntimeException ex) {
                    // RuntimeExceptions are rethrown unchanged; any other Throwable is wrapped so
                    // callers only see unchecked exceptions.
                    Debug.exception(this, "showRegion", ex, true);
                    throw ex;
                }
                catch (Throwable ex) {
                    Debug.exception(this, "showRegion", ex, true);
                    throw new RuntimeException("Failed to start AppSharing: " + ex);
                }
            }
        }
        finally {
            Debug.lockLeave(this, "showRegion", "Start/Stop Lock", this);
        }
    }

    /**
     * Shows the specified applications.
     *
     * @param appList display bean objects as returned from
     *      <CODE>getApplicationList</CODE>
     * @param raise whether to raise windows to the front
     * @throws RuntimeException if called from the Swing thread
     * @throws RuntimeException if AppSharing is already running
     * @throws RuntimeException if application list is empty
     */
    public void showApplications(final Object[] appList, final boolean raise) {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot start AppShare hosting from Swing thread.");
        }

        Debug.lockEnter(this, "showApplications", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                if (isShowing()) {
                    Debug.message(this, "showApplications", "AppSharing already running.");
                    throw new RuntimeException("AppSharing already running.");
                }

                tileScanner = null;

                // An empty or null list is rejected under the lock, before any native setup.
                if ((appList == null) || (appList.length == 0)) {
                    Debug.message(this, "showApplications", "Empty AppSharing application list.");
                    throw new RuntimeException("Empty AppSharing application list.");
                }

                // Every element must be a MacXAppInfo, otherwise this throws ClassCastException.
                final long[] procs = getProcessIDs(appList);

                if ((appList == null) || (appList.length == 0)) {
                    Debug.message(this, "showApplications", "Invalid AppSharing process ID list.");
                    throw new RuntimeException("Invalid AppSharing process ID list.");
                }

                // Sharing a Classic application with the menu bar included asks the user first.
                // Only answer 1 switches to excluding the menu bar. The change stays in
                // excludeMenuBar for later sessions and for getAppDisplayBounds().
                if (appsIncludesClassic(appList) && !excludeMenuBar) {
                    int which =
                        ModalDialog.showConfirmDialog(appFrame,
                        i18n.getString("MacXHost.classicMenuMessage"),
                        i18n.getString("MacXHost.classicMenuTitle"),
                        0);
                    if (which == 1) {
                        excludeMenuBar = true;
                    }
                }

                try {
                    //initialise the native code
                    initializeNative(bkgCol, cacheLen, colReduceMode, excludeMenuBar, useOpenGL);

                    Thread tmp = new WorkerThread(new Runnable() {
                        public void run() {
                            //run the native tile scanner
                            try {
                                if (AppShareDebug.HOST.show()) {
                                    // The application names are assembled only when host debugging
                                    // is on.
                                    StringBuffer appNames = new StringBuffer(256);
                                    for (int ix = 0; ix < appList.length; ix++) {
                                        if (appNames.length() > 0) {
                                            appNames.append(", ");
                                        }

                                        appNames.append(appList[ix]);
                                    }

                                    Debug.message(this, "run", "entering startAppNative: " + appNames.toString()
                                        + (excludeMenuBar ? ", Excluding menu bar" : "")
                                        + (useOpenGL ? ", using OpenGL" : "")
                                        + (raise ? ", raising windows" : ""));
                                }
                                startAppNative(procs, raise);
                            }
                            catch (Throwable ex) {
                                Debug.exception(this, "run", ex, true);
                                fireShutDown(4);
                            }
                            finally {
                                if (AppShareDebug.HOST.show()) {
                                    Debug.message(this, "run", "exited startAppNative.");
                                }
                            }
                        }
                    }, "AppSharingTileScanner-Apps");

                    tmp.setDaemon(true);
                    tmp.start();

                    tileScanner = tmp;
                }
                catch (RuntimeException ex) {
                    Debug.exception(this, "showApplications", ex, true);
                    throw ex;
                }
                catch (Throwable ex) {
                    Debug.exception(this, "showApplications", ex, true);
                    throw new RuntimeException("Failed to start AppSharing: " + ex);
                }
            }
        }
        finally {
            Debug.lockLeave(this, "showApplications", "Start/Stop Lock", this);
        }
    }

    /**
     * Returns whether the tileScanner is currently alive.
     *
     * @return <code>true</code> if the AppSharing is running (underlying
     *        tile scanner thread is alive), <code>false</code> otherwise.
     */
    public boolean isShowing() {
        // The field is read once into a local because stop() or a start may replace it
        // concurrently.
        Thread tmp = tileScanner;
        if (tmp == null) {
            return false;
        }
        else {
            return tmp.isAlive();
        }
    }

    /**
     * Returns whether the sharing started indicator is set.
     *
     * @return <code>true</code> if the AppSharing started indicator is set,
     *      <code>false</code> otherwise
     */
    public boolean isSharing() {
        return sharing;
    }

    /**
     * Sets the sharing flag to <code>true</code> or <code>false</code>.
     *
     * @param on the new sharing state
     * @throws IllegalStateException when <code>on</code> is set while
     *      <code>isShowing() == false</code>
     */
    public void setSharing(boolean on) {
        if (AppShareDebug.HOST.show()) {
            Debug.message(this, "setSharing", "sharing=" + on);
        }

        Debug.lockEnter(this, "setSharing", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                // Sharing can be switched on only while the scanner thread is alive. Switching it
                // off is always allowed.
                if (on) {
                    if (isShowing()) {
                        sharing = true;
                    }
                    else {
                        throw new IllegalStateException("App show not enabled before sharing turned on.");
                    }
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
     * Stops the tile scanner thread.
     *
     * @throws RuntimeException if called from the Swing thread
     */
    public void stop() {
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot stop AppShare hosting from Swing thread.");
        }

        Debug.lockEnter(this, "stop", "Start/Stop Lock", this);
        try {
            synchronized (this) {
                Thread tmp = tileScanner;
                // The field is cleared first, so isShowing() reports false while stopping.
                // setSharing(false) does not depend on isShowing(), so it still succeeds.
                tileScanner = null;

                long waitStart = System.currentTimeMillis();
                long waitUntil = waitStart + 5000L;
                // The loop allows about 5000 ms in total. dt starts at 5001 so the first pass
                // always runs, and each later pass recomputes dt as the time left. Each pass
                // repeats setSharing(false) and stopNative() and then joins for up to 1000 ms, so
                // the native stop is retried about five times before giving up.
                for (long dt = (waitUntil - waitStart) + 1L;
                        dt > 1L;
                        waitStart = System.currentTimeMillis(), dt = (waitUntil - waitStart)) {
                    try {
                        setSharing(false);

                        stopNative();

                        // A scanner thread calling stop() would be joining itself. Leave the loop
                        // after the single stopNative() call; terminateNative() still runs below.
                        if (tmp == Thread.currentThread()) {
                            Debug.message(this, "stop", "WARNING: called from TileScanner thread!\n"
                                + Debug.getStackTrace(new RuntimeException()));
                            break;
                        }

                        if (tmp != null) {
                            tmp.join(1000L);
                        }
                    }
                    catch (Throwable ex) {
                        if (AppShareDebug.HOST.show()) {
                            Debug.message(this, "stop", "Thread.join failed: " + Debug.getStackTrace(ex));
                        }
                        // A failure that returns quickly would otherwise spin the retry loop. If
                        // less than 200 ms passed, sleep until about 250 ms have gone by (at least
                        // 51 ms).
                        long elapsed = (System.currentTimeMillis() - waitStart);
                        if (elapsed < 200L) {
                            try {
                                Thread.sleep(250L - elapsed);
                            }
                            catch (Throwable ex1) {
                            }
                        }
                    }

                    if ((tmp == null) || !tmp.isAlive()) {
                        break;
                    }


                }

                // The thread outlived the timeout. It is only logged, and terminateNative() below
                // runs regardless.
                if ((tmp != null) && tmp.isAlive()) {
                    Debug.exception(this, "stop", new RuntimeException("TileScanner ignored STOP"), true,
                                    tmp.toString());
                }

                terminateNative();

            }
        }
        finally {
            Debug.lockLeave(this, "stop", "Start/Stop Lock", this);
        }

    }


    /**
     * Pauses sending.
     */
    public void pauseSending() {
        pauseNative();
    }

    /**
     * Resumes sending.
     */
    public void resumeSending() {
        resumeNative();
    }

    /**
     * Forces a flush.
     */
    public void flush() {
        flushNative();
    }

    /**
     * Forces a refresh of the specified region to the client.
     *
     * @param rgn the region to resend
     */
    public void resend(Rectangle rgn) {
        // A null rgn throws NullPointerException.
        resendNative(rgn.x, rgn.y, rgn.width, rgn.height);
    }

    /**
     * Forces a refresh of the model to the client.
     */
    public void resend() {
        // Resends everything. x and y are -1 << 30 = -1073741824, and with a width of
        // Integer.MAX_VALUE the far edge is -1073741824 + 2147483647 = 1073741823. The span
        // therefore covers any screen coordinate without int overflow.
        resendNative(-1 << 30, -1 << 30, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Injects a mouse button event into the model.
     *
     * @param e the mouse button event
     */
    public void buttonInput(ButtonInputEvent e) {
        // Remote input is dropped unless sharing is on; the same gate applies to every input
        // method below.
        if (!isSharing()) {
            return;
        }

        setMouseButtonNative(e.getButton(), e.getPressed());
    }

    /**
     * Injects a keyboard input event into the model.
     *
     * @param e the keystroke event
     */
    public void keyInput(KeyInputEvent e) {
        if (!isSharing()) {
            return;
        }

        int kcode = e.getKeyCode();
        char glyph = e.getUnicode();
        boolean down = e.getPressed();

        // When the event has no virtual key code, one is derived from the character.
        if (kcode == KeyEvent.VK_UNDEFINED) {
            kcode = ASKeyUtils.remapGlyph(glyph);
        }

        if (kcode == KeyEvent.VK_UNDEFINED) {
            Debug.message(this, "keyInput", "Failed to inject keystroke "
                + "'" + glyph + "' 0x" + Integer.toHexString(glyph) + " " + (down ? "Down" : "Up") + " "
                + "due to an invalid virtual keycode.");
            return;
        }

        // A negative result means the virtual key has no native equivalent.
        int nativeCode = MacCommonBase.translateKeyCode(kcode);

        if (nativeCode < 0) {
            Debug.message(this, "keyInput", "Failed to inject keystroke "
                + "'" + glyph + "' 0x" + Integer.toHexString(glyph) + " " + (down ? "Down" : "Up") + ", "
                + "could not map virtual keycode to native.");
            return;
        }

        keyStrokeNative(glyph, nativeCode, down);
    }

    /**
     * Injects a mouse move event into the model.
     *
     * @param e the mouse move event
     */
    public void mouseMoved(MouseMoveEvent e) {
        if (!isSharing()) {
            return;
        }

        setGlobalMousePosNative(e.getX(), e.getY());
    }

    /**
     * Injects a scroll wheel event into the model.
     *
     * @param ev the mouse wheel moved event
     */
    public void scrollWheelMoved(ScrollWheelEvent ev) {
        if (!isSharing()) {
            return;
        }

        // The amount's sign is inverted before it is passed to the native side.
        scrollWheelNative(-ev.getAmount());
    }

    /**
     * Connect to the native library.
     *
     * @throws Exception if anything goes wrong
     */
    private static void initializeLibrary() throws Exception {
        // The flag is set under the class lock before the native setup runs, so only the first
        // caller performs the setup. If anything below throws, libInited stays true and later
        // constructors do not run it again.
        synchronized (macXHostClass == null ? (macXHostClass = classForName("com.dormelio.groupware.appshare.module.macosx.MacXHost"))
                            : macXHostClass) {
            if (libInited) {
                return;
            }

            libInited = true;
        }

        int libVersion = 0;
        try {
            libVersion = getVersionNative();
        }
        catch (Throwable ex) {
            // Used when the library cannot report its own version, so the log line still shows
            // 2.0.0.
            libVersion = 0x00020000;
        }
        // The version is packed as major << 16 | minor << 8 | patch. For example, 0x00020103
        // prints as "2.1.3", and the fallback 0x00020000 prints as "2.0.0".
        Debug.message("MacXHost: loaded native AppShare hosting lib, version: "
            + (libVersion >> 16) + "." + ((libVersion >> 8) & 0xff) + "."
            + (libVersion & 0xff));

        // The reveal lock is a Number carrying a native address. When it is null, 0 is passed to
        // mean there is none.
        final Number revealLock = (Number)ModalDialog.getRevealLock();
        final MacCommonBase.CarbonLock cLock = MacCommonBase.getCarbonLock();

        final Runnable initializer = new Runnable() {
            public void run() {
                long modalRevealLockAddr = 0L;
                if (revealLock != null) {
                    modalRevealLockAddr = revealLock.longValue();
                }
                initializeLibraryNative(modalRevealLockAddr);
            }
        };
        // On Cocoa the initializer runs directly under the Carbon lock. Otherwise it is wrapped in
        // the reflected CarbonEventClient helper and dispatched through invokeCarbonEventClient.
        // Reflection exceptions propagate out of the constructor.
        if (usingCocoa) {
            cLock.runCarbon(initializer);
        }
        else {
            Runnable action = new Runnable() {
                public void run() {
                    cLock.runCarbon(initializer);
                }
            };
            Object eventClient = accessHelperCtor.newInstance(new Object[] { action });
            carbonInvoke.invoke(null, new Object[] { eventClient });
        }
    }

    /**
     * Returns the global mouse position in global coordinates.
     *
     * This method should never be called from the Swing thread.
     *
     * @param answer the point object to receive the mouse position
     * @throws RuntimeException if called from the Swing thread
     */
    private void getGlobalMousePos(Point answer) {
        // Like getWindowRects(), refuses to run on the Swing thread.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot call from Swing thread");
        }

        getGlobalMousePosNative(answer);
    }

    /**
     * Returns whether the point delivered by <code>getGlobalMousePos</code>
     * is within shared bounds.
     *
     * This method should never be called from the Swing thread.
     *
     * @param x the x coordinate to test
     * @param y the y coordinate to test
     * @return <code>true</code> when within shared bounds,
     *      <code>false</code> otherwise
     * @throws RuntimeException if called from the Swing thread
     */
    private boolean isPointShared(int x, int y) {
        // Refuses to run on the Swing thread.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("Cannot call from Swing thread");
        }

        return isPointSharedNative(x, y);
    }

    /**
     * Returns the process serial numbers from MacXAppInfo beans.
     *
     * @param appList the display bean objects as returned from
     *      <code>getApplicationList()</code>
     * @return an array of process serial numbers
     */
    private long[] getProcessIDs(Object[] appList) {
        // The result has the same length and order as appList.
        long[] procs = new long[appList.length];

        for (int ix = 0; ix < appList.length; ix++) {
            procs[ix] = ((MacXAppInfo)appList[ix]).getProcessSerial();
        }

        return procs;
    }

    /**
     * Identifies whether any applications from the display bean array are
     * running in Classic.
     *
     * @param appList the display bean objects as returned from
     *      <code>getApplicationList</code>
     * @return whether any of the apps are Classic apps
     */
    private boolean appsIncludesClassic(Object[] appList) {
        for (int ix = 0; ix < appList.length; ix++) {
            // Every element must be a MacXAppInfo. The loop stops at the first Classic
            // application.
            if (((MacXAppInfo)appList[ix]).isClassic()) {
                return true;
            }
        }

        return false;
    }

    /** Returns the version of the native library. */
    private static native int getVersionNative();

    /**
     * Sets the framework for the library to be used (Cocoa or Carbon).
     *
     * @param cocoa whether Cocoa or Carbon (nonCocoa) will be used
     */
    private static native void setCocoaFrameworkNative(boolean cocoa);

    /**
     * Initializes values on the native side needed by the library to function.
     *
     * @param revealLockAddr the address of the modal dialog reveal lock,
     *      or 0 if there is none
     */
    private static native void initializeLibraryNative(long revealLockAddr);

    /** Disconnects from the native library. */
    private static native void finalizeLibraryNative();

    /** Returns the rectangle list (in z-order) */
    private native Rectangle[] getWindowListNative();

    /**
     * Returns a list of application information, filtered by the native code.
     *
     * @param me the name of the application to exclude from this list
     * @param blueBoxName the display name to use for Blue Box apps
     * @return a list of application information display beans
     */
    private native Object[] getApplicationListNative(String me, String blueBoxName);

    /**
     * Calls native <code>getApplicationBounds</code>.
     *
     * @param procs process serial numbers of the applications to include
     *      in the bounds
     * @param excludeMenuBar whether to exclude the menu bar or not
     * @return a <code>Rectangle</code> describing the applications' bounds
     */
    private native Rectangle getApplicationBoundsNative(long[] procs, boolean excludeMenuBar);

    /**
     * Initialises the native side before sharing starts.
     *
     * @param bkgCol the background colour (15-bit RGB)
     * @param cacheLen the history count
     * @param colReduceMode colour reduction mode enumeration id
     * @param excludeMenuBar whether or not to remove the menu bar
     * @param useOpenGL whether or not to use OpenGL
     */
    private native void initializeNative(short bkgCol, int cacheLen, int colReduceMode, boolean excludeMenuBar, boolean useOpenGL);

    /** Terminates the library. */
    private native void terminateNative();

    /**
     * Sets the colour reduction mode.
     *
     * @param mode	colour reduction mode enumeration id
     */
    private native void setColourReductionModeNative(int mode);

    /**
     * Runs the tile scanner on the native side to share the region.
     *
     * @param x the X coordinate of the area to share
     * @param y the Y coordinate of the area to share
     * @param width the width of the area to share
     * @param height the height of the area to share
     */
    private native void startRegionNative(int x, int y, int width, int height);

    /**
     * Runs the tile scanner on the native side to share the applications.
     *
     * @param procs the process serial numbers of the applications to share
     * @param raise whether to raise windows to the front
     */
    private native void startAppNative(long[] procs, boolean raise);

    /** Stops the sharing and suspends the tile scanner. */
    private native void stopNative();

    /** Pauses sending. */
    private native void pauseNative();

    /** Resumes sending. */
    private native void resumeNative();

    /**
     * Forces a refresh of the specified region to the client.
     *
     * @param x the x coordinate of the region to resend
     * @param y the y coordinate of the region to resend
     * @param width the width of the region to resend
     * @param height the height of the region to resend
     */
    private native void resendNative(int x, int y, int width, int height);

    /** Forces a flush. */
    private native void flushNative();

    /** Returns the global mouse position in global coordinates. */
    private native void getGlobalMousePosNative(Point answer);

    /**
     * Sets the global mouse position in global coordinates.
     *
     * @param x the new x coordinate
     * @param y the new y coordinate
     */
    private native void setGlobalMousePosNative(int x, int y);

    /**
     * Inject a mouse button event.
     *
     * @param button the button that produced the event
     * @param pressed whether the button was pressed
     */
    private native void setMouseButtonNative(int button, boolean pressed);

    /**
     * Injects a mouse wheel event.
     *
     * @param amount the number of clicks to move
     */
    private native void scrollWheelNative(int amount);

    /**
     * Inject a native key event.
     *
     * @param glyph the character code associated with the key stroke
     * @param nativeCode the native key code associated with the stroke
     * @param pressed whether or not the key event has been pressed
     */
    private native void keyStrokeNative(char glyph, int nativeCode, boolean pressed);

    /**
     * Returns whether the point delivered by <code>getGlobalMousePos</code>
     * is within shared bounds.
     *
     * @param x the x coordinate to test
     * @param y the y coordinate to test
     * @return <code>true</code> when within shared bounds,
     *      <code>false</code> otherwise
     */
    private native boolean isPointSharedNative(int x, int y);

    /**
     * Returns whether the frontmost application is shared.
     *
     * @return <code>true</code> if there is a shared front application,
     *      <code>false</code> otherwise
     */
    private native boolean isFrontAppSharedNative();

    /**
     * Returns whether the front window intersects the shared region.
     *
     * @return <CODE>true</CODE> when the front window intersects,
     * 		<CODE>false</CODE> otherwise
     */
    private native boolean frontIntersectsRegionNative();

    /**
     * Returns a class for the given name, converting a missing class into
     * a <code>NoClassDefFoundError</code>.
     */
    static Class classForName(String className) {
        // A missing class surfaces as an unchecked NoClassDefFoundError, so the callers need no
        // throws clause.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException err) {
            // convert checked exception to unchecked exception
            throw new NoClassDefFoundError(err.getMessage());
        }
    }
}
