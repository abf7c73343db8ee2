/*
 * Registers one system-wide Windows hotkey by running the native listener on a daemon thread and
 * sharing a state field with it under this object's monitor. The constructor starts the thread and
 * blocks until setRunning moves the state to ST_RUN or run marks it ST_DISPOSED, throwing in the
 * second case. Shutdown goes through dispose, which sets ST_STOP, then waits for run to finish.
 * While the state is ST_STOP or ST_DISPOSED, isDone reports true. runAction invokes the action
 * only while the hotkey is enabled.
 */
package com.dormelio.platform.windows;

import com.dormelio.platform.HotKey;
import com.dormelio.util.Debug;

import java.awt.event.KeyEvent;

/**
 * <P>
 * Native Windows system-wide hotkey handling.
 * </P>
 */
public class WinHotKey
    implements HotKey, Runnable
{
    /**
     * Initial state; the constructor keeps waiting while the state is still this value.
     */
    private static final int ST_SETUP = 0;

    /**
     * Set only by setRunning, from the listener thread.
     */
    private static final int ST_RUN = 1;

    /**
     * Set by dispose to ask the listener thread to stop.
     */
    private static final int ST_STOP = 2;

    /**
     * Set by run once the native call returns, or forced by dispose after its wait runs out.
     */
    private static final int ST_DISPOSED = 3;

    private static final String LIB_NAME = "WinHotKey";

    private Thread messageThread = null;

    private int keyCode;

    private int modifiers;

    private Runnable action;

    private boolean enabled = true;

    /**
     * Volatile so the constructor's check after its synchronized block sees the value written by
     * the listener thread.
     */
    private volatile int state = ST_SETUP;

    public WinHotKey(int key, int mod, Runnable run)
    {
        keyCode = key;
        modifiers = mod;
        action = run;

        // Start the thread that runs the native message loop
        messageThread = new Thread(this, "HotKey Handler");
        // As a daemon, the listener thread does not keep the JVM alive.
        messageThread.setDaemon(true);
        messageThread.start();

        // Wait until the native setup has finished
        synchronized (this)
        {
            // The loop repeats the check after each wakeup, including after an interrupt, until
            // setRunning or run changes the state.
            while (state == ST_SETUP)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        // Reached when the native call returned before setRunning was called.
        if (state == ST_DISPOSED)
            throw new RuntimeException("Requested hotkey is unavailable.");
    }

    static
    {
        System.loadLibrary(LIB_NAME);
    }

    private native int nativeHotKeyListener(int key, int mod);

    protected void finalize()
    {
        dispose();
    }

    public int getKeyCode()
    {
        return (keyCode);
    }

    public int getModifiers()
    {
        return (modifiers);
    }

    /**
     * With no modifiers, this returns only the key text, for example "A".
     */
    public String getKeyDesc()
    {
        // Returns "Modifier+Key", ie. "Shift+A"

        return ((modifiers != 0 ? KeyEvent.getKeyModifiersText(modifiers)
                .concat("+") : "").concat(String.valueOf(KeyEvent
                .getKeyText(keyCode))));
    }

    public boolean hasAction()
    {
        return (action != null);
    }

    public void setAction(Runnable run)
    {
        action = run;
    }

    public void runAction()
    {
        if (enabled && action != null)
        {
            try
            {
                action.run();
            }
            catch (Throwable t)
            {
                Debug.exception(this, "runAction", t, true);
            }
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

    public void dispose()
    {
        synchronized (this)
        {
            if (state != ST_DISPOSED)
            {
                // notify wakes the constructor if it is still waiting, and then isDone starts
                // returning true.
                state = ST_STOP;
                notify();
            }

            // Waits at most 10 × 100 ms, about one second, for run to set ST_DISPOSED. wait
            // releases the monitor, so run can enter its synchronized block.
            for (int i = 0; i < 10 && state != ST_DISPOSED; i++)
            {
                try
                {
                    wait(100);
                }
                catch (InterruptedException ex)
                {
                }
            }

            // Forced even if the listener thread has not finished, so isDisposed is true after any
            // dispose call.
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

    // RUNNABLE -- TO HANDLE MESSAGE LOOP
    // ------------------------------------------------------------------------------------

    public void run()
    {
        // This call will in turn call setRunning() to indicate readiness
        // and isDone() to check for termination

        nativeHotKeyListener(keyCode, modifiers);

        synchronized (this)
        {
            // Marks the end of the native loop and wakes either the waiting constructor or a
            // waiting dispose.
            state = ST_DISPOSED;
            notify();
        }
    }

    // HELPERS -- CALLED FROM NATIVE RUNNER IN PARALLEL THREAD
    // ------------------------------------------------------------------------------------

    void setRunning()
    {
        synchronized (this)
        {
            state = ST_RUN;
            notify();
        }
    }

    boolean isDone()
    {
        synchronized (this)
        {
            return (state == ST_STOP || state == ST_DISPOSED);
        }
    }

}
