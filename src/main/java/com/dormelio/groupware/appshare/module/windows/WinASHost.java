package com.dormelio.groupware.appshare.module.windows;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ApplicationInformation;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.ScrollWheelEvent;
import com.dormelio.gui.GuiUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.Resource;
import com.dormelio.util.ThreadUtils;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Microsoft Windows version of the host-side application sharing module.
 * Extracts the host's native libraries (which are included in the Java jar
 * file) to a temporary directory, loads them and handles passing information
 * back and forth to the native code.
 *
 * <p>The 64-bit libraries are loaded when the JVM is 64-bit addressable,
 * otherwise the 32-bit libraries are loaded.  Both Broker executables are
 * extracted alongside the libraries.</p>
 */
public final class WinASHost extends AppSharingHost implements Runnable
{
    // stop reason: none
    private static final int STOP_NO_REASON = 0;

    // stop reason: stopped by the server
    private static final int STOP_BY_SERVER = 1;

    // stop reason: the shared application exited
    private static final int STOP_APP_EXIT  = 2;

    // stop reason: the screen size changed
    private static final int STOP_SCREEN_SIZE = 3;

    // name of Broker application
    private static final String BROKER32_APP = "eLiveASBroker32.exe";
    private static final String BROKER64_APP = "eLiveASBroker64.exe";

    // name of 32-bit hook library
    private static final String HOOK32_DLL = "eLiveASHooks32.dll";

    // name of 64-bit hook library
    private static final String HOOK64_DLL = "eLiveASHooks64.dll";

    // name of 32-bit host library
    private static final String HOST32_DLL = "eLiveASHost32.dll";

    // name of 64-bit host library
    private static final String HOST64_DLL = "eLiveASHost64.dll";

    // sub-directory for 32-bit loadable files
    private static final String SUBDIR32 = "x86/";

    // sub-directory for 64-bit loadable files
    private static final String SUBDIR64 = "x86_64/";

    // process information class
    final class AppInfo
    {
        int pid;

        String title;

        public AppInfo(int pid, String title)
        {
            this.pid = pid;
            this.title = title;
        }


        @Override
        public boolean equals(Object o)
        {
            try {
                AppInfo other = (AppInfo)o;
                return other.pid == pid;
            } catch (Exception ex) {
                return false;
            }
        }


        @Override
        public int hashCode()
        {
            return pid;
        }


        @Override
        public String toString()
        {
            return title;
        }
    }

    // buffer to receive window rectangle information
    private static int[] bounds = new int[64];

    // most recently obtained window rectangles
    private static Rectangle[] windows = null;

    // Background color.
    protected short bkgndColor;

    // Escape key accelerator request.
    protected int escapeKeyCode;
    protected int escapeKeyMask;

    // History buffer size request.
    protected int historyCnt;

    // Application window size request.
    protected int sendWinSize;

    // This is the thread that runs the "writer" which does the actual
    // screen capture and display update.
    protected Thread writerThread;

    // True while the writer thread is running.
    protected volatile boolean writerThreadRunning;

    // Host control commands...
    native static boolean nativeExtraPrivilegesAvailable();
    native static String nativeGetVersion();
    native static void nativeSetDebug(boolean debug);
    protected native void nativeFlushCache();
    protected native boolean nativeSetIgnoredWindow(long hwnd);
    protected native void nativeSetSharing(boolean start);
    protected native void nativeStop();

    // Methods to start/stop the writer thread...
    protected native void nativeShowRegion(int x, int y, int w, int h);
    protected native void nativeChangeRegion(int x, int y, int w, int h);
    protected native void nativeShowApplications(Object[] pids, boolean raiseWindows);
    protected native void nativeWriter();
    protected native boolean nativeWriterReady();
    protected native String nativeGetThreadState();

    // Methods to query for running applications...
    protected native Object[] nativeGetApplicationList(Object[] prev, String me);
    protected native int nativeGetAppWindows(int[] bounds, Object app);
    protected native void nativeResend(int col, int row, int wid, int hgt);
    protected native void nativeResendAll();
    protected native void nativePauseSending();
    protected native void nativeResumeSending();
    protected native boolean nativeRequestExtraPrivileges();
    protected native void nativeReleaseExtraPrivileges();
    protected native void nativeMouseMoved(int x, int y);
    protected native void nativeKeyInput(char u, int code, boolean down);
    protected native void nativeMouseWheel(int clicks);
    protected native void nativeButtonInput(int button, boolean down);
    protected native void nativeColorReduction(int model);

    // The latest application list request.
    protected Object[] runningApps;

    // Flag indicating whether the native libraries were successfully loaded...
    private static boolean librariesLoaded = false;

    static
    {
        try {
            // Each Resource names a file bundled under the x86/ or x86_64/ sub-directory. Both the
            // 32-bit and the 64-bit sets are extracted, whatever the JVM width.
            final Object context = new Object() { };
            final Resource broker32 = new Resource(context, SUBDIR32 + BROKER32_APP);
            final Resource broker64 = new Resource(context, SUBDIR64 + BROKER64_APP);
            final Resource hook32 = new Resource(context, SUBDIR32 + HOOK32_DLL);
            final Resource hook64 = new Resource(context, SUBDIR64 + HOOK64_DLL);
            final Resource host32 = new Resource(context, SUBDIR32 + HOST32_DLL);
            final Resource host64 = new Resource(context, SUBDIR64 + HOST64_DLL);
            File broker32App = null;
            File broker64App = null;
            File dllDir = null;
            File hook32Dll = null;
            File hook64Dll = null;
            File host32Dll = null;
            File host64Dll = null;

            // Clear out past eLiveAS temporary directories...
            File tmpDir = Platform.getTempDir();
            // The slots tried are eLiveAS0.tmp to eLiveAS8.tmp. A slot with a file that cannot be
            // deleted is skipped by continue. That leaves its directory in place, so it can never
            // be chosen. The first slot that no longer exists after cleanup becomes dllDir, and
            // later slots are still cleaned.
            for (int i = 0; i < 9; ++i) {
                File subdir = new File(tmpDir, "eLiveAS" + i + ".tmp");
                if (subdir.exists() && subdir.isDirectory()) {
                    // Clear out previous DLLs...
                    host32Dll = new File(subdir, HOST32_DLL);
                    // The deletes run in a fixed order, and the first failure abandons the slot.
                    // Files after it in that order are left untouched.
                    if (host32Dll.exists() && !host32Dll.delete()) {
                        continue;
                    }
                    host64Dll = new File(subdir, HOST64_DLL);
                    if (host64Dll.exists() && !host64Dll.delete()) {
                        continue;
                    }
                    hook32Dll = new File(subdir, HOOK32_DLL);
                    if (hook32Dll.exists() && !hook32Dll.delete()) {
                        continue;
                    }
                    hook64Dll = new File(subdir, HOOK64_DLL);
                    if (hook64Dll.exists() && !hook64Dll.delete()) {
                        continue;
                    }
                    // Clear out previous Broker application...
                    broker32App = new File(subdir, BROKER32_APP);
                    if (broker32App.exists() && !broker32App.delete()) {
                        continue;
                    }
                    broker64App = new File(subdir, BROKER64_APP);
                    if (broker64App.exists() && !broker64App.delete()) {
                        continue;
                    }
                }

                // Delete the directory itself, this will succeed if the
                // previous files were successfully deleted...
                subdir.delete();

                // Else, if this directory not in use, so we can either
                // create it or re-use it...
                if ((dllDir == null) && !subdir.exists()) {
                    dllDir = subdir;
                }
            }
            // If every slot was left in place, dllDir is still null here. The exception then lands
            // in the outer catch, so the libraries stay unloaded and construction is refused.
            dllDir.mkdir();

            hook32Dll = new File(dllDir, HOOK32_DLL);
            hook64Dll = new File(dllDir, HOOK64_DLL);
            host32Dll = new File(dllDir, HOST32_DLL);
            host64Dll = new File(dllDir, HOST64_DLL);
            // A failed save is tolerated only when the file already on disk has exactly the
            // resource's length. Any other IOException aborts loading.
            try {
                hook32.save(hook32Dll.getPath());
            } catch (IOException ex) {
                if (hook32Dll.length() != hook32.length()) {
                    throw ex;
                }
            }

            try {
                hook64.save(hook64Dll.getPath());
            } catch (IOException ex) {
                if (hook64Dll.length() != hook64.length()) {
                    throw ex;
                }
            }

            try {
                host32.save(host32Dll.getPath());
            } catch (IOException ex) {
                if (host32Dll.length() != host32.length()) {
                    throw ex;
                }
            }

            try {
                host64.save(host64Dll.getPath());
            } catch (IOException ex) {
                if (host64Dll.length() != host64.length()) {
                    throw ex;
                }
            }

            // In each branch the hook library is loaded before the host library. nativeGetVersion
            // may only be called after the host library is loaded, because calling a native method
            // whose library is not loaded throws UnsatisfiedLinkError.
            if (Platform.is64BitAddressable()) {
                // load the 64bit DLLs
                System.load(hook64Dll.getPath());
                System.load(host64Dll.getPath());
                LogSupport.message("Loaded native library " + HOST64_DLL + ", version " + nativeGetVersion());
            }
            else {
                // load the 32bit DLLs
                System.load(hook32Dll.getPath());
                System.load(host32Dll.getPath());
                LogSupport.message("Loaded native library " + HOST32_DLL + ", version " + nativeGetVersion());
            }

            // This is set after loading and before the Broker files are written. A failure to save
            // either Broker is therefore only logged and does not stop hosting.
            librariesLoaded = true;

            // See if we can write the BROKER*.EXE application...
            try {
                broker32App = new File(dllDir, BROKER32_APP);
                broker32.save(broker32App.getPath());
            } catch (IOException ex) {
                LogSupport.message("Cannot save " + BROKER32_APP + ": " + ex);
            }
            try {
                broker64App = new File(dllDir, BROKER64_APP);
                broker64.save(broker64App.getPath());
            } catch (IOException ex) {
                LogSupport.message("Cannot save " + BROKER64_APP + ": " + ex);
            }
        } catch (Throwable ex) {
            // Throwable is caught so that UnsatisfiedLinkError and extraction errors are logged
            // instead of failing class initialization. librariesLoaded then stays false.
            LogSupport.message("Cannot load app-sharing native code: " + ex);
        }
    }


    /**
     * Create new Windows application host.
     */
    public WinASHost()
    {
        super();

        // Every instance needs the native libraries. Without them this throws before any native
        // method is reached.
        if (!librariesLoaded) {
            throw new RuntimeException("DLLs not available.");
        }

        escapeKeyCode = 0;
        escapeKeyMask = 0;

        writerThreadRunning = false;

        runningApps = null;

        // Update the debug globals in the native code.
        nativeSetDebug(AppShareDebug.NATIVE.isEnabled());
        // Keeps the native debug flag following later changes to the NATIVE debug setting, not
        // just the value it had at construction.
        AppShareDebug.NATIVE.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pce)
            {
                nativeSetDebug(AppShareDebug.NATIVE.isEnabled());
            }
        });
    }


    /**
     * Handle an input button event.
     *
     * @param   e  event to be processed.
     */
    @Override
    public void buttonInput(ButtonInputEvent e)
    {
        try {
            // Any Throwable from the native call, including UnsatisfiedLinkError, is logged and
            // turned into fireShutDown(4) instead of reaching the caller. The other input and show
            // methods follow the same pattern.
            nativeButtonInput(e.getButton(), e.getPressed());
        } catch (Throwable t) {
            LogSupport.message(this, "buttonInput",
                    "nativeButtonInput failed: " + t);
            fireShutDown(4);
        }
    }


    @Override
    public boolean extraPrivilegesAvailable()
    {
        return nativeExtraPrivilegesAvailable();
    }


    /**
     * Flush the native history cache.
     */
    @Override
    public void flush()
    {
        nativeFlushCache();
    }


    /**
     * Find and return the bounding rectangle for the given list of
     * applications.  This returned rectangle specifies the sharing aperture
     * for use in sharing just those applications.
     *
     * @param   apps  list of applications to share.
     *
     * @return  The applications' bounding rectangle if successful; an empty
     *          rectangle if the host wasn't able to retrieve any window
     *          locations.
     */
    @Override
    public Rectangle getAppDisplayBounds(Object[] apps)
    {
        // apps must not be null. An empty array gives an empty Rectangle.
        Rectangle r;
        Rectangle boundingRect = null;
        int count = -1;

        //
        //  Enumerate the windows of each application passed in.
        //
        for (int i = 0; i < apps.length; i++) {
            // Retry if not enough space in bounds.
            while ((count = nativeGetAppWindows(bounds, apps[i])) < 0) {
                // The native call returns a negative count when the shared static buffer is too
                // small, so the buffer doubles until the windows fit. For example it goes from 64
                // ints (16 rectangles) to 128 (32) to 256 (64). The larger buffer is kept for
                // later calls.
                bounds = new int[bounds.length * 2];
            }

            // Each window takes four ints (x, y, width, height), so window k starts at index 4k.
            for (int k = 0, s = 0; k < count; k++, s += 4) {
                r = new Rectangle(bounds[s], bounds[s + 1],
                        bounds[s + 2], bounds[s + 3]);

                // Empty rectangles are left out of the union. If every window is empty, the result
                // is an empty Rectangle.
                if (!r.isEmpty()) {
                    if (boundingRect == null) {
                        boundingRect = r;
                    }
                    else {
                        boundingRect = boundingRect.union(r);
                    }
                }
            }
        }

        if (boundingRect == null) {
            return new Rectangle();
        }

        return boundingRect;
    }


    /**
     * Request a list of all the running applications on the host system.  This
     * function will return what would be considered the "current" list of
     * running applications.
     *
     * @param   prevList  previously obtained list.
     * @param   me  name of the Java viewer application.
     *
     * @return  The array of application information.
     */
    @Override
    public ApplicationInformation[] getApplicationList(ApplicationInformation[] prevList, String me)
    {
        // The cast only succeeds if the native side created the array with runtime type
        // ApplicationInformation[] or a subtype. The detour through Object[] only satisfies the
        // compiler.
        return (ApplicationInformation[])(Object[])nativeGetApplicationList(prevList, me);
    }


    /**
     * Return the set of base capabilities that this module can support.
     *
     * @return  Bit mask of the capabilities available.
     */
    @Override
    public int getBaseCapabilities()
    {
        int caps = 3;
        return caps;
    }


    private String getThreadInfo(Thread t, boolean isRunning)
    {
        // The status word combines liveness with the running flag: alive and flagged is "Running",
        // alive but unflagged is "Zombie", dead but flagged is "Failed", and dead and unflagged is
        // "Stopped".
        StringBuffer status = new StringBuffer();

        boolean isAlive = t.isAlive();
        status.append(isAlive
                ? (isRunning ? "Running" : "Zombie")
                : (isRunning ? "Failed" : "Stopped"));

        status.append(" state=" + t.getState());

        String blockInfo = ThreadUtils.getThreadBlockingInfo(t);
        if (blockInfo != null && blockInfo.length() > 0) {
            status.append("\nblocking: " + blockInfo);
        }

        Object[] trace = t.getStackTrace();
        if (trace != null) {
            for (int ix = 0; ix < trace.length; ++ix) {
                status.append("\n  " + trace[ix]);
            }
        }

        return status.toString();
    }


    /**
     * Return an array of all the top-level application windows' bounds.
     *
     * @return  An array containing the top level application windows' bounds.
     */
    @Override
    public Rectangle[] getWindowRects()
    {
        int count = -1;

        // Retry if not enough space in bounds.
        while ((count = nativeGetAppWindows(bounds, null)) < 0) {
            // This uses the same grow-and-retry rule as getAppDisplayBounds, on the same shared
            // buffer.
            bounds = new int[bounds.length * 2];
        }

        // Examine the list of windows returned to see if it is unchanged.
        // If so, then we return the same array as before so it's identity
        // will be preserved.
        if ((windows != null) && (windows.length == count)) {
            // When the count and every rectangle match the previous call, the cached array itself
            // is returned. Callers can then detect "no change" by reference.
            boolean unchanged = true;
            for (int i = 0, j = 0; unchanged && (i < count); ++i) {
                Rectangle w = windows[i];
                if (w.x != bounds[j++]) {
                    unchanged = false;
                }
                else if (w.y != bounds[j++]) {
                    unchanged = false;
                }
                else if (w.width != bounds[j++]) {
                    unchanged = false;
                }
                else if (w.height != bounds[j++]) {
                    unchanged = false;
                }
            }
            if (unchanged) {
                return windows;
            }
        }

        // Something changed, so build a new array to return...
        windows = new Rectangle[count];
        // The array is held in a static field shared by all hosts and is handed out directly.
        // Callers must not modify it, or the unchanged check above compares against altered
        // values.
        for (int i = 0, j = 0; i < count; ++i, j += 4) {
            windows[i] = new Rectangle(bounds[j], bounds[j+1], bounds[j+2], bounds[j+3]);
        }
        return windows;
    }


    /**
     * Handle an input key event.
     *
     * @param   e  event to be processed.
     */
    @Override
    public void keyInput(KeyInputEvent e)
    {

        try {
            nativeKeyInput(e.getUnicode(), e.getKeyCode(), e.getPressed());
        } catch (Throwable t) {
            LogSupport.message(this, "keyInput",
                    "nativeKeyInput failed: " + t);
            fireShutDown(4);
        }
    }


    /**
     * Handle an input mouse motion event.
     *
     * @param   e  event to be processed.
     */
    @Override
    public void mouseMoved(MouseMoveEvent e)
    {
        try {
            nativeMouseMoved(e.getX(), e.getY());
        } catch (Throwable t) {
            LogSupport.message(this, "mouseMoved",
                    "nativeMouseMoved failed: " + t);
            fireShutDown(4);
        }
    }


    /**
     * Pause the screen image sending.
     */
    @Override
    public void pauseSending()
    {
        nativePauseSending();
    }


    @Override
    public void releaseExtraPrivileges()
    {
        nativeReleaseExtraPrivileges();
    }


    @Override
    public boolean requestExtraPrivileges()
    {
        return nativeRequestExtraPrivileges();
    }


    /**
     * Resend screen updates for everything which is currently being hosted.
     */
    @Override
    public void resend()
    {
        nativeResendAll();
    }


    /**
     * Resend screen updates for the given region such that the viewer will
     * end up showing an image identical to what the host's screen is
     * currently showing in this same region.
     *
     * @param   rgn  Area to update.
     */
    @Override
    public void resend(Rectangle rgn)
    {
        // convert pixels to 16x16 tile columns and rows
        int col = rgn.x / 16;
        // Tiles are 16 pixels square, and w and h count every tile touched from the region's first
        // pixel to its last. For example, x=20, width=30 covers pixels 20..49: col=1, last tile
        // 49/16=3, w=3. y=0, height=16 gives row=0, h=1.
        int row = rgn.y / 16;
        int w = ((rgn.x + rgn.width - 1) / 16) - col + 1;
        int h = ((rgn.y + rgn.height -1) / 16) - row + 1;
        nativeResend(col, row, w, h);
    }


    /**
     * Resumes the screen sending after it has been paused...
     */
    @Override
    public void resumeSending()
    {
        nativeResumeSending();
    }


    /**
     * The method that is actually executed on the writer thread.
     */
    public void run()
    {
        // nativeWriter blocks for the whole sharing session. The flag is cleared on both normal
        // return and failure, and isShowing() and the wait loop in startShowing rely on it.
        writerThreadRunning = true;
        try {
            // This main call just sits here, capturing and updating
            // the screen raster until it is told to stop.
            nativeWriter();
            writerThreadRunning = false;
        } catch (Throwable t) {
            writerThreadRunning = false;
            LogSupport.message(this, "run",
                    "writerThread failed: " + t);
            fireShutDown(4);
        }
    }


    /**
     * Handle a mouse wheel scroll event.
     *
     * @param   ev  event to be processed.
     */
    @Override
    public void scrollWheelMoved(ScrollWheelEvent ev)
    {
        try {
            nativeMouseWheel(ev.getAmount());
        } catch (Throwable t) {
            LogSupport.message(this, "scrollWheelMoved",
                    "nativeMouseWheel failed: " + t);
            fireShutDown(4);
        }
    }


    /**
     * Set the host background color, stored in 5-5-5 RGB form.
     *
     * @param   color  window color.
     */
    @Override
    public void setBackgroundColor(Color color)
    {
        // Each channel keeps its top 5 bits and is packed as red in bits 10-14, green in bits 5-9
        // and blue in bits 0-4; bit 15 is always 0. For example, Color(255, 128, 0) gives r=31,
        // g=16, b=0, which packs to (31<<10)|(16<<5) = 32256 (0x7E00).
        int b = color.getBlue()  >> 3;
        int g = color.getGreen() >> 3;
        int r = color.getRed()   >> 3;

        bkgndColor = (short)((r << 10) | (g << 5) | b);
    }


    /**
     * Set the color reduction mode for the host.
     *
     * @param   reduceMode  requested color model.
     */
    @Override
    public void setColorReduction(int reduceMode)
    {
        nativeColorReduction(reduceMode);
    }


    /**
     * Set the number of previous screen frames which the host should be
     * able to refer to.
     *
     * @param   historyCnt  history count requested.
     */
    @Override
    public void setHistoryCount(int historyCnt)
    {
        this.historyCnt = historyCnt;
    }


    /**
     * Set the viewer's window that will be exempt from sharing.
     *
     * @param   w  window whose HWND we preserve, or null.
     *
     * @return  true  if value was set;
     *          false if not set.
     */
    @Override
    public boolean setIgnoredWindow(Window w)
    {
        // A handle of 0 is passed when w is null or no handle is available. The value from
        // getWindowHandle must be a Number, or the cast throws ClassCastException.
        long hwnd = 0;

        if (w != null) {
            Number h = (Number)GuiUtils.getWindowHandle(w);
            if (h != null) {
                hwnd = h.longValue();
            }
        }
        return nativeSetIgnoredWindow(hwnd);
    }


    @Override
    public void setSharing(boolean share)
    {
        nativeSetSharing(share);
    }


    /**
     * Show the applications indicated.
     *
     * @param   apps    list of application information objects about those
     *                  running applications to be shown.
     * @param   raiseWindows  whether the applications' windows should be
     *                  raised.
     *
     * @throws  RuntimeException  if the writer thread could not be started.
     */
    @Override
    public void showApplications(Object[] apps, boolean raiseWindows)
    {
        // Start off with an empty display rectangle.
        areaOfInterest.setBounds(0, 0, 0, 0);
        // This is set before startShowing so that isShowingApplications holds as soon as the
        // writer runs. A non-null runningApps is what separates application mode from region mode.
        // A RuntimeException from startShowing propagates, since the call is outside the try.
        runningApps = apps;
        startShowing();
        try {
            nativeShowApplications(apps, raiseWindows);
        } catch (Throwable t) {
            LogSupport.message(this, "showApplications",
                    "nativeShowApplications failed: " + t);
            fireShutDown(4);
        }
    }


    /**
     * Show the given screen region.
     *
     * @param   rgn  Area of screen to be described.
     *
     * @throws  RuntimeException  if the writer thread could not be started.
     */
    @Override
    public void showRegion(Rectangle rgn)
    {
        areaOfInterest.setBounds(rgn);
        // null marks region mode for isShowingRegion and changeRegion.
        runningApps = null;
        startShowing();
        try {
            nativeShowRegion(rgn.x, rgn.y, rgn.width, rgn.height);
        } catch (Throwable t) {
            LogSupport.message(this, "showRegion",
                    "nativeShowRegion failed: " + t);
            fireShutDown(4);
        }
    }


    @Override
    public boolean isLiveRegionResizeAvailable()
    {
        return true;
    }


    @Override
    public void changeRegion(Rectangle region)
    {
        // Valid only in region mode, meaning the writer is running and runningApps is null.
        if (!isShowingRegion()) {
            throw new IllegalStateException("Not showing a region");
        }

        nativeChangeRegion(region.x, region.y, region.width, region.height);
    }


    /**
     * Start up the host screen capture thread, then wait until it has gotten
     * all the initialization done.  If it fails to start, then we stop the
     * native code and throw a <code>RuntimeException</code>.
     *
     * @return  Always true. Indicates success.
     *
     * @throws  RuntimeException  if we are unable to get the writer ready.
     */
    private boolean startShowing()
    {
        // Only start the thread if we're not already running...
        //!! note that writerThreadRunning may be true even in the case that
        //!! writerThread is dead; we need a better flag.
        if (!writerThreadRunning) {
            // The flag is set before start() so the wait loop below cannot exit before the new
            // thread has run. If the flag was already true, no new thread is made and only the
            // thread state is logged.
            writerThreadRunning = true;
            writerThread = new WorkerThread(this, "WinASHostWriter");
            writerThread.setDaemon(true);
            writerThread.start();
        } else {
            StringBuffer status = new StringBuffer();
            status.append(writerThread);
            if (writerThread != null) {
                status.append(" " + getThreadInfo(writerThread,
                        writerThreadRunning));
                status.append("\nNative state: " + nativeGetThreadState());
            }

            LogSupport.message(this, "startShowing",
                    "writerThread already running: " + status);
        }

        // Wait until the writer thread has gotten everything started up.
        // Keep looping as long as we're waiting, but stop if the thread
        // has finished...
        while (writerThreadRunning && !nativeWriterReady()) {
            // Polls every 20 ms with no time limit. The loop ends when the native writer reports
            // ready or the running flag drops. Interrupts are swallowed and polling continues.
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) { }
        }

        // Readiness is asked again because the loop can also end when the flag is cleared.
        if (nativeWriterReady()) {
            return true;
        } else {
            // If the writer has failed, then log it and stop the native code...
            if (!nativeWriterReady()) {
                StringBuffer status = new StringBuffer();
                status.append(writerThread);
                if (writerThread != null) {
                    status.append(" " + getThreadInfo(writerThread,
                            writerThreadRunning));
                }
                LogSupport.message(this, "startShowing",
                        "writerThread failed to start " + status);
            }

            LogSupport.message(this, "startShowing", "Native state: " + nativeGetThreadState());
            try {
                nativeStop();
            } catch (Throwable t) {
                // If nativeStop throws, the flag is cleared here so the next startShowing creates
                // a new writer thread.
                writerThreadRunning = false;
            }

            throw new RuntimeException("Unable to start application sharing.");
        }
    }


    @Override
    public boolean isShowing()
    {
        return writerThreadRunning;
    }


    @Override
    public boolean isShowingRegion()
    {
        return isShowing() && (runningApps == null);
    }


    @Override
    public boolean isShowingApplications()
    {
        return isShowing() && (runningApps != null);
    }


    /**
     * Stops application sharing.
     */
    @Override
    public void stop()
    {
        // The apps list and area of interest are cleared before nativeStop. On success the running
        // flag is not touched here; it drops when the writer thread's nativeWriter returns. Only
        // when nativeStop throws is the flag cleared directly, after thread state is gathered for
        // the log.
        runningApps = null;
        hideAperture();
        areaOfInterest.setBounds(0, 0, 0, 0);

        try {
            nativeStop();
        } catch (Throwable t) {
            StringBuffer status = new StringBuffer();
            status.append("\nwriterThread=" + writerThread);
            if (writerThread != null) {
                status.append(" " + getThreadInfo(writerThread,
                        writerThreadRunning));
            }
            status.append("\nNative state: " + nativeGetThreadState());
            writerThreadRunning = false;
            LogSupport.exception(this, "stop", t, true, status.toString());
        }
    }


    /**
     * Method used to update the list of currently running applications.
     * Shared applications whose PID is not in the given list are dropped,
     * and the listeners are notified with the applications still running.
     *
     * @param   list  Array of process ID values, for checking against the
     *                current list, and revising that list as appropriate.
     */
    public void updateRunningApps(int[] list)
    {
        // No notification is sent when the PID list is null or empty, or when no applications are
        // being shared.
        if ((list == null) || (list.length == 0)) {
            return;
        }

        if (runningApps == null) {
            return;
        }

        if (runningApps.length == 0) {
            return;
        }

        //  Iterate through the list of running applications.  Checking
        //  each against the list of running processes if running still.
        ArrayList runList = new ArrayList();
        // An entry whose PID is absent from list is set to null in runningApps itself. The array
        // keeps its length, and later calls skip that slot. Entries that are not WinProcessInfo
        // stay in runningApps but are left out of the notification. Listeners receive only the
        // still-running entries.
        for (int ix = 0; ix < runningApps.length; ++ix) {
            if ((runningApps[ix] != null)
                    && (runningApps[ix] instanceof WinProcessInfo)) {
                boolean running = false;
                WinProcessInfo pInfo = (WinProcessInfo)runningApps[ix];
                int pid = pInfo.getProcessID();
                for (int px = 0; px < list.length; ++px) {
                    if (pid == list[px]) {
                        running = true;
                        runList.add(pInfo);
                        break;
                    }
                }
                if (!running) {
                    runningApps[ix] = null;
                    if (AppShareDebug.HOST.show()) {
                        LogSupport.message(this, "updateRunningApps",
                                "Application has terminated: " + pInfo);
                    }
                }
            }
        }

        // Send a notification that the list has changed...
        fireRunningApplicationsChanged(runList.toArray());
    }

}
