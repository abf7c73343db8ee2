package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;

import java.awt.event.KeyEvent;

/**
 * A system-wide HotKey implementation that uses the MacOS Carbon
 * RegisterEventHotKey() API.
 */

public final class CarbonHotKey implements HotKey
{
    /** The JNI library to load for all hot key handling. */
    private static final String JNI_LIB_NAME = "carbonhotkeys";
    /** Lock used to serialize Carbon calls. */
    private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();

    /** The 4-character code used for OSTypes in signatures/creators/etc. */
    private static final String vClassSignatureStr = "vCls";
    /** The OSType/signature of this class & all hot keys. */
    private static final long vClassSignature = MacCommonBase.convertFileType(vClassSignatureStr);
    /** Common system-wide thread to run all hot key actions. */
    private static final SerializerThread actionThread = new SerializerThread("HotKey Action Thread");

    /** Validates that the CarbonHotKeys library loaded correctly. */
    public static boolean loadedOK() { return true; }

    /** Runnable to invoke when this hot key's invoked. */
    private Runnable action = null;
    /** Whether or not this key is enabled. */
    private boolean enabledFlag = false;
    /** Carbon hot key ref. */
    private long hotKeyRef = 0;
    /** Desired java keycode. */
    private int javaKeyCode = 0;
    /** Desired java modifiers. */
    private int javaKeyMod = 0;
    /** Carbon key code resulting from codes translation. */
    private int carbonKeyCode = 0;
    /** Carbon modifiers resulting from codes translation. */
    private int carbonKeyMod = 0;
    /** Carbon hot key id. */
    private long id = 0;

    /**
     * A failure here fails class initialization, so any code that reaches loadedOK() runs with the
     * native library already loaded.
     */
    static
    {
        // Get the ball rolling
        System.loadLibrary(JNI_LIB_NAME);
        int vers = getHotKeysVersionNative();
        // The version packs major in bits 16-31, minor in bits 8-15 and patch in bits 0-7; for
        // example, 0x00010203 logs as "1.2.3".
        Debug.message(CarbonHotKey.class, "<clinit>", "Loaded native hot keys library: " + ((vers >> 16) & 0xffff) + "." + ((vers >> 8) & 0xff) + "." + (vers & 0xff));
    }

    /**
     * Constructs a CarbonHotKey with the given keycode (one of
     * KeyEvent.VK_*s), modifiers and runnable to execute.
     * @param keyCode One of the KeyEvent VK_ key defines identifying the key
     *        to assign to this hot key.
     * @param modifiers The modifier mask identifying the modifier keys to
     *        assign to this hot key.
     * @param anAction The action to invoke when this hot key is triggered.
     *      This will automatically be invoked via a common system-wide
     *      SerializerThread not the event dispatch thread or the thread
     *      constructed in.
     */
    public CarbonHotKey(int keyCode, int modifiers, Runnable anAction)
    {
        // If we're not set up correctly tell the user
        if(!loadedOK())
            throw new RuntimeException("CarbonHotKey failed to load correctly, hot keys unavailable.");

        // This triggers the manager's static initialization, which installs the Carbon event
        // handler before any key is registered. False means that install failed.
        if(!CarbonHotKeyManager.loadedOK())
            throw new RuntimeException("CarbonHotKeyManager failed to load correctly, hot keys unavailable.");

        // Store everything
        javaKeyCode = keyCode;
        javaKeyMod = modifiers;
        action = anAction;
        // The upper 32 bits hold the class signature and the lower bits come from hashCode(). This
        // must be set before registerHotKey(), because that call passes the ID to Carbon and the
        // manager matches incoming events against it.
        id = (vClassSignature << 32) | (hashCode() & 0xFFFFFFFFL);

        // Register now
        int err = registerHotKey();
        if(err != 0)
            throw new RuntimeException("Mac error " + err + " registering hot key: "
                    + Long.toHexString(getUniqueID())
                    + " (key=" + keyCode + ", mod=" + modifiers + ")");
        // Set only after a successful registration. A failed registration throws instead, so no
        // caller ever holds a key that Carbon does not know about.
        enabledFlag = true;

        if(PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "<init>", "Registered hot key: ID=" + Long.toHexString(getUniqueID())
                    + " key=" + (modifiers != 0 ? KeyEvent.getKeyModifiersText(modifiers) + "+" : "")
                    + KeyEvent.getKeyText(keyCode) + " (CarbonKey=" + carbonKeyCode + " CarbonMod=" + carbonKeyMod + ")");
    }

    /** @see HotKey#getKeyCode() */
    public int getKeyCode() { return javaKeyCode; }
    /** @see HotKey#getModifiers() */
    public int getModifiers() { return javaKeyMod; }
    /** @see HotKey#getKeyDesc() */
    public String getKeyDesc() { return Platform.getKeystrokeText(javaKeyCode, javaKeyMod); }

    /** @see HotKey#hasAction() */
    public boolean hasAction() { return action != null; }
    /** @see HotKey#setAction(Runnable) */
    public void setAction(Runnable anAction) { action = anAction; }
    /** @see HotKey#runAction() */
    public void runAction() { execute(); }

    /** @see HotKey#isEnabled() */
    public boolean isEnabled() { return enabledFlag; }
    /** @see HotKey#setEnabled(boolean) */
    public void setEnabled(boolean enabled) { enabledFlag = enabled; }

    /** @see HotKey#isValid()  */
    public boolean isValid() { return(!isDisposed()); }
    /** @see HotKey#dispose()  */
    public void dispose() { unregisterHotKey(); }
    /** @see HotKey#isDisposed()  */
    public boolean isDisposed() { return hotKeyRef == 0; }

    /**
     * Returns the unique identifying id for this hotkey.  This id
     * will be passed into the Carbon event handling IPC as a 64-bit value
     * built from a signature representing this class shifted into the
     * upper 32-bits, combined with the java-side hashCode() for this object.
     * @return this hot key's unique id (as described above).
     */
    public long getUniqueID() { return id; }

    /** {@inheritDoc} */
    public String toString()
    {
        return getClass().getName() + ": key=" + KeyEvent.getKeyText(javaKeyCode) + " mod="
                + KeyEvent.getKeyModifiersText(javaKeyMod) + " id=" + Long.toHexString(getUniqueID())
                + " enabled=" + enabledFlag + " action=" + (action == null ? "NONE" : action.toString());
    }

    /** Invokes this hot key's action in the worker thread. */
    private void execute()
    {
        // Disabling only suppresses the action here. The key stays registered with Carbon, and its
        // events are still consumed. Actions of all hot keys run one at a time on the single
        // shared thread, so a slow action delays the others.
        if(enabledFlag && action != null)
            actionThread.invokeLater(action);
    }

    /**
     * Registers this hot key with the Carbon API; this should only be
     * interacted with internally or by a {@link CarbonHotKeyManager}.
     * @return 0 if registration succeeded, non-zero otherwise.
     */
    protected int registerHotKey()
    {
        // Carbon is called only while holding carbonLock. The inner status comes back through
        // intResult().
        int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
            int result = 0;
            public void run()
            {
                try
                {
                    // Out-parameter that the native call fills with the Carbon hot key ref.
                    long[] tmpRef = new long[1];

                    // Try to find corresponding key codes in 'carbon space'
                    carbonKeyCode = MacCommonBase.translateKeyCode(javaKeyCode);
                    carbonKeyMod = MacCommonBase.translateModifier(javaKeyMod);
                    // The translate methods return -1 when there is no Carbon equivalent. Either
                    // missing mapping stops before the native call.
                    if(carbonKeyCode == -1 || carbonKeyMod == -1)
                    {
                        // If we can't, bail out
                        if(PlatformDebug.HOT_KEYS.show())
                            Debug.message(this, "registerHotKey", "No carbon mapping: key="
                                    + KeyEvent.getKeyText(javaKeyCode) + "=" + Integer.toHexString(javaKeyCode)
                                    + " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod) + "=" + Integer.toHexString(javaKeyMod));
                        // -2 marks a missing mapping and -1 marks a thrown exception, so the
                        // logging below can tell them apart.
                        result = -2;
                        return;
                    }

                    // Actual call
                    tmpRef[0] = 0;
                    // hotKeyRef stays 0 on any error, so isDisposed() and isValid() report the key
                    // as unregistered.
                    result = carbonRegisterEventHotKey(carbonKeyCode, carbonKeyMod, getUniqueID(), tmpRef);

                    // If there was an error, bail out
                    if(result != 0)
                        return;

                    // Otherwise, store the hot key ref
                    hotKeyRef = tmpRef[0];
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "run", t, true);
                    // Keeps an error status already returned by the native call. -1 is used only
                    // when nothing else was recorded.
                    if(result == 0)
                        result = -1;
                }
            }

            public int intResult() { return result; }
        });

        // Some result logging
        if(err == 0)
        {
            // Success
            CarbonHotKeyManager.registerHotKey(this);
            if(PlatformDebug.HOT_KEYS.show())
                Debug.message(this, "registerHotKey", "Created hot key: " + toString());
        }
        else if(PlatformDebug.HOT_KEYS.show())
        {
            // Failure
            if(err == -1) { /* Nothing */}
            else if(err == -2)
                Debug.message(this, "registerHotKey", "Undefined keycode mapping.");
            else if(err == -9878)
                Debug.message(this, "registerHotKey", "Hot key already in use by this process.");
            else
                Debug.message(this, "registerHotKey", "MacOS error in RegisterEventHotKey: " + err);

        }

        // Done
        return err;
    }

    /**
     * De-registers a hot key that was previously registered.  This
     * should only be interacted with internally or by a
     * {@link CarbonHotKeyManager}.
     */
    protected void unregisterHotKey()
    {
        // Short-circuit
        if(hotKeyRef == 0)
            return;

        // Clean up our reference and go
        CarbonHotKeyManager.unregisterHotKey(this);
        // The key is removed from the manager before the native unregister. An event arriving in
        // between no longer matches and falls through to the next handler.
        int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
        {
            int result = 0;
            public void run()
            {
                try
                {
                    // Short-circuit
                    if(hotKeyRef == 0)
                        return;

                    // Do our work & finish up
                    long tmp = hotKeyRef;
                    // Cleared before the native call, so the key reads as disposed and later
                    // dispose() calls return early even if the unregister fails.
                    hotKeyRef = 0;
                    result = carbonUnregisterEventHotKey(tmp);
                }
                catch(Throwable t)
                {
                    Debug.exception(this, "run", t, true);
                    if(result == 0)
                        result = -1;
                }
            }

            public int intResult() { return result; }
        });

        // Show result
        if(err != 0)
        {
            // Errors are only logged; dispose() gives the caller no status.
            if(PlatformDebug.HOT_KEYS.show())
                Debug.message(this, "unregisterHotKey", "MacOS error in UnregisterEventHotKey: " + err);
        }
        else if(PlatformDebug.HOT_KEYS.show())
            Debug.message(this, "unregisterHotKey", "De-registered hot key: " + toString());
    }

    //---------------------------------------------------------------------------------
    // Key code helpers
    private static int findKeyCode(String name)
    {
        try
        {
            // Looks up a KeyEvent constant by its field name. Any failure, such as a missing field
            // or denied access, yields 0, which checkAlias() treats as unknown.
            return KeyEvent.class.getField(name).getInt(null);
        }
        catch(Throwable t) { /* Nothing (we're out of luck) */ }
        return 0;
    }

    /**
     * Returns true only when both Java codes are non-zero and translate to the same Carbon key
     * code.
     */
    private static boolean checkAlias(int firstKeyCode, int secondKeyCode)
    {
        // No code for first, we have no info in either case
        if(firstKeyCode == 0) return false;

        // No code for second, we have no info in either case
        if(secondKeyCode == 0) return false;

        // Otherwise, check carbon key codes
        return(MacCommonBase.translateKeyCode(firstKeyCode) == MacCommonBase.translateKeyCode(secondKeyCode));
    }

    //---------------------------------------------------------------------------------
    // Native interface to carbon stuff
    @SuppressWarnings({"JavaDoc"})
    public interface CarbonEventHandlerInterface
    { int carbonEventHandler(long handlerCallRef, long eventRec, int userData); }

    /**
     * The native library version of this library.
     * @return The integer version.
     */
    static native int getHotKeysVersionNative();

    /**
     * Set whether native debugging for hot key management is visible or not.
     * @param debugEnabled Whether PlatformDebug.HOT_KEYS is visible or not.
     */
    static native void setDebugIONative(boolean debugEnabled);

    static native int carbonCallNextEventHandler(long handlerCallRef, long eventRec);
    static native int carbonGetEventParameter(long eventRef, int paramName, int paramType, int bufferSize, byte[] data);
    /**
     * Fills hotKeyID[0] with the 64-bit ID given at registration, which the manager compares with
     * getUniqueID().
     */
    static native int carbonGetEventParameterHotKeyID(long eventRef, int paramName, long[] hotKeyID);
    /**
     * userData is handed back unchanged as carbonEventHandler's userData argument. handlerRef[0]
     * receives the installed handler's ref.
     */
    static native int carbonInstallEventHandler(CarbonEventHandlerInterface handler, int eventClass, int eventKind, int userData, long[] handlerRef);
    static native int carbonRemoveEventHandler(long handlerRef);

    /**
     * On success, writes the Carbon ref into hotKeyRef[0]. Returns 0 or a Mac error status.
     */
    static native int carbonRegisterEventHotKey(int keyCode, int modifiers, long uniqueId, long[] hotKeyRef);
    static native int carbonUnregisterEventHotKey(long hotKeyRef);
}
