package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * A property store that only records its property change listeners so that they can be handed on
 * to another store by {@link #copy(AbstractPropertyStore)}.
 */
public class DefaultPropertyStore
    extends AbstractPropertyStore
{
    /**
     * Helper class to store info and compare two structures to see if they represent the same
     * listener.
     */
    class ListenerInfo
    {
        public String prop;
        public PropertyChangeListener listener;

        public ListenerInfo(String prop, PropertyChangeListener lst)
        {
            this.prop     = prop;
            this.listener = lst;
        }

        public ListenerInfo(PropertyChangeListener lst)
        {
            this.prop     = null;
            this.listener = lst;
        }

        /**
         * Two entries match only when both have no property name, or equal names, and they hold
         * the very same listener object. Listeners are compared by identity, not by equals().
         */
        public boolean equals(Object o)
        {
            ListenerInfo other = (ListenerInfo) o;

            if (o == null)
                return false;

            if (prop == null) {
                if (other.prop != null)
                    return false;
            } else {
                if (other.prop == null)
                    return false;
                if (!prop.equals(other.prop))
                    return false;
            }

            return listener == other.listener;
        }

        public int hashCode()
        {
            // The identity hash agrees with the identity comparison in equals. The property name
            // is folded in, so one listener registered for different properties usually hashes
            // differently.
            int code = System.identityHashCode(listener) + 1;

            if (prop != null)
                code ^= prop.hashCode();

            return code;
        }
    }

    /** Our listener set. */
    ArrayList listeners = new ArrayList();

    /**
     * Create a property store.
     * @param connection the connection this store is associated with.
     * @param scope      the scope of this property store.
     */
    public DefaultPropertyStore(
        Connection connection, byte scope
    )
    {
        super(connection, scope, (short) -1);
    }

    /**
     * Copy our listeners and then all the elements of this store to another property store.
     * @param to the AbstractPropertyStore to copy to.
     */
    public void copy(AbstractPropertyStore to)
    {
        // Listeners are replayed in the order they were added. Global ones are added without a
        // property name and specific ones with theirs.
        synchronized (listeners) {
            for (int i = 0 ; i < listeners.size() ; i++) {
                ListenerInfo info = (ListenerInfo)listeners.get(i);

                if (info.prop == null)
                    to.addPropertyChangeListener(info.listener);
                else
                    to.addPropertyChangeListener(info.prop, info.listener);
            }
        }

        // Listeners go first, so they are already on the target when the superclass copies the
        // elements.
        super.copy(to);
    }

    /**
     * Does nothing; listeners are only recorded here, never notified.
     */
    protected void firePropertyChange(PropertyChangeEvent e)
    {
    }

    /**
     * Adds a property change listener for all properties.
     * @param lst a property change listener
     */
    public void addPropertyChangeListener(PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
            LogSupport.message(this, "addPropertyChangeListener",
                               "added listener " + lst);

        synchronized (listeners) {
            // Duplicates are kept. Adding the same listener twice records two entries, and each
            // remove drops only one of them.
            listeners.add(new ListenerInfo(lst));
        }
    }

    /**
     * Adds a property change listener for a specific property.
     * @param prop the property to add a listener for
     * @param lst  the listener to add
     */
    public void addPropertyChangeListener(String prop,
                                          PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
            LogSupport.message(this, "addPropertyChangeListener",
                               "added listener for " + prop + ": " + lst);

        synchronized (listeners) {
            listeners.add(new ListenerInfo(prop, lst));
        }

    }

    /**
     * Removes a property change listener from the global set. Note: this does not remove
     * property-specific listeners.
     * @param lst the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
            LogSupport.message(this, "removePropertyChangeListener",
                               "removed listener " + lst);

        synchronized (listeners) {
            // ArrayList.remove(Object) uses equals, so this removes only the first entry that has
            // no property name and the same listener.
            listeners.remove(new ListenerInfo(lst));
        }
    }

    /**
     * Removes a property-specific change listener.
     * @param prop the property from which to remove the listener.
     * @param lst  the lister to remove.
     */
    public void removePropertyChangeListener(String prop,
                                             PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
            LogSupport.message(this, "removePropertyChangeListener",
                               "removed listener for " + prop + ": " + lst);

        synchronized (listeners) {
            // This removes only the first entry with this name and this listener. A global entry
            // for the same listener stays.
            listeners.remove(new ListenerInfo(prop, lst));
        }
    }
}

/* end of source file */
