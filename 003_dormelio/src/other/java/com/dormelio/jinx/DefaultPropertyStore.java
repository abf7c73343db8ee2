package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Property store that keeps track of the property change listeners
 * registered with it, and passes them on when copied to another
 * <code>AbstractPropertyStore</code>.  Property changes are not
 * fired locally.
 */

public class DefaultPropertyStore
    extends    AbstractPropertyStore
{
    /*************************************************************************
     * Store to keep track of all listeners and selectors passed into
     * the implementation class.
     ************************************************************************/
    class ListenerInfo {
        /**
         * A null prop marks a wild-card entry. Entries with a name are kept apart from wild-card
         * entries of the same listener.
         */
        public String                prop;
        public PropertyChangeListener listener;

        // c'tor for specific-property listeners
        public ListenerInfo(String prop, PropertyChangeListener lst) {
            this.prop = prop;
            listener = lst;
        }
        // c'tor for wild-card listeners
        public ListenerInfo(PropertyChangeListener lst) {
            this.prop     = null;
            listener = lst;
        }

        /**
         * Two entries match only when both are wild-card or both name the same property, and they
         * hold the very same listener instance. Listeners are compared by reference, not by
         * equals().
         */
        public boolean equals(Object o) {
            ListenerInfo other = (ListenerInfo) o;

            if (o == null) {
                return false;
            }
            if (prop == null) {
                if (other.prop != null) {
                    return false;
                }
            }
            else if (other.prop == null) {
                return false; // we have a selector and other doesn't
            } else if (!prop.equals(other.prop)) {
                return false;
            }
            return (listener == other.listener);
        }

        /**
         * Uses the listener's identity hash to agree with the reference comparison in equals(). A
         * wild-card entry hashes to identityHashCode + 1. A named entry also XORs in the name's
         * hash.
         */
        public int hashCode() {
            int code = System.identityHashCode(listener) + 1;

            if (prop != null) {
                code ^= prop.hashCode();
            }
            return code;
        }
    }

    /**
     * Entries are kept in the order they were registered, and duplicates are not rejected. A
     * listener added twice needs two removals.
     */
    ArrayList listeners = new ArrayList();    // set of listener/selector pairs


    public DefaultPropertyStore(Connection connection,
                                final byte scope)
    {
        super(connection, scope, (short)-1);
    }


    /**
     * Copy the contents of this store to another
     */
    public void copy(AbstractPropertyStore to) {
        // copy all the listeners over to the new store

        synchronized (listeners) {
            // Each entry is re-registered on the target through the matching overload, in
            // registration order. This happens before the base class copy runs.
            for (int i = 0; i < listeners.size(); i++) {
                ListenerInfo info = (ListenerInfo) listeners.get(i);

                if (info.prop == null) {
                    to.addPropertyChangeListener(info.listener);
                } else {
                    to.addPropertyChangeListener(info.prop, info.listener);
                }
            }
        }

        // then call the base class
        super.copy(to);
    }


    public void addPropertyChangeListener(PropertyChangeListener lst) {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "addPropertyChangeListener",
                          "added listener "+lst);
        }
        synchronized (listeners) {
            listeners.add(new ListenerInfo(lst));
        }
    }

    public void addPropertyChangeListener(String prop,
                                          PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "addPropertyChangeListener",
                          "added listener for " + prop + ": " + lst);
        }
        synchronized (listeners) {
            listeners.add(new ListenerInfo(prop, lst));
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener lst) {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "removePropertyChangeListener",
                          "removed listener "+lst);
        }
        synchronized (listeners) {
            // Matches only a wild-card entry. Registrations of this listener for named properties
            // stay in place.
            listeners.remove(new ListenerInfo(lst));
        }
    }

    public void removePropertyChangeListener(String prop,
                                             PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show()) {
            Debug.message(this, "removePropertyChangeListener",
                          "removed listener for " + prop + ": " + lst);
        }
        synchronized (listeners) {
            // Matches only the entry with this property name. A wild-card registration of the same
            // listener is left alone.
            listeners.remove(new ListenerInfo(prop, lst));
        }
    }


    /*************************************************************************
     * Indicate that the specified property has changed value and fire
     * all listeners appropriately.  This is a placeholder function and the
     * default implementation does nothing.
     *
     * @param ev  the event describing the change in the property
     ************************************************************************/
    protected void firePropertyChange(PropertyChangeEvent ev)
    {
    }
}
