package com.dormelio.platform.macos;

import com.dormelio.platform.MacCommonBase;
import com.dormelio.platform.PlatformDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Singleton class that manages all of the Carbon HotKey routing for the application
 * using this package.
 *
 * <p>The single instance is constructed during static initialization; if that
 * fails, the failure is swallowed and {@link #loadedOK} returns <code>false</code>.</p>
 *
 * <p>If the manager is constructed, this class keeps a list of all of the
 * registered hot keys. A <code>finalize</code>
 * method is also provided to disengage the carbon event handler when
 * this class is no longer in use.</p>
 */
public final class CarbonHotKeyManager
	implements CarbonHotKey.CarbonEventHandlerInterface
{
	////////////////////////////////////////////////////////////////////////
	//                         Constants                                  //
	////////////////////////////////////////////////////////////////////////

	/**
	 * Diagnostic flag available to switch on debugging for this class.
	 */
	public static final String DEBUG_FLAG = "HotKey";

	/**
	 * Carbon status codes. The handler returns eventNotHandledErr when it fails, and noErr (0)
	 * when it consumed the event.
	 */
	private static final int	eventNotHandledErr = -9874;
	private static final int	noErr = 0;

	/**
	 * Carbon four-character codes, converted to numbers by MacCommonBase.convertFileType.
	 */
	private static final int kEventClassKeyboard = MacCommonBase.convertFileType("keyb");
	private static final int kEventHotKeyPressed = 5;
	private static final int kEventParamDirectObject = MacCommonBase.convertFileType("----");
	private static final int kTypeEventHotKeyID = MacCommonBase.convertFileType("hkid");


	////////////////////////////////////////////////////////////////////////
	//                         Static Methods                             //
	////////////////////////////////////////////////////////////////////////

	/** Monitor object used to lock the "carbon" world */
	private static MacCommonBase.CarbonLock carbonLock = MacCommonBase.getCarbonLock();
	private static long	handlerRef = 0L;
	private static ArrayList keyList = new ArrayList();
	private static CarbonHotKeyManager instance = null;

	/**
	 * Any failure here, including the handler install error, is swallowed. instance stays null and
	 * loadedOK() reports false.
	 */
	static
	{
		try
		{
			instance = new CarbonHotKeyManager();
		} catch (Throwable t)
		{
			if (PlatformDebug.HOT_KEYS.show())
				Debug.exception(CarbonHotKeyManager.class, "<static>", t, true);
			instance = null;
		}
	}

	/**
	 * Indicates whether or not the associated manager support is in
	 * operational order. If this method returns <code>false</code>
	 * hot keys will be non-functional.
	 *
	 * @return Returns <code>true</code> if the manager was constructed on
	 *         class load; <code>false</code>if not.
	 */
	public static boolean loadedOK()
	{
		return instance != null;
	}

	/**
	 * Places a hot key into the registered hot key list
	 * @param key the hot key to be added, returns false if argument is <code>null</code>
	 *            or if key is already in list
	 */
	public static boolean registerHotKey(CarbonHotKey key)
	{
		boolean result = false;
		if (key == null)
			return result;
		// The Debug lockEnter/lockLeave calls bracket the synchronized block in a finally, so they
		// stay paired even if the body throws.
		Debug.lockEnter(null, "registerHotKey", "hotKeyList", keyList);
		try
		{
			synchronized(keyList) {
				// Duplicates are rejected, so this returns false for a key already in the list.
				if (!keyList.contains(key))
					result = keyList.add(key);
			}
		} finally
		{
			Debug.lockLeave(null, "registerHotKey", "hotKeyList", keyList);
		}
		return result;
	}

	/**
	 * Removes a hot key from the registered hot key list
	 * @param key the hot key to be removed, <code>null</code> argument is ignored
	 */
	public static void unregisterHotKey(CarbonHotKey key)
	{
		if (key == null)
			return;
		Debug.lockEnter(null, "unregisterHotKey", "hotKeyList", keyList);
		try
		{
			synchronized(keyList) {
				int which = keyList.indexOf(key);
				if (which >= 0)
					keyList.remove(which);
			}
		} finally
		{
			Debug.lockLeave(null, "unregisterHotKey", "hotKeyList", keyList);
		}
	}

	/**
	 * Disposes of all of the currently registered hot keys
	 */
	public static void removeHotKeys()
	{
		Debug.lockEnter(null, "removeHotKeys", "hotKeyList", keyList);
		try
		{
			synchronized(keyList) {
				for (Iterator it = keyList.iterator(); it.hasNext(); )
				{
					Object candidate = it.next();

					try
					{
						((CarbonHotKey)candidate).dispose();
					} catch (Throwable t) {}
				}
				keyList.clear();
			}
		} finally
		{
			Debug.lockLeave(null, "removeHotKeys", "hotKeyList", keyList);
		}

	}

	/**
	 * Finds the hot key in the registered list whose unique identifier matches
	 * the requested ID
	 * @param uid the unique ID of the hot key (from its {@link CarbonHotKey#getUniqueID}
	 *                  method)
	 * @return the hot key whose IDs match, or <code>null</code> if no hot key was
	 *         found
	 */
	public static CarbonHotKey findHotKey(long uid)
	{
		CarbonHotKey result = null;

		Debug.lockEnter(null, "findHotKey", "hotKeyList", keyList);
		try
		{
			synchronized(keyList) {
				// Linear scan in which the first matching ID wins. Elements that throw are skipped
				// rather than ending the search.
				for (Iterator it = keyList.iterator(); it.hasNext(); )
				{
					Object candidate = it.next();

					try
					{
						if (((CarbonHotKey)candidate).getUniqueID() == uid)
						{
							result = (CarbonHotKey)candidate;
							break;
						}
					} catch (Throwable t) {}
				}
			}
		} finally
		{
			Debug.lockLeave(null, "findHotKey", "hotKeyList", keyList);
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////
	//                   Manager Class Definition                         //
	////////////////////////////////////////////////////////////////////////

	private MTPriorityQueue queue = null;

	/**
	 * Constructs the singleton CarbonHotKeyManager and activates it. Throws a runtime
	 * exception if the Carbon event handler cannot be installed.
	 */
	private CarbonHotKeyManager()
	{
		// The Carbon handler is installed before the queue exists. A failure throws, which the
		// static initializer turns into loadedOK() == false.
		int err = createHandler();

		if (err != 0)
			throw new RuntimeException("Mac OS error installing hot key Carbon event handler: " + err);
		queue = new MTPriorityQueue("Carbon Hot Key Queue", new QueuedProcessorAdapter()
												  {
														public void process(Object o, Object context)
														{
															doProcess(o);
														}
													});
		// "Start" is not a CarbonHotKey, so doProcess ignores it.
		queue.process("Start");
	}

	/** Cleans up the carbon event handler on garbage collection */
	protected void finalize()
	{
		dispose();
	}

	/** Cleans up the carbon event handler stuff, and takes down all hot keys in the registry */
	public void dispose()
	{
		// Hot keys are unregistered before the event handler is removed.
		removeHotKeys();
		disposeHandler();
	}

	////////////////////////////////////////////////////////////////////////
	//              Implementation of CarbonEventHandlerInterface         //
	////////////////////////////////////////////////////////////////////////

	/**
	 * Handles a Carbon hot key event; events for unknown hot keys are passed
	 * on to the next handler.
	 */
	public int carbonEventHandler(long handlerCallRef, long eventRec, int userData)
	{
		// Any Throwable is turned into eventNotHandledErr, so no exception goes back into the
		// native caller.
		try
		{
			long[]	hotKeyID = new long[1];
			int err = CarbonHotKey.carbonGetEventParameterHotKeyID(eventRec, kEventParamDirectObject, hotKeyID);
			// Returns noErr only for IDs found in the registry. Unknown or unreadable events are
			// passed on to the next handler.
			if (err == noErr && processHotKeyEvent(hotKeyID[0]))
				return 0;
			return CarbonHotKey.carbonCallNextEventHandler(handlerCallRef, eventRec);
		} catch (Throwable t)
		{
			return eventNotHandledErr;
		}
	}

	/**
	 * Queues the hot key for later processing.
	 * @param uid the unique ID of the hot key that just triggered
	 * @return <code>true</code> if the event was found in our registry
	 */
	private boolean processHotKeyEvent(long uid)
	{
		CarbonHotKey target = findHotKey(uid);
		if (target == null)
			return false;
		// The Carbon callback only queues the key and returns. The action runs later, first on the
		// queue's thread and then on the hot key action thread.
		queue.process(target);
		return true;
	}

	/** Process a queued event....this is where the action gets taken. */
	private void doProcess(Object obj)
	{
		if (!(obj instanceof CarbonHotKey))
			return;
		CarbonHotKey target = (CarbonHotKey)obj;
		if (PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "doProcess", "Triggered hot key: " + Long.toHexString(target.getUniqueID()));
		// runAction checks the enabled flag at this point, not when the event arrived.
		target.runAction();
	}

	////////////////////////////////////////////////////////////////////////
	//                       Carbon API Encapsulation                     //
	////////////////////////////////////////////////////////////////////////

	/** Creates the carbon event handler */
	private int createHandler()
	{
		final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;

		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = 0;

			public void run()
			{
				try
				{
					long[] tmpRef = new long[1];

					tmpRef[0] = 0L;
					// Listens for keyboard-class, hot-key-pressed events. The userData is the
					// manager's hashCode, which carbonEventHandler does not use.
					result = CarbonHotKey.carbonInstallEventHandler(eventHandler, kEventClassKeyboard, kEventHotKeyPressed, eventHandler.hashCode(), tmpRef);
					if (result == 0)
					{
						handlerRef = tmpRef[0];
					}
				} catch (Throwable t)
				{
					Debug.exception(this, "run (for CarbonHotKeyManager.createHandler)", t, true);
					if (result == 0) result = -1;
				}
			}

			public int intResult()
			{
				return result;
			}
		});
		if (err != noErr && PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "createHandler", "MacOS error in InstallEventHandler: " + err);
		else if (PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "createHandler", "Installed HotKey Carbon Event handler: " + handlerRef);
		return err;
	}

	/** Removes the carbon event handler */
	private void disposeHandler()
	{
		final CarbonHotKey.CarbonEventHandlerInterface eventHandler = this;

		// Nothing to remove if the handler was never installed or was already removed.
		if (handlerRef == 0L)
			return;
		int err = carbonLock.runCarbonInt(new MacCommonBase.RunnableResult()
		{
			int result = 0;

			public void run()
			{
				try
				{
					// This is re-checked under the lock and cleared before the call, so concurrent
					// dispose calls remove the handler only once.
					if (handlerRef != 0L)
					{
						long tmp = handlerRef;
						handlerRef = 0L;
						result = CarbonHotKey.carbonRemoveEventHandler(tmp);
					}
				} catch (Throwable t)
				{
					Debug.exception(this, "run (for CarbonHotKeyManager.disposeHandler)", t, true);
					if (result == 0) result = -1;
				}
			}

			public int intResult()
			{
				return result;
			}
		});
		if (err != noErr && PlatformDebug.HOT_KEYS.show())
			Debug.message(this, "disposeHandler", "MacOS error in RemoveEventHandler: " + err);
	}


}
