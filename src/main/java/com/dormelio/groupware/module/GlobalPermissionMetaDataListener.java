package com.dormelio.groupware.module;

import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a meta-feature for feature objects that represents global
 * permissions.  It acts as the meta-data listener listener attached to the
 * global feature object.
 * 
 */
@Singleton
public class GlobalPermissionMetaDataListener
	implements MetaDataListener, CRPermissionChangeListener
{
	private Map<BooleanFeature, String> permissionNameMap = new HashMap<BooleanFeature, String>();
	private CRSession session;
	/**
	 * Per-thread marker that keeps the two listener paths from echoing each other. null means no
	 * change is in progress on this thread. false means metaDataChanged is pushing a local feature
	 * change to the session. true means a session permission change is being applied to the
	 * features.
	 */
	private ThreadLocal<Boolean> remoteEventThreadLocal = new ThreadLocal<Boolean>();

	private FeatureBroker broker;

	/**
	 * @param broker the broker to set
	 */
	@Inject
	public void initFeatureBroker(FeatureBroker broker)
	{
		this.broker = broker;
	}

	/**
	 * Sets the session. Can be overridden by subclasses to do additional work.
	 *
	 * @param session the CRSession to set
	 */
	@Inject
	public void initSession(CRSession session)
	{
		this.session = session;
		// If the session exists, add a listener for notifcation of permission changes.
		if (session != null)
			session.addPermissionChangeListener("ChairPermission", this);
	}

	/**
	 * Fail silently if called with a <code>null</code> feature.
	 *
	 * @param permissionName name of the permission
	 * @param booleanFeature the boolean permission feature
	 */
	public void addGlobalPermission(String permissionName, BooleanFeature booleanFeature)
	{
		synchronized (permissionNameMap)
		{
			if (booleanFeature != null)
			{
				if (PermissionFeatureDebug.TRACE_GLOBAL.show())
					LogSupport.message(this, "addGlobalPermission", "add " + permissionName);
				// Add self as a meta data listener to the global feature
				booleanFeature.addMetaDataListener(this);
				// Add self as a permission change listener on the session
				session.addPermissionChangeListener(permissionName, this);
				// Now add the global feature to the map.
				permissionNameMap.put(booleanFeature, permissionName);
			}
		}
	}

	public synchronized void metaDataChanged(MetaDataEvent event)
	{
		if (PermissionFeatureDebug.TRACE_GLOBAL.show())
			LogSupport.message(this, "metaDataChanged", "thread=" + Thread.currentThread().getName());
		BooleanFeature booleanFeature = (BooleanFeature)event.getSource();
		Object oldValue = event.getOldValue();
		Object newValue = event.getNewValue();
		if (!(newValue instanceof Boolean))
			return;
		Boolean isRemoteEvent = remoteEventThreadLocal.get();
		if (PermissionFeatureDebug.TRACE_GLOBAL.show())
			LogSupport.message(this, "metaDataChanged", "isRemoteEvent = " + isRemoteEvent);
		// When the marker is true, the feature was just changed by updateFeatures in response to a
		// session change. Returning here keeps that value from being written back to the session.
		if (isRemoteEvent != null && isRemoteEvent)
			return;

		// Set local event indicator
		remoteEventThreadLocal.set(false);
		Boolean oldVal = (Boolean)oldValue;
		Boolean newVal = (Boolean)newValue;
		if (PermissionFeatureDebug.TRACE_GLOBAL.show())
			LogSupport.message(this, "metaDataChanged", "oldValue:" + oldVal + " newValue:" + newVal + " source = " + booleanFeature);

		// With no participants nothing is pushed, but the marker is still cleared below.
		if (session.getNumberOfParticipants() > 0)
		{
			String permissionName = permissionNameMap.get(booleanFeature);
			CRParticipant me = session.getMe();
			CRParticipant participant;
			CRPermission permission = null;
			Iterator<CRParticipant> itr = session.getParticipantIterator();
			// Nothing is pushed when the local participant is unknown. Only a chair pushes, and
			// never to its own entry.
			while (me != null && itr.hasNext())
			{
				participant = itr.next();
				if (participant != null)
				{
					permission = session.getPermission(permissionName, participant.getID());
					if (me.isChair() && permission != null && !participant.isMe())
					{
						if (newVal.booleanValue() != permission.getDefault())
							permission.setDefault(newVal);
						if (newVal.booleanValue() != permission.getValue())
						{
							if (PermissionFeatureDebug.TRACE_GLOBAL.show())
								LogSupport.message(this, "metaDataChanged", "[" + permissionName + "] newValue:" + newValue + ", permisson: " + permission.getID() + " " + permission.getValue() + " " + permission.getDefault());
							// Other chairs get the new default, but their current value is left
							// unchanged.
							if (!participant.isChair())
							{
								session.setPermissionValue(permissionName, participant.getID(), (Boolean)newValue);
							}
						}
					}
				}
			}
		}
		// Clears the false marker so later events on this thread start from the no-event state.
		remoteEventThreadLocal.remove();
	}

	/**
	 * Iterates through the <code>permissionNameMap</code> and if a permission
	 * update is invoked for one of the permissions switches the associated
	 * feature on or off.
	 *
	 * @param modifedPermission permission to determine enabled status of associated feature
	 */
	private synchronized void updateFeatures(CRPermission modifedPermission)
	{
		if (PermissionFeatureDebug.TRACE_GLOBAL.show())
			LogSupport.message(this, "updateFeatures", "updating " + permissionNameMap.size() + " permissions");
		// With no registered features there is nothing to update.
		if (permissionNameMap.size() == 0)
			return;
		boolean isChair;
		// Counts as not a chair when there is no session or no local participant, which disables
		// and unpublishes every feature.
		isChair = session != null && session.getMe() != null
				? isChair = session.getMe().isChair() : false;
		if (PermissionFeatureDebug.TRACE_GLOBAL.show())
			LogSupport.message(this, "updateFeatures", "isChair = " + isChair + " modifedPermission = " + modifedPermission);
		for (Map.Entry<BooleanFeature, String> entry : permissionNameMap.entrySet())
		{
			BooleanFeature booleanFeature = entry.getKey();
			String permissionName = entry.getValue();
			CRPermission permission = null;
			Boolean hasPermission = null;
			UpdateGlobalPermissionsTask task = null;
			LightweightTimer timer = null;
			boolean isEnabled = false;
			// A ChairPermission change refreshes every feature. Any other permission refreshes
			// only the feature mapped to that name.
			boolean isChairPermission = modifedPermission.getName().equals("ChairPermission");
			if(isChairPermission || modifedPermission.getName().equals(permissionName))
			{
				if(session.getNumberOfParticipants() > 0)
				{
					isEnabled = true;
					CRParticipant participant;
					Iterator<CRParticipant> itr = session.getParticipantIterator();
					permissionLoop: while(itr.hasNext())
					{
						 participant = itr.next();
						 // Participants whose name starts with a space are skipped.
						 if(participant != null && !participant.getName().startsWith(" "))
						 {
						 	try
							{
						 		permission = session.getPermission(permissionName, participant.getID());
							}
							catch(Exception e)
							{
								// A failed read creates at most one retry per feature per call.
								// The loop then goes on to the next participant.
								if(timer == null)
								{
									task = new UpdateGlobalPermissionsTask(modifedPermission);
									timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, task);
									task.setTimer(timer);
								}
								permission = null;
							}
							if(PermissionFeatureDebug.TRACE_GLOBAL.show())
								LogSupport.message(this, "updateFeatures", "[" + permissionName + "] " + participant.getDisplayName() + " " + permission);
							// The default of the first readable permission becomes the feature
							// value.
							if(permission != null)
							{
								hasPermission = permission.getDefault();
								break permissionLoop;
							}
						 }
					}
				}
			}
			else
			{
				continue;
			}
			if(timer != null)
			{
				// The retry runs updateFeatures again with the same permission 3000 later.
				timer.scheduleIn(3000);
			}
			if (PermissionFeatureDebug.TRACE_GLOBAL.show())
				LogSupport.message(this, "updateFeatures", "[" + permissionName + "] isChair = " + isChair + " isEnabled = " + isEnabled + " hasPermission = " + hasPermission + " currValue = " + booleanFeature.getValue());
			// Disable if not an chair or if no participants
			booleanFeature.setEnabled(isChair && isEnabled);
			// Only publish feature if you're an chair
			broker.setFeaturePublished(booleanFeature, isChair);
			// If no permission could be read, the feature keeps its current value and only its
			// enabled and published state change.
			if(hasPermission != null)
				booleanFeature.setValue(hasPermission);
		}
	}

	/**
	 * <p>Task used to retry a feature update when a permission could not be read.</p>
	 */
	private class UpdateGlobalPermissionsTask implements Runnable
	{
		private CRPermission permission;
		private LightweightTimer timer;

		/**
		 * <p>Constructs a task.</p>
		 *
		 */
		public UpdateGlobalPermissionsTask(CRPermission permission)
		{
			this.permission = permission;
		}

		/**
		 * <p>Sets the timer associated with the task.</p>
		 *
		 * @param timer timer to be set
		 */
		public void setTimer(LightweightTimer timer)
		{
			this.timer = timer;
		}

		/**
		 * @see Runnable#run()
		 */
		public void run()
		{
			// The timer is cancelled after the update so the retry happens only once.
			updateFeatures(permission);
			if(timer != null)
				timer.cancel();
		}
	}

	/**
	 * @see CRPermissionChangeListener#onPermissionDefaultChange(com.dormelio.framework.session.listener.event.CRPermissionChangeEvent)
	 */
	public void onPermissionDefaultChange(CRPermissionChangeEvent event)
	{
		// Default changes are not handled.
	}

	/**
	 * @see CRPermissionChangeListener#onPermissionValueChange(CRPermissionChangeEvent)
	 */
	public void onPermissionValueChange(CRPermissionChangeEvent event)
	{
		CRPermission permission = (CRPermission)event.getSource();
		Boolean isRemoteEvent = remoteEventThreadLocal.get();
		if (PermissionFeatureDebug.TRACE_GLOBAL.show())
			LogSupport.message(this, "onPermissionValueChange", "isRemoteEvent = " + isRemoteEvent
					+ " " + permission.getID() + " " + permission.getName() + " " + event.getValueChange());
		// A false marker means this change came from metaDataChanged on this thread.
		if (isRemoteEvent != null && !isRemoteEvent)
		{
			// The change was made locally by metaDataChanged on this thread;
			// ignore it. metaDataChanged clears the marker when it finishes.
			return;
		}

		// Set before updateFeatures so the feature values it writes are not sent back to the
		// session by metaDataChanged.
		remoteEventThreadLocal.set(true);
		try
		{
			updateFeatures(permission);
		}
		finally
		{
			if (isRemoteEvent == null)
				remoteEventThreadLocal.remove();
		}
	}
}
