package com.dormelio.gui.macosx;

import com.dormelio.gui.GUIDebug;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.HotKey;
import com.dormelio.platform.MacOSXPlatform;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.event.KeyEvent;

/**
 * A <i>hot key</i> is a global key-stroke listener. The user can press the
 * key combination <i>anywhere</i> (in any window of any application), and
 * the listener will catch the event.
 * <p>
 * Each hot key instance represents a global key-stroke for a combination
 * of {@linkplain #getKeyCode() key code} and {@linkplain #getModifiers()
 * modifiers}. Instances can be enabled or disabled using the
 * {@link #setEnabled(boolean)} method.
 * </p>
 */
public final class CarbonHotKey implements HotKey
{
	private static final String JNI_LIB_NAME = "macguisupport";

	private static MacOSXPlatform.CarbonLock carbonLock = MacOSXPlatform.getCarbonLock();

	private static final String vClassSignatureStr = "vCls";
	private static final long vClassSignature = MacOSXPlatform.convertFileType(vClassSignatureStr);

	/**
	 * Thread for running actions on hot key press.
	 */
	private static final SerializerThread actionThread = new SerializerThread(
		"HotKey Action Thread");

	private static boolean loadedOK = false;

	/**
	 * Returns <CODE>TRUE</CODE>if the HotKey library was loaded OK.
	 *
	 * @return <CODE>TRUE</CODE> if the library was loaded OK
	 */
	public static boolean isLoadedOK()
	{
		return loadedOK;
	}

	/**
	 * The action run when the hot key is pressed.
	 */
	private Runnable action = null;
	private boolean enabledFlag = false;
	private long hotKeyRef = 0;
	private int javaKeyCode = 0; // java.awt.event.KeyEvent
	private int javaKeyMod = 0; // java.awt.event.KeyEvent
	private int carbonKeyCode = 0;
	private int carbonKeyMod = 0;
	private long id = 0; // hot key ID and unique ID for this hot key.

	/**
	 * loadedOK becomes true only after the library loads and answers the version query. An
	 * exception here fails class initialization.
	 */
	static
	{
		loadedOK = false;

		System.loadLibrary(JNI_LIB_NAME);

		int vers = getHotKeysVersionNative();

		loadedOK = true;

		// The version is packed as major in bits 16-31, minor in 8-15 and patch in 0-7; for
		// example, 0x00010203 logs as 1.2.3.
		LogSupport.message("Loaded native library " + JNI_LIB_NAME
			+ ", version " + ((vers >> 16) & 0xFFFF) + "."
			+ ((vers >> 8) & 0xFF) + "."
			+ (vers & 0xFF));
	}

	/**
	 * Creates a new hot key object and registers it for global key
	 * listening. The new hot key is enabled.
	 * <p>
	 * An action can be specified or changed after the hot key has been
	 * created.
	 * </p>
	 *
	 * @param keyCode the {@linkplain KeyEvent#getKeyCode() key code}
	 * @param modifiers the {@linkplain KeyEvent#getModifiers() modifiers}
	 * @param anAction the {@linkplain Runnable action} to perform
	 * @throws RuntimeException if the native support failed to load or
	 *         the hot key could not be registered
	 * @see #setEnabled(boolean)
	 * @see #setAction(Runnable)
	 */
	public CarbonHotKey(int keyCode, int modifiers, Runnable anAction)
	{
		if (!loadedOK)
		{
			throw new RuntimeException(
				"CarbonHotKey failed to load correctly, hot keys unavailable.");
		}

		if (!CarbonHotKeyManager.loadedOK())
		{
			throw new RuntimeException(
				"CarbonHotKeyManager failed to load correctly, hot keys unavailable.");
		}

		javaKeyCode = keyCode;
		javaKeyMod = modifiers;

		action = anAction;

		// create an ID
		id = (vClassSignature << 32) | (hashCode() & 0xFFFFFFFFL);

		// Registration also fills carbonKeyCode and carbonKeyMod, which the debug message below
		// reports.
		int err = registerHotKey();

		if (err != 0)
		{
			throw new RuntimeException("Mac error " + err
				+ " registering hot key: " + Long.toHexString(getUniqueID())
				+ " (key=" + keyCode + ","
				+ " mod=" + modifiers + ")");
		}

		// A hot key is enabled only after registration succeeds; otherwise the constructor throws.
		enabledFlag = true;

		if (GUIDebug.HOT_KEYS.show())
		{
			LogSupport.message(this, "<init>",
				"Registered hot key:" + " ID=" + Long.toHexString(getUniqueID())
				+ " key="
				+ ((modifiers != 0) ?
				(KeyEvent.getKeyModifiersText(modifiers) + "+") :
				"")
				+ KeyEvent.getKeyText(keyCode)
				+ " (CarbonKey=" + carbonKeyCode
				+ " CarbonMod=" + carbonKeyMod + ")");
		}
	}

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
		return GuiUtils.getKeystrokeText(javaKeyCode, javaKeyMod);
	}

	public boolean hasAction()
	{
		return (action != null);
	}

	public void setAction(Runnable anAction)
	{
		action = anAction;
	}

	public void runAction()
	{
		execute();
	}

	public boolean isEnabled()
	{
		return enabledFlag;
	}

	public void setEnabled(boolean enabled)
	{
		// This only gates execute. The key stays registered with the system while disabled.
		enabledFlag = enabled;
	}

	public boolean isValid()
	{
		return !isDisposed();
	}

	public void dispose()
	{
		unregisterHotKey();
	}

	public boolean isDisposed()
	{
		// hotKeyRef is nonzero only between a successful registration and unregistration.
		return (hotKeyRef == 0);
	}

	/**
	 * The unique ID of the hot key. Used to match Carbon callbacks to a hot
	 * key.
	 *
	 * @return the unique ID
	 */
	public long getUniqueID()
	{
		return id;
	}

	public String toString()
	{
		return new StringBuilder().append(getClass().getName()).append(": ")
			.append("key=").append(KeyEvent.getKeyText(javaKeyCode))
			.append(" mod=").append(KeyEvent.getKeyModifiersText(javaKeyMod))
			.append(" id=").append(Long.toHexString(getUniqueID()))
			.append(" enabled=").append(enabledFlag)
			.append(" action=").append(action == null ? "NONE" : action.toString())
			.toString();
	}

	// implementation methods

	/**
	 * Perform the hot key's action on the action thread, if the hot key is
	 * enabled and has an action.
	 */
	private void execute()
	{
		if (enabledFlag && (action != null))
		{
			// The action is queued on the one actionThread shared by all hot keys, not run on the
			// calling thread.
			actionThread.invokeLater(action);
		}
	}

	/**
	 * Register the hot key.
	 * Typically not needed, as just creating the hot key will register it.
	 *
	 * @return 0 on success, an error code otherwise
	 */
	protected int registerHotKey()
	{
		carbonKeyCode = MacGuiSupport.translateKeyCode(javaKeyCode);
		carbonKeyMod = MacGuiSupport.translateModifier(javaKeyMod);

		// -1 from either translation means there is no Carbon mapping. -2 is returned so this case
		// differs from the -1 used below for exceptions.
		if ((carbonKeyCode == -1) || (carbonKeyMod == -1))
		{
			LogSupport.message(this, "registerHotKey", "No carbon key mapping:"
				+ " key=" + KeyEvent.getKeyText(javaKeyCode)
				+ "=" + Integer.toHexString(javaKeyCode)
				+ " mod=" + KeyEvent.getKeyModifiersText(javaKeyMod)
				+ "=" + Integer.toHexString(javaKeyMod));

			return -2;
		}

		// Register the hot key.
		int err = carbonLock.runCarbonInt(new MacOSXPlatform.RunnableResult()
		{
			int result = 0;

			public void run()
			{
				try
				{
					long[] tmpRef = new long[1];

					tmpRef[0] = 0;

					result =
						carbonRegisterEventHotKey(carbonKeyCode, carbonKeyMod,
							getUniqueID(), tmpRef);

					if (result != 0)
					{
						return;
					}

					hotKeyRef = tmpRef[0];
				}
				catch (Throwable t)
				{
					LogSupport.exception(this, "run", t, true);

					// A nonzero native error is kept. Only an exception that arrives with no error
					// code becomes -1.
					if (result == 0)
					{
						result = -1;
					}
				}
			}

			public int intResult()
			{
				return result;
			}
		});

		if (err == 0)
		{
			// register it with the CarbonHotKeyManager
			CarbonHotKeyManager.registerHotKey(this);

			if (GUIDebug.HOT_KEYS.show())
			{
				LogSupport.message(this, "registerHotKey",
					"Created hot key: " + toString());
			}
		}
		else
		{
			if (GUIDebug.HOT_KEYS.show())
			{
				// -1 means the exception was already logged above, so it is not reported again.
				if (err != -1)
				{
					if (err == -9878) /* eventHotKeyExistsErr */
					{
						LogSupport.message(this, "registerHotKey",
							"Hot key already in use by this process.");
					}
					else
					{
						LogSupport.message(this, "registerHotKey",
							"MacOS error in RegisterEventHotKey: " + err);
					}
				}
			}
		}

		return err;
	}

	/**
	 * Unregister the hot key. Typically never used, as disposing of the key
	 * will unregister it.
	 */
	protected void unregisterHotKey()
	{
		// This returns early when there is no reference, so dispose can be called more than once.
		if (hotKeyRef == 0)
		{
			return; // no-op--either already disposed or never registered
		}

		// remove ourself from the manager
		CarbonHotKeyManager.unregisterHotKey(this);

		int err = carbonLock.runCarbonInt(new MacOSXPlatform.RunnableResult()
		{
			int result = 0;

			public void run()
			{
				try
				{
					// hotKeyRef is checked again under the lock and cleared before the call. Once
					// this runs, isDisposed is true even if Carbon reports an error, and a later
					// dispose does not retry.
					if (hotKeyRef != 0)
					{
						// clear the reference before unregistering it
						long tmp = hotKeyRef;

						hotKeyRef = 0;

						result = carbonUnregisterEventHotKey(tmp);
					}
				}
				catch (Throwable t)
				{
					LogSupport.exception(this, "run", t, true);

					if (result == 0)
					{
						result = -1;
					}
				}
			}

			public int intResult()
			{
				return result;
			}
		});

		if (err != 0)
		{
			if (GUIDebug.HOT_KEYS.show())
			{
				LogSupport.message(this, "unregisterHotKey",
					"MacOS error in UnregisterEventHotKey: " + err);
			}
		}
		else
		{
			if (GUIDebug.HOT_KEYS.show())
			{
				LogSupport.message(this, "unregisterHotKey",
					"De-registered hot key: " + toString());
			}
		}
	}

	/**
	 * Attempt to retrieve the value of the named integer field of the
	 * KeyEvent class. Return 0 on failure.
	 */
	private static int findKeyCode(String name)
	{
		// Looks up a key constant by name. A missing or unreadable field gives 0, which checkAlias
		// treats as no key.
		try
		{
			return KeyEvent.class.getField(name).getInt(null);
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	/**
	 * A key is an alias of another key if the native key codes of the two are
	 * identical.
	 */
	private static boolean checkAlias(int a, int b)
	{
		// 0 never aliases anything, so keys that were not found are never matched.
		if (a == 0)
		{
			return false;
		}

		if (b == 0)
		{
			return false;
		}

		return (MacGuiSupport.translateKeyCode(a)
			== MacGuiSupport.translateKeyCode(b));
	}

	static native int getHotKeysVersionNative();

	static native void setDebugIONative(boolean enable);

	// Interface to Carbon methods:

	static native int carbonCallNextEventHandler(long nextHandler, long event);

	static native int carbonGetEventParameter(long event, int name, int type,
		int size, byte[] buffer);

	static native int carbonGetEventParameterHotKeyID(long event, int name,
		long[] hotKeyId);

	static native int carbonInstallEventHandler(
		CarbonEventHandlerInterface handler, int eventClass, int eventKind,
		int target, long[] handlerRef);

	static native int carbonRemoveEventHandler(long handlerRef);

	static native int carbonRegisterEventHotKey(int keyCode, int modifiers,
		long id, long[] hotKeyRef);

	static native int carbonUnregisterEventHotKey(long hotKeyRef);

	/**
	 * Callback for Carbon event handlers installed through carbonInstallEventHandler.
	 */
	public interface CarbonEventHandlerInterface
	{
		int carbonEventHandler(long nextHandler, long event, int userData);
	}
}
