package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;

/**
 * <p/>
 * Provides functionality to support a map of <i>properties</i> for a
 * conference, a plugin or a participant.
 * <p/>
 * Non-shared properties are simply set using the
 * {@link #setProperty(java.lang.String, java.lang.Object)} method; if no
 * property by that name exists, it is created.
 * </p><p>
 * Shared properties are centrally managed by the server on behalf of all
 * clients: </p>
 * <ul>
 * <li> They are {@link #declareSharedProperty(java.lang.String, java.io.Serializable) declared}
 * on the server, which assigns them an ID and transmits the definition.
 * <li> Clients {@link #defineSharedProperty(java.lang.String, short, java.io.Serializable) define}
 * them when the definition arrives, and listeners are notified under a
 * {@code null} old value.
 * <li> Changes made on a client are sent to the server; changes made on the
 * server are applied and sent on to the clients.
 * <li> They cannot currently be {@link #deleteProperty(java.lang.String) deleted}.
 * </ul>
 * <p/>
 * A <i>global</i> property store belongs to the conference; otherwise the
 * property store belongs to the participant with the given address.
 */
public abstract class AbstractPropertyStore
{
	/**
	 * Used to send property definitions and to read this node's own address when deciding server
	 * or client behaviour.
	 */
	private Connection connection;
	private short address;
	private boolean global;
	/**
	 * Suffix appended to debug message names: empty for the global store, "[address]" for a
	 * participant store, e.g. "[5]".
	 */
	protected String dbWhich;

	/** local cache of the properties in this conference/plugin/participant */
	private java.util.HashMap byName = new java.util.HashMap();
	/**
	 * Holds only shared properties, keyed by their Short ID. byName holds every property, shared
	 * or not.
	 */
	private java.util.HashMap byID = new java.util.HashMap();
	/**
	 * Next ID the server hands out. It starts at 1 and is post-incremented, so the first declared
	 * property gets 1 and the second gets 2.
	 */
	private short propertyID = 1;
	/**
	 * While true, declaring, defining, setting and received changes all return without effect. It
	 * is volatile so each thread reads the current value without taking propertyLock.
	 */
	private volatile boolean resetting = false;

	/** lock to protect the local property cache on updates */
	private Object propertyLock = new Object();

	/**
	 * Constructs a <i>global</i> property store.
	 *
	 * @param connection the connection.
	 */
	public AbstractPropertyStore(Connection connection)
	{
		this.connection = connection;
		// -32767 marks the conference-wide store. isGlobal() and getPropertyStoreOwner() document
		// this value.
		address = -32767;
		global = true;
		dbWhich = "";
	}

	/**
	 * Constructs a normal property store.
	 *
	 * @param connection the connection.
	 * @param address    for the participant that owns this property store.
	 */
	public AbstractPropertyStore(Connection connection, short address)
	{
		this.connection = connection;
		this.address = address;
		global = false;
		dbWhich = "[" + address + "]";
	}

	/**
	 * Returns whether this property store contains <i>global</i> (conference)
	 * properties, rather than participant properties.
	 *
	 * @return whether this property store contains global properties.  If this
	 *         method returns {@code true}, {@link #getPropertyStoreOwner()}
	 *         returns -32767; otherwise, it returns the address of the
	 *         participant that owns this property store.
	 */
	public boolean isGlobal()
	{
		return global;
	}

	protected boolean isOnServer()
	{
		// Address 0 is the server. setProperty also uses 0 as the sender when the server changes a
		// shared value.
		return connection.getAddress() == 0;
	}

	/**
	 * Checks if a given property is known.
	 *
	 * @param prop the property name
	 *
	 * @return whether the requested property is in this property store.
	 */
	protected boolean contains(String prop)
	{
		return byName.containsKey(prop);
	}

	/**
	 * Checks if a given property is shared.
	 *
	 * @param prop the property name
	 *
	 * @return whether the requested property is defined and shared.
	 */
	protected boolean isShared(String prop)
	{
		Property p = (Property) byName.get(prop);
		return p == null ? false : p.isShared();
	}

	/**
	 * Returns the participant address of the owner of this property store.
	 *
	 * @return the participant address to which this property store
	 *         belongs; if {@link #isGlobal()} returns {@code true}, this method
	 *         returns -32767.
	 */
	protected short getPropertyStoreOwner()
	{
		return address;
	}

    /**
     * Declares a given property to be shared.  A property store cannot already
     * contain a property with that name.  This method is only called on the
     * server.
     *
     * @param prop the property name
     * @param value the initial value
     *
     * @return the assigned property ID, or -1 if it could not be declared
     */
    protected short declareSharedProperty(String prop, Serializable value)
    {
        if (!isOnServer())
            throw new IllegalStateException(
                    "declareSharedProperty may only be called from the server."
            );
        if (contains(prop))
            throw new IllegalArgumentException(
                    "Property " + prop + " is already defined."
            );
        // Checked after the argument checks, so a bad call still throws during a reset. No ID is
        // consumed when -1 is returned here.
        if (resetting) return -1;
        short id = propertyID++;
        if (DebugFlags.PROPERTIES.show())
            Debug.message(this, "declareSharedProperty"  + dbWhich,
                    "Declared " + prop + "(" + id + ")=" + value);
        // Defined locally before transmitting, so the server's own listeners see the property with
        // a null old value. If creating the stream below fails, the property stays defined here
        // and the ID stays used, even though -1 is returned.
        defineSharedProperty(prop, id, value);

        // Now transmit the property definition.
        com.dormelio.jinx.ProtocolBuffer buf = ProtocolBuffer.getInstance();
        java.io.ObjectOutputStream str;
        try
        {
            str = new java.io.ObjectOutputStream(buf.addPayload());
        }
        catch (java.io.IOException ex)
        {
            Debug.exception(this, "declareSharedProperty" + dbWhich, ex, true);
            return -1;
        }
        connection.encodePropertyDef(str, prop, id, global, value);
        connection.sendPropertyDef(str, buf, (short) -2);
        return id;
    }


    /**
	 * Defines a shared property under its assigned ID and notifies listeners.
	 *
	 * @param prop  the property name
	 * @param id    the assigned property ID
	 * @param value the declared property value
	 */
	protected void defineSharedProperty(String prop, short id, Serializable value)
	{
		if (resetting)
			return;
		// Built outside the lock so the critical section only copies and swaps maps.
		Property p = new Property(prop, value, id);
		Debug.lockEnter(this, "defineSharedProperty", "propertyLock", propertyLock);
		synchronized (propertyLock)
		{
			// Copy-on-write. getProperty and other readers use byName and byID without the lock,
			// so updates build new maps and replace the references. A reader then sees either the
			// old map or the new one, never one half-modified.
			java.util.HashMap byNameCopy = (java.util.HashMap) byName.clone();
			java.util.HashMap byIDCopy = (java.util.HashMap) byID.clone();
			byNameCopy.put(prop, p);
			byIDCopy.put(new Short(id), p);
			byName = byNameCopy;
			byID = byIDCopy;
		}
		Debug.lockLeave(this, "defineSharedProperty", "propertyLock", propertyLock);
		if (DebugFlags.PROPERTIES.show())
			Debug
				.message(this, "defineSharedProperty" + dbWhich,
					"Defining property " + prop + "(" + id + ")=" + value);
		// Fired after the lock is released, so listeners can call back into this store without
		// holding propertyLock.
		firePropertyChange(prop, null, value);
	}

    /**
	 * Removes the named property.  If the property does not exist, this method
	 * does nothing.
	 *
	 * @param prop the property name
	 *
	 * @throws IllegalStateException if the indicated property was declared
	 *                               shared.
	 */
	public void deleteProperty(String prop)
	{
		Object value = null;
		// Deleting a missing property is a no-op and fires no event.
		if (!contains(prop))
			return;
		if (isShared(prop))
			throw new IllegalStateException(
				"Shared properties cannot currently be deleted.");

		Debug.lockEnter(this, "deleteProperty", "propertyLock", propertyLock);
		synchronized (propertyLock)
		{
			java.util.HashMap byNameCopy = (java.util.HashMap) byName.clone();
			// Only non-shared properties get here, and those never have a byID entry, so only
			// byName is replaced.
			Property p = (Property) byNameCopy.remove(prop);
			// Null when another thread removed the property between the unlocked contains() check
			// and taking the lock. In that case no event is fired.
			if (p != null)
			{
				byName = byNameCopy;
				value = p.getValue();
			}
		}
		Debug.lockLeave(this, "deleteProperty", "propertyLock", propertyLock);

		// A property whose stored value is null is removed without an event.
		if (value != null)
		{
			// A listener exception is logged rather than propagated, because the property is
			// already gone.
			try
			{
				firePropertyChange(prop, value, null);
			}
			catch (Exception ex)
			{
				Debug.exception(this, "deleteProperty", ex, true);
			}
		}
	}

    /**
	 * Sets an access controller for the indicated property.
	 *
	 * @param prop the property name
	 * @param ctl  the access controller
	 */
	protected void setAccessController(String prop,
		PropertyAccessController ctl)
	{
		// Does nothing when the property is not defined.
		Property p = (Property) byName.get(prop);
		if (p != null)
		{
			p.setAccessController(ctl);
		}

    }

    /**
	 * Returns the current setting of a property as an object.
	 *
	 * @param prop the property name
	 *
	 * @return the property corresponding to the given name, or {@code null} if
	 *         no property has that name.
	 */
	public Object getProperty(String prop)
	{
		Property p = (Property) byName.get(prop);
		return p == null ? null : p.getValue();
    }


    /**
	 * Returns the current setting of a boolean property.
	 *
	 * @param prop the property name
     * @param dft the default value when the property is not found
	 *
     * @return the property corresponding to the given name as a {@code boolean},
     *         or <code>dft</code> if the property is not defined
     */
    public boolean getProperty(String prop, boolean dft)
    {
        // Throws ClassCastException if the stored value is not a Boolean. The other typed getters
        // behave the same way for their own types.
        Boolean value = (Boolean)getProperty(prop);
        return value == null ? dft : value.booleanValue();
    }


    /**
	 * Returns the current setting of a byte property.
	 *
	 * @param prop the property name
     * @param dft the default value when the property is not found
	 *
     * @return the property corresponding to the given name as a {@code byte}, or
     *         <code>dft</code> if the property is not defined
     */
    public byte getProperty(String prop, byte dft)
    {
        Byte value = (Byte)getProperty(prop);
        return value == null ? dft : value.byteValue();
    }


    /**
	 * Returns the current setting of a char property.
	 *
	 * @param prop the property name
     * @param dft the default value when the property is not found
	 *
     * @return the property corresponding to the given name as a {@code char}, or
     *         <code>dft</code> if the property is not defined
     */
    public char getProperty(String prop, char dft)
    {
        Character value = (Character)getProperty(prop);
        return value == null ? dft : value.charValue();
    }


    /**
	 * Returns the current setting of a short property.
	 *
	 * @param prop the property name
     * @param dft the default value when the property is not found
	 *
     * @return the property corresponding to the given name as a {@code short}, or
     *         <code>dft</code> if the property is not defined
     */
    public short getProperty(String prop, short dft)
    {
        Short value = (Short)getProperty(prop);
        return value == null ? dft : value.shortValue();
    }


    /**
	 * Returns the current setting of an int property.
	 *
	 * @param prop the property name
     * @param dft the default value when the property is not found
	 *
     * @return the property corresponding to the given name as an {@code int}, or
     *         <code>dft</code> if the property is not defined
     */
    public int getProperty(String prop, int dft)
    {
        Integer value = (Integer)getProperty(prop);
        return value == null ? dft : value.intValue();
    }


    /**
	 * Returns the current setting of a String property.
	 *
	 * @param prop the property name
     * @param dft the default value when the property is not found
	 *
     * @return the property corresponding to the given name as a {@code String}, or
     *         <code>dft</code> if the property is not defined
     */
    public String getProperty(String prop, String dft)
    {
        String value = (String)getProperty(prop);
        return value == null ? dft : value;
    }


    /**
	 * Applies a received change to a shared property.  On the server, an
	 * accepted change is added to the change set for the other clients.
	 *
	 * @param changeSet the change set for accumulating changes.
	 * @param id        the shared property ID
	 * @param sender    the address of the participant who is setting the
	 *                  property.
	 * @param value     the property value; it must be {@link Serializable}.
	 */
	protected void onSetProperty(PropertyChangeSet changeSet,
		short id, short sender, Object value)
	{
		if (resetting)
			return;
		Short key = new Short(id);
		Property p = (Property) byID.get(key);
		// Cast before the lookup, so a non-Serializable value throws even when the ID is unknown.
		Serializable s = (Serializable) value;
		if (p != null)
		{
			// A shared property exists with this number.
			if (DebugFlags.PROPERTIES.show())
				Debug.message(this, "onSetProperty" + dbWhich, "Received " + p.getName() + "(" + id + ")=" + value);
			// Only a change that modified the value is forwarded, and only by the server. Clients
			// just apply what they receive.
			boolean modified = p.set(this, sender, value);
			if (modified && isOnServer())
			{
				// Notify other clients of the change.
				changeSet.encodeProperty(address, id, s);
			}
		}
		else
		{
			if (DebugFlags.PROPERTIES.show())
				Debug.message(this, "onSetProperty" + dbWhich, "Shared property " + id + " not found.");
		}
	}

    /**
     * Sets a property.  If there is no property by that name, a non-shared
     * property is created.  If a property by that name exists, it is set.
     *
     * @param prop the property name
     * @param value the value
     */
    public void setProperty(String prop, Object value)
    {
        // Commits immediately. Use the change-set overload to batch several changes into one
        // commit.
        PropertyChangeSet changeSet = connection.getPropertyChangeSet();
        setProperty(changeSet, prop, value);
        changeSet.commit();
    }


    /**
	 * Sets a property.  If there is no property by that name, a non-shared
	 * property is created.  If a property by that name exists, it is set.
	 *
	 * @param changeSet the change set for accumulating changes.
	 * @param prop      the property name
	 * @param value     the value
	 */
	public void setProperty(PropertyChangeSet changeSet, String prop,
		Object value)
	{
		if (resetting)
			return;
		Property p = (Property) byName.get(prop);
		Serializable ser;
		if (p == null)
		{
			// Non-shared property wasn't defined.  Create it.
			Debug.lockEnter(this, "setProperty", "propertyLock", propertyLock);
			synchronized (propertyLock)
			{
				// Checked again under the lock: another thread may have created the property
				// between the unlocked lookup and entering the lock.
				p = (Property) byName.get(prop);
				if (p == null)
				{
					java.util.HashMap copy = (java.util.HashMap) byName.clone();
					p = new Property(prop, value);
					copy.put(prop, p);
					byName = copy;
				}
			}
			Debug.lockLeave(this, "setProperty", "propertyLock", propertyLock);
			// Creation is reported with a null old value, after the lock is released.
			firePropertyChange(prop, null, value);
		}
		else if (!p.isShared())
		{
			// Client is permitted to set the non-shared property value.
			p.set(this, connection.getAddress(), value);

		}
		else if (value.equals(p.getValue()))
		{
			// The value has not changed.
			return;

		}
		else if (isOnServer())
		{
			// Server sets the shared property value and then
			// broadcasts it to all clients.
			ser = (Serializable) value;
			p.set(this, (short) 0, ser);
			changeSet.encodeProperty(address, p.getID(), ser);

		}
		else
		{
			// We're a client trying to set a shared value.
			// Notify server of change without applying it locally.
			ser = (Serializable) value;
            // The local value is left as it is. It changes only when a change for this ID arrives
            // through onSetProperty.
            changeSet.encodeProperty(address, p.getID(), ser);
		}
	}

	/**
	 * The primitive overloads only box the value and delegate. Boolean uses the shared TRUE/FALSE
	 * instances.
	 */
	public void setProperty(String prop, boolean value)
	{
		setProperty(prop, value ? Boolean.TRUE : Boolean.FALSE);
	}


	public void setProperty(PropertyChangeSet changeSet, String prop,
		boolean value)
	{
		setProperty(changeSet, prop, value ? Boolean.TRUE : Boolean.FALSE);
	}


    public void setProperty(String prop, byte value)
    {
        setProperty(prop, new Byte(value));
    }


    public void setProperty(PropertyChangeSet changeSet, String prop,
		byte value)
	{
		setProperty(changeSet, prop, new Byte(value));
	}


	public void setProperty(String prop, int value)
	{
		setProperty(prop, new Integer(value));
	}


	public void setProperty(PropertyChangeSet changeSet, String prop,
		int value)
	{
		setProperty(changeSet, prop, new Integer(value));
	}


	public void setProperty(String prop, short value)
	{
		setProperty(prop, new Short(value));
	}


	public void setProperty(PropertyChangeSet changeSet, String prop,
		short value)
	{
		setProperty(changeSet, prop, new Short(value));
	}


	public void setProperty(String prop, char value)
	{
		setProperty(prop, new Character(value));
	}


	public void setProperty(PropertyChangeSet changeSet, String prop,
		char value)
	{
		setProperty(changeSet, prop, new Character(value));
	}

	/**
	 * Adds a listener for all property changes.
	 *
	 * @param list the listener.
	 */
	public abstract void addPropertyChangeListener(
		java.beans.PropertyChangeListener list);

	/**
	 * Adds a listener for a specific property change.
	 *
	 * @param prop the property name.
	 * @param list the listener.
	 */
	public abstract void addPropertyChangeListener(String prop,
		java.beans.PropertyChangeListener list);

	/**
	 * Removes the indicated listener from the property change notification
	 * list.
	 *
	 * @param list the listener.
	 */
	public abstract void removePropertyChangeListener(
		java.beans.PropertyChangeListener list);

	/**
	 * Removes the indicated listener from the property change notification
	 * list for the indicated property.
	 *
	 * @param prop the property name.
	 * @param list the listener.
	 */
	public abstract void removePropertyChangeListener(String prop,
		java.beans.PropertyChangeListener list);

    /**
	 * Notifies listeners of a change to a given property.  A deleted property
	 * has a {@code null} new value.
	 *
	 * @param event the {@link PropertyChangeEvent} that reflects what
	 *              property changed; the property name is passed in the
	 *              <code>propertyName</code> member, the old value is passed in
	 *              the <code>oldValue</code>, and the new value is passed in
	 *              the <code>newValue</code> member.
	 */
	protected abstract void firePropertyChange(PropertyChangeEvent event);


	/**
   * Notifies listeners of a change to a given property.  A deleted property
   * has a {@code null} new value.
   *
   * @param name     the name of the property
   * @param oldValue the property's previous value
   * @param newValue the property's new value; if {@code null}, then the
   *                 property is being deleted.
	 */
	protected void firePropertyChange(String name, Object oldValue, Object newValue)
	{
		firePropertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
	}


	/**
	 * Returns the connection with which this property store is associated.
	 *
	 * @return the connection.
	 */
	protected Connection getConnection()
	{
		return connection;
	}

	/**
	 * Encodes all shared property definitions in this property store into a
	 * payload.
	 *
	 * @param str the output stream for the payload.
	 *
	 * @return the number of definitions encoded.
	 */
	protected int encodePropertyDefs(java.io.ObjectOutputStream str)
	{
		// Only shared properties are encoded. Non-shared ones stay local and are not counted.
		java.util.Iterator i = byName.values().iterator();
		int count = 0;
		while (i.hasNext())
		{
			Property p = (Property) i.next();
			if (p.isShared())
			{
				connection.encodePropertyDef(str,
					p.getName(), p.getID(), global, (Serializable) p.getValue());
				++count;
			}
        }
		return count;
	}

	/**
	 * Encodes all shared properties into the indicated payload.
	 *
	 * @param str the output stream for the payload.
	 *
	 * @return the number of properties encoded.
	 */
	protected int encodeProperties(java.io.ObjectOutputStream str)
	{
		java.util.Iterator i = byName.values().iterator();
		int count = 0;
		while (i.hasNext())
		{
			Property p = (Property) i.next();
			if (p.isShared())
			{
				// Tagged with this store's owner address, so the receiver can tell which store the
				// value belongs to.
				connection.encodeProperty(str, address, p.getID(), (Serializable) p.getValue());
				++count;
			}
		}
		return count;

	}

	/**
	 * Copies all shared properties, including definitions and values, to the
	 * indicated destination, replacing the destination's properties, and
	 * notifies the destination's listeners of each copied property.
	 *
	 * @param to the destination.
	 */
	protected void copy(AbstractPropertyStore to)
	{
		// Fresh maps: the destination's existing properties, including non-shared ones, are
		// replaced rather than merged.
		java.util.HashMap idCopy = new java.util.HashMap();
		java.util.HashMap nameCopy = new java.util.HashMap();
		Property p;
		Property clone;
		Debug.lockEnter(this, "copy", "propertyLock", propertyLock);
		synchronized (propertyLock)
		{
			// Clone all shared properties.
			java.util.Iterator i = byName.values().iterator();
			while (i.hasNext())
			{
				p = (Property) i.next();
				if (p.isShared())
				{
					// Cloned so that later changes in one store do not show up in the other.
					clone = (Property) p.clone();
					Short id = ShortList.get(p.getID());
					nameCopy.put(p.getName(), clone);
					idCopy.put(id, clone);
				}
            }
		}
		Debug.lockLeave(this, "copy", "propertyLock", propertyLock);
		// The two locks are taken one after the other, never nested, so copies running in opposite
		// directions cannot deadlock on each other.
		Debug.lockEnter(this, "copy", "propertyLock", to.propertyLock);
		synchronized (to.propertyLock)
		{
			to.byName = nameCopy;
			to.byID = idCopy;
		}
		Debug.lockLeave(this, "copy", "propertyLock", to.propertyLock);
		// Events go to the destination's listeners after the swap and outside any lock. Each uses
		// a null old value, like a newly defined property.
		java.util.Iterator i = nameCopy.values().iterator();
		while (i.hasNext())
		{
			p = (Property) i.next();
			to.firePropertyChange(p.getName(), null, p.getValue());
		}
	}

	/**
	 * Removes all properties, firing property-change events for each one
	 * removed.
	 */
	protected void resetProperties()
	{
		// Removes one property per pass under the lock and fires its event outside the lock, so
		// listeners never run while propertyLock is held.
		for (;;)
		{
			Property p = null;
			Debug.lockEnter(this, "resetProperties", "propertyLock", propertyLock);
			synchronized (propertyLock)
			{
				if (byName.isEmpty())
				{
					break;
				}
				java.util.HashMap byNameCopy = (java.util.HashMap) byName.clone();
				java.util.Iterator i = byNameCopy.entrySet().iterator();
				// Takes whichever entry the HashMap yields first, so the removal order is
				// unspecified.
				p = (Property) ((java.util.Map.Entry) i.next()).getValue();
				i.remove();
				byName = byNameCopy;
				// An ID of -1 marks a property that has no byID entry.
				if (p.getID() != -1)
				{
					java.util.HashMap byIDCopy = (java.util.HashMap) byID.clone();
					byIDCopy.remove(new Short(p.getID()));
					byID = byIDCopy;
				}
			}
			Debug.lockLeave(this, "resetProperties", "propertyLock", propertyLock);

			// Listener exceptions are swallowed so the reset goes on to the remaining properties.
			try
			{
				firePropertyChange(p.getName(), p.getValue(), null);
			}
			catch (Exception ex)
			{
			}
			finally
			{
				byName.remove(p.getName());
				if (p.getID() != -1)
					byID.remove(new Short(p.getID()));
			}
		}
		Debug.lockLeave(this, "resetProperties", "propertyLock", propertyLock);
	}
}
