package com.dormelio.gui.x11;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implementation of hot keys that are triggered by key combinations
 * that are recognized globally by the X11 screen manager.
 *
 */
public class X11HotKey implements HotKey
{
    /**
     * Shared by all hot keys. runAction hands each action to this thread instead of running it on
     * the calling thread.
     */
    private static final SerializerThread actionThread
        = new SerializerThread("X11HotKey Action Thread");
    private static Thread xEventThread = null;
    /**
     * Set only after the event thread started without error. It is never reset, even if that
     * thread later exits.
     */
    private static boolean loadedOK = false;

    static boolean isSupported()
    {
        return loadedOK;
    }
    
    public static void shutdown()
    {
        // shutdownNative is reached only while the event thread is still running.
        if (xEventThread != null && xEventThread.isAlive())
        {
            shutdownNative();
        }
    }
    
    private int keyCode = 0;
    private int modifiers = 0;
    private Runnable action = null;
    private boolean enabled = true;
    private boolean valid = false;
    private boolean needsDispose = true;
    
    static
    {
        try
        {
            // Keeps the native debug output in step with later changes to the HOT_KEYS flag.
            PropertyChangeListener flagListener = new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent ev)
                {
                    setDebugMode(GUIDebug.HOT_KEYS.show());
                }
            };
            GUIDebug.HOT_KEYS.addPropertyChangeListener(flagListener);
            // The initial state is pushed once, since the listener reacts only to later changes.
            setDebugModeNative(GUIDebug.HOT_KEYS.show());

            xEventThread = new WorkerThread("X11 HotKey Event Thread")
            {
                @Override
                public void run()
                {
                    if (GUIDebug.HOT_KEYS.show())
                        LogSupport.message(this, "run", "X11 HotKey event thread starting");
                    // Releases the static initializer, which is waiting on this thread object,
                    // before the blocking native loop starts.
                    synchronized(this)
                    {
                        notify();
                    }

                    // Blocks for the life of the thread. Once it returns the thread ends, and
                    // register and unregister then throw.
                    processEventsNative();
                    if (GUIDebug.HOT_KEYS.show())
                        LogSupport.message(this, "run", "X11 HotKey event thread exiting");
                }
            };
            // Holding the monitor across start and wait means the notify cannot happen before the
            // wait begins. The wait is capped at 1000 ms, and loadedOK is set either way.
            synchronized(xEventThread)
            {
                // Daemon, so the native loop does not keep the JVM running.
                xEventThread.setDaemon(true);
                xEventThread.start();
                try
                {
                    xEventThread.wait(1000);
                }
                catch (Throwable ouch) {}
            }
            loadedOK = true;
        }
        catch (Throwable t)
        {
            LogSupport.message(X11HotKey.class, "<clinit>", "Failed to initialize Hot Keys event thread: " + Debug.getStackTrace(t));
        }
    }
    
    /**
     * Constructs a hot key for the specified key combination, that will
     * execute the specified action upon detection.
     *
     * @param keyCode a virtual key code as defined in {@code KeyEvent}
     * @param modifiers modifiers as defined in {@code InputEvent}
     * @param action the action to perform when the hot key is triggered
     */
    public X11HotKey(int keyCode, int modifiers, Runnable action)
    {
        this.keyCode = keyCode;
        this.modifiers = modifiers;
        this.action = action;
        // Throws if the event thread is not running. If native registration fails, the object
        // still exists but isValid returns false.
        register();
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return getClass().getName() + ": " +
            "key=" + KeyEvent.getKeyText(keyCode) +
            " mod=" + KeyEvent.getKeyModifiersText(modifiers) +
            " valid=" + valid +
            " enabled=" + enabled +
            " action=" + action;
    }

    /** {@inheritDoc} */
    public int getKeyCode()
    {
        return keyCode;
    }

    /** {@inheritDoc} */
    public int getModifiers()
    {
        return modifiers;
    }

    /** {@inheritDoc} */
    public String getKeyDesc()
    {
        return GuiUtils.getKeystrokeText(keyCode, modifiers);
    }

    /** {@inheritDoc} */
    public boolean hasAction()
    {
        return action != null;
    }

    /** {@inheritDoc} */
    public void setAction(Runnable action)
    {
        this.action = action;
    }

    /** {@inheritDoc} */
    public void runAction()
    {
        // Triggers are ignored while disabled or when no action is set.
        if (enabled && action != null)
        {
            if (GUIDebug.HOT_KEYS.show())
                LogSupport.message(this, "runAction", "firing hot key: " + toString());
            actionThread.invokeLater(action);
        }
    }

    /** {@inheritDoc} */
    public boolean isEnabled()
    {
        return enabled;
    }

    /** {@inheritDoc} */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** {@inheritDoc} */
    public boolean isValid()
    {
        return valid;
    }

    /** {@inheritDoc} */
    public void dispose()
    {
        // Repeated calls do nothing. Only a registered key is unregistered.
        if (needsDispose)
        {
            if (valid)
                unregister();
            needsDispose = false;
        }
    }

    /** {@inheritDoc} */
    public boolean isDisposed()
    {
        return ! needsDispose;
    }

    /** Registers a global hot key in the native code. */
    private void register()
    {
        if (valid)
            return;

        // Native register and unregister calls are serialized on getClass().
        if (xEventThread != null && xEventThread.isAlive())
            synchronized (getClass())
            {
                if (registerNative(keyCode, modifiers))
                    valid = true;
            }
        else
            throw new RuntimeException("X11 Event Processor is not running.");
    }

    /** Unregisters a global hot key in the native code. */
    private void unregister()
    {
        if (! valid)
            return;

        if (xEventThread != null && xEventThread.isAlive())
            synchronized (getClass())
            {
                // Cleared before the native call, so the key counts as unregistered even if
                // unregisterNative throws.
                valid = false;
                unregisterNative();
            }
        else
            throw new RuntimeException("X11 Event Processor is not running.");
    }
    
    static void setDebugMode(boolean flag)
    {
        try
        {
            setDebugModeNative(flag);
        }
        catch (Throwable t)
        {
            if (GUIDebug.HOT_KEYS.show())
                LogSupport.message(X11HotKey.class, "setDebugMode", Debug.getStackTrace(t));
        }
    }
    
    /** Turns debug output on or off in the native code. */
    private static native void setDebugModeNative(boolean debugMode);
    
    /**
     * Registers a global hot key in the X11 screen manager.
     *
     * @param keyCode a virtual key code as defined in {@code KeyEvent}
     * @param modifiers modifiers as defined in {@code InputEvent}
     * @return true if the key is registered, false if not
     */
    private native boolean registerNative(int keyCode, int modifiers);

    /** Unregisters a global hot key in the X11 screen manager. */
    private native void unregisterNative();

    /**
     * Look for X11 global key events and see if they match any
     * registered global hot key, firing the action associated with
     * the hot key event if it does. This is intended to be run on a
     * separate thread.
     */
    private static native void processEventsNative();
    
    private static native void shutdownNative();
}
