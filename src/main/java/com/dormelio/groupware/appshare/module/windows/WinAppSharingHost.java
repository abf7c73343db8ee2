/*
 * Lets the generic sharing host drive Windows code through JNI. A static block writes two DLLs
 * from resources into a fresh temp subdirectory and loads them, and construction fails if that did
 * not succeed. Input events, pause/resume, colour and resend requests go straight to native
 * methods. showRegion and showApplications start two threads that both run this object's run(),
 * which picks the native loop by thread identity, then wait until both report ready. Window
 * geometry comes back through a shared static int buffer, four ints per window, that grows when
 * native code reports it is too small.
 */
package com.dormelio.groupware.appshare.module.windows;

import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Resource;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public final class WinAppSharingHost extends AppSharingHost implements Runnable
{
    /**
     * Becomes true only after both System.load calls succeed; the constructor checks it.
     */
    private static boolean librariesLoaded = false;

    private static final String HOST_DLL = "WinAppSharingHost.dll";
    private static final String HOOK_DLL = "WinAppSharingHooks.dll";

    private static final int STOP_NO_REASON = 0;
    private static final int STOP_BY_SERVER = 1;
    private static final int STOP_APP_EXIT = 2;
    private static final int STOP_SCREEN_SIZE = 3;

    /**
     * Holds x, y, width, height per window, so its initial 64 ints fit 16 windows; it is static
     * and so shared by all instances.
     */
    private static int[] bounds = new int[64];
    /**
     * Last result of getWindowRects, returned again as the same array when nothing moved.
     */
    private static Rectangle[] windows = null;

    /**
     * Colour packed as 5 bits each of red, green and blue, red highest.
     */
    protected short bkgndColor;

    protected int escapeKeyCode = 0;
    protected int escapeKeyMask = 0;
    protected int historyCnt;

    protected Thread msgProcThread;
    /**
     * Set true by startThreads before start() and cleared by run() when the native loop returns;
     * startThreads reads it to decide whether to make a new thread.
     */
    protected boolean msgProcThreadRunning = false;
    protected boolean trackVisibility;
    protected int sendWinSize;

    protected Thread writerThread;
    protected boolean writerThreadRunning = false;

    static
    {
        try
        {
            Object context = new Object()
            {
            };
            Resource hook = new Resource(context, HOOK_DLL);
            Resource host = new Resource(context, HOST_DLL);
            File tmpDir = Platform.getTempDir();
            File hookDll = new File(tmpDir, HOOK_DLL);
            File hostDll = new File(tmpDir, HOST_DLL);
            File dllDir = null;

            // Clears leftover copies written straight into the temp directory.
            hookDll.delete();
            hostDll.delete();

            // Tries slots vClass0.tmp to vClass8.tmp, removing old DLLs and the directory in each,
            // and keeps the first slot that no longer exists.
            for (int i = 0; i < 9; i++)
            {
                File subdir = new File(tmpDir, "vClass" + i + ".tmp");

                if (subdir.exists() && subdir.isDirectory())
                {
                    hookDll = new File(subdir, HOOK_DLL);
                    hostDll = new File(subdir, HOST_DLL);

                    hookDll.delete();
                    hostDll.delete();
                }

                // Deleting fails while the directory still holds a file that could not be removed,
                // so such a slot stays and is passed over.
                subdir.delete();

                if (dllDir == null && !subdir.exists())
                {
                    dllDir = subdir;
                }
            }

            // If every slot survived, dllDir is still null and this throws; any Throwable in this
            // block is caught and leaves librariesLoaded false.
            if (!dllDir.mkdir())
            {
                throw new IOException("Unable to create " + dllDir.getPath());
            }

            hookDll = new File(dllDir, HOOK_DLL);
            hostDll = new File(dllDir, HOST_DLL);

            /*
             * If the file already exists and has the same size, assume the save was OK.
             */
            try
            {
                hook.save(hookDll.getPath());
            }

            catch (IOException ex)
            {
                // A failed save is tolerated when a file of the resource's exact size is already
                // in place.
                if (hookDll.length() != hook.length())
                {
                    throw ex;
                }
            }

            try
            {
                host.save(hostDll.getPath());
            }

            catch (IOException ex)
            {
                if (hostDll.length() != host.length())
                {
                    throw ex;
                }
            }

            // If either load throws, the catch below leaves librariesLoaded false, so every later
            // construction fails.
            System.load(hookDll.getPath());
            System.load(hostDll.getPath());
            librariesLoaded = true;
        }

        catch (Throwable t)
        {
        }
    }

    public WinAppSharingHost()
    {
        if (!librariesLoaded)
        {
            throw new RuntimeException("DLLs not available.");
        }
    }

    public int getCapabilities()
    {
        return 3;
    }

    public void buttonInput(ButtonInputEvent e)
    {
        nativeButtonInput(e.getButton(), e.getPressed());
    }

    public void keyInput(KeyInputEvent e)
    {
        nativeKeyInput(e.getUnicode(), e.getKeyCode(), e.getPressed());
    }

    public void mouseMoved(MouseMoveEvent e)
    {
        nativeMouseMoved(e.getX(), e.getY());
    }

    public void pauseSending()
    {
        nativePauseSending();
    }

    public void resumeSending()
    {
        nativeResumeSending();
    }

    /*
     * Serves as the body of both the message-processing thread and the writer thread.
     */ public void run()
    {
        // Both threads share this Runnable, so the current thread decides which native loop to
        // run; any other thread does nothing.
        if (Thread.currentThread() == msgProcThread)
        {
            msgProcThreadRunning = true;
            /*
             * Wrapped in a try/catch so we trap any exception thrown during startup and inform the user.
             */
            try
            {
                // Blocks for the life of the message loop; trackVisibility was fixed by
                // startThreads before this thread started.
                nativeMsgProc(trackVisibility);
            }

            catch (Throwable t)
            {
                I18n i18n = new I18n(this);
                JOptionPane.showMessageDialog(appFrame, i18n.getString("WinAppSharingHost.cantStart", t.getMessage()),
                        i18n.getString("WinAppSharingHost.cantStartTitle"), JOptionPane.ERROR_MESSAGE);
            }

            // Clearing the flag ends the wait in startThreads and lets a later start create a
            // fresh thread.
            msgProcThreadRunning = false;
        }

        else if (Thread.currentThread() == writerThread)
        {
            // Already set by startThreads; set again here for when run() is entered this way.
            writerThreadRunning = true;

            /*
             * Wrapped in a try/catch so we trap any exception thrown during startup and inform the user.
             */
            try
            {
                nativeWriter();
            }

            catch (Throwable t)
            {
                I18n i18n = new I18n(this);
                JOptionPane.showMessageDialog(appFrame, i18n.getString("WinAppSharingHost.cantStart", t.getMessage()),
                        i18n.getString("WinAppSharingHost.cantStartTitle"), JOptionPane.ERROR_MESSAGE);
            }

            writerThreadRunning = false;
        }
    }

    public void setBackgroundColor(Color color)
    {
        // Each shift keeps the top 5 of 8 bits. Color(255,128,0) gives r=31, g=16, b=0, packed as
        // (31<<10)|(16<<5) = 32256, within short range.
        int b = color.getBlue() >> 3;
        int g = color.getGreen() >> 3;
        int r = color.getRed() >> 3;

        bkgndColor = (short) (((r << 10) | (g << 5)) | b);
    }

    public void setHistoryCount(int val)
    {
        historyCnt = val;
    }

    public void setColorReduction(final int fct)
    {
        nativeColorReduction(fct);
    }

    public void setSharing(boolean doIt)
    {
        nativeSetSharing(doIt);
    }

    /**
     * Starts host processing and shows the given screen region.
     */ public void showRegion(Rectangle rgn)
    {
        // Threads start without visibility tracking before the region is handed over.
        startThreads(false);

        nativeShowRegion(rgn.x, rgn.y, rgn.width, rgn.height);
    }

    /**
     * Starts processing and shows the given applications.
     */ public void showApplications(Object[] pids)
    {
        // Threads start with visibility tracking before the pid list is handed over.
        startThreads(true);

        nativeShowApplications(pids);
    }

    /**
     * Starts up threads for host and app shares
     */ private boolean startThreads(boolean trackState)
    {
        // trackState is used only when a new message thread is made; if one is already running,
        // its earlier setting stays.
        if (!msgProcThreadRunning)
        {
            trackVisibility = trackState;

            // The flag is set before start() so the wait loop below does not see false and exit
            // before run() begins.
            msgProcThreadRunning = true;
            msgProcThread = new Thread(this, "WinAppSharingHostMsgProc");
            msgProcThread.start();
        }

        if (!writerThreadRunning)
        {
            writerThreadRunning = true;
            writerThread = new Thread(this, "WinAppSharingHostWriter");
            writerThread.start();
        }

        // Polls every 20 ms until both native sides report ready or either thread's loop has
        // ended.
        while (writerThreadRunning && msgProcThreadRunning && (!nativeWriterReady() || !nativeMsgProcReady()))
        {
            try
            {
                Thread.sleep(20);
            }

            catch (InterruptedException e)
            {
            }
        }

        // Reached with a side not ready only when a thread ended first; the native side is stopped
        // before the exception.
        if (!nativeWriterReady() || !nativeMsgProcReady())
        {
            nativeStop();
            throw new RuntimeException("Unable to start application sharing.");
        }

        // Failure is signalled only by the exception, so a return always yields true.
        return true;
    }

    public void stop()
    {
        try
        {
            // On failure the flags are cleared by hand so the next start makes new threads.
            nativeStop();
        }

        catch (Throwable t)
        {
            Debug.exception(this, "stop", t, true);
            msgProcThreadRunning = false;
            writerThreadRunning = false;
        }
    }

    public void flush()
    {
        nativeFlushCache();
    }

    public void resend(Rectangle rgn)
    {
        // Turns pixels into 16-pixel tiles, counting partly covered edge tiles. x=20, y=0,
        // width=30, height=16 gives c=1, r=0, w=49/16-1+1=3, h=15/16-0+1=1: columns 1 to 3 of row
        // 0.
        int c = rgn.x / 16;
        int r = rgn.y / 16;
        int w = ((rgn.x + rgn.width - 1) / 16) - c + 1;
        int h = ((rgn.y + rgn.height - 1) / 16) - r + 1;

        nativeResend(c, r, w, h);
    }

    public void resend()
    {
        nativeResendAll();
    }

    public Rectangle[] getWindowRects()
    {
        int length = -1;
        int i, ix;

        // The returned size is not kept.
        Toolkit.getDefaultToolkit().getScreenSize();

        // A negative return means the buffer is too small, so it is doubled, 64 to 128 ints and so
        // on, and the call retried.
        while ((length = nativeGetAppWindows(bounds, null)) < 0)
        {
            // Need more room.
            bounds = new int[bounds.length * 2];
        }

        // The cache is compared only when the window count is the same; otherwise it is rebuilt
        // below.
        if (windows != null && windows.length == length)
        {
            boolean changed = false;

            // See if anything changed.
            for (i = 0, ix = 0; !changed && i < length; i++)
            {
                Rectangle prevW = windows[i];
                if (prevW.x != bounds[ix++])
                {
                    changed = true;
                }

                else if (prevW.y != bounds[ix++])
                {
                    changed = true;
                }

                else if (prevW.width != bounds[ix++])
                {
                    changed = true;
                }

                else if (prevW.height != bounds[ix++])
                {
                    changed = true;
                }
            }
            if (!changed)
            {
                return windows;
            }
        }

        // Each window's four ints become one Rectangle, so ix steps by 4.
        windows = new Rectangle[length];
        for (i = 0, ix = 0; i < length; i++)
        {
            windows[i] = new Rectangle(bounds[ix], bounds[ix + 1], bounds[ix + 2], bounds[ix + 3]);
            ix += 4;
        }
        return windows;
    }

    public Object[] getApplicationList(Object[] mask, String exclude)
    {
        // A null exclude throws NullPointerException here.
        return nativeGetApplicationList(mask, exclude.toCharArray());
    }

    public Rectangle getAppDisplayBounds(Object[] pids)
    {
        int length = -1;
        Rectangle totalR = null;

        // Unions all non-empty windows of all pids. Windows (0,0,100,100) and (50,50,100,100) give
        // (0,0,150,150).
        for (int i = 0; i < pids.length; i++)
        {
            // Same grow-and-retry as getWindowRects; the buffer is overwritten for each pid, so
            // its contents are used before the next pid.
            while ((length = nativeGetAppWindows(bounds, pids[i])) < 0)
            {
                // Need more room.
                bounds = new int[bounds.length * 2];
            }

            for (int m = 0, ix = 0; m < length; m++)
            {
                Rectangle r = new Rectangle(bounds[ix], bounds[ix + 1], bounds[ix + 2], bounds[ix + 3]);
                ix += 4;

                /*
                 * Calc the total rect.
                 */
                if (r.isEmpty())
                {
                    // Ignore empty windows.
                }

                else if (totalR == null)
                    totalR = r;

                else
                    totalR = totalR.union(r);
            }
        }

        // With no pids or only empty windows the result is an empty Rectangle at the origin, never
        // null.
        if (totalR == null)
        {
            totalR = new Rectangle();
        }
        return totalR;
    }

    /*
     * NATIVE METHODS
     */protected native void nativeButtonInput(int button, boolean pushed);

    protected native void nativeKeyInput(char unicode, int code, boolean down);

    protected native void nativeMouseMoved(int x, int y);

    protected native void nativeMsgProc(boolean trackState); // Called via run()

    protected native void nativePauseSending();

    protected native void nativeResumeSending();

    protected native void nativeSetSharing(boolean doIt);

    protected native void nativeShowRegion(int x, int y, int w, int h);

    protected native void nativeShowApplications(Object[] pids);

    protected native void nativeStop();

    protected native void nativeWriter(); // Called via run()

    /**
     * Fills rgns with four ints per window and returns the window count, or a negative value when
     * rgns is too short.
     */
    protected native int nativeGetAppWindows(int[] rgns, Object app);

    protected native Object[] nativeGetApplicationList(Object[] mask, char[] exclude);

    protected native void nativeColorReduction(int fct);

    /**
     * Polled with nativeMsgProcReady by startThreads while both threads are starting.
     */
    protected native boolean nativeWriterReady();

    protected native boolean nativeMsgProcReady();

    protected native void nativeResendAll();

    protected native void nativeResend(int col, int row, int w, int h);

    protected native void nativeFlushCache();

    /**
     * Unlike WinProcessInfo, equality and hash use the pid alone, so entries with different titles
     * but one pid are equal.
     */
    final class AppInfo
    {
        int pid;
        String title;

        public AppInfo(int pid, String title)
        {
            this.pid = pid;
            this.title = title;
        }

        public String toString()
        {
            return title;
        }

        public boolean equals(Object obj)
        {
            try
            {
                // A null or foreign argument throws here and the catch returns false.
                AppInfo oi = (AppInfo) obj;
                return (oi.pid == pid);
            }

            catch (Exception e)
            {
                return false;
            }
        }

        public int hashCode()
        {
            return pid;
        }
    }
}
