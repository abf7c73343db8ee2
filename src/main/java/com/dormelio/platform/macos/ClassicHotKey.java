package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.WorkerThread;

import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Global hot key for MacOS Classic, registered through an external helper
 * application.
 */

public final class ClassicHotKey implements HotKey {
    
    /**
     * Every native call in this file, including setCallback, goes through this lock's runCarbon or
     * runCarbonInt.
     */
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();
    
    /** The name (without path) of the helper application */
    private static final String HELPER_APP_NAME = "vClassHotKeyHelper";
    
    /** String version of the creator type */
    private static final String vClassSignatureStr = "vCls";
    
    /** Numberic version of the creator type */
    private static final long vClassSignature = MacCommonBase.convertFileType(vClassSignatureStr);

    private static final SerializerThread actionThread = new SerializerThread("HotKey Action Thread");
    
    private static final String KBD_CLASS_NAME = "com.apple.mrj.internal.awt.MacKeyboard";
    
    private static Method keyCode2Carbon = null;
    
    private static Method keyMod2Carbon = null;
    
    /** Helper application instance */
    private static HKHelper helperApp = null;
    
    
    static {
        // pull in the JNI code
        System.loadLibrary( "vClassHotKey" );
        
        // load the helper application
        helperApp = new HKHelper();
        
        try {
            // Utility class used to convert key code/modifiers.  This is
            // part of the core Mac OS Java implementation.
            Class c = Class.forName(KBD_CLASS_NAME);
            Class[] argList = { int.class };
            
            if (c != null) {
                keyCode2Carbon = c.getMethod("awt2macKeycode", argList);
                keyMod2Carbon = c.getMethod("awt2macModifiers", argList);
            }
        } catch (Throwable t) {
            keyCode2Carbon = null;
            keyMod2Carbon = null;
            
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.exception(ClassicHotKey.class, "<cinit>", t, true);
            }
            // The translation methods stay null; hot keys translate through this class's own
            // tables, so they still work without the keyboard class.
        }
    }
    

    /**
     * Set the callback object in the native library.
     *
     * @param javaCallbackObject The object that native code needs to call back
     */
    private static native int setCallback(Object javaCallbackObject);
    
    /**
     * Looks up the connection to the desired process and sends an Apple Event to
     * define a hot key in that process.
     *
     * @param psn   The process serial number that tells which process we're trying
     *              to communicate with.
     * @param key   The Carbon key code to use as the hot key.
     * @param mods  The Carbon modifiers used in conjunction with the key.
     * @param id    The integer ID to associate with this hot key.
     */
    private static native int sendDefineEvent(long psn, int key, int mods, int id);
    
    /**
     * Looks up the connection to the desired process and sends an Apple Event to
     * remove a hot key in that process.
     *
     * @param psn   The process serial number that tells which process we're trying
     *              to communicate with.
     * @param id    The integer ID associated with this hot key.
     */
    private static native int sendRemoveEvent(long psn, int id);
    
    /**
     * Cause any pending events to be processed.
     */
    private static native void forcePendingEvents();
    
    /**
     * Let the helper application know that we are still alive.
     *
     * @param psn   The process serial number that tells which process we're trying
     *              to communicate with.
     */
    private static native void keepAlive(long psn);
    
    /**
     * Attempt to connect to a running process.
     *
     * @param processSerial   The process serial number that tells which process we're trying
     *                        to communicate with.
     */
    private static native int sendConnectEvent(long processSerial);
    
    /**
     * Disconnect from a running process.
     *
     * @param processSerial   The process serial number that tells which process we're trying
     *                        to communicate with
     */
    private static native void sendDisconnectEvent(long processSerial);
    
    /**
     * Shutdown the hot key system.
     */
    public static void shutdown() {
        // HelperApp is set in the static block, so this check only matters if that constructor
        // returned no instance.
        if (helperApp != null)
            helperApp.shutdown();
    }
    

    /** The action to execute when the hotkey is invoked */
    private Runnable action = null;
    
    /** True if the hot key is currently enabled */
    private boolean enabledFlag = false;
    
    /** Java key code */
    private int javaKeyCode = 0;
    
    /** Java key modifier */
    private int javaKeyMod = 0;
    
    /** Carbon (Mac OS) key code */
    private int carbonKeyCode = 0;
    
    /** Carbon (Mac OS) key modifier */
    private int carbonKeyMod = 0;
    
    /** Our unique ID number.  Unrelated to the Carbon hot key ID. */
    private int id = 0;
    
    /** True if the hot key is currently registered */
    private boolean registered = false;
    
    
    
    /**
     * Create a callback for a global hot key.
     *
     * @param keyCode   The (Java) keypress to trigger the hot key
     * @param modifiers The (Java) key modifiers that must be held during the keypress
     * @param anAction  A code chunk to be invoked when the hot key is pressed.
     */
    public ClassicHotKey(int keyCode, int modifiers, Runnable anAction) {
        // Zero for either the key code or the modifiers is rejected before any translation.
        if (keyCode == 0) {
            throw new IllegalArgumentException("Invalid key code: "+keyCode);
        }
        if (modifiers == 0) {
            throw new IllegalArgumentException("Invalid key modifiers: "+modifiers);
        }
        
        javaKeyCode = keyCode;
        javaKeyMod = modifiers;
        action = anAction;
        // The identity hash becomes the ID that the helper sends back. Two live hot keys with the
        // same hash make define throw a duplicate-UID error.
        id = hashCode();
        
        carbonKeyCode = translateKeyCode(javaKeyCode);
        if (carbonKeyCode < 0) {
            throw new RuntimeException("Could not translate key code: "+javaKeyCode);
        }
        
        carbonKeyMod = translateModifier(javaKeyMod);
        if (carbonKeyMod < 0) {
            throw new RuntimeException("Could not translate modifier code: "+javaKeyMod);
        }
        
        // Define may also throw directly, for an unstarted helper or a duplicate ID. That
        // exception leaves the constructor instead of this message.
        int err = registerHotKey();
        if (err != 0) {
            throw new RuntimeException("Mac error "+err+" registering hot key: "+getUniqueID()
            +" (key="+keyCode+", mod="+modifiers+")");
        }
        enabledFlag = true;
        
        if (PlatformDebug.HOT_KEYS.show()) {
            Debug.message(this, "<init>", "Registered hot key: ID="+id+" key="+
                    ((modifiers != 0)
                        ?KeyEvent.getKeyModifiersText(modifiers)+"+"
                        :"")
                    +KeyEvent.getKeyText(keyCode)
                    +" (CarbonKey="+carbonKeyCode
                    +" CarbonMod="+carbonKeyMod
                    +")"
            );
        }
    }
    
    
    protected void finalize() {
        dispose();
    }
    
    
    /**
     * Returns a numeric ID that is unique to this hot key.
     */
    public int getUniqueID() {
        return id;
    }
    
    
    /**
     * Returns the String representation of this hot key.
     */
    public String toString() {
        return getClass().getName()+": "
                +"key="+KeyEvent.getKeyText(javaKeyCode)
                +" mod="+KeyEvent.getKeyModifiersText(javaKeyMod)
                +" id="+getUniqueID()
                +" enabled="+enabledFlag
                +" action="+((action == null) ? "NONE" : action.toString());
    }
    
    
    /**
     * Returns the java key code.
     */
    public int getKeyCode() {
        return javaKeyCode;
    }
    
    
    /**
     * Returns the java modifiers.
     */
    public int getModifiers() {
        return javaKeyMod;
    }
    
    
    /**
     * Returns a String describing the hot key's key and modifiers.
     */
    public String getKeyDesc() {
        return Platform.getKeystrokeText(javaKeyCode, javaKeyMod);
    }
    
    /**
     * Returns true if this hot key has something to do when
     * it's run.
     */
    public boolean hasAction() {
        return (action != null);
    }
    
    /**
     * Sets the GLOBAL action to run when the hot key is invoked.
     *
     * @param    anAction   The action to run
     */
    public void setAction(Runnable anAction) {
        action = anAction;
    }
    
    
    /**
     * Runs this hot key's GLOBAL action now.
     */
    public void runAction() {
        // A disabled key stays registered, so presses still arrive here and are dropped.
        if (enabledFlag && action != null) {
            // All hot keys share one static action thread.
            actionThread.invokeLater(action);
        }
    }
    
    /**
     * True if this hot key is currently enabled.
     */
    public boolean isEnabled() {
        return enabledFlag;
    }
    
    
    /**
     * Enable or disable running the hot key's action.  The key stays
     * registered either way.
     *
     * @param enabled   true to enable the hot key, false to disable it.
     */
    public void setEnabled(boolean enabled) {
        enabledFlag = enabled;
    }
    
    
    /**
     * Returns true if the hot key is active on the system, i.e. it has
     * not disposed of itself.
     */
    public boolean isValid() {
        return !isDisposed();
    }
    
    
    /**
     * Immediately unregisters the hot key.  This prevents all Java
     * callbacks to actions.
     */
    public void dispose() {
        unregisterHotKey();
    }
    
    
    /**
     * Returns true if the hot key is no longer registered.
     */
    public boolean isDisposed() {
        return !registered;
    }
    
    
    /**
     * Register the hot key with the system and record its ID.
     */
    private int registerHotKey() {
        int err = helperApp.define(this, carbonKeyCode, carbonKeyMod, id);
        // Only a zero result marks the key as registered. Dispose on a key that failed to register
        // does nothing.
        registered = (err == 0);
        return err;
    }
    
    
    /**
     * Unregister the hot key with the system.
     */
    private int unregisterHotKey() {
        if (!registered) {
            return 0;
        }
        
        int err = 0;
        
        try {
            // After shutdown has emptied the registry, remove throws "not registered". The catch
            // turns that into -1, and registered is still cleared below.
            err = helperApp.remove(id);
        } catch (Throwable t) {
            err = -1;
            Debug.exception(this, "unregisterHotKey", t, true);
        }
        
        // Registered is cleared even when removal failed. A second dispose therefore returns 0
        // without contacting the helper.
        registered = false;
        return err;
    }
    
    
    
    private static int translateKeyCode(int javaKeyCode) {
        int carbonKeyCode = -1;
        
        switch (javaKeyCode) {
            
            // letters, digits and punctuation, from <Carbon/HIToolbox/Events.h>
            case KeyEvent.VK_A :             carbonKeyCode = 0;  break;
            case KeyEvent.VK_S :             carbonKeyCode = 1;  break;
            case KeyEvent.VK_D :             carbonKeyCode = 2;  break;
            case KeyEvent.VK_F :             carbonKeyCode = 3;  break;
            case KeyEvent.VK_H :             carbonKeyCode = 4;  break;
            case KeyEvent.VK_G :             carbonKeyCode = 5;  break;
            case KeyEvent.VK_Z :             carbonKeyCode = 6;  break;
            case KeyEvent.VK_X :             carbonKeyCode = 7;  break;
            case KeyEvent.VK_C :             carbonKeyCode = 8;  break;
            case KeyEvent.VK_V :             carbonKeyCode = 9;  break;
            case KeyEvent.VK_B :             carbonKeyCode = 11; break;
            case KeyEvent.VK_Q :             carbonKeyCode = 12; break;
            case KeyEvent.VK_W :             carbonKeyCode = 13; break;
            case KeyEvent.VK_E :             carbonKeyCode = 14; break;
            case KeyEvent.VK_R :             carbonKeyCode = 15; break;
            case KeyEvent.VK_Y :             carbonKeyCode = 16; break;
            case KeyEvent.VK_T :             carbonKeyCode = 17; break;
            case KeyEvent.VK_1 :             carbonKeyCode = 18; break;
            case KeyEvent.VK_2 :             carbonKeyCode = 19; break;
            case KeyEvent.VK_3 :             carbonKeyCode = 20; break;
            case KeyEvent.VK_4 :             carbonKeyCode = 21; break;
            case KeyEvent.VK_6 :             carbonKeyCode = 22; break;
            case KeyEvent.VK_5 :             carbonKeyCode = 23; break;
            case KeyEvent.VK_EQUALS :        carbonKeyCode = 24; break;
            case KeyEvent.VK_9 :             carbonKeyCode = 25; break;
            case KeyEvent.VK_7 :             carbonKeyCode = 26; break;
            case KeyEvent.VK_MINUS :         carbonKeyCode = 27; break;
            case KeyEvent.VK_8 :             carbonKeyCode = 28; break;
            case KeyEvent.VK_0 :             carbonKeyCode = 29; break;
            case KeyEvent.VK_CLOSE_BRACKET : carbonKeyCode = 30; break;
            case KeyEvent.VK_O :             carbonKeyCode = 31; break;
            case KeyEvent.VK_U :             carbonKeyCode = 32; break;
            case KeyEvent.VK_OPEN_BRACKET :  carbonKeyCode = 33; break;
            case KeyEvent.VK_I :             carbonKeyCode = 34; break;
            case KeyEvent.VK_P :             carbonKeyCode = 35; break;
            case KeyEvent.VK_L :             carbonKeyCode = 37; break;
            case KeyEvent.VK_J :             carbonKeyCode = 38; break;
            case KeyEvent.VK_QUOTE :         carbonKeyCode = 39; break;
            case KeyEvent.VK_K :             carbonKeyCode = 40; break;
            case KeyEvent.VK_SEMICOLON :     carbonKeyCode = 41; break;
            case KeyEvent.VK_BACK_SLASH :    carbonKeyCode = 42; break;
            case KeyEvent.VK_COMMA :         carbonKeyCode = 43; break;
            case KeyEvent.VK_SLASH :         carbonKeyCode = 44; break;
            case KeyEvent.VK_N :             carbonKeyCode = 45; break;
            case KeyEvent.VK_M :             carbonKeyCode = 46; break;
            case KeyEvent.VK_PERIOD :        carbonKeyCode = 47; break;
            case KeyEvent.VK_BACK_QUOTE :    carbonKeyCode = 50; break;
            
            // misc from <Carbon/HIToolbox/Events.h>
            case KeyEvent.VK_ENTER :         carbonKeyCode = 36; break;
            case KeyEvent.VK_TAB :           carbonKeyCode = 48; break;
            case KeyEvent.VK_SPACE :         carbonKeyCode = 49; break;
            case KeyEvent.VK_BACK_SPACE :    carbonKeyCode = 51; break;
            case KeyEvent.VK_DELETE :        carbonKeyCode = 117; break;
            case KeyEvent.VK_ESCAPE :        carbonKeyCode = 53; break;
            case KeyEvent.VK_ALT :           carbonKeyCode = 58; break;
            case KeyEvent.VK_CAPS_LOCK :     carbonKeyCode = 57; break;
            case KeyEvent.VK_CLEAR :         carbonKeyCode = 71; break;
            case KeyEvent.VK_CONTROL :       carbonKeyCode = 59; break;
            case KeyEvent.VK_META :          carbonKeyCode = 55; break;
            case KeyEvent.VK_PAUSE :         carbonKeyCode = 113; break;
            case KeyEvent.VK_SCROLL_LOCK :   carbonKeyCode = 107; break;
            case KeyEvent.VK_SHIFT :         carbonKeyCode = 56; break;
            case KeyEvent.VK_PRINTSCREEN :   carbonKeyCode = 105; break;
            case KeyEvent.VK_INSERT :        carbonKeyCode = 114; break;
            case KeyEvent.VK_HELP :          carbonKeyCode = 114; break;
            
            // arrow keys
            case KeyEvent.VK_LEFT :          carbonKeyCode = 123; break;
            case KeyEvent.VK_RIGHT :         carbonKeyCode = 124; break;
            case KeyEvent.VK_UP :            carbonKeyCode = 126; break;
            case KeyEvent.VK_DOWN :          carbonKeyCode = 125; break;
            
            // navigation keys
            case KeyEvent.VK_PAGE_DOWN :     carbonKeyCode = 121; break;
            case KeyEvent.VK_PAGE_UP :       carbonKeyCode = 116; break;
            case KeyEvent.VK_HOME :          carbonKeyCode = 115; break;
            case KeyEvent.VK_END :           carbonKeyCode = 119; break;
            
            // keypad
            case KeyEvent.VK_NUMPAD0 :       carbonKeyCode = 82; break;
            case KeyEvent.VK_NUMPAD1 :       carbonKeyCode = 83; break;
            case KeyEvent.VK_NUMPAD2 :       carbonKeyCode = 84; break;
            case KeyEvent.VK_NUMPAD3 :       carbonKeyCode = 85; break;
            case KeyEvent.VK_NUMPAD4 :       carbonKeyCode = 86; break;
            case KeyEvent.VK_NUMPAD5 :       carbonKeyCode = 87; break;
            case KeyEvent.VK_NUMPAD6 :       carbonKeyCode = 88; break;
            case KeyEvent.VK_NUMPAD7 :       carbonKeyCode = 89; break;
            case KeyEvent.VK_NUMPAD8 :       carbonKeyCode = 91; break;
            case KeyEvent.VK_NUMPAD9 :       carbonKeyCode = 92; break;
            case KeyEvent.VK_MULTIPLY :      carbonKeyCode = 67; break;
            case KeyEvent.VK_ADD :           carbonKeyCode = 69; break;
            case KeyEvent.VK_SUBTRACT :      carbonKeyCode = 78; break;
            case KeyEvent.VK_DECIMAL :       carbonKeyCode = 65; break;
            case KeyEvent.VK_DIVIDE :        carbonKeyCode = 75; break;
            
            // function keys from <Carbon/HIToolbox/Events.h>
            case KeyEvent.VK_F1 :            carbonKeyCode = 122; break;
            case KeyEvent.VK_F2 :            carbonKeyCode = 120; break;
            case KeyEvent.VK_F3 :            carbonKeyCode = 99; break;
            case KeyEvent.VK_F4 :            carbonKeyCode = 118; break;
            case KeyEvent.VK_F5 :            carbonKeyCode = 96; break;
            case KeyEvent.VK_F6 :            carbonKeyCode = 97; break;
            case KeyEvent.VK_F7 :            carbonKeyCode = 98; break;
            case KeyEvent.VK_F8 :            carbonKeyCode = 100; break;
            case KeyEvent.VK_F9 :            carbonKeyCode = 101; break;
            case KeyEvent.VK_F10 :           carbonKeyCode = 109; break;
            case KeyEvent.VK_F11 :           carbonKeyCode = 103; break;
            case KeyEvent.VK_F12 :           carbonKeyCode = 111; break;
            case KeyEvent.VK_F13 :           carbonKeyCode = 105; break;
            case KeyEvent.VK_F14 :           carbonKeyCode = 107; break;
            case KeyEvent.VK_F15 :           carbonKeyCode = 113; break;
        }
        // -1 means the key has no Carbon code. 0 is a valid result (VK_A), so callers must test
        // for a negative value, not for zero. Several Java codes share a Carbon code, so those hot
        // keys cannot be told apart: INSERT/HELP give 114, PRINTSCREEN/F13 give 105,
        // SCROLL_LOCK/F14 give 107, PAUSE/F15 give 113.
        return carbonKeyCode;
    }
    
    
    private static int translateModifier(int javaKeyMod) {
        int result = 0;
        
        // <Carbon/HIToolbox/Events.h>
        // enum
        // {
        //    cmdKey = 256,         /* command key down?*/
        //    shiftKey = 512,       /* shift key down?*/
        //    alphaLock = 1024,     /* caps lock key down?*/
        //    optionKey = 2048,     /* Option key down?*/
        //    controlKey = 4096     /* control key down?*/
        // };
        // 
        
        if ((javaKeyMod & KeyEvent.ALT_MASK) != 0)
            result |= 0x800;    // optionKey
        
        if ((javaKeyMod & KeyEvent.CTRL_MASK) != 0)
            result |= 0x1000;   // controlKey
        
        if ((javaKeyMod & KeyEvent.META_MASK) != 0)
            result |= 0x100;    // cmdKey
        
        if ((javaKeyMod & KeyEvent.SHIFT_MASK) != 0)
            result |= 0x200;    // shiftKey
        
        // Java modifiers with none of ALT, CTRL, META or SHIFT, such as a mouse-button mask alone,
        // give -1 rather than 0. The constructor then rejects them. For example,
        // ALT_MASK|SHIFT_MASK gives 0x800|0x200 = 0xA00 (2560).
        if (result == 0) result = -1;
        
        return result;
    }
    
    
    /**
     * Helper application that must be launched for the hotkey system
     * in classic MacOS.
     */
    static class HKHelper implements Runnable {
        private Process helper = null;
        private Thread watcher = null;
        
        private long psn = 0;
        
        /**
         * Volatile, because the watcher thread and shutdown write this flag while other threads
         * read it in define and remove.
         */
        private volatile boolean running = false;
        
        private long lastKeepAlive = System.currentTimeMillis();
        
        /**
         * 30 * 1000 = 30000 ms between keep-alive events.
         */
        private static final long KEEP_ALIVE_INTERVAL = 30 * 1000; // 30 seconds
        
        // key = hot key ID, value = the hotKey
        private HashMap registry = new HashMap();
        
        
        public HKHelper() {
            String path = extractHelper();
            
            try {
                carbonLock.runCarbon( new Runnable() {
                    public void run()
                    {
                        // Native code calls back into this HKHelper, through fireHotKey, with the
                        // ID of the pressed key.
                        ClassicHotKey.setCallback(HKHelper.this);
                    }
                });
                
                if (PlatformDebug.HOT_KEYS.show())
                    Debug.message(this, "<init>", "Launching '"+path+"'");
                
                helper = Runtime.getRuntime().exec( new String[] { path } );
                
                // The process serial number is only available through the
                // public "psn" field of the platform's Process implementation
                Field psnFld = helper.getClass().getField("psn");
                psn = psnFld.getLong(helper);
                
                if (PlatformDebug.HOT_KEYS.show())
                    Debug.message(this, "<init>", "Launched with psn="+Long.toHexString(psn));
                
                watcher = new WorkerThread(this, "Classic Hot Key Monitor", 6);
                // As a daemon, the monitor does not keep the VM alive on its own.
                watcher.setDaemon(true);
                watcher.start();
                
            } catch (Throwable t) {
                if (PlatformDebug.HOT_KEYS.show())
                    Debug.exception(this, "HKHelper", t, true);
                
                if (helper != null) {
                    // The launched helper is destroyed if any later step fails, so no orphan
                    // process remains.
                    helper.destroy();
                }
                helper = null;
                throw new RuntimeException("Unable to launch helper app '"+path+"': "+t.toString());
            }
        }
        
        
        /**
         * Get the Mac process serial number
         */
        public long getProcessSerial() {
            return psn;
        }
        
        
        /**
         * Returns true if the helper is currently running.
         */
        public boolean isRunning() {
            return running;
        }
        
        
        /**
         * Returns a human-readable String
         */
        public String toString() {
            return getClass().getName()+" psn="+Long.toHexString(psn)
                    +" running="+running+" watcher="+watcher+"("+(watcher.isAlive()?"alive":"dead")
                    +" #registered="+((registry == null) ? 0 : registry.size())
                    +" registry="+registry;
        }
        
        
        /**
         * Removes all hot keys and stops the monitor thread.
         */
        public void shutdown() {
            // The registry is cleared while running is still true, so clearRegistry still sends a
            // remove event for each key. Swapping these two steps would drop the keys locally and
            // leave them defined in the helper.
            clearRegistry();
            
            running = false;
            if ((watcher != null) && (watcher.isAlive())) {
                // The interrupt wakes the 440 ms sleep. Running is already false, so the loop ends
                // after that pass.
                watcher.interrupt();
            }
        }
        
        
        /**
         * Create a hot key in the helper process.
         *
         * @param    hotKey      The Java hotkey calling this method
         * @param    keyCode     Mac keyboard scan code
         * @param    keyMod      Mac key modifiers
         * @param    uid         The ID number of the hot key, unique within this VM
         *
         * @return 0 if it worked, otherwise a Mac OS error code
         */
        public int define(final ClassicHotKey hotKey, final int keyCode, final int keyMod, final int uid) {
            int err = 0;
            Integer hashKey = new Integer(uid);
            
            // Waits for the watcher thread to connect; after shutdown or helper exit this throws
            // before anything is added to the registry.
            if (!running && watcher != null) {
                synchronized (watcher) {
                    while (!running && watcher.isAlive()) {
                        try {
                            watcher.wait();
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            if (!running)
                throw new RuntimeException("Hot key helper app is not running.");
            
            Debug.lockEnter(this, "define", "hotKeyRegistry", registry);
            try {
                synchronized (registry) {
                    // The duplicate check and the put happen under one lock, so two threads cannot
                    // both insert the same ID.
                    if (registry.containsKey(hashKey)) {
                        throw new RuntimeException("Hot Key duplicate UID: "+hotKey);
                    }
                    registry.put(hashKey, hotKey);
                }
            } finally {
                Debug.lockLeave(this, "define", "hotKeyRegistry", registry);
            }
            
            try {
                // Err is preset so the finally block treats an exception as a failure.
                err = -1; // assume an error in case we never finish running this task
                err = carbonLock.runCarbonInt( new MacCommonBase.RunnableResult() {
                    int result = 0;
                    
                    public void run() {
                        result = ClassicHotKey.sendDefineEvent(psn, keyCode, keyMod, uid);
                    }
                    
                    public int intResult() {
                        return result;
                    }
                } );
            } finally {
                // Err is still the -1 set above if runCarbonInt threw, so this also takes back the
                // registry entry on the exception path. Without it, a retry with the same ID would
                // fail as a duplicate.
                if (err != 0) {
                    // We started to put the key in the registry and then
                    // didn't wind up with a successful result.  Take the hot
                    // key back out of the registry.
                    Debug.lockEnter(this, "define", "hotKeyRegistry", registry);
                    try {
                        synchronized (registry) {
                            registry.remove(hashKey);
                        }
                    } finally {
                        Debug.lockLeave(this, "define", "hotKeyRegistry", registry);
                    }
                }
            }
            return err;
        }
        
        
        /**
         * Remove a hot key from the helper process.
         *
         * @param    uid  The ID number of the hot key, unique within the process.
         *
         * @return 0 if it worked, otherwise a Mac OS error code
         */
        public int remove(final int uid) {
            int err = 0;
            Integer hashKey = new Integer(uid);
            
            Debug.lockEnter(this, "remove", "hotKeyRegistry", registry);
            try {
                synchronized (registry) {
                    // Removing an ID that is not in the registry throws instead of returning an
                    // error code.
                    if (!registry.containsKey(hashKey)) {
                        throw new RuntimeException("Hot Key not registered: "+uid);
                    }
                    registry.remove(hashKey);
                }
            } finally {
                Debug.lockLeave(this, "remove", "hotKeyRegistry", registry);
            }
            
            // The entry is already gone from the registry. When the helper has quit, no event is
            // sent and 0 is returned.
            if (!running) {
                if (PlatformDebug.HOT_KEYS.show())
                    Debug.message(this, "remove", "Hot key helper app is not running.");
                return 0;
            }
            
            err = carbonLock.runCarbonInt( new MacCommonBase.RunnableResult() {
                int result = 0;
                
                public void run() {
                    result = ClassicHotKey.sendRemoveEvent(psn, uid);
                }
                
                public int intResult() {
                    return result;
                }
            } );
            
            return err;
        }
        
        
        /**
         * Execute the action attached to the specified hot key.  Called by native code in
         * response to a hotkey sent from the helper application.
         *
         * @param    uid  The ID number of the hot key, unique within the process.
         */
        public void fireHotKey(int uid) {
            // This is called from native code. Every Throwable is caught and logged here, so
            // nothing propagates back to the native caller.
            try {
                ClassicHotKey hotKey = null;
                Integer hashKey = new Integer(uid);
                
                Debug.lockEnter(this, "fireHotKey", "hotKeyRegistry", registry);
                try {
                    synchronized (registry) {
                        hotKey = (ClassicHotKey)registry.get(hashKey);
                    }
                } finally {
                    Debug.lockLeave(this, "fireHotKey", "hotKeyRegistry", registry);
                }
                
                if (hotKey == null) {
                    if (PlatformDebug.HOT_KEYS.show())
                        Debug.message(this, "fireHotKey", "No Hot Key defined for ID: "+uid);
                    return;
                }
                if (PlatformDebug.HOT_KEYS.show())
                    Debug.message(this, "fireHotKey", "Executing action of: "+hotKey);
                
                // RunAction queues the action on the shared action thread instead of running it on
                // this callback thread. It does nothing while the key is disabled.
                hotKey.runAction();
            } catch (Throwable t) {
                Debug.exception(this, "fireHotKey", t, true, "Executing hot key: "+uid);
            }
        }
        
        
        /**
         * Background thread that monitors connection with the helper application.
         * Keeps the connection alive and performs cleanup if it
         * notices that the child process has quit.
         */
        public void run()
        {
            if (helper == null)            return;
            // Run is public through Runnable. This guard makes the monitor loop run only on the
            // watcher thread started in the constructor.
            if (Thread.currentThread() != watcher)   return;
            
            int err = carbonLock.runCarbonInt( new MacCommonBase.RunnableResult() {
                int result = 0;
                
                public void run() {
                    result = ClassicHotKey.sendConnectEvent(psn);
                }
                
                public int intResult() {
                    return result;
                }
            } );
            if (err != 0) {
                Debug.message(this, "run", "Error "+err+" connecting to helper, psn=0x"+Long.toHexString(psn));
            }
            // Running is set even when the connect event fails, because define refuses every hot
            // key until this flag is true. So define waits until the watcher thread has reached
            // this point.
            running = true;
            synchronized (watcher) {
                watcher.notifyAll();
            }
            
            try {
                Runnable forcePending = new Runnable() {
                    public void run() {
                        ClassicHotKey.forcePendingEvents();
                    }
                };
                
                Runnable keepAlive = new Runnable() {
                    public void run() {
                        ClassicHotKey.keepAlive(psn);
                    }
                };
                
                while (running) {
                    try {
                        Thread.sleep(440); // approx 1/2 second
                        
                        // If this call returns normally, the process has ended.
                        // If it's still running we'll get an exception.
                        helper.exitValue();
                        running = false;
                        
                    } catch (IllegalThreadStateException e) {
                        // this is the normal, everything's ok
                    } catch (InterruptedException e) {
                        // shutdown() interrupts us; the loop condition ends execution
                    }
                    // This runs on every pass, roughly every 440 ms. It lets native code process
                    // pending events, which is how fireHotKey gets called.
                    carbonLock.runCarbon( forcePending );
                    
                    // let the helper know we're still alive
                    long t = System.currentTimeMillis();
                    // LastKeepAlive starts at construction time, so the first keep-alive goes out
                    // after 30000 ms plus up to one 440 ms sleep.
                    if (t > lastKeepAlive + KEEP_ALIVE_INTERVAL) {
                        lastKeepAlive = t;
                        carbonLock.runCarbon( keepAlive );
                    }
                }
            } catch (Throwable t) {
                // An InterruptedException is expected on shutdown and is not logged.
                if (!(t instanceof InterruptedException)) {
                    Debug.exception(this, "run", t, true);
                }
            } finally {
                // Running is still true here only if the loop was left by an exception. Clearing
                // before dropping the flag still sends the remove events, as in shutdown.
                if (running) {
                    clearRegistry();
                    running = false;
                }
                
                // Disconnect from the helper app
                if (PlatformDebug.HOT_KEYS.show())
                    Debug.message(this, "run", "Disconnecting from: "+Long.toHexString(psn));
                // Disconnect is attempted even after the helper has exited or the loop failed.
                try {
                    carbonLock.runCarbon( new Runnable() {
                        public void run()
                        {
                            ClassicHotKey.sendDisconnectEvent(psn);
                        }
                    } );
                } catch (Throwable t) {
                    if (!(t instanceof InterruptedException)) {
                        Debug.exception(this, "run", t, true);
                    }
                }
            }
        }
        
        
        /**
         * Clears out the current set of registered hotkeys.  Generally only happens
         * when the application is ending.
         */
        private void clearRegistry()
        {
            ClassicHotKey hotKey = null;
            
            Debug.lockEnter(this, "fireHotKey", "hotKeyRegistry", registry);
            try {
                synchronized (registry) {
                    for (Iterator it = registry.keySet().iterator(); it.hasNext(); ) {
                        Object hashKey = it.next();
                        hotKey = (ClassicHotKey)registry.get(hashKey);
                        // Removing through the iterator is required. Calling registry.remove while
                        // iterating would throw ConcurrentModificationException.
                        it.remove();
                        final int uid = hotKey.getUniqueID();
                        
                        // Once the helper is no longer running, entries are only dropped locally.
                        if (running) {
                            try {
                                // The result is ignored and failures are swallowed, so one failing
                                // key does not stop the rest from being cleared.
                                carbonLock.runCarbon( new MacCommonBase.RunnableResult() {
                                    public void run() {
                                        ClassicHotKey.sendRemoveEvent(psn, uid);
                                    }
                                } );
                            } catch (Throwable t) {
                                // don't care
                            }
                        }
                    }
                }
            } finally {
                Debug.lockLeave(this, "fireHotKey", "hotKeyRegistry", registry);
            }
        }
        
        
        /**
         * Locates the helper binary, in the web launcher's application directory
         * if one is set, otherwise relative to the current directory.
         *
         * @return  The path to the helper binary.
         */
        private static String extractHelper()
        {
            String appDir = System.getProperty("weblauncher.appdir");
            // Without the property, the name is resolved against the current working directory.
            File appPath = ((appDir == null)
                        ? new File(HELPER_APP_NAME)
                        : new File(appDir, HELPER_APP_NAME)
            );
            
            try {
                // A canonical path resolves "." and ".." parts. If resolving fails, the plain
                // absolute path is used instead.
                return appPath.getCanonicalPath();
            } catch (Throwable t) {
            }
            return appPath.getAbsolutePath();
        }
    }
}
