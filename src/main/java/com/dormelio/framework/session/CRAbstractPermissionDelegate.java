package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Delegate class that will associate a room permissions with a common client permissions. This class will manage
 * getting and setting the default and instance values for the permission. An abstract permission delegate is available
 * for associating Boolean client permissions with a CRPermission. This base class must be sub classed for each
 * permission. Permissions are global by default; a subclass may override the global permission method. Globally
 * supported permissions will not have a context menu associated with them when accessed through the
 * CRPermissionListPanel or CRPermissionToolbar.
 * 
 */
public abstract class CRAbstractPermissionDelegate implements
	CRPermissionDelegate, PropertyChangeListener {
    private ClientProvider clientProvider;
    /**
     * The registry of listeners that will be notified if the value of the property associated with the permission
     * changes.
     */
    private ListenerRegistry<CRPermissionChangeListener> listenerRegistry;

    private CRSession session;

    /**
     * Get the permission name used to look up the CRPermission in the session.
     * 
     * @return the permission name
     */
    protected abstract String getPermissionName();

    /**
     * Late injection of the listener support. This is set by Guice
     * 
     * @param listenerRegistry the listener registry used to register and remove listeners.
     */
    @Inject
    protected void initListenerRegistry(ListenerRegistry<CRPermissionChangeListener> listenerRegistry) {
	this.listenerRegistry = listenerRegistry;
    }

    /**
     * Gets the client provider associated with this permission delegate.
     * 
     * @return the client provider
     */
    public ClientProvider getClientProvider() {
	return clientProvider;
    }

    /**
     * Sets the client provider associated with this permission delegate.
     * 
     * @param clientProvider the client provider to set
     */
    public void setClientProvider(ClientProvider clientProvider) {
	this.clientProvider = clientProvider;
    }

    /**
     * Gets the session.
     * 
     * @return the session
     */
    public CRSession getSession() {
	return session;
    }

    /**
     * Sets the session.
     * 
     * @param session the session to set
     */
    public void setSession(CRSession session) {
	this.session = session;
    }

    /**
     * Get the jinx client.
     * 
     * @return the client or null if no client provider has been set.
     */
    private Client getClient() {
	return clientProvider != null ? clientProvider.get() : null;
    }

    /**
     * Get the local participant.
     * 
     * @return the local participant or null if the participant has not been set or the session hasn't been set.
     */
    private CRParticipant getMe() {
	return session != null ? session.getMe() : null;
    }

    /**
     * Add a listener to the list of property listeners. These listeners will be notified when a value changes for a
     * specific property associated with the implementing class.
     * 
     * @param listener the listener to add
     */
    public void addListener(CRPermissionChangeListener listener) {
	listenerRegistry.add(listener);
    }

    /**
     * Remove a listener from the list of listeners associated with this class. A listener will be removed only if it was
     * added previously.
     * 
     * @param listener the listener to remove
     */
    public void removeListener(CRPermissionChangeListener listener) {
	listenerRegistry.remove(listener);
    }

    /**
     * Property change for an individual participant. If this property is a client permission delegate and the value
     * changes for the local client. The listeners will be notified of the property change and will be given a
     * CRPermission value that can be checked.
     * 
     * @param evt The property change event
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
	propertyChange(evt, getPropertyName());
    }

    private void propertyChange(PropertyChangeEvent evt, String propName) {
	String propertyName = evt.getPropertyName();
	Object source = evt.getSource();
	// With no client this flag stays false, so the event can only be treated as a per-participant
	// change.
	boolean isDefaultPermissionChanged = getClient() != null ? getClient().getClientList()
		.isDefaultPropertyValue(source) : false;

	if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
	    LogSupport.message(this, "propertyChange", "propName = " + propName
		    + " isDefaultPermissionChanged = " + isDefaultPermissionChanged);
	}

	// Events for any other property are ignored, so one delegate can listen to a client's whole
	// property stream.
	if (propertyName.equals(propName)) {
	    // Both values are cast to Boolean, so a non-Boolean value under this property name throws
	    // ClassCastException here.
	    Boolean oldValue = (Boolean) evt.getOldValue();
	    Boolean newValue = (Boolean) evt.getNewValue();

	    if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		LogSupport.message(this, "propertyChange", "source = " + source + "\noldValue = " + oldValue
			+ "\nnewValue = " + newValue);
	    }

	    // A property that is cleared to null never fires a permission event.
	    if (newValue == null) {
		// Ignore the null value
		return;
	    }

	    // look up the permission
	    CRPermission permission = null;
	    // A ClientInfo source maps to that participant's permission by address; a default change
	    // looks the permission up under id 0. Any other source leaves the permission null, and
	    // nothing fires.
	    if (source instanceof ClientInfo) {
		permission = session.getPermission(getPermissionName(), ((ClientInfo) source).getAddress());
	    } else if (isDefaultPermissionChanged) {
		permission = session.getPermission(getPermissionName(), (short) 0);
	    }

	    if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		LogSupport.message(this, "propertyChange", "permission = " + permission);
	    }

	    // A null old value counts as the opposite of the new one. For example, null to false fires
	    // TRUE_TO_FALSE and null to true fires FALSE_TO_TRUE. At most one of these two blocks
	    // fires, because newValue decides which.
	    if (((oldValue == null) || oldValue.booleanValue()) && !newValue.booleanValue() && (permission != null)) {
		// Changed from true to false
		firePermissionChanged(permission, Boolean.TRUE.booleanValue(), Boolean.FALSE.booleanValue(),
			isDefaultPermissionChanged);
	    }

	    if (((oldValue == null) || !oldValue.booleanValue()) && newValue.booleanValue() && (permission != null)) {
		// Changed from false to true
		firePermissionChanged(permission, Boolean.FALSE.booleanValue(), Boolean.TRUE.booleanValue(),
			isDefaultPermissionChanged);
	    }
	}
    }

    /**
     * Fire permission changed event
     * 
     * @param permission the new permission
     * @param oldValue the old value
     * @param value the new value
     * @param isDefaultPermissionChanged indicates if the default permission has changed
     */
    private void firePermissionChanged(CRPermission permission, boolean oldValue, boolean value,
	    boolean isDefaultPermissionChanged) {
	CRPermissionChangeEvent event = null;

	// Equal old and new values return without firing, so no listener sees a no-op change.
	if (!oldValue && value) {
	    event = new CRPermissionChangeEvent(permission, CRPermissionChangeEventType.FALSE_TO_TRUE);
	} else if (oldValue && !value) {
	    event = new CRPermissionChangeEvent(permission, CRPermissionChangeEventType.TRUE_TO_FALSE);
	} else {
	    return;
	}

	firePermissionChanged(event, isDefaultPermissionChanged);
    }

    /**
     * This fire method will fire the appropriate listener based on the arguments supplied fro the property change.
     * 
     * @param event The property change event to fire
     * @param isDefaultPermissionChanged flag that indicates if the default property changed
     */
    private void firePermissionChanged(final CRPermissionChangeEvent event, final boolean isDefaultPermissionChanged) {
	FiringFunctor<CRPermissionChangeListener> ff = null;
	ff = new FiringFunctor<CRPermissionChangeListener>() {

	    public void fire(CRPermissionChangeListener listener) {
		if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		    LogSupport.message(this, "firePermissionChanged", "listener = " + listener);
		}

		// Each listener gets exactly one callback per event, chosen by whether the default or a
		// participant value changed.
		if (isDefaultPermissionChanged) {
		    listener.onPermissionDefaultChange(event);
		} else {
		    listener.onPermissionValueChange(event);
		}

	    }

	};
	listenerRegistry.fire(ff);
    }

    /**
     * Indicates whether this permission has a global value. If this is true, then there should not be a context menu
     * attached to this permission delegate, it is simply indicating for all participants the same global value.
     * 
     * @return true if the permission is global; true by default
     */
    public boolean globalPermissionSupported() {
	// Subclasses override this to return false when the permission is per-participant.
	return Boolean.TRUE;
    }

    /** {@inheritDoc} */
    public boolean getValue(short id) {
	// This returns false when the client is not connected or the id is unknown. A participant with
	// no stored value falls back to getDefault().
	boolean currValue = false;

	if (isInitialized()) {
	    ClientInfo who = getClient().getClientList().get(id);

	    if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		LogSupport.message(this, "getValue", "who = " + who);
	    }

	    if (who != null) {
		Boolean value = (Boolean) who.getProperty(getPropertyName());

		currValue = (value != null) ? value.booleanValue() : getDefault();
	    }
	}

	if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
	    LogSupport.message(this, "getValue", "return[" + getPropertyName() + "] = " + currValue);
	}

	return currValue;
    }

    /** {@inheritDoc} */
    public void setValue(CRPermission permission, boolean newValue) {
	if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
	    LogSupport.message(this, "setValue", permission + "=" + newValue);
	}

	// Nothing is written unless the local user may set permissions; a null permission is ignored.
	if ((permission != null) && canMeSet()) {
	    ClientInfo who = getClient().getClientList().get(permission.getID());

	    if (who != null) {
		Boolean oldValue = (Boolean) who.getProperty(getPropertyName());

		if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		    LogSupport.message(this, "setValue", oldValue + "->" + newValue);
		}

		// A property is written only when it is absent or differs, so setting the same value again
		// causes no write and no change event.
		if ((oldValue == null) || (oldValue.booleanValue() != newValue)) {
		    who.setProperty(getPropertyName(), newValue);
		}
	    }
	}
    }

    /** {@inheritDoc} */
    public void setValue(List<CRPermission> permissions, boolean newValue) {
	if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
	    LogSupport.message(this, "setValue", "permissions.size = " + ((permissions != null) ? permissions.size() : 0)
		    + " " + newValue);
	}

	// The rights check runs once for the list and again inside each setValue call; null entries
	// are skipped there.
	if (canMeSet() && (permissions != null)) {
	    for (CRPermission p : permissions) {
		setValue(p, newValue);
	    }
	}
    }

    /** {@inheritDoc} */
    public boolean getDefault() {
	// False is the fallback default when the client is not connected or no default is stored.
	boolean currValue = Boolean.FALSE;

	if (isInitialized()) {
	    Boolean value = currValue;
	    // If reading the default throws, value keeps false rather than null, so nothing is stored
	    // and false is returned.
	    try {
		value = (Boolean) getClient().getClientList().getClientPropertyDefault(getPropertyName());
	    } catch (Exception e) {

	    }

	    // The first read of a missing default stores false when the local user may set it, so
	    // later reads find a stored default.
	    if ((value == null) && canMeSet()) {
		getClient().getClientList().setClientPropertyDefault(getPropertyName(), currValue);
		if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		    LogSupport.message(this, "getDefault", "set[" + getPropertyName() + "] = " + currValue);
		}
	    }

	    currValue = (value != null) ? value.booleanValue() : currValue;
	}

	if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
	    LogSupport.message(this, "getDefault", "return[" + getPropertyName() + "] = " + currValue);
	}

	return currValue;
    }

    /** {@inheritDoc} */
    public void setDefault(CRPermission permission, boolean newValue) {
	if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
	    LogSupport.message(this, "setDefault", permission + "=" + newValue);
	}

	if ((permission != null) && canMeSet()) {
	    // The current default is compared first so an unchanged default is not written again.
	    Boolean oldValue = (Boolean) getClient().getClientList().getClientPropertyDefault(getPropertyName());

	    if (CRSessionDebug.PERMISSION_DELEGATE.show()) {
		LogSupport.message(this, "setDefault", oldValue + "->" + newValue);
	    }

	    if ((oldValue == null) || (oldValue.booleanValue() != newValue)) {
		getClient().getClientList().setClientPropertyDefault(getPropertyName(), newValue);
	    }
	}
    }

    /** {@inheritDoc} */
    public boolean canSet(short id) {
	// The id is ignored; only the local user's rights matter.
	return canMeSet();
    }

    /** {@inheritDoc} */
    public boolean canSetDefault(short id) {
	return canMeSet();
    }

    /**
     * This method checks to see if the local user can set this permission. The client must be connected. If the local
     * participant is known, only the chair can set the permission; otherwise it can be set.
     * 
     * @return true if the permission can be set
     */
    private boolean canMeSet() {
	// When the client is not connected, this returns false. When the session or local participant
	// is not known yet, this returns true. Otherwise only the chair may set.
	CRParticipant me = getMe();
	boolean canSet = isInitialized();
	if (me != null) {
	    canSet = canSet && me.isChair();
	} else {
	    canSet = isInitialized();
	}
	return canSet;
    }

    /**
     * Check to see if the delegate has been initialized. It has been initialized when the client is available and
     * connected.
     * 
     * @return true if the delegate has been initialized.
     */
    protected boolean isInitialized() {
	// Being connected is required, not just having a client, because all reads and writes go
	// through the client list.
	return (getClient() != null) && getClient().isConnected();
    }
}
