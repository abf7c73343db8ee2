package com.dormelio.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * Helper class for support of property change listeners. This is a concurrency
 * improved version of {@link java.beans.PropertyChangeSupport}, which makes
 * sure listener lists are cloned on add and remove. Therefore listener list
 * managment methods are slow, but property changes are fast.
 * </p><p>
 * This class also expands upon the
 * {@link java.beans.PropertyChangeSupport PropertyChangeSupport}
 * functionality. Listeners can be added on a per-property-name basis similar to
 * {@link javax.swing.JComponent JComponent}. This allows listeners to only
 * receive events that are interesting.
 * </p>
 */

public class CPropertyChangeSupport
{
    /** Global listener change lock */
    private Object lock = new Object();

    /** The source object for change events */
    private Object src = null;

    /** Global list of listeners */
    private ArrayList listeners = new ArrayList();

    /** Property name filtered list of listeners */
    private HashMap filteredListeners = new HashMap();

    /**
     * Constructor.
     *
     * @param source   the source object for change events
     */
    public CPropertyChangeSupport(Object source)
    {
        src = source;
    }

    /**
     * Add a listener. All listeners added in this manner will be notified of
     * all property changes.
     *
     * @param lst   the listener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener lst)
    {
        if (lst != null)
        {
            Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);

            synchronized (lock)
            {
                // Copy-on-write: a list is never changed after it is published, so fireEvent can
                // walk it without the lock while others add or remove listeners.
                ArrayList newList = new ArrayList(listeners);

                newList.add(lst);
                listeners = newList;
            }

            Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
        }
    }

    /**
     * Add a filtered listener. Listeners added in this manner will be notified
     * only of changes to the named property.
     *
     * @param prop  the name of the property to listen to
     * @param lst   the listener to add
     */
    public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        if (lst != null)
        {
            Debug.lockEnter(this, "addPropertyChangeListener", "lock", lock);

            synchronized (lock)
            {
                // A null prop is a valid key and matches events whose property name is null.
                ArrayList origList = (ArrayList)filteredListeners.get(prop);

                if (origList == null)
                    origList = new ArrayList();

                ArrayList newList = new ArrayList(origList);

                // Duplicates are not checked, so a listener added twice is notified twice.
                newList.add(lst);
                filteredListeners.put(prop, newList);
            }

            Debug.lockLeave(this, "addPropertyChangeListener", "lock", lock);
        }
    }

    /**
     * Remove a listener.
     *
     * @param lst   the listener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener lst)
    {
        if (lst != null)
        {
            Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);

            synchronized (lock)
            {
                ArrayList newList = new ArrayList(listeners);

                // Removes only the first equal entry. An absent listener is ignored.
                newList.remove(lst);
                listeners = newList;
            }

            Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
        }
    }

    /**
     * Remove a filtered listener.
     *
     * @param prop  the name of the property to unlisten to
     * @param lst   the listener to remove
     */
    public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        if (lst != null)
        {
            Debug.lockEnter(this, "removePropertyChangeListener", "lock", lock);

            synchronized (lock)
            {
                ArrayList origList = (ArrayList)filteredListeners.get(prop);

                if (origList != null)
                {
                    ArrayList newList = new ArrayList(origList);

                    newList.remove(lst);
                    // An emptied list stays in the map.
                    filteredListeners.put(prop, newList);
                }
            }

            Debug.lockLeave(this, "removePropertyChangeListener", "lock", lock);
        }
    }

    /**
     * Fire the given event to all global listeners and then to the
     * listeners registered for the event's property name.
     *
     * @param ev    the event to fire
     */
    private void fireEvent(PropertyChangeEvent ev)
    {
        // Taken outside the lock, this walks the list current at this moment. Listeners added or
        // removed during firing take effect from the next event.
        Iterator global = listeners.iterator();
        Iterator filtered;

        Debug.lockEnter(this, "fireEvent", "lock", lock);

        synchronized (lock)
        {
            // The map itself changes on add and remove, so this lookup needs the lock.
            ArrayList l = (ArrayList)filteredListeners.get(ev.getPropertyName());

            filtered = (l == null ? null : l.iterator());
        }

        Debug.lockLeave(this, "fireEvent", "lock", lock);

        // Global listeners run before filtered ones, so a listener registered both ways gets the
        // event twice. A Throwable from one listener is logged and the rest are still notified.
        while (global.hasNext())
        {
            try
            {
                PropertyChangeListener lst = (PropertyChangeListener)global.next();
                lst.propertyChange(ev);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireEvent", t, true);
            }
        }

        while ((filtered != null) && filtered.hasNext())
        {
            try
            {
                PropertyChangeListener lst = (PropertyChangeListener)filtered.next();
                lst.propertyChange(ev);
            }
            catch (Throwable t)
            {
                Debug.exception(this, "fireEvent", t, true);
            }
        }
    }

    /**
     * Primitive values are boxed, and no event is sent when they are equal.
     */
    public void firePropertyChange( String name, long from, long to )
    {
        if ( from != to )
            fireEvent( new PropertyChangeEvent(
                            src, name, new Long(from), new Long(to) ) );
    }

    public void firePropertyChange( String name, int from, int to )
    {
        if ( from != to )
            fireEvent( new PropertyChangeEvent(
                            src, name, new Integer(from), new Integer(to) ) );
    }

    public void firePropertyChange( String name, boolean from, boolean to )
    {
        if ( from != to )
            fireEvent( new PropertyChangeEvent(
                    src, name,
                    from ? Boolean.TRUE : Boolean.FALSE,
                    to   ? Boolean.TRUE : Boolean.FALSE ) );
    }

    public void firePropertyChange( String name, Object from, Object to )
    {
        // Fires when either value is null, both null included, or when they differ by equals. For
        // example, "a" to "a" sends nothing, while null to null sends an event.
        if ( !(from != null && to != null) || !from.equals(to) )
            fireEvent( new PropertyChangeEvent(src, name, from, to) );
    }

    public void firePropertyChange( PropertyChangeEvent ev )
    {
        Object from = ev.getOldValue();
        Object to   = ev.getNewValue();

        // Applies the same null and equals rule as above to a ready-made event.
        if ( !(from != null && to != null) || !from.equals(to) )
            fireEvent( ev );
    }
}
