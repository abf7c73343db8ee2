package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Provides a simple provider of property change support for both global and
 * field-filtered listeners. Listener list changes are synchronized against a
 * private lock object, but event notification is unsynchronized.<p>
 *
 * @see java.beans.PropertyChangeSupport PropertyChangeSupport
 */
public class CPropertyChangeSupport
{
    /** locked object for list changes */
    private Object lock = new Object();

    /** source object for generated events */
    private Object src = null;

    /** list of global property change listeners */
    private ArrayList listeners = new ArrayList();

    /** map of filtered property change listener lists */
    private HashMap filteredListeners = new HashMap();

    /**
     * Creates a new property change support to help dispatch events for
     * changes.
     *
     * @param source the source object to place into generated events
     */
    public CPropertyChangeSupport(Object source)
    {
        // The source is used as-is in every event, even when it is null.
        src = source;
    }

    /**
     * Adds a new property change listener for all property changes.
     *
     * @param lst the listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener lst)
    {
        // A null listener is ignored rather than stored.
        if (lst == null)
        {
            return;
        }

        Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);
        synchronized (lock)
        {
            // Copy-on-write: a published list is never modified, only replaced. fireEvent can
            // therefore iterate without holding the lock while listeners run, and a listener added
            // mid-fire misses that event.
            ArrayList newList = new ArrayList(listeners);
            // Duplicates are not checked; a listener added twice is notified twice.
            newList.add(lst);
            listeners = newList;
        }
        Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
    }

    /**
     * Adds a new property change listener for the specific property. Duplicate
     * adds for the same property are not checked.
     *
     * @param prop the property name to serve as a filter
     * @param lst  the listener to add
     */
    public void addPropertyChangeListener(String prop,
                                          PropertyChangeListener lst)
    {
        if (lst == null)
        {
            return;
        }

        Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);
        synchronized (lock)
        {
            ArrayList origList = (ArrayList)filteredListeners.get(prop);
            if (origList == null)
            {
                origList = new ArrayList();
            }
            ArrayList newList = new ArrayList(origList);
            newList.add(lst);

            // The map key may be null; an event with no property name then reaches these
            // listeners.
            filteredListeners.put(prop, newList);
        }
        Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
    }

    /**
     * Removes a property change listener that was added for all property
     * changes.
     *
     * @param lst the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener lst)
    {
        if (lst == null)
        {
            return;
        }

        Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);
        synchronized (lock)
        {
            ArrayList newList = new ArrayList(listeners);
            // Only the first matching occurrence is removed; an unknown listener leaves the list
            // unchanged.
            newList.remove(lst);
            listeners = newList;
        }
        Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
    }

    /**
     * Removes a property change listener that was added for one property.
     *
     * @param prop the property name which was the filter
     * @param lst  the listener to remove
     */
    public void removePropertyChangeListener(String prop,
                                             PropertyChangeListener lst)
    {
        if (lst == null)
        {
            return;
        }

        Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);
        synchronized (lock)
        {
            ArrayList origList = (ArrayList)filteredListeners.get(prop);
            if (origList != null)
            {
                ArrayList newList = new ArrayList(origList);
                newList.remove(lst);

                // An emptied list stays in the map rather than being removed.
                filteredListeners.put(prop, newList);
            }
        }
        Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
    }

    /**
     * Iterates and fires the event to all listeners.
     */
    private void fireEvent(PropertyChangeEvent ev)
    {
        // Iterates whichever global list was current at this moment; later adds and removes
        // replace the list and do not disturb this iteration.
        Iterator global = listeners.iterator();
        Iterator filtered = null;

        Debug.lockEnter(this, "fireEvent", "lock", lock);
        synchronized (lock)
        {
            ArrayList l =
                (ArrayList)filteredListeners.get(ev.getPropertyName());

            filtered = (l == null) ? null : l.iterator();
        }
        Debug.lockLeave(this, "fireEvent", "lock", lock);

        // Global listeners are always notified before property-specific ones. A failing listener
        // is logged and does not stop the rest.
        while (global.hasNext())
        {
            try
            {
                PropertyChangeListener lst =
                    (PropertyChangeListener)global.next();
                lst.propertyChange(ev);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "fireEvent", t, true);
            }
        }

        while (filtered != null && filtered.hasNext())
        {
            try
            {
                PropertyChangeListener lst =
                    (PropertyChangeListener)filtered.next();
                lst.propertyChange(ev);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "fireEvent", t, true);
            }
        }
    }

    /**
     * Fires off a long value change event.
     *
     * @param name the name of the property that changed
     * @param from the old "before" value
     * @param to   the new "after" value
     */
    public void firePropertyChange(String name, long from, long to)
    {
        // Equal values produce no event.
        if (from == to)
        {
            return;
        }

        fireEvent(new PropertyChangeEvent(src, name, new Long(from),
            new Long(to)));
    }

    /**
     * Fires off a integer value change event.
     *
     * @param name the name of the property that changed
     * @param from the old "before" value
     * @param to   the new "after" value
     */
    public void firePropertyChange(String name, int from, int to)
    {
        if (from == to)
        {
            return;
        }

        fireEvent(new PropertyChangeEvent(src, name, new Integer(from),
            new Integer(to)));
    }

    /**
     * Fires off a boolean value change event.
     *
     * @param name the name of the property that changed
     * @param from the old "before" value
     * @param to   the new "after" value
     */
    public void firePropertyChange(String name, boolean from, boolean to)
    {
        if (from == to)
        {
            return;
        }

        // The shared Boolean constants are used instead of new instances.
        fireEvent(new PropertyChangeEvent(src, name, from ? Boolean.TRUE :
            Boolean.FALSE, to ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Fires off an object value change event.
     *
     * @param name the name of the property that changed
     * @param from the old "before" value
     * @param to   the new "after" value
     */
    public void firePropertyChange(String name, Object from, Object to)
    {
        // Suppressed only when both values are non-null and equal; if either is null, the event
        // always fires, even when both are null.
        if (from != null && to != null && from.equals(to))
        {
            return;
        }

        fireEvent(new PropertyChangeEvent(src, name, from, to));
    }

    /**
     * Fires off a generic change event.
     *
     * @param ev the event to fire off
     */
    public void firePropertyChange(PropertyChangeEvent ev)
    {
        Object from = ev.getOldValue();
        Object to = ev.getNewValue();
        // Same suppression rule as the Object overload, applied to a prebuilt event.
        if (from != null && to != null && from.equals(to))
        {
            return;
        }

        fireEvent(ev);
    }
}
