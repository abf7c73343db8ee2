package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * Minimal implementation of a {@link AbstractPropertyStore}.  It maintains a
 * list of the listeners which are copied into other property stores.
 *
 * @see AbstractPropertyStore
 *
 ****************************************************************************/
public class DefaultPropertyStore
    extends AbstractPropertyStore
{
    /***********************************************************************
     * Combination of a property change listener and the name of the
     * property it listens for (null for all properties).
     **********************************************************************/
    class ListenerInfo
    {
        public String prop;
        public PropertyChangeListener listener;
        
        /*******************************************************************
         * Create a listener entry for a single property.
         *
         * @param prop name of property the listener wants notifications about
         * @param lst listener for event receipt
         ******************************************************************/
        public ListenerInfo(String prop, PropertyChangeListener lst)
        {
            this.prop = prop;
            listener = lst;
        }
        
        /*******************************************************************
         * Create a listener entry for all properties.
         *
         * @param lst listener for event receipt
         ******************************************************************/
        public ListenerInfo(PropertyChangeListener lst)
        {
            prop = null;
            listener = lst;
        }
        
        /*******************************************************************
         * Test equivalence of two listener specifications.
         *
         * @param o listener info to test
         * @return true if the property names are the same and the listeners
         *  are identical, false otherwise
         ******************************************************************/
        public boolean equals(Object o)
        {
            ListenerInfo other = (ListenerInfo)o;
            
            if (prop == null)
            {
                if (other.prop != null)
                    return false;
            }
            else
            {
                if (other.prop == null)
                    return false;
                else if (!prop.equals(other.prop))
                    return false;
            }
            
            return (listener == other.listener);
        }
        
        /*******************************************************************
         * Get object hash code for this listener.
         *
         * @return hash code
         ******************************************************************/
        public int hashCode()
        {
            int code = System.identityHashCode(listener) + 1;
            
            if (prop != null)
                code ^= prop.hashCode();
            
            return code;
        }
    }
    /***********************************************************************
     * Registered listener entries.
     **********************************************************************/
    ArrayList listeners = new ArrayList();
    
    /***********************************************************************
     * Create a default property store for a particular connection.
     *
     * @param connection connection for which service is provided
     **********************************************************************/
    public DefaultPropertyStore(Connection connection)
    {
        super(connection, (short) -1);
    }
    
    /***********************************************************************
     * As this maintains listener lists, these listeners need to be transferred
     * into other property stores when they are copied.
     *
     * @param to property store to copy to
     **********************************************************************/
    public void copy(AbstractPropertyStore to)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            ListenerInfo info = (ListenerInfo)listeners.get(i);
            
            if (info.prop == null)
                to.addPropertyChangeListener(info.listener);
            else
                to.addPropertyChangeListener(info.prop, info.listener);
        }
        
        super.copy(to);
    }
    
    /***********************************************************************
     * Add a listener for all properties on the connection.
     *
     * @param lst listener signature
     **********************************************************************/
    public void addPropertyChangeListener(PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
        {
            Debug.message(this,
                "addPropertyChangeListener",
                "added listener " + lst);
        }
        
        listeners.add(new ListenerInfo(lst));
    }
    
    /***********************************************************************
     * Add a listener for an individual property.
     *
     * @param prop name of property to listen for
     * @param lst listener for notification
     **********************************************************************/
    public void addPropertyChangeListener(String prop,
        PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
        {
            Debug.message(this,
                "addPropertyChangeListener",
                "added listener for " + prop + ": " + lst);
        }
        
        listeners.add(new ListenerInfo(prop, lst));
    }
    
    /***********************************************************************
     * Remove a listener for all properties on the connection.
     *
     * @param lst listener signature to remove
     **********************************************************************/
    public void removePropertyChangeListener(PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
        {
            Debug.message(this,
                "removePropertyChangeListener",
                "removed listener " + lst);
        }
        
        listeners.remove(new ListenerInfo(lst));
    }
    
    /***********************************************************************
     * Remove a listener for an individual property.
     *
     * @param prop name of property to stop listening for
     * @param lst listener for removal
     **********************************************************************/
    public void removePropertyChangeListener(String prop,
        PropertyChangeListener lst)
    {
        if (DebugFlags.PROPERTIES.show())
        {
            Debug.message(this,
                "removePropertyChangeListener",
                "removed listener for " + prop + ": " + lst);
        }
        
        listeners.remove(new ListenerInfo(prop, lst));
    }
    
    /***********************************************************************
     * Does nothing; this store does not report changes to its listeners.
     *
     * @param ev property change event
     **********************************************************************/
    protected void firePropertyChange(PropertyChangeEvent ev)
    {
    }
}
