package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Abstract Permission delegate
 */
public abstract class CRAbstractPermissionDelegate implements
        CRPermissionDelegate, PropertyChangeListener
{
	/**
	 * Set by injection; addListener, removeListener and event firing need it before first use.
	 */
	private ListenerRegistry<CRPermissionChangeListener> listenerRegistry;

	private ClientProvider clientProvider;
	private CRSession session;

	/**
	 * Names the session permission to look up; the client property that is watched comes from
	 * getPropertyName.
	 */
	protected abstract String getPermissionName();

	@Inject
	protected void initListenerRegistry(ListenerRegistry<CRPermissionChangeListener> listenerRegistry)
	{
		this.listenerRegistry = listenerRegistry;
	}

	public ClientProvider getClientProvider()
	{
		return clientProvider;
	}

	public void setClientProvider(ClientProvider clientProvider)
	{
		this.clientProvider = clientProvider;
	}

	public CRSession getSession()
	{
		return session;
	}

	public void setSession(CRSession session)
	{
		this.session = session;
	}

	private Client getClient()
	{
		return clientProvider != null ? clientProvider.get() : null;
	}

	private CRParticipant getMe()
	{
		return session != null ? session.getMe() : null;
	}

	public void addListener(CRPermissionChangeListener listener)
	{
		listenerRegistry.add(listener);
	}

	public void removeListener(CRPermissionChangeListener listener)
	{
		listenerRegistry.remove(listener);
	}

	/**
	 * Extracts source (a ClientInfo or the default property list),
	 * old value, and new value, and fires off the events
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only events for getPropertyName() are acted on; changes to any other property are
		// ignored.
		propertyChange(evt, getPropertyName());
	}

	private void propertyChange(PropertyChangeEvent evt, String propName)
	{
		String propertyName = evt.getPropertyName();
		Object source = evt.getSource();

		// True when the event comes from the client list's default property set rather than from
		// one client. False while there is no client.
		boolean isDefaultPermissionChanged = getClient() != null ? getClient()
				.getClientList().isDefaultPropertyValue(source)
				: false;

		if (CRSessionDebug.PERMISSION_DELEGATE.show())
		{
			LogSupport.message(this, "propertyChange", "propName = " + propName
					+ " isDefaultPermissionChanged = "
					+ isDefaultPermissionChanged);
		}

		if (propertyName.equals(propName))
		{

			Boolean oldValue = (Boolean) evt.getOldValue();
			Boolean newValue = (Boolean) evt.getNewValue();

			if (CRSessionDebug.PERMISSION_DELEGATE.show())
			{
				LogSupport.message(this, "propertyChange", "source = " + source
						+ "\noldValue = " + oldValue + "\nnewValue = "
						+ newValue);
			}

			// A cleared property (null new value) fires nothing.
			if (newValue == null)
			{
				return;
			}

			CRPermission permission = null;
			if (source instanceof ClientInfo)
			{
				// Needs the session to be set.
				permission = session.getPermission(getPermissionName(),
						((ClientInfo) source).getAddress());
			}
			else if (isDefaultPermissionChanged)
			{
				// The default permission is looked up under id 0.
				permission = session.getPermission(getPermissionName(),
						(short) 0);
			}

			if (CRSessionDebug.PERMISSION_DELEGATE.show())
			{
				LogSupport.message(this, "propertyChange", "permission = "
						+ permission);
			}

			// A null old value counts as the opposite of the new one, so a first assignment fires.
			// For example, null to false fires TRUE_TO_FALSE and null to true fires FALSE_TO_TRUE.
			// An unchanged value, or a source that is neither a ClientInfo nor the default set,
			// fires nothing.
			if ((oldValue == null || oldValue) && !newValue && permission != null)
			{
				firePermissionChanged(permission,
						Boolean.TRUE.booleanValue(),
						Boolean.FALSE.booleanValue(), isDefaultPermissionChanged);
			}

			if ((oldValue == null || !oldValue) && newValue && permission != null)
			{
				firePermissionChanged(permission,
						Boolean.FALSE.booleanValue(),
						Boolean.TRUE.booleanValue(), isDefaultPermissionChanged);
			}
		}
	}

	private void firePermissionChanged(CRPermission permission,
			boolean oldValue, boolean value, boolean isDefaultPermissionChanged)
	{
		CRPermissionChangeEvent event = null;
		// Equal old and new values produce no event.
		if (!oldValue && value)
		{
			event = new CRPermissionChangeEvent(permission,
					CRPermissionChangeEventType.FALSE_TO_TRUE);
		}
		else if (oldValue && !value)
		{
			event = new CRPermissionChangeEvent(permission,
					CRPermissionChangeEventType.TRUE_TO_FALSE);
		}
		else
			return;

		firePermissionChanged(event, isDefaultPermissionChanged);
	}

	private void firePermissionChanged(final CRPermissionChangeEvent event, final boolean isDefaultPermissionChanged)
	{
		FiringFunctor<CRPermissionChangeListener> ff = null;
		ff = new FiringFunctor<CRPermissionChangeListener>()
		{
			public void fire(CRPermissionChangeListener listener)
			{
				if (CRSessionDebug.PERMISSION_DELEGATE.show())
				{
					LogSupport.message(this,
							"firePermissionChanged", "listener = " + listener);
				}
				// Default changes and per-client changes go to different listener methods.
				if (isDefaultPermissionChanged)
				{
					listener.onPermissionDefaultChange(event);
				}
				else
				{
					listener.onPermissionValueChange(event);
				}
			}
		};
		listenerRegistry.fire(ff);
	}

	/**
	 * Return the value of the controlled property as set by the user specified
	 * by 'id'.
	 */
	@SuppressWarnings("deprecation")
	public boolean getValue(short id)
	{
		boolean currValue = false;
		// Returns false while not connected or when no client has this id.
		if (isInitialized())
		{
			ClientInfo who = getClient().getClientList().get(id);
			if (CRSessionDebug.PERMISSION_DELEGATE.show())
			{
				LogSupport.message(this, "getValue", "who = " + who);
			}
			if (who != null)
			{
				Boolean value = (Boolean) who.getProperty(getPropertyName());
				// if the property is not explicitly set, fall back to the default
				currValue = value != null ? value.booleanValue()
						: getDefault();
			}
		}
		if (CRSessionDebug.PERMISSION_DELEGATE.show())
		{
			LogSupport.message(this, "getValue", "return[" + getPropertyName()
					+ "] = " + currValue);
		}
		return currValue;
	}

	@SuppressWarnings("deprecation")
	/**
	 * Set the value of the controlled property for the given 'id'. Simply forward to
	 * clientInfo.setProperty(controlledProperty, newValue).
	 */
	public void setValue(CRPermission permission, boolean newValue)
	{
		if (CRSessionDebug.PERMISSION_DELEGATE.show())
		{
			LogSupport.message(this, "setValue", permission + "=" + newValue);
		}
		if (permission != null)
		{
			// Each permission is checked again, so a single call is also guarded.
			if (canMeSet())
			{
				ClientInfo who = getClient().getClientList()
						.get(permission.getID());
				if (who != null)
				{
					Boolean oldValue = (Boolean) who
							.getProperty(getPropertyName());

					if (CRSessionDebug.PERMISSION_DELEGATE.show())
					{
						LogSupport.message(this, "setValue", oldValue + "->"
								+ newValue);
					}

					// A missing value counts as a change, so the first set always writes.
					if (oldValue == null || oldValue.booleanValue() != newValue)
					{
						who.setProperty(getPropertyName(), newValue);
					}
				}
			}
		}
	}

	/**
	 * Set the value of the controlled property for the given 'id'. Here we
	 * leverage our setValue implementation on a per Permission basis.
	 */
	public void setValue(List<CRPermission> permissions, boolean newValue)
	{
		if (CRSessionDebug.PERMISSION_DELEGATE.show())
		{
			LogSupport.message(this, "setValue",
					"permissions.size = "
							+ (permissions != null ? permissions.size() : 0)
							+ " " + newValue);
		}
		if (canMeSet() && permissions != null)
		{
			for (CRPermission p : permissions)
			{
				setValue(p, newValue);
			}
		}
	}

	@SuppressWarnings("deprecation")
	/**
	 * Return the default for the controlled property.
	 */
	public boolean getDefault()
	{
		// False is both the fallback result and the value seeded as the default.
		boolean currValue = Boolean.FALSE;

		if (isInitialized())
		{
			Boolean value = currValue;
			// A failed read leaves value as false, so nothing is written and false is returned.
			try
			{
				value = (Boolean) getClient().getClientList()
						.getClientPropertyDefault(getPropertyName());
			}
			catch (Exception ex)
			{
			}

			// if default is not already set and we can set it
			// then we do.
			if (value == null && canMeSet())
			{
				getClient().getClientList().setClientPropertyDefault(
						getPropertyName(), new PropertyValue(currValue));
				if (CRSessionDebug.PERMISSION_DELEGATE.show())
				{
					LogSupport.message(this, "getDefault", "set["
							+ getPropertyName() + "] = " + currValue);
				}
			}

			// If a default was seeded, the seeded false is returned.
			currValue = value != null ? value.booleanValue() : currValue;
		}

		if (CRSessionDebug.PERMISSION_DELEGATE.show())
		{
			LogSupport.message(this, "getDefault", "return["
					+ getPropertyName() + "] = " + currValue);
		}
		return currValue;
	}

	@SuppressWarnings("deprecation")
	/**
	 * Set the default for a controlled property.
	 */
	public void setDefault(CRPermission permission, boolean newValue)
	{
		if (CRSessionDebug.PERMISSION_DELEGATE.show())
		{
			LogSupport.message(this, "setDefault", permission + "=" + newValue);
		}
		if (permission != null && canMeSet())
		{
			Boolean oldValue = (Boolean) getClient().getClientList()
					.getClientPropertyDefault(getPropertyName());

			if (CRSessionDebug.PERMISSION_DELEGATE.show())
			{
				LogSupport.message(this, "setDefault", oldValue + "->"
						+ newValue);
			}

			if (oldValue == null || oldValue.booleanValue() != newValue)
			{
				getClient().getClientList().setClientPropertyDefault(
						getPropertyName(), new PropertyValue(newValue));
			}
		}
	}

	/**
	 * Can the current user set the value of this property for the given id. This
	 * will typically depend on the authorization state of the current user.
	 */
	public boolean canSet(short id)
	{
		// The id is not used; the same rule applies to every participant.
		return canMeSet();
	}

	/**
	 * Can the current user set the default of this property for the given id.
	 * This will typically depend on the authorization state of the current user.
	 */
	public boolean canSetDefault(short id)
	{
		return canMeSet();
	}

	/**
	 * True if connected and the current user is a chair, or connected with no current user.
	 */
	private boolean canMeSet()
	{
		// Needs a connected client. Then the local participant decides: a chair gets true and a
		// non-chair gets false. With no local participant the result is true.
		CRParticipant me = getMe();
        boolean canSet = isInitialized();
		if (me != null)
		{
            canSet = canSet && me.isChair();

		}
        else
        {
            canSet = isInitialized();
        }
		return canSet;

	}

	/**
	 * True if this delegate is initialized.
	 */
	protected boolean isInitialized()
	{
		// Requires a client that is currently connected.
		return getClient() != null && getClient().isConnected();
	}

	public boolean globalPermissionSupported() {
        return Boolean.TRUE;
    }
}
