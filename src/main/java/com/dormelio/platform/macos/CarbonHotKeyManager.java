package com.dormelio.platform.macos;

import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * In-process singleton that processes Carbon hot key events and distributes
 * current hot key trigger events.
 *
 * @see CarbonHotKey
 */
@SuppressWarnings({"JNICallingConvention"})
public final class CarbonHotKeyManager implements CarbonHotKey.CarbonEventHandlerInterface, PropertyChangeListener
{
    /** Identifying flag for enabling hot key log messages by debug wrappers. */
    public static final String DEBUG_FLAG = "HotKey";

    /** MacOS defines error code for exceptions inside event handlers */
    private static final int eventNotHandledErr = -9874;
    /** MacOS error without an error. */
    private static final int noErr = 0;

    // From Carbon headers
    private static final int kEventClassKeyboard = MacCommonBase.convertFileType("keyb");
    // Only kEventHotKeyPressed is installed, in createHandler().
    private static final int kEventHotKeyPressed = 5;
    private static final int kEventHotKeyReleased = 6;
    // These four-character codes are packed into OSType ints by convertFileType(), the same way as
    // the class signature.
    private static final int kEventParamDirectObject = MacCommonBase.convertFileType("----");
    private static final int kTypeEventHotKeyID = MacCommonBase.convertFileType("hkid");

    /** Useful lock to provide synchronization with JNI methods calling Carbon. */
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

    /** Current process application event handler reference. */
    private static long handlerRef = 0;
    /** Registered hot keys; also the lock guarding them. */
    private static ArrayList keyList = new ArrayList();

    /** Singleton instance of this class. */
    private static CarbonHotKeyManager instance = null;

    /**
     * Static constuctor used to ensure a single instance of this manager.
     */
    static
    {
        // Ensure single instance
        try { instance = new CarbonHotKeyManager(); }
        catch(Throwable t)
        {
            // Any failure to build the manager is swallowed here. instance stays null, so
            // loadedOK() is false and the CarbonHotKey constructor throws.
            if(PlatformDebug.HOT_KEYS.show())
                Debug.exception(CarbonHotKeyManager.class, "<static>", t, true);
            instance = null;
        }
    }

    /**
     * Method that determines if this manager is in a usable state.  If the
     * user gets a value of false from this method then this class and the
     * CarbonHotKey class are void of any functionality.
     *
     * @return true if this class is usable, false if it is not.
     */
    public static boolean loadedOK() { return instance != null; }

    /**
     * Register a hot key with this manager, so that if it's triggered,
     * the hot key can have its action invoked. This method is normally
     * invoked by the CarbonHotKey class upon creation.
     *
     * @param key the CarbonHotKey instance to register.
     *
     * @return true if the key was successfully added, false if it was not.
     */
    public static boolean registerHotKey(CarbonHotKey key)
    {
        // Returns false for a null key or a key already in the list. CarbonHotKey defines no
        // equals(), so duplicates are detected by identity.
        boolean result = false;
        if(key == null) return result;

        Debug.lockEnter(null, "registerHotKey", "hotKeyList", keyList);
        try
        {
            synchronized(keyList)
            {
                if(!keyList.contains(key)) result = keyList.add(key);
            }
        }
        finally
        {
            // Released in finally so it always pairs with lockEnter(), even if the list operation
            // throws.
            Debug.lockLeave(null, "registerHotKey", "hotKeyList", keyList);
        }

        return result;
    }

    /**
     * Unregisters a hot key that was previously registered with this class
     * through the {@link #registerHotKey(CarbonHotKey)} method.
     *
     * @param key The CarbonHotKey to unregister.
     */
    public static void unregisterHotKey(CarbonHotKey key)
    {
        if(key == null) return;

        Debug.lockEnter(null, "unregisterHotKey", "hotKeyList", keyList);
        try
        {
            synchronized(keyList)
            {
                // Removes this hot key if possible
                int which = keyList.indexOf(key);
                // Removing a key that is not present, or was already removed, does nothing.
                if(which >= 0) keyList.remove(which);
            }
        }
        finally
        {
            Debug.lockLeave(null, "unregisterHotKey", "hotKeyList", keyList);
        }
    }

    /**
     * Removes all hot keys currently registered with this local
     * CarbonHotKeyManager.
     */
    public static void removeHotKeys()
    {
        Debug.lockEnter(null, "removeHotKeys", "hotKeyList", keyList);
        try
        {
            // Disposes each key and clears the list
            synchronized(keyList)
            {
                for(Iterator it = keyList.iterator(); it.hasNext();)
                {
                    Object candidate = it.next();
                    try { ((CarbonHotKey)candidate).dispose(); }
                    catch(Throwable t2) { /* Nothing */ }
                }
                keyList.clear();
            }
        }
        finally
        {
            Debug.lockLeave(null, "removeHotKeys", "hotKeyList", keyList);
        }
    }

    /**
     * Method that returns a CarbonHotKey instance given the unique id (usually
     * from the native side) of the hot key.
     *
     * @param uid The unique id to fetch a CarbonHotKey instance by.
     *
     * @return The CarbonHotKey instance registered with this manager
     *         with the given uid, or null if no registered CarbonHotKey
     *         was found by the unique id.
     */
    public static CarbonHotKey findHotKey(long uid)
    {
        CarbonHotKey result = null;

        Debug.lockEnter(null, "findHotKey", "hotKeyList", keyList);
        try
        {
            synchronized(keyList)
            {
                // Tries to find a match during iteration
                for(Iterator it = keyList.iterator(); it.hasNext();)
                {
                    Object candidate = it.next();
                    try
                    {
                        // Linear scan that returns the first key with a matching ID. Entries that
                        // throw are skipped rather than ending the search.
                        if(((CarbonHotKey)candidate).getUniqueID() != uid) continue;
                        result = (CarbonHotKey)candidate;
                        break;
                    }
                    catch(Throwable t) { /* Nothing */ }
                }
            }
        }
        finally
        {
            Debug.lockLeave(null, "findHotKey", "hotKeyList", keyList);
        }

        // null when no registered key carries the ID, including keys already unregistered.
        return result;
    }

    /** Queue for hot key events in short processing in-process thread. */
    private MTPriorityQueue queue = null;


    /** Private constructor so we definitely only have one. */
    private CarbonHotKeyManager()
    {
        // Callback triggered as hot keys are invoked
        int err = createHandler();
        // This exception is caught by the static block, which leaves instance null.
        if(err != noErr)
            throw new RuntimeException("Mac OS error installing hot key Carbon event handler: " + err);

        // Thread that key processing events are run in
        queue = new MTPriorityQueue("Carbon Hot Key Queue", new QueuedProcessorAdapter()
        {
            public void process(Object o, Object context)
            { doProcess(o); }
        });
        // "Start" is not a CarbonHotKey, so doProcess() discards it.
        queue.process("Start");
    }

    /**
     * Disposes this manager's application-wide hot key event handling.
     * All hot keys will be removed upon this method's invocation.
     */
    public void dispose()
    {
        // Get rid of our existing hot keys
        removeHotKeys();

        // Get rid of our key handling architecture
        disposeHandler();
    }

    /**
     * Method invoked by the Carbon Hot Key event handling code from JNI.
     * The actual processing of the hot key events is done in another local
     * in-process thread.
     *
     * @param handlerCallRef    Opaque handler call reference, passed on to
     *                          the next handler if the event isn't handled.
     * @param eventRec          Opaque event reference.
     * @param userData          Unused opaque user data.
     *
     * @return  noErr if the hot key was handled, otherwise the result of
     *          the next event handler, or eventNotHandledErr on failure.
     */
    public int carbonEventHandler(long handlerCallRef, long eventRec, int userData)
    {
        try
        {
            // Get hot key and try to run action
            long[] hotKeyID = new long[1];
            // Reads the 64-bit hot key ID that was given to RegisterEventHotKey for the pressed
            // key.
            int err = CarbonHotKey.carbonGetEventParameterHotKeyID(eventRec, kEventParamDirectObject, hotKeyID);
            // The event is consumed only when a registered key matched. Otherwise it goes to the
            // next handler, so IDs this manager does not know stay available to others.
            if(err == noErr && processHotKeyEvent(hotKeyID[0]))
                return noErr;

            // If that failed, allow the default
            return CarbonHotKey.carbonCallNextEventHandler(handlerCallRef, eventRec);
        }
        catch(Throwable t) { /* Error */ }

        // Let other handlers have a crack at it
        return eventNotHandledErr;
    }

    /**
     * Method which queues the hot key action associated with the hot key
     * corresponding to the given unique id (generally passed from the
     * native side).
     *
     * @param uid The unique id which describes this hot key ID.
     *
     * @return Whether a matching hot key was found and queued or not.
     */
    private boolean processHotKeyEvent(long uid)
    {
        // Find corresponding key
        CarbonHotKey target = findHotKey(uid);
        // Unknown IDs, including those of disposed keys, are reported as not handled.
        if(target == null) return false;

        // Enqueue its run method
        queue.process(target);
        // True means queued, not run. A disabled key still counts as handled, because the enabled
        // check happens later in execute().
        return true;
    }

    /**
     * Runs the event processing portion of the carbonEventHandler() method
     * in the queue's thread.
     *
     * @param obj The object to run the event handling on.  For hot
     *            keys this will be the CarbonHotKey to run the action for.
     */
    private void doProcess(Object obj)
    {
        if(!(obj instanceof CarbonHotKey))
            return;

        CarbonHotKey target = (CarbonHotKey)obj;
        if(PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "doProcess", "Triggered hot key: " + Long.toHexString(target.getUniqueID()));
        // runAction() hands the action on to the shared action thread, so it does not run on this
        // queue's thread.
        target.runAction();
    }

    /**
     * Creates the application-wide event-handling portion of this manager's
     * usage.  Invoked as a result of class instantiation.
     *
     * @return The status from calling Carbon InstallEventHandler()
     */
    private int createHandler()
    {
        // Closure
        CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;

        // Actual install
        int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
            int result = noErr;
            public void run()
            {
                try
                {
                    long[] tmpRef = new long[1];

                    // Actual call
                    tmpRef[0] = 0;
                    // Installs the handler for hot-key-pressed events only. The handler's
                    // hashCode() goes in as userData, which carbonEventHandler() ignores.
                    result = CarbonHotKey.carbonInstallEventHandler(eventHandler, kEventClassKeyboard,
                                                       kEventHotKeyPressed, eventHandler.hashCode(),
                                                       tmpRef);
                    // Stores result in static value
                    if(result == noErr) handlerRef = tmpRef[0];
                    if(PlatformDebug.HOT_KEYS.show())
                        Debug.message(this, "createHandler", "Registered event handler: " + kEventClassKeyboard + ":" + kEventHotKeyPressed
                            + " ref=0x" + Long.toHexString(handlerRef) + " result=" + result);
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "run (for CarbonHotKeyManager.createHandler)", t, true);
                    // Keeps a status already returned by the native call; -1 is used only when
                    // none was recorded.
                    if(result == noErr) result = -1;
                }
            }

            public int intResult() { return result; }
        });

        // Register for property changes and sync JNI logging
        PlatformDebug.HOT_KEYS.addPropertyChangeListener(this);
        // Brings native logging in line with the current HOT_KEYS setting, and propertyChange()
        // keeps it in line afterwards.
        CarbonHotKey.setDebugIONative(PlatformDebug.HOT_KEYS.show());

        // Log result
        if(err != noErr && PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "createHandler", "MacOS error in InstallEventHandler: " + err);
        else if(PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "createHandler", "Installed HotKey Carbon Event handler: " + handlerRef);

        // A non-zero result makes the constructor throw.
        return err;
    }

    /** De-registers the application event handler for the hot keys. */
    private void disposeHandler()
    {
        // Turn off property monitoring
        CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;
        // The listener is removed even when no handler was installed.
        PlatformDebug.HOT_KEYS.removePropertyChangeListener(this);

        // Short-circuit
        if(handlerRef == 0) return;

        // Carbon call
        int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
            int result = noErr;
            public void run()
            {
                try
                {
                    // Do our work & finish up
                    if(handlerRef != 0)
                    {
                        long tmp = handlerRef;
                        // Cleared before the native call, so a repeated dispose returns early
                        // whatever the removal status.
                        handlerRef = 0;
                        result = CarbonHotKey.carbonRemoveEventHandler(tmp);
                    if(PlatformDebug.HOT_KEYS.show())
                        Debug.message(this, "createHandler", "Registered event handler: " + " ref=0x" + Long.toHexString(tmp) + " result=" + result);
                    }
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "run (for CarbonHotKeyManager.disposeHandler)", t, true);
                    if(result == noErr) result = -1;
                }
            }

            public int intResult() { return result; }
        });

        // Show result
        if(err != noErr && PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "disposeHandler", "MacOS error in RemoveEventHandler: " + err);
    }

    /** {@inheritDoc} */
    public void propertyChange(PropertyChangeEvent ev)
    {
        // Only changes to the HOT_KEYS setting are forwarded to the native side.
        if(ev.getSource() == PlatformDebug.HOT_KEYS)
            CarbonHotKey.setDebugIONative(PlatformDebug.HOT_KEYS.show());
    }
}
