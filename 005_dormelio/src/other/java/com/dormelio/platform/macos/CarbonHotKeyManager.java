package com.dormelio.platform.macos;

import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueueAction;
import com.dormelio.util.QueueIterator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One instance, made in the static block, owns the single Carbon handler for hot key presses. It
 * maps each reported ID back to a registered CarbonHotKey.
 */
public final class CarbonHotKeyManager implements CarbonHotKey.CarbonEventHandlerInterface {
    /** Debug flag value that enables this class's debug messages. */
    public static final String DEBUG_FLAG = "HotKey";
    /** The native Carbon kEventParamDirectObject as a four-character code. */
    private static final int kEventParamDirectObject = MacCommonBase.convertFileType("----");
    /** The native Carbon kEventClassKeyboard event class. */
    static final int kEventClassKeyboard = MacCommonBase.convertFileType("keyb");
    /** The native Carbon kEventHotKeyPressed event kind. */
    private static final int kEventHotKeyPressed = 5;
    /** The native Carbon kTypeEventHotKeyID parameter type. */
    private static final int kTypeEventHotKeyID = MacCommonBase.convertFileType("hkid");
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();
    /** The Carbon reference to the hot key event handler */
    static int handlerRef = 0;
    /** MacOS no error return. */
    private static final int noErr = 0;
    /** MacOS event not handled error. */
    private static final int eventNotHandledErr = -9874;
    /** The list of all registered hotkeys. */
    private static ArrayList keyList = new ArrayList();
    /** The singleton instance of this class */
    private static CarbonHotKeyManager instance = null;

    static {
        // Creating the instance installs the handler through CarbonHotKey's natives, which loads
        // the native library first. Any failure leaves instance null, so loadedOK() is false and
        // every CarbonHotKey constructor throws.
        try {
            instance = new CarbonHotKeyManager();
        } catch (Throwable t) {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.exception(CarbonHotKeyManager.class, "<static>", t, true);
            }
            instance = null;
        }
    }

    public static boolean loadedOK() {
        return instance != null;
    }
    
    /** The hot key event queue. */
    private PriorityQueue queue = null;

    /**
     * Adds a new hotkey to the manager. No action is taken if the hotkey has
     * already been registered.
     *
     * @param key the hotkey to be registered.
     */
    public static boolean registerHotKey(CarbonHotKey key) {
        // Null and already present keys are refused and return false. Membership is by identity,
        // since CarbonHotKey does not override equals.
        boolean result = false;
        if (key == null) {
            return result;
        }
        // lockLeave sits in finally so the lock trace stays balanced even if the body throws.
        Debug.lockEnter(null, "registerHotKey", "hotKeyList", keyList);
        try {
            synchronized (keyList) {
                if (!keyList.contains(key)) {
                    result = keyList.add(key);
                }
            } // end of synchronized block
        } finally {
            Debug.lockLeave(null, "registerHotKey", "hotKeyList", keyList);
        }
        return result;
    }

    /**
     * Removes an existing hotkey from the manager.
     *
     * @param key the hotkey to be de-registered.
     */
    public static void unregisterHotKey(CarbonHotKey key) {
        if (key == null) {
            return;
        }
        Debug.lockEnter(null, "unregisterHotKey", "hotKeyList", keyList);
        try {
            synchronized (keyList) {
                // registerHotKey prevents duplicates, so a single removal is enough.
                int which = keyList.indexOf(key);
                if (which >= 0) {
                    keyList.remove(which);
                }
            } // end of synchronized block
        } finally {
            Debug.lockLeave(null, "unregisterHotKey", "hotKeyList", keyList);
        }
    }

    /** Removes all registered hotkeys. */
    public static void removeHotKeys() {
        Debug.lockEnter(null, "removeHotKeys", "hotKeyList", keyList);
        try {
            synchronized (keyList) {
                Object obj;
                Iterator it = keyList.iterator();
                while (it.hasNext()) {
                    obj = it.next();
                    try {
                        ((CarbonHotKey)obj).dispose();
                    } catch (Throwable t) {
                    // Do nothing
                    }
                }
                keyList.clear();
            } // end of synchronized block
        } finally {
            Debug.lockLeave(null, "removeHotKeys", "hotKeyList", keyList);
        }
    }

    /**
     * Retrieves a registered hotkey by its unique ID.
     *
     * @param idVal hotkey ID to be located.
     * @return the hotkey to have the matching ID or null if not found.
     */
    public static CarbonHotKey findHotKey(long idVal) {
        // Linear scan where the first key with a matching ID wins. A null result sends the event
        // on to the next Carbon handler.
        CarbonHotKey result = null;
        Debug.lockEnter(null, "findHotKey", "hotKeyList", keyList);
        try {
            synchronized (keyList) {
                Object obj;
                Iterator it = keyList.iterator();
                while (it.hasNext()) {
                    obj = it.next();
                    try {
                        if (((CarbonHotKey)obj).getUniqueID() == idVal) {
                            result = (CarbonHotKey)obj;
                            break;
                        }
                    } catch (Throwable t) {
                    // Do nothing
                    }
                }
            } // end of synchronized block
        } finally {
            Debug.lockLeave(null, "findHotKey", "hotKeyList", keyList);
        }
        return result;
    }

    /** Singleton class, instances cannot be created externally. */
    private CarbonHotKeyManager() {
        // No CarbonHotKey can be built until this constructor returns and instance is set. An
        // event reaching the handler before the queue exists therefore finds no key and is passed
        // on.
        int err = createHandler();
        if (err != 0) {
            // Caught by the static block, which leaves instance null.
            throw new RuntimeException("Mac OS error installing hot key Carbon event handler: " + err);
        }
        // The Carbon callback only enqueues; actions run from this queue rather than inside the
        // native callback.
        queue = new PriorityQueue("Carbon Hot Key Queue", new QueueAction() {
                    public void processObject(Object object, QueueIterator qIterator) {
                        if (loadedOK()) {
                            doProcess(object);
                        }
                    }
                });
        // doProcess drops anything that is not a CarbonHotKey, so this item triggers no action.
        queue.process("Start");
    }

    protected void finalize() {
        dispose();
    }

    /**
     * Keys are disposed before the handler is removed.
     */
    public void dispose() {
        removeHotKeys();
        disposeHandler();
    }

    /**
     * The hot key ID is read as 8 bytes, the size of the long in val. A matched ID returns noErr
     * and consumes the press, even when the key is disabled. Unmatched IDs and read errors go to
     * the next handler. Java exceptions become eventNotHandledErr instead of reaching native code.
     */
    public int carbonEventHandler(int callRef, int eventRec, int userData) {
        try {
            int err = -1;
            long[] val = new long[1];
            err = CarbonHotKey.carbonGetEventParameter(eventRec, kEventParamDirectObject, kTypeEventHotKeyID, 8, val);
            if ((err == noErr) && processHotKeyEvent(val[0])) {
                // If we got the right error value, and it's a valid hot key,
                // then we're all done
                return noErr;
            } else {
                // Something else happened - pass on to the next handler
                return CarbonHotKey.carbonCallNextEventHandler(callRef, eventRec);
            }

        } catch (Throwable t) {
            return eventNotHandledErr;
        }
    }

    private boolean processHotKeyEvent(long idVal) {
        CarbonHotKey obj = findHotKey(idVal);
        if (obj == null) {
            return false;
        }
        queue.process(obj);
        return true;
    }

    final void doProcess(Object obj) {
        if (!(obj instanceof CarbonHotKey)) {
            return;
        }
        CarbonHotKey hotKey = (CarbonHotKey)obj;
        if (PlatformDebug.HOT_KEYS.show()) {
            Debug.message(this, "doProcess", "Triggered hot key: " + hotKey.getUniqueID());
        }
        hotKey.runAction();
    }

    private int createHandler() {
        // Captured by the anonymous compound, so it must stay effectively final.
        CarbonHotKey.CarbonEventHandlerInterface handler = this;
        int err = carbonLock.runCarbonInt(new MacCommonBase.CarbonCompound() {
            public int execute() {
                int[] retHandlerRef = new int[1];
                // userData is -1; carbonEventHandler ignores it.
                int err = CarbonHotKey.carbonInstallEventHandler(handler, kEventClassKeyboard, kEventHotKeyPressed, -1, retHandlerRef);
                handlerRef = retHandlerRef[0];
                return err;
            }
        }
        );
        if (err != 0) {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "createHandler", "MacOS error in InstallEventHandler: " + err);
            }
        } else {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "createHandler", "Installed HotKey Carbon Event handler: " + handlerRef);
            }
        }
        return err;
    }

    private void disposeHandler() {
        CarbonHotKey.CarbonEventHandlerInterface handler = this;
        // No handler installed, so there is nothing to remove.
        if (handlerRef == 0) {
            return;
        }
        int err = carbonLock.runCarbonInt(new MacCommonBase.CarbonCompound() {
                    public int execute() {
                        return CarbonHotKey.carbonRemoveEventHandler(handlerRef);
                    }
                }
        );
        if (err != 0) {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "disposeHandler", "MacOS error in RemoveEventHandler: " + err);
            }
        }
    }

}

// :mode=java:indentSize=4:lineSeparator=\n:noTabs=true:folding=explicit:collapseFolds=0:folding=explicit:tabSize=4:indentSize=4:deepIndent=true:
