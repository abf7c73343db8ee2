/*
 * Runs application sharing on X11 by handing screen capture and input injection to a native
 * library, which the static initializer loads and checks against the display. The constructor
 * throws if that check failed. showRegion or showApplications passes the stored background colour,
 * cache length and colour-reduction mode to nativeInitialize, then starts an "X11TileScanner"
 * thread that runs the native scan; if the scan throws, the thread calls fireShutDown(4). Mouse,
 * button and key input reach the native side only while the sharing flag is on, and setSharing
 * accepts on only after a scanner thread exists. The setters only store values, so they take
 * effect at the next show call.
 */
package com.dormelio.groupware.appshare.module.x11;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.module.AppSharingHost;
import com.dormelio.groupware.appshare.module.ButtonInputEvent;
import com.dormelio.groupware.appshare.module.KeyInputEvent;
import com.dormelio.groupware.appshare.module.MouseMoveEvent;
import com.dormelio.groupware.appshare.module.common.RobotEventInjector;
import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Rectangle;

public class X11AppSharingHost extends AppSharingHost
{
    /**
     * True only when both the library load and nativeCheckDisplay succeeded in the static
     * initializer; the constructor checks it.
     */
    private static boolean loadedLib = false;

    private I18n i18n = new I18n(this);

    /**
     * Background colour packed as 1-5-5-5 RGB by setBackgroundColor; it is read only when
     * nativeInitialize is called.
     */
    private short bkgCol = 0;
    private int colReduceMode = 2;
    /**
     * Default history length; setHistoryCount overwrites it without checking the range.
     */
    private int cacheLen = 32767;

    /**
     * Non-null once a show call has created the scanner thread; stop resets it to null, and
     * setSharing(true) requires it to be non-null.
     */
    private Thread tileScanner = null;
    /**
     * Gates the three input methods; pauseSending, resumeSending, flush and resend do not check
     * it.
     */
    private boolean sharing = false;

    // X11 debugging control
    public static final DebugFlag FRAME;
    public static final DebugFlag COLOURMAP;
    public static final DebugFlag CURSOR;
    public static final DebugFlag AOI;

    protected native static void nativeCheckDisplay();

    protected native Rectangle[] nativeGetWindowRects();

    protected native Object[] nativeGetAppList(Object[] prevList, String mainClassName);

    protected native void nativeGetAppBounds(Object[] appList, Rectangle bounds);

	protected native void nativeInitialize(short bkgColour, int cacheLength,
											int colReduceMode);

    protected native void nativeTerminate();

    protected native void nativeStartRegion(int x, int y, int width, int height);

    protected native void nativeStartApp(Object[] appList);

    protected native void nativeStop();

    protected native void nativePause();

    protected native void nativeResume();

    protected native void nativeResend(int x, int y, int width, int height);

    protected native void nativeFlushCache();

	protected native void nativeMovePointer(int x, int y);

    protected native void nativeSetButton(int button, boolean pressed);

    protected native void nativeKeyInput(int keyCode, char unicode,
                                         boolean pressed);

    public X11AppSharingHost()
    {
        if (!loadedLib)
        {
            throw new RuntimeException("AppSharing not available, " +
                    "failed to load native library.");
        }
    }

    public int getCapabilities()
    {
        return 3;
    }

    public Rectangle[] getWindowRects()
    {
        return nativeGetWindowRects();
    }

    public Object[] getApplicationList(Object[] prevList, String us)
    {
        // Exclude the vclass client's own application from the list
        return nativeGetAppList(prevList, "com.dormelio.vclass.client.Main");
    }

    public Rectangle getAppDisplayBounds(Object[] appList)
    {
        Rectangle bounds = new Rectangle();
        // nativeGetAppBounds writes its result into the Rectangle passed to it, and that same
        // object is returned.
        nativeGetAppBounds(appList, bounds);

        return bounds;
    }

    public void keyInput(KeyInputEvent e)
    {
        if (!sharing)
        {
            return;
        }

        int code = e.getKeyCode();
        // A key code of 0 means the event has no usable code, so one is derived from the Unicode
        // character; the character is still passed to the native call alongside it.
        if (code == 0)
        {
            code = RobotEventInjector.remapGlyph(e.getUnicode());
        }

        nativeKeyInput(code, e.getUnicode(), e.getPressed());
    }

    public void buttonInput(ButtonInputEvent e)
    {
        if (sharing)
        {
            nativeSetButton(e.getButton(), e.getPressed());
        }
    }

	public void mouseMoved(MouseMoveEvent e)
	{
		if (sharing)
			nativeMovePointer(e.getX(), e.getY());
	}

    public void pauseSending()
    {
        nativePause();
    }

    public void resumeSending()
    {
        nativeResume();
    }

    public void setBackgroundColor(Color colour)
    {
        // Convert colour to 1-5-5-5 RGB
        int blue5 = colour.getBlue() >> 3;
        int green5 = colour.getGreen() >> 3;
        int red5 = colour.getRed() >> 3;

        // Example: Color(255,128,0) gives red5=31, green5=16, blue5=0, so (31<<10)|(16<<5)|0 =
        // 32256. The top bit is never set, so the short stays non-negative.
        bkgCol = (short) ((red5 << 10) | (green5 << 5) | blue5);
    }

  public void setHistoryCount(int historyCnt)
  {
    cacheLen = historyCnt;
  }

  public void setColorReduction(int reduceMode)
  {
    colReduceMode = reduceMode;
  }

    public void showRegion(final Rectangle rgn)
    {
        // A live scanner rejects a second show call, while a thread that has already finished is
        // discarded so sharing can start again.
        if (tileScanner != null)
        {
            if (tileScanner.isAlive())
            {
                Debug.message(this, "showApplications",
                        "AppSharing already running.");
                throw new RuntimeException("AppSharing already running.");
            }

            tileScanner = null;
        }

        if (rgn.isEmpty())
        {
            Debug.message(this, "showApplications",
                    "Empty AppSharing region.");
            throw new RuntimeException("Empty AppSharing region.");
        }

        try
        {
			// Runs on the caller's thread before the scanner exists, so a failure here reaches the
			// catch blocks below and no thread is started.
			nativeInitialize(bkgCol, cacheLen,
                    colReduceMode);

            tileScanner = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The thread lives only as long as this native call runs; stop calls
                        // nativeStop so that it returns.
                        nativeStartRegion(rgn.x, rgn.y, rgn.width, rgn.height);
                    }
                    catch (Throwable t)
                    {
                        Debug.exception(this, "run", t, true);
                        fireShutDown(4);
                    }
                }
            }, "X11TileScanner");

            tileScanner.start();
        }
        catch (RuntimeException rex)
        {
            // RuntimeExceptions are logged and rethrown unchanged, and any other Throwable, such
            // as an Error from the native call, is wrapped in a RuntimeException.
            Debug.exception(this, "showRegion", rex, true);
            throw rex;
        }
        catch (Throwable t)
        {
            Debug.exception(this, "showRegion", t, true);
            throw new RuntimeException("Failed to start AppSharing: " + t);
        }
    }

    public void showApplications(final Object[] appList)
    {
        if (tileScanner != null)
        {
            if (tileScanner.isAlive())
            {
                Debug.message(this, "showApplications",
                        "AppSharing already running.");
                throw new RuntimeException("AppSharing already running.");
            }

            tileScanner = null;
        }

        // A null or empty list is rejected before any native initialization happens.
        if (appList == null || appList.length == 0)
        {
            Debug.message(this, "showApplications",
                    "Empty AppSharing application list.");
            throw new RuntimeException("Empty AppSharing application list.");
        }

        try
        {
            nativeInitialize(bkgCol, cacheLen,
                             colReduceMode);

            tileScanner = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        nativeStartApp(appList);
                    }
                    catch (Throwable t)
                    {
                        Debug.exception(this, "run", t, true);
                        fireShutDown(4);
                    }
                }
            }, "X11TileScanner");

            tileScanner.start();
        }
        catch (RuntimeException rex)
        {
            Debug.exception(this, "showApplications", rex, true);
            throw rex;
        }
        catch (Throwable t)
        {
            Debug.exception(this, "showApplications", t, true);
            throw new RuntimeException("Failed to start AppSharing: " + t);
        }
    }

    public void setSharing(boolean on)
    {
        // An unchanged value returns early, so setSharing(false) never throws.
        if (sharing == on)
        {
            return;
        }
        // After stop clears tileScanner, sharing cannot be turned back on until a new show call
        // starts a scanner.
        if (on && tileScanner == null)
        {
            throw new IllegalStateException("App show not enabled " +
                    "before sharing turned on.");
        }

        sharing = on;
    }

    public void stop()
    {
        // The field is cleared and sharing is switched off before the native calls, so input stops
        // being forwarded at once and a later show call is not blocked by this thread.
        Thread tmp = tileScanner;
        tileScanner = null;
        setSharing(false);

        if (tmp == null)
        {
            return;
        }

        nativeStop();

        // Allows the scanner five seconds to end after nativeStop; an interruption or any other
        // throwable during the join is ignored.
        long t = System.currentTimeMillis() + 5000;
        try
        {
            tmp.join(t - System.currentTimeMillis());
        }
        catch (Throwable e)
        {
        }

        // If the thread is still running after the wait, the failure is logged and the thread is
        // stopped by force; nativeTerminate runs whether or not it stopped by itself.
        if (tmp != null && tmp.isAlive())
        {
            Debug.exception(this, "stop", new RuntimeException(
                    "X11 scanner ignored STOP"), true);
            tmp.stop();
        }

        nativeTerminate();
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
        nativeResend(0, 0, 0xFFFF, 0xFFFF);
    }

    // Cached class reference used for static debug messages.
    static Class hostClass;

    /**
     * A display-check failure is always logged, while a library-load failure is logged only when
     * the HOST debug flag is shown. Either way loadedLib stays false, and the debug flags below
     * are still assigned.
     */
    static
    {
        try
        {
            System.loadLibrary("X11AppSharing");
            try
            {
                nativeCheckDisplay();
                loadedLib = true;
            }
            catch (Throwable t)
            {
                loadedLib = false;
                // hostClass is resolved lazily on first use here, because no Class object is
                // cached yet while the class is initializing.
                Debug.message(hostClass == null
                        ? (hostClass = classForName("com.dormelio.groupware.appshare.module.x11.X11AppSharingHost")) 
                        : hostClass, 
                        "<clinit>",
                        "X display cannot host AppSharing: " + 
                        Debug.getStackTrace(t));
            }
        }
        catch (Throwable t)
        {
            loadedLib = false;
            if (AppShareDebug.HOST.show())
            {
                Debug.message(hostClass == null
                        ? (hostClass = classForName("com.dormelio.groupware.appshare.module.x11.X11AppSharingHost")) 
                        : hostClass, 
                        "<clinit>",
                        "Failed to load library: " + Debug.getStackTrace(t));
            }
        }

        FRAME = Debug.getDebugFlag("appShare.x11.frame");
        COLOURMAP = Debug.getDebugFlag("appShare.x11.colourmap");
        CURSOR = Debug.getDebugFlag("appShare.x11.cursor");
        AOI = Debug.getDebugFlag("appShare.x11.aoi");
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so that the call can sit
     * inside an expression in the static initializer.
     */
    static Class classForName (String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
