package com.dormelio.gui.macosx;

import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.MacOSXPlatform;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manager for Carbon-style Hot Keys.  Detects when a registered hot
 * key is detected and manages running the action scheduled to take
 * place.  <em>This class only works under Mac OS X</em>.
 *
 * @see CarbonHotKey
 */
public final class
    CarbonHotKeyManager
    implements CarbonHotKey.CarbonEventHandlerInterface,
               PropertyChangeListener
{
    /**
     * The DebugFlag string that controls debugging messages for hot
     * key operations.
     */
    public static final String DEBUG_FLAG = "HotKey";

    /** Carbon return code for success */
    private static final int noErr = 0;

    /**
     * Carbon return code: the event was not handled.
     * Used to pass on handling of the event with the "next" handler.
     */
    private static final int eventNotHandledErr = -9874;

    /** Constant for the Keyboard event class */
    private static final int kEventClassKeyboard =
        MacOSXPlatform.convertFileType("keyb");

    /** Constant for the "hot key has been pressed" event type */
    private static final int kEventHotKeyPressed = 5;

    /** Constant for the "hot key has been released" event type */
    private static final int kEventHotKeyReleased = 6;

    /**
     * Used to obtain the hot key ID value from inside the Carbon event
     * structure.
     */
    private static final int kEventParamDirectObject =
        MacOSXPlatform.convertFileType("----");

    /**
     * Used to hold the type of the hot key ID value from inside the
     * Carbon event structure.
     */
    private static final int kTypeEventHotKeyID =
        MacOSXPlatform.convertFileType("hkid");

    /**
     * Used to communicate with the Carbon layer.
     */
    private static MacOSXPlatform.CarbonLock carbonLock;

    /**
     * Reference to the Carbon event handler.  This should end up set
     * to a non-zero value and should ONLY be accessed from within the
     * Carbon-locked zone.
     */
    private static long handlerRef;

    /**
     * Static list of all registered hot keys.  This is used to look up
     * the hot key behind a Carbon event so its action can be run from
     * the work queue.
     */
    private static ArrayList keyList;

    /** The singleton instance of this class */
    private static CarbonHotKeyManager instance;

    /** Work queue that runs the actions of triggered hot keys */
    private MTPriorityQueue queue = null;

    static
    {
        // Obtained first because the constructor below installs the handler through this lock.
        carbonLock = MacOSXPlatform.getCarbonLock();
        handlerRef = 0;
        // Created before the instance so the static register, unregister and find methods work
        // even when handler installation fails.
        keyList = new ArrayList();

        instance = null;
        try {
            // Any failure here, including the RuntimeException thrown for a non-noErr install, is
            // caught and leaves instance null. Class loading still succeeds, and loadedOK reports
            // false.
            instance = new CarbonHotKeyManager();
        } catch (Throwable t) {
            if (GUIDebug.HOT_KEYS.show()) {
                LogSupport.exception(CarbonHotKeyManager.class,
                    "<static>", t, true);
            }
            instance = null;
        }
    }

    /**
     * Test whether the Hot Key stuff initialized properly on
     * Mac OS X.
     *
     * @return True if everything is functional; false otherwise.
     */
    public static boolean
        loadedOK()
    {
        // This is the only signal of a failed setup, since the static initializer swallows the
        // exception.
        return (instance != null);
    }

    /**
     * Thread-safe way to register a hot key.
     *
     * @param key The hot key object.
     * @return True if the key was added to the list; false if not.
     */
    public static boolean
        registerHotKey(CarbonHotKey key)
    {
        // Validate parameter
        boolean result = false;
        // A null key is rejected and reports false.
        if (key == null)
            return (result);

        // Carefully add a hot key
        Debug.lockEnter(null, "registerHotKey", "hotKeyList", keyList);
        try {
            // Each key is held at most once, so registering it again returns false. One indexOf
            // and remove in unregisterHotKey therefore removes it completely.
            synchronized(keyList) {
                if (!keyList.contains(key)) {
                    result = keyList.add(key);
                }
            }
        } finally {
            // Always paired with the lockEnter above, even if the list operation throws.
            Debug.lockLeave(null, "registerHotKey", "hotKeyList", keyList);
        }

        return (result);
    }

    /**
     * Thread-safe way to unregister a hot key.
     *
     * @param key The hot key object.
     */
    public static void
        unregisterHotKey(CarbonHotKey key)
    {
        // Validate parameter
        if (key == null)
            return;

        // Carefully remove a hot key
        Debug.lockEnter(null, "unregisterHotKey", "hotKeyList", keyList);
        try {
            synchronized(keyList) {
                // A key that was never registered is ignored without error.
                int which = keyList.indexOf(key);
                if (which >= 0) {
                    keyList.remove(which);
                }
            }
        } finally {
            Debug.lockLeave(null, "unregisterHotKey", "hotKeyList", keyList);
        }
    }

    /**
     * Convenience method to remove all (known installed) Hot Keys.
     * This can also be useful at shutdown to tidy up.
     */
    public static void
        removeHotKeys()
    {
        Debug.lockEnter(null, "removeHotKeys", "hotKeyList", keyList);
        try {
            synchronized(keyList) {
                // Remove all the keys from native layer
                for (Iterator it = keyList.iterator(); it.hasNext(); ) {
                    // A key whose dispose throws does not stop the loop; every key is still
                    // visited and the list is cleared afterwards.
                    Object candidate = it.next();
                    try {
                        ((CarbonHotKey) candidate).dispose();
                    } catch (Throwable t) {
                        ; // Doesn't matter; already out of the list
                    }
                }
                // Cleared once after the loop rather than per element, so the list is never
                // modified under the active iterator.
                keyList.clear();
            }
        } finally {
            Debug.lockLeave(null, "removeHotKeys", "hotKeyList", keyList);
        }
    }

    /**
     * Find a reference to the hot key object that has the given unique
     * ID as used by the Carbon layer.
     *
     * @param uid The Unique ID of interest.
     * @return The hot key found, or null if none matches the ID given.
     */
    public static CarbonHotKey
        findHotKey(long uid)
    {
        CarbonHotKey result = null;
        Debug.lockEnter(null, "findHotKey", "hotKeyList", keyList);
        try {
            // The lock is held for the whole scan. This method is reached from carbonEventHandler,
            // so event handling waits while another thread registers or unregisters a key.
            synchronized(keyList) {
                for (Iterator it = keyList.iterator(); it.hasNext(); ) {
                    Object candidate = it.next();
                    try {
                        // The first match wins. A key whose getUniqueID throws is skipped, and an
                        // unknown uid yields null.
                        if (((CarbonHotKey) candidate).getUniqueID() == uid) {
                            result = (CarbonHotKey) candidate;
                            break;
                        }
                    } catch (Throwable ignored) {
                        ; // Doesn't matter; keep looking in list
                    }
                }
            }
        } finally {
            Debug.lockLeave(null, "findHotKey", "hotKeyList", keyList);
        }

        return (result);
    }


    /**
     * Default ctor - install the event handler and set up the queue
     */
    private
        CarbonHotKeyManager()
    {
        // Install the Carbon event handler
        int err = createHandler();
        // Throwing here is what makes the static initializer leave instance null.
        if (err != noErr) {
            // Only way to notice something wasn't loaded right
            throw new RuntimeException("Mac OS error installing hot " +
                "key Carbon event handler: " + err);
        }

        // Setup the MT workqueue thread and the queue
        this.queue = new MTPriorityQueue("Carbon Hot Key Queue",
            new QueuedProcessorAdapter()
            {
                public void
                    process(Object entry, Object data)
                {
                    // Every queued entry comes through here, including the start marker below.
                    doProcess(entry);
                }
            }
        );
        // The marker is not a CarbonHotKey, so doProcess drops it.
        this.queue.process("Start");
    }

    /**
     * Entry point for shutting down after class instance has been
     * finished with.
     */
    public void
        dispose()
    {
        // Remove all remaining hot keys and the carbon handler
        removeHotKeys();
        // Keys are disposed first, then the handler. disposeHandler also removes the debug
        // listener, even when no handler was installed.
        disposeHandler();
    }

    /**
     * Entry point for handling Carbon events from the C layer.  This
     * is called whenever we have a RegisteredEvent.
     *
     * @param handlerCallRef The reference to the event handler that
     *  was triggered.
     * @param eventRec The reference to the Carbon event structure.
     * @param userData User data given when the handler was registered.
     *  We don't use this.
     * @return A Carbon error code.  This should be noErr (0) for
     *  events handled here.
     */
    public int
        carbonEventHandler(long handlerCallRef, long eventRec, int userData)
    {
        // No Throwable may escape back into the native caller. Any failure is reported as
        // eventNotHandledErr instead.
        try {
            // First extract the hot key ID value from the event record
            long[] hotKeyID = new long[1];
            int err = CarbonHotKey.carbonGetEventParameterHotKeyID(eventRec,
                kEventParamDirectObject, hotKeyID);
            // The event counts as handled only if the ID parameter was read and a registered key
            // matches it. The action itself runs later on the work queue, so this returns without
            // waiting for it.
            if ((err == noErr) && processHotKeyEvent(hotKeyID[0])) {
                return (noErr);
            } else {
                // Odd event OR can't find the hot key: let system take it
                return (CarbonHotKey.carbonCallNextEventHandler(
                    handlerCallRef, eventRec));
            }
        } catch (Throwable t) {
            // Tells Carbon the event was not handled here, so other handlers still get it.
            return (eventNotHandledErr); // Let the system take belated cleanup
        }
    }


    //
    // Private methods
    //

    /**
     * Figure out which hot key has been triggered and queue it for
     * processing on the work queue.
     *
     * @param uid The Unique Identifier value for the hot key that was
     *  triggered.
     * @return True if the hot key was located and attempted to be
     *  triggered; false if the key was not found.
     */
    private boolean
        processHotKeyEvent(long uid)
    {
        // Find the associated hot key for this unique identifier
        CarbonHotKey target = findHotKey(uid);
        // An unknown uid makes carbonEventHandler hand the event to the next handler.
        if (target == null) {
            return (false);
        }

        // Queue it up for processing
        this.queue.process(target);
        // True means the key was queued, not that its action has run.
        return (true);
    }

    /**
     * Queue processor.  Performs the 'fire' of the triggered hot key.
     *
     * @param obj A CarbonHotKey instance to process whose hotkey was
     *  triggered by the user.
     */
    private void
        doProcess(Object obj)
    {
        // Validate the object
        if (!(obj instanceof CarbonHotKey)) {
            // Ignores anything that is not a hot key, such as the "Start" marker queued by the
            // constructor.
            return;
        }

        // Run the action associated with it
        CarbonHotKey target = (CarbonHotKey) obj;
        if (GUIDebug.HOT_KEYS.show()) {
            LogSupport.message(this, "doProcess",
                "Triggered hot key: " + Long.toHexString(target.getUniqueID()));
        }
        // Runs on the work queue's thread, not the thread that delivered the Carbon event.
        target.runAction();
    }

    /**
     * Install our Carbon event handler under Mac OS X and do any
     * other one-time initialization stuff we need.
     *
     * @return A Carbon error code, only noErr is expected.
     */
    private int
        createHandler()
    {
        // Captured in a final local so the anonymous class can pass it to the native install. Its
        // hashCode becomes the userData, which carbonEventHandler ignores.
        final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;
        int err = carbonLock.runCarbonInt(
            new MacOSXPlatform.RunnableResult()
            {
                // Stays noErr unless run() sets it; intResult returns it after the locked call.
                int result = noErr;
                public void
                    run()
                {
                    try {
                        long[] tmpRef = new long[1];
                        tmpRef[0] = 0;
                        // Only kEventHotKeyPressed is registered, so release events
                        // (kEventHotKeyReleased) never reach this handler.
                        result = CarbonHotKey.carbonInstallEventHandler(
                            eventHandler, kEventClassKeyboard, kEventHotKeyPressed,
                            eventHandler.hashCode(), tmpRef);
                        if (result == noErr) {
                            // On failure handlerRef stays 0, which disposeHandler treats as
                            // nothing to remove.
                            handlerRef = tmpRef[0];
                        }
                        if (GUIDebug.HOT_KEYS.show()) {
                            LogSupport.message(this, "createHandler",
                                "Registered event handler: " +
                                kEventClassKeyboard + ":" + kEventHotKeyPressed +
                                " ref=0x" + Long.toHexString(handlerRef) +
                                " result=" + result);
                        }
                    } catch (Throwable t) {
                        LogSupport.exception(this,
                            "run (for CarbonHotKeyManager.createHandler)", t, true);
                        // Only overwrites a success code, so a real Carbon error already returned
                        // by the install is kept.
                        if (result == noErr) {
                            result = -1; // Generic error; caller doesn't care
                        }
                    }
                }
                public int
                    intResult()
                {
                    return result;
                }
            }
        );

        // Register for debug property change notice
        GUIDebug.HOT_KEYS.addPropertyChangeListener(this);
        // The native debug flag is set once here; propertyChange keeps it in sync afterwards.
        CarbonHotKey.setDebugIONative(GUIDebug.HOT_KEYS.show());

        // Log whether or not we can go on now
        if ((err != noErr) && GUIDebug.HOT_KEYS.show()) {
            LogSupport.message(this, "createHandler",
                "MacOS error in InstallEventHandler: " + err);
        } else if (GUIDebug.HOT_KEYS.show()) {
            LogSupport.message(this, "createHandler",
                "Installed HotKey Carbon Event handler: " + handlerRef);
        }
        return (err);
    }

    /**
     * Uninstall our Carbon event handler under Mac OS X and do any
     * other one-time uninitialization stuff we allocated.
     */
    private void
        disposeHandler()
    {
        final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;
        // Unregister for debug property change
        GUIDebug.HOT_KEYS.removePropertyChangeListener(this);

        // This was never set up?  Just leave
        if (handlerRef == 0) {
            // Zero means the handler was never installed or was already removed. The listener was
            // still removed above.
            return;
        }

        // Go tidying up
        int err = carbonLock.runCarbonInt(
            new MacOSXPlatform.RunnableResult()
            {
                int result = noErr;
                public void
                    run()
                {
                    try {
                        // Got a handle?  Get rid of it
                        if (handlerRef != 0) {
                            // handlerRef is rechecked and cleared inside the Carbon lock, before
                            // the remove call. A second dispose, or one after a failed remove,
                            // never passes the same reference again.
                            long tmp = handlerRef;
                            handlerRef = 0;
                            result = CarbonHotKey.carbonRemoveEventHandler(tmp);
                            if (GUIDebug.HOT_KEYS.show()) {
                                LogSupport.message(this, "createHandler",
                                    "Registered event handler: " +
                                    " ref=0x" + Long.toHexString(tmp) +
                                    " result=" + result);
                            }
                        }
                    } catch (Throwable t) {
                        LogSupport.exception(this,
                            "run (for CarbonHotKeyManager.disposeHandler)", t, true);
                        if (result == noErr) {
                            result = -1; // Generic error; caller doesn't care
                        }
                    }
                }
                public int
                    intResult()
                {
                    return result;
                }
            }
        );
        if ((err != noErr) && GUIDebug.HOT_KEYS.show()) {
            LogSupport.message(this, "disposeHandler",
                "MacOS error in RemoveEventHandler: " + err);
        }
    }

    /**
     * Handle any changes to the <code>DebugFlag</code> state.
     *
     * @param ev The event keeping us posted on changes.
     */
    public void
        propertyChange(PropertyChangeEvent ev)
    {
        // Bail right away if not the right thing to do something with
        if (ev.getSource() != GUIDebug.HOT_KEYS) {
            // Only changes from the hot-key debug flag are acted on.
            return;
        }

        // Sync with the native layer
        CarbonHotKey.setDebugIONative(GUIDebug.HOT_KEYS.show());
    }

}
