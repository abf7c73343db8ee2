package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A property store that notifies registered listeners of property changes.
 */
public class PropertyStore extends AbstractPropertyStore {
    /**
     * Listener bookkeeping and event delivery are delegated; this class adds only debug logging on
     * top.
     */
    private CPropertyChangeSupport changeSupport =
        new CPropertyChangeSupport(this);

    /**
     * Create a PropertyStore on the specified connection.
     */
    public PropertyStore(Connection connection) {
        // Connection and address handling are left to AbstractPropertyStore.
        super(connection);
    }

    /**
     * Create a PropertyStore on the specified connection for the
     * given address.
     */
    public PropertyStore(Connection connection, short addr) {
        super(connection, addr);
    }

    /**
     * Adds a listener for all property changes.
     */
    public void addPropertyChangeListener(PropertyChangeListener lst) {
        changeSupport.addPropertyChangeListener(lst);
    }

    /**
     * Adds a listener for changes of the named property.
     */
    public void addPropertyChangeListener(String prop,
        PropertyChangeListener lst) {
        changeSupport.addPropertyChangeListener(prop, lst);
    }

    /**
     * Removes a listener for all property changes.
     */
    public void removePropertyChangeListener(PropertyChangeListener lst) {
        changeSupport.removePropertyChangeListener(lst);
    }

    /**
     * Removes a listener for changes of the named property.
     */
    public void removePropertyChangeListener(String prop,
        PropertyChangeListener lst) {
        changeSupport.removePropertyChangeListener(prop, lst);
    }

    /**
     * Notify listeners of a property change event.
     */
    protected void firePropertyChange(PropertyChangeEvent e) {
        // The message string is built only when property debugging is enabled, keeping the normal
        // path free of string work.
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "firePropertyChange" + dbWhich,
                "firing " + e.getPropertyName() + ": " +
                e.getOldValue() + " -> " + e.getNewValue());
        }

        // Every change passes through this one method, so the debug line above covers all fired
        // events.
        changeSupport.firePropertyChange(e);
    }
}
