package com.dormelio.groupware.view.module;

import com.dormelio.groupware.imps.ModeSwitchingEnabledEvent;
import com.dormelio.groupware.imps.ModeSwitchingEnabledListener;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.imps.view.ViewModeEvent;
import com.dormelio.groupware.imps.view.ViewModeListener;
import com.dormelio.groupware.view.ViewProtocol;
import com.dormelio.groupware.view.ViewSwitchPolicyListener;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows access to the current view mode and the ability to request
 * a new view mode. Listeners can also be notified to view mode changes.
 * 
 */
public class ViewAPIImpl implements ViewAPI, ViewSwitchPolicyListener
{
	/**
	 * Requests go to this module; the mode held here changes only through changeMode.
	 */
	private ViewModule viewModule;
	private Logger logger;

	/**
	 * Contains a list of all registered listeners. The access must be
	 * synchronized using the 'lock' object. If the list needs to be
	 * changed, first a copy of the list should be made and then
	 * the modified list should be assigned back to this variable.
	 * In this way, others that have already gotten a reference to
	 * the list will still have the correct list and no
	 * ConcurrentModificationExceptions will be thrown.
	 *
	 * Once you make a copy of the list and then make calls to *all*
	 * listeners in the list, that *must* be done outside of the lock.
	 */
	private List<ViewModeListener> modeListeners = new ArrayList<ViewModeListener>();
	private ListenerRegistry<ModeSwitchingEnabledListener> switchingEnabledRegistry;

	/**
	 * This is used to lock access to the list of modeListeners. Make
	 * sure to read the notes on the modeListeners variable to see the
	 * correct way to use this.
	 */
	private Object lock = new Object();

	/**
	 * Tracks the current view mode
	 */
	private volatile ViewMode mode = ViewMode.WHITEBOARD;

	/**
	 * Tracks the client id of the client that initiated current view mode.
	 */
	private volatile short initiator = 0;

	/**
	 * A mode with no entry has never been reported, so its first enableViewSwitch call always
	 * fires, with a null old value.
	 */
	private Map<ViewMode, Boolean> enabledSwitches = new HashMap<ViewMode, Boolean>();

	/**
	 * Create the object
	 * 
	 * @param viewModule
	 *            Reference to the view module
	 * @param logger
	 *            Reference to the logger object
	 */
	@Inject
	ViewAPIImpl(ViewModule viewModule, Logger logger)
	{
		this.viewModule = viewModule;
		this.logger = logger;
	}

	@Inject
	public void initListenerRegistryProvider(Provider<ListenerRegistry<ModeSwitchingEnabledListener>> provider) {
		this.switchingEnabledRegistry = provider.get();
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#getProvider()
	 */
	@Override
	public String getProvider()
	{
		return ViewModule.MODULE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#getTier()
	 */
	@Override
	public byte getTier()
	{
		return IMPS_TIER_FULL;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#getMode()
	 */
	@Override
	public ViewMode getMode()
	{
		return mode;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#requestMode(com.dormelio.groupware.imps.view.ViewMode)
	 */
	@Override
	public boolean requestMode(ViewMode mode)
	{
		return viewModule.requestMode(mode);
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#getInitiator()
	 */
	@Override
	public short getInitiator()
	{
		return initiator;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#addViewModeListener(com.dormelio.groupware.imps.view.ViewModeListener)
	 */
	@Override
	public void addViewModeListener(ViewModeListener l)
	{
		synchronized (lock)
		{
			// Copy-on-write keeps lists already handed out unchanged. Duplicates are allowed: a
			// listener added twice is notified twice, and each remove drops only the first
			// occurrence.
			List<ViewModeListener> newList = new ArrayList<ViewModeListener>(modeListeners);
			newList.add(l);
			modeListeners = newList;
		}
	}

	/* (non-Javadoc)
	 * @see com.dormelio.groupware.imps.view.ViewAPI#removeViewModeListener(com.dormelio.groupware.imps.view.ViewModeListener)
	 */
	@Override
	public void removeViewModeListener(ViewModeListener l)
	{
		synchronized (lock)
		{
			List<ViewModeListener> newList = new ArrayList<ViewModeListener>(modeListeners);
			newList.remove(l);
			modeListeners = newList;
		}
	}

	@Override
	public void addModeSwitchingEnabledListener(ModeSwitchingEnabledListener l) {
		switchingEnabledRegistry.add(l);
	}

	@Override
	public void removeModeSwitchingEnabledListener(
			ModeSwitchingEnabledListener l) {
		switchingEnabledRegistry.remove(l);
	}

	public void enableViewSwitch(final ViewMode mode, boolean enabled)
	{
		final Boolean newValue = enabled;
		Boolean oldValue = enabledSwitches.get(mode);

		// Boolean.equals(null) is false, so only a repeat of the stored value returns here.
		if (newValue.equals(oldValue))
			return;

		// The value is stored before firing, so a listener that reports the same value again
		// returns early instead of firing again.
		enabledSwitches.put(mode, newValue);

		final ModeSwitchingEnabledEvent event = new ModeSwitchingEnabledEvent(mode, oldValue, newValue);

		// Listeners run on the caller's thread.
		switchingEnabledRegistry.fire(new FiringFunctor<ModeSwitchingEnabledListener>()
		{

			@Override
			public void fire(ModeSwitchingEnabledListener l)
			{
				l.modeSwitchingEnabled(event);
			}
		});
	}

	/**
	 * Called to initiate a change of view mode.
	 * 
	 * @param newMode
	 *            Name of new mode
	 */
	public void changeMode(String newMode)
	{
		try
		{
			// The old mode is captured before mode and initiator are overwritten, so the event can
			// carry both values.
			ViewMode old = mode;
			
			// Null means no mode is set. It resets to whiteboard with initiator 0, the same as the
			// field defaults.
			if (newMode == null)
			{
				mode = ViewMode.WHITEBOARD;
				initiator = 0;
			}
			else
			{
				mode = ViewProtocol.getMode(newMode);
				initiator = ViewProtocol.getAddress(newMode);
			}
			
			// These are local snapshots of the volatile fields, so another call changing them
			// during notification cannot alter this event.
			final ViewMode now = mode;
			final short who = initiator;
			
			// Only a change of mode is announced. A new initiator with the same mode notifies no
			// one.
			if (old != now)
			{
				final ViewModeEvent event = new ViewModeEvent(ViewAPIImpl.this, old, now, who);
				
				// This loop uses the list held at this moment. Add and remove replace the list
				// instead of editing it, so registering during notification does not disturb the
				// loop. It runs outside the lock.
				for (ViewModeListener listener : modeListeners)
				{
					// Each listener is isolated: a failure is logged, the remaining listeners are
					// still called, and no IllegalArgumentException is raised.
					try {
						listener.modeChanged(event);
					}
					catch (Throwable t) {
						logger.exception(this, "changeMode", t, true);
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Any decoding failure surfaces as IllegalArgumentException, and the original cause is
			// not attached.
			throw new IllegalArgumentException("Invalid mode '" + newMode + "'");
		}
	}

}
