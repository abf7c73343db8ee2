package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Global hot keys for Mac OS, registered through a Carbon helper app.
 *
 */
public final class ClassicHotKey implements HotKey
{
    /**
     * All native calls in this file go through this one shared lock; each is wrapped in a Runnable
     * and handed to runCarbon or runCarbonInt.
     */
    private static MacCommonBase.CarbonLock carbonLock =
        MacCommonBase.getCarbonLock();

    /**
     * The file type signature.
     */
    private static final String vClassSignatureStr = "vCls";
    private static final long vClassSignature = MacCommonBase.convertFileType(vClassSignatureStr);

    /**
     * The I18n resources for this class.
     */
    protected static final I18n i18n = new I18n(ClassicHotKey.class);

    /**
     * Class providing the 'awt2mac' key translation routines.
     */
    private static final String KBD_CLASS_NAME =
        "com.apple.mrj.internal.awt.MacKeyboard";
    private static Method keyCode2Carbon = null;
    private static Method keyMod2Carbon = null;

    /** The shared helper application. */
    private static HKHelper helperApp = null;

    private Runnable action = null;
    private boolean enabledFlag = false;
    private int javaKeyCode = 0;
    private int javaKeyMod = 0;
    private int carbonKeyCode = 0;
    private int carbonKeyMod = 0;
    private int id = 0;
    private boolean registered = false;

    // Library initialization
    static
    {
        // The library must load before HKHelper is built, because the HKHelper constructor calls
        // the native setCallback.
        System.loadLibrary("vClassHotKey");
        // Building the helper launches the helper process, once per class load. If it throws, the
        // static initializer fails and every later use of this class fails too.
        helperApp = new HKHelper();

        try
        {
            // Look up the MacKeyboard translation methods.
            Class kbdClass = Class.forName(KBD_CLASS_NAME);
            Class[] argList = new Class[] { Integer.TYPE };
            if (kbdClass != null)
            {
                // Both methods take one int, matching argList. getMethod throws
                // NoSuchMethodException if either is absent, and the catch below handles that.
                keyCode2Carbon = kbdClass.getMethod("awt2macKeycode", argList);
                keyMod2Carbon = kbdClass.getMethod("awt2macModifiers", argList);
            }
        }
        catch (Throwable t)
        {
            keyCode2Carbon = null;
            keyMod2Carbon = null;

            if (PlatformDebug.HOT_KEYS.show())
            {
                Debug.exception(ClassicHotKey.class, "<cinit>", t, true);
            }
            // The translation methods stay null; translateKeyCode and translateModifier use their
            // own tables, so hot keys still work without the keyboard translation class.
        }
    } // static code


    /**
     * Set the C callback function (native method).
     *
     * @param   helper      The Java helper object.
     * @return              The MacOS status code.
     */
    static native int setCallback(Object helper);


    /**
     * Send a connect event to the helper.
     *
     * @param psn           The helper global unique ID.
     * @return              The MacOS status code.
     */
    static native int sendConnectEvent(long psn);


    /**
     * Send a keep alive event to the helper.
     *
     * @param psn           The helper global unique ID.
     */
    static native void keepAlive(long psn);


    /**
     * Send a disconnect event to the helper.
     *
     * @param psn           The helper global unique ID.
     */
    static native void sendDisconnectEvent(long psn);


    /**
     * Send a define event to the helper.
     *
     * @param psn           The helper global unique ID.
     * @param keyCode       The Mac keyboard code.
     * @param keyMod        The Mac keyboard modifier.
     * @param id            The hot key ID.
     * @return              The Mac OS status code.
     */
    static native int sendDefineEvent(long psn, int keyCode, int keyMod, int id);


    /**
     * Send a remove event to the helper.
     *
     * @param psn           The helper global unique ID.
     * @param id            The hot key ID.
     * @return              The Mac OS status code.
     */
    static native int sendRemoveEvent(long psn, int id);


    /**
     * Force all pending events in the main thread to be processed.
     */
    static native void forcePendingEvents();


    /**
     * Shutdown the main hot key helper object.  Should only be used to force
     * all currently defined hot keys to be unregistered.
     */
    public static void shutdown()
    {
        if (helperApp != null)
        {
            helperApp.shutdown();
        }
    }


    /**
     * Attempt to define a global hot key.
     *
     * @param keyCode       The Java key code (for example: KeyEvent.VK_A).
     * @param modifiers     The Java key modifier mask.
     * @param anAction      The action to run whenever this hot key is activated.
     * @exception RuntimeException  If there is an error allocating the key.
     */
    public ClassicHotKey(int keyCode, int modifiers, Runnable anAction)
    {
        super();

        // A key code of 0 is rejected here. The Carbon side differs: Carbon code 0x00 (A) is
        // valid, so the translation checks below test for < 0, not == 0.
        if (keyCode == 0)
        {
            throw new IllegalArgumentException("Invalid key code: " + keyCode);
        }
        // A hot key must have at least one modifier. Bits other than ALT, CTRL, META and SHIFT are
        // dropped during translation, and if nothing is left the translation returns -1.
        if (modifiers == 0)
        {
            throw new IllegalArgumentException("Invalid key modifiers: " + modifiers);
        }

        javaKeyCode = keyCode;
        javaKeyMod = modifiers;
        action = anAction;
        // ClassicHotKey does not override hashCode, so this is the identity hash. Identity hashes
        // are not guaranteed unique, and a clash with a live key makes define throw a
        // duplicate-UID RuntimeException.
        id = this.hashCode();

        // Example: KeyEvent.VK_A (65) becomes Carbon code 0x00.
        carbonKeyCode = translateKeyCode(javaKeyCode);
        if (carbonKeyCode < 0)
        {
            throw new RuntimeException(
                "Could not translate key code: " + javaKeyCode);
        }

        carbonKeyMod = translateModifier(javaKeyMod);
        if (carbonKeyMod < 0)
        {
            throw new RuntimeException(
                "Could not translate modifier code: " + javaKeyMod);
        }

        // Runs only after both translations succeeded. define throws, rather than returning an
        // error, if the helper is not running or the UID is already taken.
        int err = registerHotKey();
        if (err != 0)
        {
            throw new RuntimeException(
                "Mac error " + err +
                    " registering hot key: " + getUniqueID() +
                    " (key=" + keyCode + ", mod=" + modifiers + ")");
        }
        // Set only after registration succeeds; runAction checks this flag, so a key that failed
        // to register never fires.
        enabledFlag = true;

        if (PlatformDebug.HOT_KEYS.show())
        {
            Debug.message(this, "<init>",
                "Registered hot key: ID=" + this.id +
                    " key=" + (modifiers != 0 ? KeyEvent.getKeyModifiersText(modifiers) + "+" : "") +
                    KeyEvent.getKeyText(keyCode) +
                    " (CarbonKey=" + this.carbonKeyCode + " CarbonMod=" + this.carbonKeyMod + ")"
            );
        }
    } // constructor


    /**
     * @see java.lang.Object#finalize()
     */
    protected void finalize()
    {
        // Releases the helper's registry entry if the caller never called dispose. The call is
        // harmless after an explicit dispose, because unregisterHotKey returns early once
        // registered is false.
        dispose();
    } // finalize()


    /**
     * @see com.dormelio.platform.HotKey#getUniqueID()
     */
    public int getUniqueID()
    {
        return (this.id);
    } // getUniqueID()


    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return (
            getClass().getName() + ": " +
            "key=" + KeyEvent.getKeyText(javaKeyCode) +
            " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod) +
            " id=" + getUniqueID() +
            " enabled=" + enabledFlag +
            " action=" + (action == null ? "NONE" : action.toString())
        );
    } // toString()


    /**
     * @see com.dormelio.platform.HotKey#getKeyCode()
     */
    public int getKeyCode()
    {
        return (this.javaKeyCode);
    } // getKeyCode()


    /**
     * @see com.dormelio.platform.HotKey#getModifiers()
     */
    public int getModifiers()
    {
        return (this.javaKeyMod);
    } // getModifiers()


    /**
     * @see com.dormelio.platform.HotKey#getKeyDesc()
     */
    public String getKeyDesc()
    {
        return (
            (javaKeyMod != 0 ? KeyEvent.getKeyModifiersText(javaKeyMod) + "+" : "") +
            KeyEvent.getKeyText(javaKeyCode)
        );
    } // getKeyDesc()


    /**
     * @see com.dormelio.platform.HotKey#hasAction()
     */
    public boolean hasAction()
    {
        return (action != null);
    } // hasAction()


    /**
     * @see com.dormelio.platform.HotKey#setAction(Runnable)
     */
    public void setAction(Runnable anAction)
    {
        action = anAction;
    } // setAction()


    /**
     * @see com.dormelio.platform.HotKey#runAction()
     */
    public void runAction()
    {
        // Disabling a key does not unregister it. The helper still reports presses, and they are
        // dropped here.
        if (enabledFlag &&(action != null))
        {
            // The action is handed to Debug.swingInvokeLater instead of being run on the calling
            // thread.
            Debug.swingInvokeLater(action);
        }
    } // runAction()


    /**
     * @see com.dormelio.platform.HotKey#isEnabled()
     */
    public boolean isEnabled()
    {
        return (enabledFlag);
    } // isEnabled()


    /**
     * @see com.dormelio.platform.HotKey#setEnabled(boolean)
     */
    public void setEnabled(boolean enabled)
    {
        // Only gates runAction; the registration with the helper is untouched.
        enabledFlag = enabled;
    } // setEnabled()


    /**
     * @see com.dormelio.platform.HotKey#isValid()
     */
    public boolean isValid()
    {
        // Validity follows registration only, not the enabled flag.
        return (! isDisposed());
    } // isValid()


    /**
     * @see com.dormelio.platform.HotKey#dispose()
     */
    public void dispose()
    {
        unregisterHotKey();
    } // dispose()


    /**
     * @see com.dormelio.platform.HotKey#isDisposed()
     */
    public boolean isDisposed()
    {
        return (! registered);
    } // isDisposed()


    /**
     * Try to register the hot key.
     *
     * @return          The status code.
     */
    private int registerHotKey()
    {
        int err = ClassicHotKey.helperApp.define(this, this.carbonKeyCode, this.carbonKeyMod, this.id);
        // registered tracks whether the helper's registry holds this key. isDisposed and
        // unregisterHotKey depend on it.
        registered = (err == 0);
        return (err);
    } // registerHotKey()


    /**
     * Remove the hot key from the registry.  If it hadn't been properly
     * registered, it doesn't do anything.
     *
     * @return          The status code.
     */
    private int unregisterHotKey()
    {
        if (! registered)
        {
            // A second dispose, or a finalize after dispose, does nothing and reports success.
            return (0);
        }

        int err = 0;
        try
        {
            // remove throws if the UID is no longer in the registry, for example after shutdown
            // cleared it. That lands in the catch below as status -1.
            err = ClassicHotKey.helperApp.remove(this.id);
        }
        catch (Throwable t)
        {
            err = -1;
            Debug.exception(this, "unregisterHotKey", t, true);
        }

        // Cleared even when removal failed, so a failed removal is never retried.
        registered = false;
        return (err);
    } // unregisterHotKey()


    /**
     * Translate the key code from java into key code from carbon.
     *
     * @param keyCode       The Java key code to be translated.
     *
     * @return              The Carbon key code (or -1 if no mapping exists).
     */
    private static int translateKeyCode(int keyCode)
    {
        // Maps KeyEvent VK codes to Carbon virtual key codes. For letters and digits the case
        // label equals the uppercase ASCII code; the number in brackets is the lowercase one.
        // Codes not listed give -1.
        int carbon = 0;

        switch (keyCode)
        {
            case 65:                        // A (97)
                carbon = 0x00;
                break;
            case 83:                        // S (115)
                carbon = 0x01;
                break;
            case 68:                        // D (100)
                carbon = 0x02;
                break;
            case 70:                        // F (102)
                carbon = 0x03;
                break;
            case 72:                        // H (104)
                carbon = 0x04;
                break;
            case 71:                        // G (103)
                carbon = 0x05;
                break;
            case 90:                        // Z (122)
                carbon = 0x06;
                break;
            case 88:                        // X (120)
                carbon = 0x07;
                break;
            case 67:                        // C (99)
                carbon = 0x08;
                break;
            case 86:                        // V (118)
                carbon = 0x09;
                break;
            case 66:                        // B (98)
                carbon = 0x0B;
                break;
            case 81:                        // Q (113)
                carbon = 0x0C;
                break;
            case 87:                        // W (119)
                carbon = 0x0D;
                break;
            case 69:                        // E (101)
                carbon = 0x0E;
                break;
            case 82:                        // R (114)
                carbon = 0x0F;
                break;
            case 89:                        // Y (121)
                carbon = 0x10;
                break;
            case 84:                        // T (116)
                carbon = 0x11;
                break;
            case 49:                        // 1
                carbon = 0x12;
                break;
            case 50:                        // 2
                carbon = 0x13;
                break;
            case 51:                        // 3
                carbon = 0x14;
                break;
            case 52:                        // 4
                carbon = 0x15;
                break;
            case 54:                        // 6
                carbon = 0x16;
                break;
            case 53:                        // 5
                carbon = 0x17;
                break;
            case 61:                        // =
                carbon = 0x18;
                break;
            case 57:                        // 9
                carbon = 0x19;
                break;
            case 55:                        // 7
                carbon = 0x1A;
                break;
            case 45:                        // -
                carbon = 0x1B;
                break;
            case 56:                        // 8
                carbon = 0x1C;
                break;
            case 48:                        // 0
                carbon = 0x1D;
                break;
            case 93:                        // ]
                carbon = 0x1E;
                break;
            case 79:                        // O (111)
                carbon = 0x1F;
                break;
            case 85:                        // U (117)
                carbon = 0x20;
                break;
            case 91:                        // [  (ie the bracket key)
                carbon = 0x21;
                break;
            case 73:                        // I (105)
                carbon = 0x22;
                break;
            case 80:                        // P (112)
                carbon = 0x23;
                break;
            case 76:                        // L (108)
                carbon = 0x25;
                break;
            case 74:                        // J (106)
                carbon = 0x26;
                break;
            case 222:                       // '
                carbon = 0x27;
                break;
            case 75:                        // K (107)
                carbon = 0x28;
                break;
            case 59:                        // ;
                carbon = 0x29;
                break;
            case 92:                        // backslash
                carbon = 0x2A;
                break;
            case 44:                        // ,
                carbon = 0x2B;
                break;
            case 47:                        // /
                carbon = 0x2C;
                break;
            case 78:                        // N (110)
                carbon = 0x2D;
                break;
            case 77:                        // M (109)
                carbon = 0x2E;
                break;
            case 46:                        // .
                carbon = 0x2F;
                break;
            case 32:                        // Space
                carbon = 0x31;
                break;
            case 192:                       // `
                carbon = 0x32;
                break;
            case 8:                         // BS
                carbon = 0x33;
                break;
            case 10:                        // Enter / Return
                carbon = 0x24;
                break;
            case 9:                         // TAB
                carbon = 0x30;
                break;
            case 127:                       // DEL
                carbon = 0x75;
                break;
            case 27:                        // ESC
                carbon = 0x35;
                break;
            case 157:                       // META (COMMAND)
                carbon = 0x37;
                break;
            case 16:                        // SHIFT
                carbon = 0x38;
                break;
            case 20:                        // CAPS LOCK
                carbon = 0x39;
                break;
            case 18:                        // OPTION (ALT)
                carbon = 0x3A;
                break;
            case 17:                        // CTRL
                carbon = 0x3B;
                break;

            // Function keys:
            case 112:                       // F1
                carbon = 0x7A;
                break;
            case 113:                       // F2
                carbon = 0x78;
                break;
            case 114:                       // F3
                carbon = 0x63;
                break;
            case 115:                       // F4
                carbon = 0x76;
                break;
            case 116:                       // F5
                carbon = 0x60;
                break;
            case 117:                       // F6
                carbon = 0x61;
                break;
            case 118:                       // F7
                carbon = 0x62;
                break;
            case 119:                       // F8
                carbon = 0x64;
                break;
            case 120:                       // F9
                carbon = 0x65;
                break;
            case 121:                       // F10
                carbon = 0x6D;
                break;
            case 122:                       // F11
                carbon = 0x67;
                break;
            case 123:                       // F12
                carbon = 0x6F;
                break;
            // Some Java keys share a Carbon code: F13 and Print Screen both give 0x69, F14 and
            // Scroll Lock 0x6B, F15 and Pause 0x71. Such pairs cannot be registered as separate
            // hot keys with the same modifiers.
            case 61440:                     // F13
            case 154:                       // Print Screen
                carbon = 0x69;
                break;
            case 61441:                     // F14
            case 145:                       // Scroll Lock
                carbon = 0x6B;
                break;
            case 61442:                     // F15
            case 19:                        // Pause
                carbon = 0x71;
                break;

            // Key Pad Keys:
            case 96:                        // keyPad INS / 0
                carbon = 0x52; // (keyPad 0)
                break;
            case 97:                        // keyPad DEL / 1
                carbon = 0x53; // (keyPad 1)
                break;
            case 98:                        // keyPad DOWN / 2
                carbon = 0x54; // (keyPad 2)
                break;
            case 99:                        // keyPad PGDN / 3
                carbon = 0x55; // (keyPad 3)
                break;
            case 100:                       // keyPad LEFT / 4
                carbon = 0x56; // (keyPad 4)
                break;
            case 101:                       // keyPad CENTER / 5
                carbon = 0x57; // (keyPad 5)
                break;
            case 102:                       // keyPad RIGHT / 6
                carbon = 0x58; // (keyPad 6)
                break;
            case 103:                       // keyPad HOME / 7
                carbon = 0x59; // (keyPad 7)
                break;
            case 104:                       // keyPad UP / 8
                carbon = 0x5B; // (keyPad 8)
                break;
            case 105:                       // keyPad PGUP / 9
                carbon = 0x5C; // (keyPad 9)
                break;
            case 110:                       // keyPad .
                carbon = 0x41; // (keyPad . DECIMAL POINT)
                break;
            case 107:                       // keyPad +
                carbon = 0x45; // (keyPad +)
                break;
            case 109:                       // keyPad -
                carbon = 0x4E; // (keyPad -)
                break;
            case 106:                       // keyPad *
                carbon = 0x43; // (keyPad *)
                break;
            case 111:                       // keyPad /
                carbon = 0x4B; // (keyPad /)
                break;
            case 12:                        // keyPad Clear
                carbon = 0x47; // (keyPad clear)
                break;

            // Arrows:
            case 37:                        // LEFT arrow
                carbon = 0x7B;
                break;
            case 38:                        // UP arrow
                carbon = 0x7E;
                break;
            case 39:                        // RIGHT arrow
                carbon = 0x7C;
                break;
            case 40:                        // DOWN arrow
                carbon = 0x7D;
                break;
            // INSERT and HELP both map to 0x72.
            case 155:                       // INSERT
            case 156:                       // HELP
                carbon = 0x72;
                break;
            case 36:                        // HOME
                carbon = 0x73;
                break;
            case 35:                        // END
                carbon = 0x77;
                break;
            case 33:                        // PAGE UP
                carbon = 0x74;
                break;
            case 34:                        // PAGE DOWN
                carbon = 0x79;
                break;

            default:
                carbon = -1;
                break;
        } // switch keyCode

        return (carbon);
    } // translateKeyCode()


    /**
     * Translate the modifier code from java into modifier code from carbon.
     *
     * @param javaMod       The Java modifier to be translated.
     *
     * @return              The Carbon modifier (or -1 if no mapping exists).
     */
    private static int translateModifier(int javaMod)
    {
        // Only the old InputEvent masks are tested. A value built only from the *_DOWN_MASK
        // constants maps to -1, and the constructor rejects it. Example: ALT_MASK|META_MASK gives
        // 0x800|0x100 = 0x900.
        int javaMask = 0;
        int carbonMask = 0;

        // ALT -> option, CTRL -> control, META -> command, SHIFT -> shift
        javaMask = InputEvent.ALT_MASK;
        if ((javaMod & javaMask) != 0)
        {
            carbonMask |= 0x800;
        }

        javaMask = InputEvent.CTRL_MASK;
        if ((javaMod & javaMask) != 0)
        {
            carbonMask |= 0x1000;
        }

        javaMask = InputEvent.META_MASK;
        if ((javaMod & javaMask) != 0)
        {
            carbonMask |= 0x100;
        }

        javaMask = InputEvent.SHIFT_MASK;
        if ((javaMod & javaMask) != 0)
        {
            carbonMask |= 0x200;
        }

        // No recognised modifier gives -1 rather than 0, so a hot key always has at least one
        // Carbon modifier.
        if (carbonMask == 0)
        {
            carbonMask = -1;
        }

        return (carbonMask);
    } // translateModifier()


    /**
     * An embedded helper app to register/unregister/dispatch Carbon hot keys.
     */
    static class HKHelper implements Runnable
    {
        private Process helper = null;
        private Thread watcher = null;
        /**
         * Filled from the launched Process in the constructor and passed to every native send
         * call. It stays 0 if the launch fails.
         */
        long psn = 0;
        private volatile boolean running = false;
        /**
         * Starts at construction time, so the first keep-alive goes out about 30 s after the
         * helper is built, not at connect.
         */
        private long lastKeepAlive = System.currentTimeMillis();

        /** Keep Alive frequency (30 seconds). */
        private static final long KEEP_ALIVE_INTERVAL = 30 * 1000;

        /** A tracker of helper daemon uid's and hot key handles. */
        private HashMap registry = new HashMap();


        /**
         * Initialize the new helper instance: set the native callback,
         * launch the helper app and start the watcher thread.
         */
        public HKHelper()
        {
            super();

            String path = extractHelper();
            try
            {
                // The callback is installed before the helper process starts, so the native side
                // already holds this object when the helper first reports back.
                carbonLock.runCarbon(new Runnable()
                    {
                        public void run()
                        {
                            ClassicHotKey.setCallback(HKHelper.
                                this);
                        }
                    });

                if (PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "<init>", "Launching '" + path + "'");
                }

                // Launch the helper app.
                helper = Runtime.getRuntime().exec(
                    new String[] { path });

                // Get and store the helper process serial number.
                Field psnFld = helper.getClass().getField("psn");
                // Reads a public long field named "psn" from the runtime's Process implementation.
                // If the field is absent, getField throws, and the catch below destroys the
                // process and rethrows.
                this.psn = psnFld.getLong(helper);
                if (PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "<init>",
                        "Launched with psn=" + Long.toHexString(this.psn));
                }

                // Start the watcher.
                watcher = new Thread(this, "Classic Hot Key Monitor");
                watcher.start();
                // The priority is raised after start; the new thread's priority is capped at
                // MAX_PRIORITY.
                watcher.setPriority(Math.min(watcher.getPriority() + 1, Thread.MAX_PRIORITY));
            }
            catch (Throwable t)
            {
                if (PlatformDebug.HOT_KEYS.show())
                {
                    Debug.exception(this, "HKHelper", t, true);
                }

                if (helper != null)
                {
                    // Kills a process that launched but could not be set up, so no orphan helper
                    // is left behind.
                    helper.destroy();
                }
                helper = null;

                throw new RuntimeException(
                    "Unable to launch helper app '" + path + "': " + t.toString());
            }
        } // constructor


        /**
         * Accessor for the process serial number.
         *
         * @return              The helper's psn.
         */
        public long getProcessSerial()
        {
            return (this.psn);
        } // getProcessSerial()


        /**
         * Check the current status.
         *
         * @return              True if the helper is running.
         */
        public boolean isRunning()
        {
            return (this.running);
        } // isRunning()


        /**
         * Dump the object state as a string.
         */
        public String toString()
        {
            return (
                getClass().getName() +
                " psn=" + Long.toHexString(this.psn) +
                " running=" + this.running +
                " watcher=" + watcher +
                    "(" + (watcher.isAlive() ? "alive" : "dead") +
                    " #registered=" + (registry == null ? 0 : registry.size()) +
                    " registry=" + registry
            );
        } // toString()


        /**
         * Disconnect the main loop so it can be shut down.
         */
        public void shutdown()
        {
            // The registry is cleared while running is still true, so clearRegistry still sends a
            // remove event for each key. Setting running first would skip those events.
            clearRegistry();
            running = false; // 'flag' to break run() loop
            if (watcher != null && watcher.isAlive())
            {
                // Wakes the watcher from its 440 ms sleep so the loop re-checks running at once.
                watcher.interrupt();
            }
        } // shutdown()


        /**
         * Define a hot key in the helper.
         *
         * @param hotKey        The hot key to be recorded.
         * @param keyCode       The Mac keyboard code.
         * @param keyMod        The Mac keyboard modifier.
         * @param uid           The hot key unique ID.
         * @return              The MacOS status code.
         */
        public int define(ClassicHotKey hotKey, int keyCode, int keyMod,
            int uid)
        {
            int err = 0;
            Integer hashKey = new Integer(uid);

            // running is set by the watcher thread only after the connect event. Until then define
            // waits for the watcher; after shutdown or helper exit, define throws.
            if (! running && watcher != null)
            {
                synchronized (watcher)
                {
                    while (! running && watcher.isAlive())
                    {
                        try
                        {
                            watcher.wait();
                        }
                        catch (InterruptedException ex)
                        {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            if (! running)
            {
                throw new RuntimeException("Hot key helper app is not running.");
            }

            Debug.lockEnter(this, "define", "hotKeyRegistry", this.registry);
            try
            {
                synchronized (this.registry)
                {
                    if (this.registry.containsKey(hashKey))
                    {
                        throw new RuntimeException("Hot Key duplicate UID: " + hotKey);
                    }
                    // The UID is reserved before the define event goes out, so fireHotKey can find
                    // the key even if it fires at once.
                    this.registry.put(hashKey, hotKey);
                }
            }
            finally
            {
                Debug.lockLeave(this, "define", "hotKeyRegistry", this.registry);
            }

            // NOTE: This is run on the Carbon thread.
            try
            {
                // Preset to -1 so that if runCarbonInt throws, the finally block sees a nonzero
                // status and drops the reservation. The exception still propagates.
                err = -1;
                err = carbonLock.runCarbonInt(new Runnable()
                    {
                        public void run()
                        {
                            ClassicHotKey.sendDefineEvent(
                                HKHelper.this.psn, keyCode, keyMod, uid);
                        }
                    });
            }
            finally
            {
                // Any nonzero status, including one from a failed send, removes the entry, so the
                // registry holds only keys the helper accepted.
                if (err != 0) // (must be TRUE for any error)
                {
                    Debug.lockEnter(this, "define", "hotKeyRegistry", this.registry);
                    try
                    {
                        synchronized (this.registry)
                        {
                            this.registry.remove(hashKey);
                        }
                    }
                    finally
                    {
                        Debug.lockLeave(this, "define", "hotKeyRegistry", this.registry);
                    }
                }
            }

            return (err);
        } // define()


        /**
         * Remove the hot key from the helper.
         *
         * @param uid           The hot key unique ID.
         * @return              The Mac OS status code.
         */
        public int remove(int uid)
        {
            int err = 0;
            Integer hashKey = new Integer(uid);

            Debug.lockEnter(this, "remove", "hotKeyRegistry", this.registry);
            try
            {
                synchronized (this.registry)
                {
                    if (! this.registry.containsKey(hashKey))
                    {
                        throw new RuntimeException("Hot Key not registered: " + uid);
                    }
                    // The entry is dropped before the helper is told, so a press that arrives
                    // meanwhile is ignored by fireHotKey.
                    this.registry.remove(hashKey);
                }
            }
            finally
            {
                Debug.lockLeave(this, "remove", "hotKeyRegistry", this.registry);
            }

            if (! running)
            {
                if (PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "remove",
                        "Hot key helper app is not running.");
                }
                // With no helper running there is nothing to notify, and the local removal counts
                // as success.
                return (0);
            }

            // NOTE: This is run on the Carbon thread.
            err = carbonLock.runCarbonInt(new Runnable()
                {
                    public void run()
                    {
                        ClassicHotKey.sendRemoveEvent(HKHelper.this.psn, uid);
                    }
                });
            return (err);
        } // remove()


        /**
         * Fire off a hot key event.
         *
         * @param uid           The hot key ID to be dispatched.
         */
        public void fireHotKey(int uid)
        {
            // Everything is caught, so a missing key or a failing action never throws back to the
            // caller of fireHotKey.
            try
            {
                ClassicHotKey hotKey = null;
                Integer hashKey = new Integer(uid);

                Debug.lockEnter(this, "fireHotKey", "hotKeyRegistry", this.registry);
                try
                {
                    synchronized (this.registry)
                    {
                        hotKey = (ClassicHotKey) this.registry.get(hashKey);
                    }
                }
                finally
                {
                    Debug.lockLeave(this, "fireHotKey", "hotKeyRegistry", this.registry);
                }
                // A UID unknown to the registry, such as one removed or never defined, is ignored.
                if (hotKey == null)
                {
                    if (PlatformDebug.HOT_KEYS.show())
                    {
                        Debug.message(this, "fireHotKey",
                            "No Hot Key defined for ID: " + uid);
                    }
                    return;
                }

                if (PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "fireHotKey",
                        "Executing action of: " + hotKey);
                }
                hotKey.runAction();
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireHotKey", t, true,
                    "Executing hot key: " + uid);
            }
        } // fireHotKey()


        /**
         * Manage the hot key helper main loop in the watcher thread.  It
         * connects to the helper, polls it for exit, and sends periodic keep
         * alive messages until stopped or the helper exits.
         */
        public void run()
        {
            if (helper == null)
            {
                return;
            }
            // Only the watcher thread may run this loop. A direct call to run() from any other
            // thread returns at once.
            if (Thread.currentThread() != watcher)
            {
                return;
            }

            // NOTE: This is run on the Carbon thread.
            int err = carbonLock.runCarbonInt(new Runnable()
                {
                    public void run()
                    {
                        ClassicHotKey.sendConnectEvent(HKHelper.this.psn);
                    }
                });
            // A connect error is only logged; running is still set true below.
            if (err != 0)
            {
                Debug.message(this, "run",
                    "Error " + err + " connecting to helper, psn=0x" + Long.toHexString(this.psn));
            }
            this.running = true;
            synchronized (watcher)
            {
                watcher.notifyAll();
            }

            try
            {
                Runnable forcePending = new Runnable()
                    {
                        public void run()
                        {
                            ClassicHotKey.forcePendingEvents();
                        }
                    };
                final Runnable keepAlive = new Runnable()
                    {
                        public void run()
                        {
                            ClassicHotKey.keepAlive(HKHelper.this.psn);
                        }
                    };

                while (this.running)
                {
                    try
                    {
                        // The helper is polled for exit about twice a second.
                        Thread.sleep(440);

                        // Check whether the helper has exited.
                        helper.exitValue(); // throws if running

                        // Only reached if the helper has exited.
                        this.running = false;
                    }
                    catch (IllegalThreadStateException ex)
                    {
                        // Ignore this one, it means helper is still running.
                    }
                    catch (InterruptedException ex)
                    {
                        // Ignored; the loop condition decides whether to stop.
                    }
                    // Give the main thread a kick.
                    carbonLock.runCarbon(forcePending);

                    // Run the optional keep alive process as needed.
                    long t = System.currentTimeMillis();
                    // Example: with lastKeepAlive = 1,000,000 ms, the next keep-alive goes out on
                    // the first pass after 1,030,000 ms.
                    if (t > (this.lastKeepAlive + KEEP_ALIVE_INTERVAL))
                    {
                        this.lastKeepAlive = t;
                        carbonLock.runCarbon(keepAlive);
                    }

                } // while running
            }
            catch (Throwable t)
            {
                if (! (t instanceof InterruptedException))
                {
                    Debug.exception(this, "run", t, true);
                }
            }
            finally
            {
                // running is still true here only when an exception left the loop. The registry is
                // then cleared first, while running is true, so remove events still go out. On a
                // normal exit running is already false and the registry is left as it is.
                if (this.running)
                {
                    clearRegistry();
                    this.running = false;
                }

                if (PlatformDebug.HOT_KEYS.show())
                {
                    Debug.message(this, "run",
                            "Disconnecting from: " + Long.toHexString(this.psn));
                }

                // NOTE: This is run on the Carbon thread.
                try
                {
                    // The disconnect event is always sent, however the loop ended.
                    carbonLock.runCarbon(new Runnable()
                        {
                            public void run()
                            {
                                ClassicHotKey.sendDisconnectEvent(HKHelper.this.psn);
                            }
                        });
                }
                catch (Throwable t)
                {
                    if (! (t instanceof InterruptedException))
                    {
                        Debug.exception(this, "run", t, true);
                    }
                }
            }
        } // run()


        /**
         * Remove all defined hot keys from the helper, probably because it
         * has been disconnected.
         * This only sends the remove event if the helper is still running.
         */
        private void clearRegistry()
        {
            ClassicHotKey hotKey = null;

            Debug.lockEnter(this, "fireHotKey", "hotKeyRegistry", this.registry);
            try
            {
                synchronized (this.registry)
                {
                    Iterator it = this.registry.keySet().iterator();
                    while (it.hasNext())
                    {
                        Object hashKey = it.next();
                        hotKey = (ClassicHotKey) this.registry.get(hashKey);
                        // Each entry is removed before its remove event is sent, so the registry
                        // ends up empty even if some sends fail.
                        it.remove();
                        int uid = hotKey.getUniqueID();

                        // Remove events go out only while the helper is running. Otherwise the
                        // entries are just dropped locally.
                        if (this.running)
                        {
                            try
                            {
                                // These Carbon calls run while the registry lock is held, so
                                // define, remove and fireHotKey wait until clearing finishes.
                                carbonLock.runCarbon(new Runnable()
                                    {
                                        public void run()
                                        {
                                            ClassicHotKey.sendRemoveEvent(HKHelper.this.psn, uid);
                                        }
                                    }
                                );
                            }
                            catch (Throwable t)
                            {
                                // Errors removing a single key are ignored.
                            }
                        }
                    }
                }
            }
            finally
            {
                Debug.lockLeave(this, "fireHotKey", "hotKeyRegistry", this.registry);
            }
        } // clearRegistry()


        /**
         * Resolve the path of the helper application in the
         * "weblauncher.appdir" directory.
         *
         * @return              The canonical path, or the absolute path if
         *                      it cannot be made canonical.
         */
        private static String extractHelper()
        {
            String name = i18n.getString("ClassicHotKey.helperAppName");
            // If weblauncher.appdir is unset, dir is null and File resolves the name against the
            // working directory.
            String dir = System.getProperty("weblauncher.appdir");
            File appPath = new File(dir, name);

            try
            {
                // getCanonicalPath can throw IOException; the absolute path is the fallback.
                return (appPath.getCanonicalPath());
            }
            catch (Throwable ex)
            {
                return (appPath.getAbsolutePath());
            }
        } // extractHelper()

    } // class HKHelper

} // class ClassicHotKey
