/*
 * Registers a global hot key through a native library and runs a Runnable when the key fires. The
 * constructor hands this object to a daemon worker thread and blocks until the shared state leaves
 * setup. setRunning marks success, while run's finally block marks the hot key disposed when
 * native registration ends or fails, which makes the constructor throw. dispose requests a stop
 * and waits briefly for the worker to finish. Every state change happens under this object's
 * monitor and wakes waiters with notify.
 */
package com.dormelio.gui.windows;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.Event;
import java.awt.event.KeyEvent;

public class WinHotKey implements HotKey, Runnable
{
    // OS code 401 identifies the platform on which Ctrl+PrintScreen cannot be registered
    private static final boolean CTRL_PRSCRN_FAILS = (Platform.getOS() == 401);

    private static final int ST_SETUP = 0;

    private static final int ST_RUN = 1;

    private static final int ST_STOP = 2;

    private static final int ST_DISPOSED = 3;

    private static final String LIB_NAME = "WinPlatform";

    /**
     * Fixed to true in the static initializer, so the Pause/Cancel aliasing in the constructor
     * always applies.
     */
    private static final boolean ALIAS_CANCEL;

    /**
     * Key shown to users by getKeyDesc; after aliasing it can differ from the registered keyCode.
     */
    private int displayKey;

    private int keyCode;

    private int modifiers;

    private Runnable action;

    private boolean enabled = true;

    private volatile int state = ST_SETUP;

    private Thread messageThread = null;

    private native int nativeHotKeyListener(int keyCode, int mods);

    public WinHotKey(int key, int mod, Runnable run)
    {
        displayKey = key;
        keyCode = key;
        modifiers = mod;
        action = run;

        // Example: a Pause request registers VK_CANCEL but still displays as Pause, and a Cancel
        // request displays as Pause while registering VK_CANCEL.
        if (ALIAS_CANCEL)
        {
            if (displayKey == KeyEvent.VK_CANCEL)
                displayKey = KeyEvent.VK_PAUSE;
            if (keyCode == KeyEvent.VK_PAUSE)
                keyCode = KeyEvent.VK_CANCEL;
        }

        messageThread = new WorkerThread(this, "HotKey Handler");
        messageThread.setDaemon(true);
        messageThread.start();
        synchronized (this)
        {
            // Loops because wait can wake spuriously; interruptions are ignored, so the
            // constructor does not continue while the state is still setup.
            while (state == ST_SETUP)
            {
                try
                {
                    this.wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        // Reaching disposed here means registration ended before setRunning, for example through
        // the Ctrl+PrintScreen skip or a native failure.
        if (state == ST_DISPOSED)
            throw new RuntimeException("Requested hotkey is unavailable.");

        if (GUIDebug.HOT_KEYS.show())
            LogSupport.message(this, "<init>", "registered hot key: " + this);
    }

    static
    {
        // If the library cannot be loaded, class initialization fails and no hot key can be
        // created.
        System.loadLibrary(LIB_NAME);
        ALIAS_CANCEL = true;
    }

    public int getKeyCode()
    {
        return keyCode;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public String getKeyDesc()
    {
        return GuiUtils.getKeystrokeText(displayKey, modifiers);
    }

    public boolean hasAction()
    {
        return (action != null);
    }

    public void setAction(Runnable run)
    {
        action = run;
    }

    /**
     * Does nothing while disabled or without an action; an action that throws is logged instead of
     * reaching the caller.
     */
    public void runAction()
    {
        if (enabled && (action != null))
        {
            if (GUIDebug.HOT_KEYS.show())
                LogSupport.message(this, "runAction", "firing hot key: " + toString());

            try
            {
                action.run();
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "runAction", t, true);
            }
        }
    }

    @Override
    public String toString()
    {
        return (getClass().getName() + "#" + hashCode() + ": key=" + KeyEvent.getKeyText(keyCode) + " mod="
                + KeyEvent.getKeyModifiersText(modifiers) + " display=" + KeyEvent.getKeyText(displayKey) + " state="
                + getStateName() + " enabled=" + enabled + " action=" + action);
    }

    private String getStateName()
    {
        switch (state)
        {
            case ST_SETUP:
                return ("setup(" + state + ")");
            case ST_RUN:
                return ("running(" + state + ")");
            case ST_STOP:
                return ("stopped(" + state + ")");
            case ST_DISPOSED:
                return ("disposed(" + state + ")");
            default:
                return ("unknown(" + state + ")");
        }
    }

    public boolean isEnabled()
    {
        return (enabled);
    }

    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    public boolean isValid()
    {
        return (!isDisposed());
    }

    /**
     * Requests a stop, then waits up to ten 100 ms slices, about one second, for the worker to
     * report disposed, and marks the hot key disposed either way.
     */
    public void dispose()
    {
        synchronized (this)
        {
            if (state != ST_DISPOSED)
            {
                state = ST_STOP;
                this.notify();
            }
            for (int i = 0; (i < 10) && (state != ST_DISPOSED); i++)
            {
                try
                {
                    // Waiting releases this monitor, so the worker's synchronized finally block
                    // can set disposed and notify.
                    this.wait(100);
                }
                catch (InterruptedException ex)
                {
                }
            }
            state = ST_DISPOSED;
        }
    }

    public boolean isDisposed()
    {
        synchronized (this)
        {
            return (state == ST_DISPOSED);
        }
    }

    /**
     * Worker body: a nonzero result from nativeHotKeyListener is only logged; whatever happens,
     * the finally block sets disposed and wakes the constructor or dispose.
     */
    public void run()
    {
        int result = 0;

        try
        {
            if (CTRL_PRSCRN_FAILS && (modifiers == Event.CTRL_MASK) && (keyCode == KeyEvent.VK_PRINTSCREEN))
            {
                // Skip registration; the hot key is then reported as unavailable.
            }
            else
            {
                result = nativeHotKeyListener(keyCode, modifiers);
                if (result != 0)
                {
                    if (GUIDebug.HOT_KEYS.show())
                        LogSupport.message(this, "run", "nativeHotKeyListener failed: " + result);
                }
            }
        }
        finally
        {
            synchronized (this)
            {
                state = ST_DISPOSED;
                this.notify();
            }
        }
    }

    /**
     * Moves the state from setup to running and wakes the waiting constructor, which then returns
     * normally.
     */
    void setRunning()
    {
        synchronized (this)
        {
            state = ST_RUN;
            this.notify();
        }
    }

    /**
     * True once dispose has requested a stop or the worker has finished.
     */
    boolean isDone()
    {
        synchronized (this)
        {
            return (state == ST_STOP || state == ST_DISPOSED);
        }
    }

}
