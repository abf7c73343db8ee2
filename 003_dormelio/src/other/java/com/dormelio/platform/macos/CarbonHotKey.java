package com.dormelio.platform.macos;

import com.dormelio.platform.HotKey;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.Platform;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.SerializerThread;

import java.awt.event.KeyEvent;

/**
 * A Mac-specific implementation of HotKey using the registration
 * facilities of Carbon. The hot key is registered system-wide with
 * the Carbon event manager.
 */
public final class CarbonHotKey implements HotKey
{
	/** Name of the library to load */
	private static final String JNI_LIB_NAME = "carbonhotkeys";

	/** Monitor object used to lock the "carbon" world */
	private static MacCommonBase.CarbonLock carbonLock =
		MacCommonBase.getCarbonLock();

	/** Signature placed in the high word of each hot key's unique ID */
	private static final String vClassSignatureStr = "vCls";
	/**
	 * The signature is shifted into the high 32 bits of each hot key's ID in the constructor;
	 * convertFileType turns the four-character string into a number.
	 */
	private static final long vClassSignature =
		MacCommonBase.convertFileType(vClassSignatureStr);

	/** A single thread to process event actions */
	private static final SerializerThread actionThread =
		new SerializerThread("HotKey Action Thread");

	// Load the library on class load...
	static
	{
		// If the library cannot be loaded, this throws and class initialization fails, so no
		// instance of this class can exist without the library.
		System.loadLibrary(JNI_LIB_NAME);
	}

	/** Find JAVA codes for F13,14,15 */
	private static final int JK_F13 = findKeyCode("VK_F13");
	/**
	 * findKeyCode returns 0 when KeyEvent has no such field, and checkAlias treats 0 as "no
	 * alias".
	 */
	private static final int JK_F14 = findKeyCode("VK_F14");
	private static final int JK_F15 = findKeyCode("VK_F15");

	/**
	 * Some Java keycodes translate to the same Mac keycode as one of
	 * the F13-F15 keys. Each flag is true if the named key translates
	 * to the same Mac keycode as the key it is checked against; the
	 * key description then uses the aliased key instead.
	 */
	private static final boolean ALIAS_PRINT_SCREEN =
		checkAlias(KeyEvent.VK_PRINTSCREEN,	JK_F13);

	/**
	 * Each flag is computed once, when the class is loaded, from MacCommonBase.translateKeyCode.
	 */
	private static final boolean ALIAS_SCROLL_LOCK =
		checkAlias(KeyEvent.VK_SCROLL_LOCK,	JK_F14);

	private static final boolean ALIAS_PAUSE =
		checkAlias(KeyEvent.VK_PAUSE,	JK_F15);

	/**
	 * Insert is checked against F13 as well, so both Print Screen and Insert may share F13's Mac
	 * keycode.
	 */
	private static final boolean ALIAS_INSERT =
		checkAlias(KeyEvent.VK_INSERT,	JK_F13);

	private Runnable action = null;
	private boolean enabledFlag = false;
	private long hotKeyRef = 0L;
	private int javaKeyCode = 0;
	private int javaKeyMod = 0;
	private int carbonKeyCode = 0;
	private int carbonKeyMod = 0;
	private long id = 0L;

	/**
	 * Indicates whether or not the JNI library and the associated manager
	 * support is in operational order. If this method returns <code>false
	 * </code> this class, as well as the associated host instance will be
	 * non-functional.
	 *
	 * @return Returns <code>true</code> if the library loaded correctly on
	 *         class load; <code>false</code>if not.
	 */
	public static boolean loadedOK()
	{
		// Always true: reaching this code means the static initializer, including loadLibrary,
		// already succeeded.
		return true;
	}

	/**
	 * Constructs a CarbonHotKey with the specified key and modifiers, and
	 * system-wide application scope.
	 * @param keyCode the Java virtual key code to be triggered
	 * @param modifiers the {@link KeyEvent modifier} mask for the keystroke
	 * @param anAction the action to invoke when the hot key is pressed
	 */
	public CarbonHotKey(int keyCode, int modifiers, Runnable anAction)
	{
		if (!loadedOK())
			throw new RuntimeException("CarbonHotKey failed to load correctly, hot keys unavailable.");
		// Calling this initializes the manager class, which installs the Carbon event handler
		// before any hot key is registered.
		if (!CarbonHotKeyManager.loadedOK())
			throw new RuntimeException("CarbonHotKeyManager failed to load correctly, hot keys unavailable.");
		this.javaKeyCode = keyCode;
		this.javaKeyMod = modifiers;
		this.action = anAction;
		// The ID combines the signature in the high word with this object's hashCode; the manager
		// uses it to route Carbon events back to this key.
		id = (vClassSignature << 32) | (hashCode() & 0xFFFFFFFFL);
		// Registration happens during construction; on failure the constructor throws, and
		// hotKeyRef stays 0, so finalize does nothing.
		int err = registerHotKey();
		if (err == 0)
		{
			enabledFlag = true;
			if (PlatformDebug.HOT_KEYS.show())
				Debug.message(this, "<init>", "Registered hot key: ID=" + Long.toHexString(getUniqueID()) + " key=" + (modifiers != 0 ? KeyEvent.getKeyModifiersText(modifiers) + "+" : "") + KeyEvent.getKeyText(keyCode) + " (CarbonKey=" + carbonKeyCode + " CarbonMod=" + carbonKeyMod + ")");
		} else
			throw new RuntimeException("Mac error " + err + " registering hot key: " + Long.toHexString(getUniqueID()) + " (key=" + keyCode + ", mod=" + modifiers + ")");
	}

	/** De-registers the hot key if it was registered */
	protected void finalize()
	{
		// Does nothing unless registration succeeded, because hotKeyRef is still 0 otherwise.
		unregisterHotKey();
	}

	////////////////////////////////////////////////////////////////////////
	//                   Implementation of HotKey Interface               //
	////////////////////////////////////////////////////////////////////////

	public int getKeyCode()
	{
		return javaKeyCode;
	}

	public int getModifiers()
	{
		return javaKeyMod;
	}

	public String getKeyDesc()
	{
		int keycode = javaKeyCode;
		// Aliasing only affects the displayed text; registration always uses javaKeyCode.
		if (keycode == KeyEvent.VK_PRINTSCREEN && ALIAS_PRINT_SCREEN){
			keycode = JK_F13;
		} else if (keycode == KeyEvent.VK_SCROLL_LOCK && ALIAS_SCROLL_LOCK) {
			keycode = JK_F14;
		} else if (keycode == KeyEvent.VK_PAUSE && ALIAS_PAUSE) {
			keycode = JK_F15;
		} else if (keycode == KeyEvent.VK_INSERT && ALIAS_INSERT){
			// Insert is described as Help when it is aliased
			keycode = KeyEvent.VK_HELP;
		}
		return Platform.getKeystrokeText(keycode, javaKeyMod);
	}

	public boolean hasAction()
	{
		return (action != null);
	}

	public void setAction(Runnable anAction)
	{
		this.action = anAction;
	}

	public void runAction()
	{
		execute();
	}

	public boolean isEnabled()
	{
		return this.enabledFlag;
	}

	public void setEnabled(boolean enabled)
	{
		// This only gates execute(); the hot key stays registered with the system while disabled.
		enabledFlag = enabled;
	}

	public boolean isValid()
	{
		return (! isDisposed());
	}

	public void dispose()
	{
		unregisterHotKey();
	}

	public boolean isDisposed()
	{
		// True before a successful registration, after a failed one, and after unregistering.
		return (hotKeyRef == 0L);
	}

	public long getUniqueID()
	{
		return id;
	}

	////////////////////////////////////////////////////////////////////////
	//                             Miscellaneous                          //
	////////////////////////////////////////////////////////////////////////

	/** Provides a readable dump of this hot key */
	public String toString()
	{
		return getClass().getName() + ": " + "key=" + KeyEvent.getKeyText(javaKeyCode) + " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod) + " id=" + Long.toHexString(getUniqueID()) + " enabled=" + enabledFlag + " action=" + (action == null ? "NONE" : action.toString());
	}

	////////////////////////////////////////////////////////////////////////
	//                                Actions                             //
	////////////////////////////////////////////////////////////////////////

	/** Executes the associated action */
	private void execute()
	{
		// The action is handed to the single shared action thread, so actions from all hot keys
		// run one at a time and never on the calling thread.
		if (enabledFlag && action != null)
			actionThread.invokeLater(action);
	}

	////////////////////////////////////////////////////////////////////////
	//                       Carbon API Encapsulation                     //
	////////////////////////////////////////////////////////////////////////

	/** Registers the hot key with the operating system */
	protected int registerHotKey()
	{
		// All Carbon calls run under the shared carbon lock, which also serializes them with the
		// manager's handler setup.
		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = 0;

			public void run()
			{
				try
				{
					long[] tmpRef = new long[1];

					carbonKeyCode = MacCommonBase.translateKeyCode(javaKeyCode);
					carbonKeyMod = MacCommonBase.translateModifier(javaKeyMod);
					// -1 from either translation means no Mac mapping. -2 keeps this case apart
					// from -1, which is used for exceptions.
					if (carbonKeyCode == -1 || carbonKeyMod == -1)
					{
						// undefined keycode mapping
						result = -2;
					} else
					{
						tmpRef[0] = 0L;
						result = carbonRegisterEventHotKey(carbonKeyCode, carbonKeyMod, getUniqueID(), tmpRef);
						if (result == 0)
						{
							// hotKeyRef is set only on success, so isDisposed() stays true after
							// any failure.
							hotKeyRef = tmpRef[0];
						}
					}
				} catch (Throwable t)
				{
					Debug.exception(this, "run", t, true);
					// A non-zero OS status that was already set is kept; -1 is used only when no
					// status was set.
					if (result == 0) result = -1;
				}
			}

			public int intResult()
			{
				return result;
			}
		});
		if (err == 0)
		{
			// The key joins the manager's list only after the OS accepted it, so findHotKey never
			// returns an unregistered key.
			CarbonHotKeyManager.registerHotKey(this);
			if (PlatformDebug.HOT_KEYS.show())
				Debug.message(this, "registerHotKey", "Created hot key: " + toString());
		} else
		{
			// -1 is skipped here because Debug.exception has already reported that failure.
			if (PlatformDebug.HOT_KEYS.show() && err != -1)
			{
				if (err == -2)
					Debug.message(this, "registerHotKey", "Undefined keycode mapping.");
				else
					Debug.message(this, "registerHotKey", "MacOS error in RegisterEventHotKey: " + err);
			}
		}
		return err;
	}

	/** De-registers the hot key with the operating system */
	protected void unregisterHotKey()
	{
		if (hotKeyRef == 0L)
			return;
		// The key leaves the manager's list before the OS call. A press arriving in between is not
		// found and goes to the next handler.
		CarbonHotKeyManager.unregisterHotKey(this);
		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = 0;

			public void run()
			{
				try
				{
					// This is re-checked under the carbon lock and cleared before the call, so two
					// concurrent calls unregister only once. The ref is 0 afterwards even if the
					// OS call fails.
					if (hotKeyRef != 0L)
					{
						long tmp = hotKeyRef;
						hotKeyRef = 0L;
						result = carbonUnregisterEventHotKey(tmp);
					}
				} catch (Throwable t)
				{
					Debug.exception(this, "run", t, true);
					if (result == 0) result = -1;
				}
			}

			public int intResult()
			{
				return result;
			}
		});
		if (err != 0)
		{
			if (PlatformDebug.HOT_KEYS.show())
				Debug.message(this, "unregisterHotKey", "MacOS error in UnregisterEventHotKey: " + err);
		} else
		{
			if (PlatformDebug.HOT_KEYS.show())
				Debug.message(this, "unregisterHotKey", "De-registered hot key: " + toString());
		}
	}

	////////////////////////////////////////////////////////////////////////
	//                                 Alias                              //
	////////////////////////////////////////////////////////////////////////

	private static int findKeyCode(String name)
	{
		try
		{
			// Reads a static field by name, so the receiver is null. A missing field, or any other
			// error, yields 0.
			return KeyEvent.class.getField(name).getInt(null);
		} catch (Throwable t)
		{
			return 0;
		}
	}

	private static boolean checkAlias(int aliasCode, int keyCode)
	{
		if (aliasCode == 0) return false;
		if (keyCode == 0) return false;

		return MacCommonBase.translateKeyCode(aliasCode) == MacCommonBase.translateKeyCode(keyCode);
	}

	////////////////////////////////////////////////////////////////////////
	//                      JNI Routing for Utilities                     //
	////////////////////////////////////////////////////////////////////////

	public interface CarbonEventHandlerInterface
	{
		public int carbonEventHandler(long handlerCallRef, long eventRec, int userData);
	}

	/**
	 * Calls the Carbon routine <code>CallNextEventHandler</code>
	 * @param handlerCallRef the handler_call_ref passed to the event handler
	 * @param eventRec the carbon eventref
	 * @return an OSStatus return code
	 */
	public static native int carbonCallNextEventHandler(long handlerCallRef, long eventRec);

	/**
	 * Calls the Carbon routine <code>GetEventParameter</code>
	 * @param eventRef the carbon event ref
	 * @param paramName the OSType code of the parameter (as an int)
	 * @param desiredType the OSType code of the datatype desired (as an int)
	 * @param bufferSize the size of this buffer
	 * @param data a byte array to hold the data, needs to be large enough to hold this event type
	 * @return an OSStatus return code
	 */
	public static native int carbonGetEventParameter(long eventRef, int paramName, int desiredType, int bufferSize, byte[] data);

	/**
	 * Calls the Carbon routine <code>GetEventParameter</code> for Carbon hot key events.
	 * @param eventRef the carbon event ref
	 * @param paramName the OSType code of the parameter (as an int)
	 * @param hotKeyID a single element array for the hot key ID constant
	 * @return an OSStatus return
	 */
	public static native int carbonGetEventParameterHotKeyID(long eventRef, int paramName, long[] hotKeyID);

	/**
	 * Calls the Carbon routine <code>InstallEventHandler</code>
	 * @param handler wraps the actual call back to Java
	 * @param evClass a class of Carbon events to watch for
	 * @param evKind a kind of Carbon events to watch for
	 * @param userData a value passed back to the handler
	 * @param handlerRef a single element array to put the event handler ref
	 * @return an OSStatus return
	 */
	public static native int carbonInstallEventHandler(CarbonEventHandlerInterface handler, int evClass, int evKind, int userData, long[] handlerRef);

	/**
	 * Calls the Carbon routine <code>RemoveEventHandler</code>
	 * @param handlerRef the event handler ref returned by earlier install call
	 * @return an OSStatus return code
	 */
	public static native int carbonRemoveEventHandler(long handlerRef);

	/**
	 * Calls the Carbon routine <code>RegisterEventHotKey</code>
	 * @param virtualKeyCode the hot key virtual keycode
	 * @param modifierKeys the hot key virtual modifier keys
	 * @param identifier a unique identifier assigned programmatically
	 * @param outRef a single element array to hold the hotkey ref
	 * @return an OSStatus return code
	 */
	public static native int carbonRegisterEventHotKey(int virtualKeyCode, int modifierKeys, long identifier, long[] outRef);

	/**
	 * Calls the Carbon routine <code>UnregisterEventHotKey</code>
	 * @param hotKeyRef the event hotkey ref returned by earlier registration call
	 * @return an OSStatus return code
	 */
	public static native int carbonUnregisterEventHotKey(long hotKeyRef);
}
