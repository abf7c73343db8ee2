/*
 * Registers a system-wide keyboard shortcut with the Carbon event manager through native methods,
 * and runs a Runnable when it fires. The constructor turns the Java key code and modifiers into
 * Carbon values, either by reflective calls to a platform keyboard class or by the local table and
 * mask. It then registers the key under the shared Carbon lock and adds the instance to
 * CarbonHotKeyManager. Each key carries a 64-bit ID that goes to the native registration; the
 * manager's Carbon handler reads that ID back from a key-pressed event, finds the key by it,
 * queues it, and the queue calls runAction. dispose or finalization removes the key from the
 * manager before unregistering it natively, and a zero hotKeyRef marks it as disposed.
 */
package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;

import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

/**
 * A system-wide hot key registered through the Carbon event manager.
 */
public final class CarbonHotKey implements HotKey {
    /**
     * Its converted value forms the upper 32 bits of every hot key ID built in the constructor.
     */
    private static final String vClassSignatureStr = "vCls";
    /** The class signature as a four-character code. */
    private static final long vClassSignature = MacCommonBase.convertFileType(vClassSignatureStr);
    /** The name of the native library. */
    private static final String JNI_LIB_NAME = "carbonhotkeys";
    /**
     * Shared lock object; every native register and unregister call in this class goes through its
     * runCarbonInt, which returns the compound's int result.
     */
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

    static {
        // Runs during class initialization; if the library cannot be found, an
        // UnsatisfiedLinkError fails initialization, so no hot key can be created.
        System.loadLibrary(JNI_LIB_NAME);
    }

    /** Possible package locations for the MacKeyboard class. */
    private static final String KBD_PKG_LIST[] = {
        "com.apple.mrj.internal.awt.events",
        "com.apple.mrj.internal.awt",
    };
    /** The name of the keyboard class. */
    private static final String KBD_CLASS_NAME = "MacKeyboard";
    /** The keycode translator method. */
    private static Method keyCode2Carbon = null;
    /** The modifier translator method. */
    private static Method keyMod2Carbon = null;

    static {
        Class kbdClass = null;
        Class[] paramTypes = new Class[] {
            int.class
        };
        // Packages are tried in list order, and the first one where the class and both methods
        // resolve wins. A failure in one package still lets the next one be tried.
        for (int pkgIndex = 0; pkgIndex < KBD_PKG_LIST.length; pkgIndex++) {
            try {
                kbdClass = Class.forName(KBD_PKG_LIST[pkgIndex] + "." + KBD_CLASS_NAME);
                if (kbdClass != null) {
                    // Got the class... now get the methods
                    keyCode2Carbon = kbdClass.getMethod("awt2macKeycode", paramTypes);
                    // If only the first method resolved, getMethod throws here and the catch
                    // clears both fields. This keeps the two translate methods from mixing a
                    // reflective path with the fallback table.
                    keyMod2Carbon = kbdClass.getMethod("awt2macModifiers", paramTypes);
                    break;
                }
            } catch (Throwable t) {
                // Can't use it, clear refs so they don't interfere
                // with anything else
                keyCode2Carbon = null;
                keyMod2Carbon = null;
            }
        }
    } 

    /**
     * Always true; the real readiness check in the constructor is CarbonHotKeyManager.loadedOK.
     */
    public static boolean loadedOK() {
        return true;
    }

    /** The action to be executed when this hotkey is triggered. */
    private Runnable action = null;
    /** Indicates whether or not the hotkey is currently enabled. */
    private boolean enabledFlag = false;
    /** The Carbon reference to this object */
    int hotKeyRef = 0;
    /** The Java keycode associated with this hotkey. */
    int javaKeyCode = 0;
    /** The Java modifier associated with this hotkey. */
    int javaKeyMod = 0;
    /** The Carbon keycode associated with this hotkey. */
    int carbonKeyCode = 0;
    /** The Carbon modifier associated with this hotkey. */
    int carbonKeyMod = 0;
    /** The hotkey's unique identifier. */
    private long id = 0;

    /**
     * Registration happens at once, so a constructed instance is already live with Carbon and
     * listed in the manager. A RuntimeException is thrown if the manager's static instance is
     * missing or if registration returns a non-zero status.
     */
    public CarbonHotKey(int keyCode, int modifiers, Runnable anAction) {
        if (!loadedOK()) {
            throw new RuntimeException("CarbonHotKey failed to load correctly, hot keys unavailable.");
        } else if (!CarbonHotKeyManager.loadedOK()) {
            throw new RuntimeException("CarbonHotKeyManager failed to load correctly, hot keys unavailable.");
        }
        javaKeyCode = keyCode;
        javaKeyMod = modifiers;
        action = anAction;
        // Left shift the verification code 32 bits, hashcode fills the remaining bits
        id = ((vClassSignature << 32) | (hashCode()));
        int err = registerHotKey();
        if (err != 0) {
            throw new RuntimeException("Mac error " + err + " registering hot key: " + getUniqueID() + " (key=" + keyCode + ", mod=" + modifiers + ")");
        }
        // Set only after registration succeeds, so a failed constructor never leaves an enabled
        // key behind.
        enabledFlag = true;
        if (PlatformDebug.HOT_KEYS.show()) {
            Debug.message(this, "<init>", "Registered hot key: ID=" + getUniqueID() + " key=" + (modifiers != 0 ? KeyEvent.getKeyModifiersText(modifiers) + "+" : "") + KeyEvent.getKeyText(keyCode) + " (CarbonKey=" + carbonKeyCode + " CarbonMod=" + carbonKeyMod + ")");
        }
    }

    /**
     * unregisterHotKey returns early once hotKeyRef is zero, so finalizing an already disposed key
     * does nothing.
     */
    protected void finalize() {
        unregisterHotKey();
    }

    public int getKeyCode() {
        return javaKeyCode;
    }

    public int getModifiers() {
        return javaKeyMod;
    }

    /**
     * The modifier text and "+" appear only when a modifier is set; with modifiers 0 the result is
     * just the key text.
     */
    public String getKeyDesc() {
        return (javaKeyMod != 0 ? KeyEvent.getKeyModifiersText(javaKeyMod) + "+" : "") + KeyEvent.getKeyText(javaKeyCode);
    }

    public boolean hasAction() {
        return action != null;
    }

    public void setAction(Runnable anAction) {
        action = anAction;
    }

    /**
     * Called by the manager's doProcess from its queue after a matching Carbon event arrives.
     */
    public void runAction() {
        execute();
    }

    public boolean isEnabled() {
        return enabledFlag;
    }

    /**
     * Only flips the flag; the Carbon registration stays in place, so presses still reach the
     * manager and are dropped in execute.
     */
    public void setEnabled(boolean enabled) {
        enabledFlag = enabled;
    }

    /**
     * Stays valid until unregisterHotKey clears hotKeyRef.
     */
    public boolean isValid() {
        return !isDisposed();
    }

    public void dispose() {
        unregisterHotKey();
    }

    public boolean isDisposed() {
        // hotKeyRef is written by the register compound and set back to zero in unregisterHotKey,
        // even when the native call reports an error.
        return hotKeyRef == 0;
    }

    public long getUniqueID() {
        return id;
    }

    public String toString() {
        return getClass().getName() + ": " + "key=" + KeyEvent.getKeyText(javaKeyCode) + " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod) + " id=" + getUniqueID() + " enabled=" + enabledFlag + " action=" + (action == null ? "NONE" : action.toString());
    }

    private void execute() {
        if (enabledFlag && action != null) {
            // The action is handed to Debug.swingInvokeLater rather than run on the manager's
            // queue thread.
            Debug.swingInvokeLater(action);
        }
    }

    /**
     * Translation and the native call both run inside the compound under the Carbon lock. The key
     * joins the manager list only on status 0, so the manager never holds a key whose registration
     * failed. Status -2 comes from the compound when no key code mapping exists; other non-zero
     * values come from the native call.
     */
    protected int registerHotKey() {
        int err = carbonLock.runCarbonInt(registerHotKeyCompound);
        if (err == 0) {
            // Needed so the manager's findHotKey can turn an incoming event ID into this object;
            // the manager ignores a key it already lists.
            CarbonHotKeyManager.registerHotKey(this);
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "registerHotKey", "Created hot key: " + toString());
            }
        } else {
            if (PlatformDebug.HOT_KEYS.show()) {
                // A status of -1 gets no debug message.
                if (err == -1) {
                // Quietly disable the hot key
                } else if (err == -2) {
                    Debug.message(this, "registerHotKey", "Undefined keycode mapping.");
                } else {
                    Debug.message(this, "registerHotKey", "MacOS error in RegisterEventHotKey: " + err);
                }
            }
        }
        return err;
    }

    /**
     * The early return makes repeated calls, and dispose followed by finalize, do nothing.
     */
    protected void unregisterHotKey() {
        if (hotKeyRef == 0) {
            return;
        }
        // First, remove this hot key from the manager
        CarbonHotKeyManager.unregisterHotKey(this);
        // Second, unregister the hot key with Carbon
        int err = carbonLock.runCarbonInt(unregisterHotKeyCompound);
        // Cleared whatever the status, so isDisposed becomes true and no second native unregister
        // is tried.
        hotKeyRef = 0;
        if (err != 0) {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "unregisterHotKey", "MacOS error in UnregisterEventHotKey: " + err);
            }
        } else {
            if (PlatformDebug.HOT_KEYS.show()) {
                Debug.message(this, "unregisterHotKey", "De-registered hot key: " + toString());
            }
        }
    }

    /**
     * Returns the OS status (0 on success) and writes the Carbon hot key reference into element 0
     * of retHotKeyRef.
     */
    public static native int carbonRegisterEventHotKey(int carbonKeyCode, int carbonKeyMod, long hotKeyID, int[] retHotKeyRef);

    public static native int carbonUnregisterEventHotKey(int hotKeyRef);

    /**
     * Used by the manager to install itself as the handler for keyboard hot-key-pressed events;
     * the handler reference comes back through retHandlerRef.
     */
    public static native int carbonInstallEventHandler(CarbonEventHandlerInterface struct, int eventClass, int eventKind, int userData, int[] retHandlerRef);

    public static native int carbonRemoveEventHandler(int handlerRef);

    /**
     * The manager passes size 8 and a one-element long array to receive the pressed key's ID.
     */
    public static native int carbonGetEventParameter(int eventRec, int name, int tag, int size, long[] out);

    /**
     * The manager uses this to pass on any event it does not claim.
     */
    public static native int carbonCallNextEventHandler(int eventHandlerCallRef, int eventRec);

    /**
     * Instance field initializers run before the constructor body, so this compound exists by the
     * time the constructor calls registerHotKey.
     */
    private MacCommonBase.CarbonCompound registerHotKeyCompound = new MacCommonBase.CarbonCompound() {
        public int execute() {
            carbonKeyMod = translateModifier(javaKeyMod);
            carbonKeyCode = translateKeyCode(javaKeyCode);
            // -1 means the key code has no translation. The native call is skipped and -2 is
            // returned, and hotKeyRef stays 0, so the key counts as disposed.
            if (carbonKeyCode != -1) {
                int[] retHotKeyRef = new int[1];
                int err = carbonRegisterEventHotKey(carbonKeyCode, carbonKeyMod, getUniqueID(), retHotKeyRef);
                // Copied from the out array even when err is non-zero.
                hotKeyRef = retHotKeyRef[0];
                return err;
            }
            return -2;
        }
    };

    private MacCommonBase.CarbonCompound unregisterHotKeyCompound = new MacCommonBase.CarbonCompound() {
        public int execute() {
            // Uses the reference stored by the register compound; unregisterHotKey only reaches
            // this while that reference is non-zero.
            return carbonUnregisterEventHotKey(hotKeyRef);
        }
    };

    /**
     * The reflective method is used whenever the static block resolved it; the local table is used
     * only when it did not. An exception during the call yields -1 rather than a table lookup.
     * Example: with no reflective method, VK_A maps to 0.
     */
    static int translateKeyCode(int javaKeyCode) {
        int result = -1;
        if (keyCode2Carbon == null) {
            return getCarbonKeyCode(javaKeyCode);
        }
        try {
            Object[] args = new Object[] {
                new Integer(javaKeyCode)
            };
            // Invoked as a static method (null receiver) with a boxed Integer, and the result is
            // read as any Number.
            result = ((Number)keyCode2Carbon.invoke(null, args)).intValue();
        } catch (Throwable t) {
            result = -1;
        }
        return result;
    }

    /**
     * Same selection as translateKeyCode, but a reflective failure here yields -1 as the modifier
     * mask, while the table path never returns -1.
     */
    static int translateModifier(int javaKeyMod) {
        int result = -1;
        if (keyMod2Carbon == null) {
            return getCarbonKeyMod(javaKeyMod);
        }
        try {
            Object[] args = new Object[] {
                new Integer(javaKeyMod)
            };
            result = ((Number)keyMod2Carbon.invoke(null, args)).intValue();
        } catch (Throwable t) {
            result = -1;
        }
        return result;
    }

    /**
     * Converts a Java keycode into a Carbon virtual keycode.
     *
     * @param javaKeyCode the Java keycode to be translated.
     * @return the translated keycode or -1 if no translation exists.
     */
    private static int getCarbonKeyCode(int javaKeyCode) {
        // Stays -1 for any Java key code without a case below, such as VK_F16.
        int carbonKeyCode = -1;
        switch (javaKeyCode) {
            case KeyEvent.VK_A : carbonKeyCode = 0;
                break;
            case KeyEvent.VK_S : carbonKeyCode = 1;
                break;
            case KeyEvent.VK_D : carbonKeyCode = 2;
                break;
            case KeyEvent.VK_F : carbonKeyCode = 3;
                break;
            case KeyEvent.VK_H : carbonKeyCode = 4;
                break;
            case KeyEvent.VK_G : carbonKeyCode = 5;
                break;
            case KeyEvent.VK_Z : carbonKeyCode = 6;
                break;
            case KeyEvent.VK_X : carbonKeyCode = 7;
                break;
            case KeyEvent.VK_C : carbonKeyCode = 8;
                break;
            case KeyEvent.VK_V : carbonKeyCode = 9;
                break;
            case KeyEvent.VK_B : carbonKeyCode = 11;
                break;
            case KeyEvent.VK_Q : carbonKeyCode = 12;
                break;
            case KeyEvent.VK_W : carbonKeyCode = 13;
                break;
            case KeyEvent.VK_E : carbonKeyCode = 14;
                break;
            case KeyEvent.VK_R : carbonKeyCode = 15;
                break;
            case KeyEvent.VK_Y : carbonKeyCode = 16;
                break;
            case KeyEvent.VK_T : carbonKeyCode = 17;
                break;
            case KeyEvent.VK_1 : carbonKeyCode = 18;
                break;
            case KeyEvent.VK_2 : carbonKeyCode = 19;
                break;
            case KeyEvent.VK_3 : carbonKeyCode = 20;
                break;
            case KeyEvent.VK_4 : carbonKeyCode = 21;
                break;
            case KeyEvent.VK_6 : carbonKeyCode = 22;
                break;
            case KeyEvent.VK_5 : carbonKeyCode = 23;
                break;
            case KeyEvent.VK_EQUALS : carbonKeyCode = 24;
                break;
            case KeyEvent.VK_9 : carbonKeyCode = 25;
                break;
            case KeyEvent.VK_7 : carbonKeyCode = 26;
                break;
            case KeyEvent.VK_MINUS : carbonKeyCode = 27;
                break;
            case KeyEvent.VK_8 : carbonKeyCode = 28;
                break;
            case KeyEvent.VK_0 : carbonKeyCode = 29;
                break;
            case KeyEvent.VK_CLOSE_BRACKET : carbonKeyCode = 30;
                break;
            case KeyEvent.VK_O : carbonKeyCode = 31;
                break;
            case KeyEvent.VK_U : carbonKeyCode = 32;
                break;
            case KeyEvent.VK_OPEN_BRACKET : carbonKeyCode = 33;
                break;
            case KeyEvent.VK_I : carbonKeyCode = 34;
                break;
            case KeyEvent.VK_P : carbonKeyCode = 35;
                break;
            case KeyEvent.VK_ENTER : carbonKeyCode = 36;
                break;
            case KeyEvent.VK_L : carbonKeyCode = 37;
                break;
            case KeyEvent.VK_J : carbonKeyCode = 38;
                break;
            case KeyEvent.VK_QUOTE : carbonKeyCode = 39;
                break;
            case KeyEvent.VK_K : carbonKeyCode = 40;
                break;
            case KeyEvent.VK_SEMICOLON : carbonKeyCode = 41;
                break;
            case KeyEvent.VK_BACK_SLASH : carbonKeyCode = 42;
                break;
            case KeyEvent.VK_COMMA : carbonKeyCode = 43;
                break;
            case KeyEvent.VK_SLASH : carbonKeyCode = 44;
                break;
            case KeyEvent.VK_N : carbonKeyCode = 45;
                break;
            case KeyEvent.VK_M : carbonKeyCode = 46;
                break;
            case KeyEvent.VK_PERIOD : carbonKeyCode = 47;
                break;
            case KeyEvent.VK_TAB : carbonKeyCode = 48;
                break;
            case KeyEvent.VK_BACK_QUOTE : carbonKeyCode = 50;
                break;
            case KeyEvent.VK_BACK_SPACE : carbonKeyCode = 51;
                break;
            case KeyEvent.VK_ESCAPE : carbonKeyCode = 53;
                break;
            case KeyEvent.VK_META : carbonKeyCode = 55;
                break;
            case KeyEvent.VK_SHIFT : carbonKeyCode = 56;
                break;
            case KeyEvent.VK_CAPS_LOCK : carbonKeyCode = 57;
                break;
            case KeyEvent.VK_ALT : carbonKeyCode = 58;
                break;
            case KeyEvent.VK_CONTROL : carbonKeyCode = 59;
                break;
            case KeyEvent.VK_SPACE : carbonKeyCode = 49;
                break;
            case KeyEvent.VK_DELETE : carbonKeyCode = 117;
                break;
            case KeyEvent.VK_DOWN : carbonKeyCode = 125;
                break;
            case KeyEvent.VK_UP : carbonKeyCode = 126;
                break;
            case KeyEvent.VK_RIGHT : carbonKeyCode = 124;
                break;
            case KeyEvent.VK_LEFT : carbonKeyCode = 123;
                break;
            case KeyEvent.VK_F1 : carbonKeyCode = 122;
                break;
            case KeyEvent.VK_F2 : carbonKeyCode = 120;
                break;
            case KeyEvent.VK_F3 : carbonKeyCode = 99;
                break;
            case KeyEvent.VK_F4 : carbonKeyCode = 118;
                break;
            case KeyEvent.VK_F5 : carbonKeyCode = 96;
                break;
            case KeyEvent.VK_F6 : carbonKeyCode = 97;
                break;
            case KeyEvent.VK_F7 : carbonKeyCode = 98;
                break;
            case KeyEvent.VK_F8 : carbonKeyCode = 100;
                break;
            case KeyEvent.VK_F9 : carbonKeyCode = 101;
                break;
            case KeyEvent.VK_F11 : carbonKeyCode = 103;
                break;
            case KeyEvent.VK_PRINTSCREEN : carbonKeyCode = 105;
                break;
            // VK_F14 and VK_SCROLL_LOCK both give 107, just as VK_F15 and VK_PAUSE give 113,
            // VK_INSERT and VK_HELP give 114, and VK_PRINTSCREEN and VK_F13 give 105. A Carbon
            // code therefore does not always identify a single Java key.
            case KeyEvent.VK_F14 : carbonKeyCode = 107;
                break;
            case KeyEvent.VK_SCROLL_LOCK : carbonKeyCode = 107;
                break;
            case KeyEvent.VK_F10 : carbonKeyCode = 109;
                break;
            case KeyEvent.VK_F12 : carbonKeyCode = 111;
                break;
            case KeyEvent.VK_F15 : carbonKeyCode = 113;
                break;
            case KeyEvent.VK_PAUSE : carbonKeyCode = 113;
                break;
            case KeyEvent.VK_INSERT : carbonKeyCode = 114;
                break;
            case KeyEvent.VK_HELP : carbonKeyCode = 114;
                break;
            case KeyEvent.VK_HOME : carbonKeyCode = 115;
                break;
            case KeyEvent.VK_PAGE_UP : carbonKeyCode = 116;
                break;
            case KeyEvent.VK_END : carbonKeyCode = 119;
                break;
            case KeyEvent.VK_PAGE_DOWN : carbonKeyCode = 121;
                break;
            case KeyEvent.VK_DIVIDE : carbonKeyCode = 75;
                break;
            case KeyEvent.VK_MULTIPLY : carbonKeyCode = 67;
                break;
            case KeyEvent.VK_NUMPAD0 : carbonKeyCode = 82;
                break;
            case KeyEvent.VK_NUMPAD1 : carbonKeyCode = 83;
                break;
            case KeyEvent.VK_NUMPAD2 : carbonKeyCode = 84;
                break;
            case KeyEvent.VK_NUMPAD3 : carbonKeyCode = 85;
                break;
            case KeyEvent.VK_NUMPAD4 : carbonKeyCode = 86;
                break;
            case KeyEvent.VK_NUMPAD5 : carbonKeyCode = 87;
                break;
            case KeyEvent.VK_NUMPAD6 : carbonKeyCode = 88;
                break;
            case KeyEvent.VK_NUMPAD7 : carbonKeyCode = 89;
                break;
            case KeyEvent.VK_NUMPAD8 : carbonKeyCode = 91;
                break;
            case KeyEvent.VK_NUMPAD9 : carbonKeyCode = 92;
                break;
            case KeyEvent.VK_SUBTRACT : carbonKeyCode = 78;
                break;
            case KeyEvent.VK_ADD : carbonKeyCode = 69;
                break;
            case KeyEvent.VK_CLEAR : carbonKeyCode = 71;
                break;
            case KeyEvent.VK_DECIMAL : carbonKeyCode = 65;
                break;
            // carbon function keys of form kVK_F#
            case KeyEvent.VK_F13 :
                carbonKeyCode = 105;
                break;
        }
        return carbonKeyCode;
    }

    /**
     * Converts a Java modifier into a Carbon modifier mask.
     *
     * @param javaKeyMod the Java modifier to be translated.
     * @return the translated modifier mask, or 0 if no modifier is recognised.
     */
    private static int getCarbonKeyMod(int javaKeyMod) {
        // Each recognised Java mask bit ORs in its own Carbon bit; other bits are ignored.
        // Example: ALT_MASK plus SHIFT_MASK gives 0x0800 | 0x0200 = 0x0A00.
        int result = 0;
        if ((javaKeyMod & KeyEvent.ALT_MASK) != 0) {
            result |= 0x0800; // option key
        }
        if ((javaKeyMod & KeyEvent.CTRL_MASK) != 0) {
            result |= 0x1000; // control key
        }
        if ((javaKeyMod & KeyEvent.META_MASK) != 0) {
            result |= 0x0100; // command key
        }
        if ((javaKeyMod & KeyEvent.SHIFT_MASK) != 0) {
            result |= 0x0200; // shift key
        }
        return result;
    }

    /**
     * Implemented by CarbonHotKeyManager and passed to carbonInstallEventHandler. The manager
     * returns 0 from carbonEventHandler when the event's ID matches a listed key; otherwise it
     * passes the event on.
     */
    public interface CarbonEventHandlerInterface {
        int carbonEventHandler(int eventHandlerCallRef, int eventRec, int userData);
    }
}

// :mode=java:indentSize=4:lineSeparator=\n:noTabs=true:folding=explicit:collapseFolds=0:folding=explicit:tabSize=4:indentSize=4:deepIndent=true:
