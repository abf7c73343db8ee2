package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An abstract base class for property store implementations.
 */
public abstract class AbstractPropertyStore implements PropertyAccessAPI {
	/**
	 * Scope codes accepted by the three-argument constructor; any other value makes it throw
	 * IllegalArgumentException.
	 */
	public static final byte CLIENT_SCOPE = 0;
	public static final byte GLOBAL_SCOPE = 1;
	public static final byte GROUP_SCOPE = 2;

	private Connection connection;
	private short address;
	private byte scope;
	protected String dbWhich;

	// Copy-on-write maps; modified copies are swapped in while holding
	// propertyLock.
	private HashMap byName = new HashMap();
	private HashMap byID = new HashMap();
	/**
	 * Next id handed out by declareSharedProperty, starting at 1; ids are consumed in declaration
	 * order.
	 */
	private short propertyID = 1;
	/**
	 * While true, declare, define and set calls return without storing anything or firing events.
	 */
	private volatile boolean resetting = false;

	// Guards the copy-on-write replacement of the property maps.
	private Object propertyLock = new Object();

	/**
	 * Create a PropertyStore that is not bound to any scope. The only thing
	 * needed at this point is the connection for propogating property updates.
	 * 
	 * @param connection
	 *           The connection to use for sending and receiving property
	 *           information.
	 */
	public AbstractPropertyStore(Connection connection) {
		this.connection = connection;
		// A store made without a scope always gets this fixed address and GLOBAL_SCOPE.
		this.address = (short) (Short.MIN_VALUE + 1);
		this.scope = GLOBAL_SCOPE;

		// dbWhich is only appended to log method names; it is empty for the global scope.
		this.dbWhich = "";
	}

	/**
	 * Create a new PropertyStore instance.
	 * 
	 * @param connection
	 *           The connection to use for sending and receiving property
	 *           information.
	 * @param scope
	 *           The scope associated with this PropertyStore.
	 * @param address
	 *           The address this PropertyStore is associated with (the address
	 *           of one of its members.)
	 * @exception IllegalArgumentException
	 *               if scope is invalid
	 */
	public AbstractPropertyStore(Connection connection, byte scope, short address) {
		this.connection = connection;
		this.address = address;
		this.scope = scope;

		// Builds the log suffix, e.g. CLIENT_SCOPE with address 5 gives "client[5]" and
		// GROUP_SCOPE with 7 gives "group[7]".
		switch (scope) {
		case CLIENT_SCOPE :
			dbWhich = "client[" + address + "]";
			break;
		case GLOBAL_SCOPE :
			dbWhich = "";
			break;
		case GROUP_SCOPE :
			dbWhich = "group[" + address + "]";
			break;
		default :
			throw new IllegalArgumentException("Invalid property store scope - " + scope);
		}
	}

	/**
	 * Get the scope associated with this PropertyStore.
	 */
	public byte getScope() {
		return scope;
	}

	/*** Protected ***/

	/**
	 * Does this property store instance reside on the server?
	 * 
	 * @return true if running on Jinx server.
	 */
	protected boolean isOnServer() {
		// The server is the side whose connection address is 0.
		return connection.getAddress() == 0;
	}

	/**
	 * Does the property store contain a property?
	 * 
	 * @param prop
	 *           The name of the property.
	 * 
	 * @return true if the property store contains a definition for this property.
	 */
	protected boolean contains(String prop) {
		// Reads the current map without the lock; maps are only replaced whole, so a reader sees
		// either the old or the new definitions.
		return byName.containsKey(prop);
	}

	/**
	 * Is the value of a property shared with connections in this DataStream?
	 * 
	 * @param prop
	 *           The name of the property.
	 * 
	 * @return true if the property value is shared.
	 */
	protected boolean isShared(String prop) {
		Property prop_ = (Property) byName.get(prop);
		if (prop_ == null) {
			return false;
		}
		return prop_.isShared();
	}

	/**
	 * Get the property store owner.
	 */
	protected short getPropertyStoreOwner() {
		return address;
	}

	/**
	 * This may only be called from a server property store. Declares a shared
	 * property. This call will not only define the property in the local
	 * property store (returned by getProperty), but will also define the property
	 * and its initial value for all clients in this property store's address
	 * space. If a client or clients have already connected prior to the call to
	 * declareSharedProperty, those connections will immediately be sent a
	 * definition of the property.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param value
	 *           The property value. This becomes the initial value of the shared
	 *           property.
	 */
	protected short declareSharedProperty(String prop, Serializable value) {
		// Both checks run before the resetting test, so a duplicate name throws even while
		// resetting.
		if (!isOnServer()) {
			throw new IllegalStateException("declareSharedProperty may only be called from the server.");
		}
		if (contains(prop)) {
			throw new IllegalArgumentException("Property " + prop + " is already defined.");
		}

		// Don't create new properties after this point
		if (resetting) {
			return -1;
		}

		// A reset in progress returns -1 above without consuming an id.
		short id = propertyID++;

		if (DebugFlags.PROPERTIES.show()) {
			LogSupport.message(this, "declareSharedProperty" + dbWhich, "Declared " + prop + "(" + id + ")=" + value);
		}

		// Defining locally first means getProperty sees the value and listeners fire before the
		// definition is sent.
		defineSharedProperty(prop, id, value);

		ProtocolBuffer buf = ProtocolBuffer.getInstance();
		ObjectOutputStream s = null;
		try {
			// If the stream cannot be opened, the property stays defined locally but is never
			// sent, and -1 is returned.
			s = new ObjectOutputStream(buf.addPayload());
		} catch (IOException ix) {
			LogSupport.exception(this, "declareSharedProperty" + dbWhich, ix, true);
			return -1;
		}

		connection.encodePropertyDef(s, prop, id, scope, value);
		connection.sendPropertyDef(s, buf, (short) -2);

		return id;
	}

	/**
	 * Define a shared property.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param id
	 *           The id of the property.
	 * @param value
	 *           The property value. This becomes the initial value of the shared
	 *           property.
	 */
	protected void defineSharedProperty(String prop, short id, Serializable value) {
		// Nothing is stored and no event fires while resetting.
		if (resetting) {
			return;
		}

		Property p = new Property(prop, value, id);

		Debug.lockEnter(this, "defineSharedProperty", "propertyLock", propertyLock);
		synchronized (propertyLock) {
			// Both maps are cloned so readers holding the old maps keep a complete, unchanged
			// view.
			HashMap byNameCopy = (HashMap) byName.clone();
			HashMap byIDCopy = (HashMap) byID.clone();

			// Replace both of the Maps while the lock is held so a lookup by id
			// and a lookup by name see the same definitions.
			byNameCopy.put(prop, p);
			byIDCopy.put(ShortList.get(id), p);
			byName = byNameCopy;
			byID = byIDCopy;

		}
		Debug.lockLeave(this, "defineSharedProperty", "propertyLock", propertyLock);

		if (DebugFlags.PROPERTIES.show()) {
			LogSupport.message(this, "defineSharedProperty" + dbWhich, "Defining property " + prop + "(" + id + ")=" + value);
		}

		// Fired outside the lock; a null old value marks a new definition.
		firePropertyChange(prop, null, value);
	}

	/**
	 * Delete a property from the property store. This only deletes the definition
	 * and current value of the property from this property store.
	 * <p>
	 * It is not currently possible to delete shared properties. For those you
	 * must use resetProperties to flush all properties out before redefinition.
	 * 
	 * @param prop
	 *           The name of the property.
	 */
	public void deleteProperty(String prop) {
		Object value = null;

		// Unknown names are ignored; shared names throw below.
		if (!contains(prop)) {
			return;
		}

		if (isShared(prop)) {
			throw new IllegalStateException("Shared properties cannot currently be deleted.");
		}

		Debug.lockEnter(this, "deleteProperty", "propertyLock", propertyLock);
		synchronized (propertyLock) {
			HashMap byNameCopy = (HashMap) byName.clone();
			Property p = (Property) byNameCopy.remove(prop);

			// Only remove from the byName map since deletion is not allowed for
			// shared properties.
			if (p != null) {
				byName = byNameCopy;
				value = p.getValue();
			}
		}
		Debug.lockLeave(this, "deleteProperty", "propertyLock", propertyLock);

		// Fire the property change outside of the critical region.
		if (value != null) {
			try {
				firePropertyChange(prop, value, null);
			} catch (Exception ex) {
				LogSupport.exception(this, "deleteProperty", ex, true);
			}
		}
	}

	/**
	 * Set an access controller on a property.
	 * 
	 * @param prop
	 *           The name of the property. The Property must exist already.
	 * @param ctl
	 *           The access controller.
	 */
	protected void setAccessController(String prop, PropertyAccessController ctl) {
		// An unknown name is ignored silently.
		Property prop_ = (Property) byName.get(prop);

		if (prop_ != null) {
			prop_.setAccessController(ctl);
		}
	}

	/*** Public ***/

	/**
	 * Return an object from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * 
	 * @return The object or null if there is no property defined.
	 */
	public Object getProperty(String prop) {
		// Returns null both for an undefined name and for a property whose value is null.
		Property p = (Property) byName.get(prop);
		if (p == null) {
			return null;
		}
		return p.getValue();
	}

	/**
	 * Return a boolean from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public boolean getProperty(String prop, boolean dft) {
		// The stored value must be a Boolean; a value of another type stored under this name
		// throws ClassCastException. The other typed getters follow the same rule.
		Boolean value = (Boolean) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value.booleanValue();
		}
	}

	/**
	 * Return a byte from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public byte getProperty(String prop, byte dft) {
		Byte value = (Byte) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value.byteValue();
		}
	}

	/**
	 * Return a char from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public char getProperty(String prop, char dft) {
		Character value = (Character) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value.charValue();
		}
	}

	/**
	 * Return a short from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public short getProperty(String prop, short dft) {
		Short value = (Short) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value.shortValue();
		}
	}

	/**
	 * Return an int from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public int getProperty(String prop, int dft) {
		Integer value = (Integer) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value.intValue();
		}
	}

	/**
	 * Return a long from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public long getProperty(String prop, long dft) {
		Long value = (Long) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value.longValue();
		}
	}

	/**
	 * Return a String from the PropertyStore.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param dft
	 *           A default value to return if the properties is not defined in the
	 *           store.
	 * 
	 * @return The property value or the default value.
	 */
	public String getProperty(String prop, String dft) {
		String value = (String) getProperty(prop);
		if (value == null) {
			return dft;
		} else {
			return value;
		}
	}

	/**
	 * Attempt to set a shared property. On the server an accepted change is
	 * added to the change set.
	 * 
	 * @param changeSet
	 *           A batch of property updates that should be sent to the connection.
	 * @param id
	 *           The id of the property to set.
	 * @param from
	 *           The address of the originator of the event.
	 * @param value
	 *           The new value of the property.
	 */
	protected void onSetProperty(PropertyChangeSet changeSet, short id, short from, Object value) {
		// Don't create new properties after this point
		if (resetting) {
			return;
		}

		// Boxed through ShortList.get, the same way defineSharedProperty builds its keys.
		Short key = ShortList.get(id);
		Property p = (Property) byID.get(key);
		Serializable s = (Serializable) value;

		if (p != null) {
			if (DebugFlags.PROPERTIES.show()) {
				LogSupport.message(this, "onSetProperty" + dbWhich, "Received " + p.getName() + "(" + id + ")=" + value);
			}
			// Only the server adds an accepted change to the change set; a client applies it
			// locally only.
			boolean modified = p.set(this, from, value);

			if (modified && isOnServer()) {
				changeSet.encodeProperty(scope, address, id, s);
			}
		} else if (DebugFlags.PROPERTIES.show()) {
			// An unknown id is only logged; the value is dropped.
			LogSupport.message(this, "onSetProperty" + dbWhich, "Shared property " + id + " not found.");
		}
	}

	/**
	 * Set a property using the connection's change set, which is committed
	 * afterwards.
	 * <p>
	 * <b>Note:</b> For more predictable results you should always call
	 * {@link #setProperty(PropertyChangeSet, String, Object)} instead.
	 * 
	 * @param prop
	 *           The name of the property.
	 * @param value
	 *           The property value.
	 */
	public void setProperty(String prop, Object value) {
		PropertyChangeSet changeSet = connection.getPropertyChangeSet();
		setProperty(changeSet, prop, value);
		// The change set is committed right after this one update.
		changeSet.commit();
	}

	/**
	 * Set a property. An undefined property is defined locally. A change to a
	 * shared property is encoded into the change set; on the server it is also
	 * applied locally. If the value of a shared property is not changed, the
	 * ChangeSet will not be modified.
	 * 
	 * @param changeSet
	 *           A batch of property updates that should be sent to the connection.
	 * @param prop
	 *           The name of the property.
	 * @param value
	 *           The property value.
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, Object value) {
		// Don't create new properties after this point
		if (resetting) {
			return;
		}

		// Read without the lock first, then checked again under it, so two callers cannot both
		// install a definition for the same name.
		Property p = (Property) byName.get(prop);
		if (p == null) {
			Debug.lockEnter(this, "setProperty", "propertyLock", propertyLock);
			synchronized (propertyLock) {
				p = (Property) byName.get(prop);
				if (p == null) {
					HashMap copy = (HashMap) byName.clone();
					// A name seen for the first time is defined locally as a non-shared property;
					// nothing goes into the change set.
					p = new Property(prop, value);
					copy.put(prop, p);
					byName = copy;
				}
			}
			Debug.lockLeave(this, "setProperty", "propertyLock", propertyLock);

			firePropertyChange(prop, null, value);
			return;
		}

		if (p.isShared()) {
			// Don't post the same value for a shared property.
			if (value.equals(p.getValue()))
				return;
			
			Serializable ser = (Serializable) value;
			// The server applies the value at once with originator 0; a client only encodes it,
			// and its local value is not changed by this call.
			if (isOnServer()) {
				p.set(this, (short) 0, ser);
				changeSet.encodeProperty(scope, address, p.getID(), ser);
			} else {
				changeSet.encodeProperty(scope, address, p.getID(), ser);
			}
		} else {
			// Non-shared values are set locally with this connection's address as the originator.
			p.set(this, connection.getAddress(), value);
		}
	}

	/**
	 * Wraps setProperty for boolean types
	 * 
	 * @param prop
	 * @param value
	 */
	public void setProperty(String prop, boolean value) {
		// Reuses the two Boolean constants instead of allocating.
		setProperty(prop, value ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Wraps setProperty for boolean types
	 * 
	 * @param changeSet
	 * @param prop
	 * @param value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, boolean value) {
		setProperty(changeSet, prop, value ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Wraps setProperty for byte types
	 * 
	 * @param prop
	 * @param value
	 */
	public void setProperty(String prop, byte value) {
		setProperty(prop, Bytes.get(value));
	}

	/**
	 * Wraps setProperty for byte types
	 * 
	 * @param changeSet
	 * @param prop
	 * @param value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, byte value) {
		setProperty(changeSet, prop, Bytes.get(value));
	}

	/**
	 * Wraps setProperty for int types
	 * 
	 * @param prop
	 * @param value
	 */
	public void setProperty(String prop, int value) {
		setProperty(prop, new Integer(value));
	}

	/**
	 * Wraps setProperty for int types
	 * 
	 * @param changeSet
	 * @param prop
	 * @param value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, int value) {
		setProperty(changeSet, prop, new Integer(value));
	}

	/**
	 * Wraps setProperty for long types
	 * 
	 * @param prop
	 * @param value
	 */
	public void setProperty(String prop, long value) {
		setProperty(prop, new Long(value));
	}

	/**
	 * Wraps setProperty for long types
	 * 
	 * @param changeSet
	 * @param prop
	 * @param value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, long value) {
		setProperty(changeSet, prop, new Long(value));
	}

	/**
	 * Wraps setProperty for short types
	 * 
	 * @param prop
	 * @param value
	 */
	public void setProperty(String prop, short value) {
		setProperty(prop, ShortList.get(value));
	}

	/**
	 * Wraps setProperty for short types
	 * 
	 * @param changeSet
	 * @param prop
	 * @param value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, short value) {
		setProperty(changeSet, prop, ShortList.get(value));
	}

	/**
	 * Wraps setProperty for char types
	 * 
	 * @param prop
	 * @param value
	 */
	public void setProperty(String prop, char value) {
		setProperty(prop, new Character(value));
	}

	/**
	 * Wraps setProperty for char types
	 * 
	 * @param changeSet
	 * @param prop
	 * @param value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop, char value) {
		setProperty(changeSet, prop, new Character(value));
	}

	/**
	 * Get the connection associated with this property store.
	 */
	protected Connection getConnection() {
		return connection;
	}

	/**
	 * Write the definitions of all shared properties to an output stream.
	 * Nonshared properties are not encoded.
	 * 
	 * @param str
	 *           The output stream.
	 * 
	 * @return The number of property definitions encoded.
	 */
	protected int encodePropertyDefs(ObjectOutputStream str) {
		// Iterates a map that is only ever replaced whole, so no lock is taken.
		Iterator i = byName.values().iterator();
		int count = 0;
		while (i.hasNext()) {
			Property p = (Property) i.next();
			if (p.isShared()) {
				connection.encodePropertyDef(str, p.getName(), p.getID(), scope, (Serializable) p.getValue());
				count++;
			}
		}
		return count;
	}
	

	/**
	 * Write the values of all shared properties to an output stream.
	 * 
	 * @param str
	 *           The output stream.
	 * 
	 * @return The number of properties encoded.
	 */
	protected int encodeProperties(ObjectOutputStream str) {
		Iterator i = byName.values().iterator();
		int count = 0;
		while (i.hasNext()) {
			Property p = (Property) i.next();
			if (p.isShared()) {
				connection.encodeProperty(str, scope, address, p.getID(), (Serializable) p.getValue());
				count++;
			}
		}
		return count;
	}

	/**
	 * Write all shared properties to an output stream that differ from a matching
	 * default value. If a shared property does not have a matching default value
	 * it will be encoded.
	 * 
	 * @param str
	 *           The output stream.
	 * @param dft
	 *           The default property store to compare against
	 * 
	 * @return The number of properties encoded.
	 */
	protected int encodeProperties(ObjectOutputStream str, DefaultPropertyStore dft) {
		int count = 0;
		Iterator i = byName.values().iterator();
		while (i.hasNext()) {
			Property p = (Property) i.next();
			if (p.isShared()) {
				// A shared property with no matching default compares against null and is always
				// encoded.
				if (!p.getValue().equals(dft.getProperty(p.getName()))) {
					connection.encodeProperty(str, scope, address, p.getID(), (Serializable) p.getValue());
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Copy the properties from this property store into another store.
	 * <p>
	 * The only properties that are copied are the shared definitions.
	 * 
	 * @param to
	 *           The destination.
	 */
	protected void copy(AbstractPropertyStore to) {
		// Fresh maps replace the destination's maps whole, so any non-shared properties in the
		// destination are discarded.
		HashMap idCopy = new HashMap();
		HashMap nameCopy = new HashMap();

		Debug.lockEnter(this, "copy", "propertyLock", propertyLock);
		synchronized (propertyLock) {
			Iterator i = byName.values().iterator();
			while (i.hasNext()) {
				Property p = (Property) i.next();
				if (p.isShared()) {
					// Each store gets its own Property objects, so later changes in one store do
					// not alter the other.
					Property clone = (Property) p.clone();
					Short id = ShortList.get(p.getID());
					nameCopy.put(p.getName(), clone);
					idCopy.put(id, clone);
				}
			}
		}
		Debug.lockLeave(this, "copy", "propertyLock", propertyLock);

		// The source lock is no longer held here, so a property that was just
		// cloned could change in the source store before the copies are installed.
		Debug.lockEnter(this, "copy", "propertyLock", to.propertyLock);
		synchronized (to.propertyLock) {
			to.byName = nameCopy;
			to.byID = idCopy;
		}
		Debug.lockLeave(this, "copy", "propertyLock", to.propertyLock);
	
		// Notify any interested listeners
		Iterator i = byName.keySet().iterator();
		while (i.hasNext()) {
			String k = (String)i.next();
			Property p = (Property)nameCopy.get(k);
			if (p != null) {
				to.firePropertyChange(k, null, p.getValue());
			}
		}
	}

	/**
	 * Reset all properties - remove them one at a time, notifying listeners of
	 * each removal.
	 */
	protected void resetProperties() {
		// Removes one property per pass so each event fires outside propertyLock.
		for (;;) {
			Property p = null;

			// Grab a property to remove
			Debug.lockEnter(this, "resetProperties", "propertyLock", propertyLock);
			try {
				synchronized (propertyLock) {
					if (byName.isEmpty()) {
						// Leaving the loop from inside the synchronized block still runs the
						// finally clause below, so lockLeave is always logged.
						break;
					}
					HashMap byNameCopy = (HashMap) byName.clone();
					Iterator i = byNameCopy.entrySet().iterator();
					p = (Property) ((Map.Entry) i.next()).getValue();
					i.remove();
					byName = byNameCopy;
					if (p.getID() != -1) {
						HashMap byIDCopy = (HashMap) byID.clone();
						byIDCopy.remove(ShortList.get(p.getID()));
						byID = byIDCopy;
					}
				}
			} finally {
				Debug.lockLeave(this, "resetProperties", "propertyLock", propertyLock);
			}

			// Listener failures are ignored so the loop keeps going.
			try {
				// Fire an event so any existing listeners are notified of the
				// removal.
				firePropertyChange(p.getName(), p.getValue(), null);
			} catch (Exception ex) {
			} finally {
				byName.remove(p.getName());
				if (p.getID() != -1) {
					byID.remove(ShortList.get(p.getID()));
				}
			}

		}
	}

	/**
	 * Add a &lt;property&gt; change listener.  This listener will be notified
	 * when ANY property changes.
	 *
	 * @param listener  The listener.
	 */
	public abstract void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Add a &lt;property&gt; change listener.  This listener will be notified
	 * when another property with the name specified, changes.
	 *
	 * @param name  The name of the property to add the listener to.
	 * @param listener  The listener.
	 */
	public abstract void addPropertyChangeListener(String name,
			PropertyChangeListener listener);

	/**
	 * Remove a &lt;property&gt; change listener.
	 *
	 * @param listener  The listener to remove.
	 */
	public abstract void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Remove a &lt;property&gt; change listener.
	 *
	 * @param name  The name of the property to search for the listener.
	 * @param listener  The listener to remove.
	 */
	public abstract void removePropertyChangeListener(String name, PropertyChangeListener listener);

	/**
	 * Subclasses deliver the event to their listeners.
	 */
	protected abstract void firePropertyChange(PropertyChangeEvent event);

	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		// The event source is always this store.
		firePropertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
	}
}
