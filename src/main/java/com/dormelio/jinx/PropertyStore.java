package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Extension of {@link AbstractPropertyStore} that makes use of the
 * com.dormelio.util.CPropertyChangeSupport class to notify
 * listeners for each property change.
 */
public class PropertyStore extends AbstractPropertyStore
{
    /**
     * Each store has its own change support, with this store as the event source.
     */
    private CPropertyChangeSupport changeSupport = new CPropertyChangeSupport (this);

    /** Creates a {@link PropertyStore} instance for the specified
     * {@link Connection}.
     */
    public PropertyStore (Connection con)
    {
        super (con);
    }
    /** Creates a {@link PropertyStore} instance for the specified
     * {@link Connection} and with the given scope and address.
     */
    public PropertyStore (Connection con, byte scope, short address)
    {
        super (con, scope, address);
    }

    public void addPropertyChangeListener (PropertyChangeListener lst)
    {
        changeSupport.addPropertyChangeListener (lst);
    }
    public void addPropertyChangeListener (String p, PropertyChangeListener lst)
    {
        changeSupport.addPropertyChangeListener (p, lst);
    }
    public void removePropertyChangeListener (PropertyChangeListener lst)
    {
        changeSupport.removePropertyChangeListener (lst);
    }
    public void removePropertyChangeListener (String p, PropertyChangeListener lst)
    {
        changeSupport.removePropertyChangeListener (p, lst);
    }
    /**
     * Fires a notification that a property has changed.  This
     * method is overridden here to assist in debugging
     * property changes.
     * @param event the event to be dispatched to all
     *              potential listeners.
     */
    protected void firePropertyChange (PropertyChangeEvent event)
    {
        // The old and new values are formatted only when the PROPERTIES debug flag is on.
        if (DebugFlags.PROPERTIES.show ())
        {
            Debug.message ( this, "firePropertyChange" + dbWhich,
                    "firing " +
                    event.getPropertyName () + ": " +
                    event.getOldValue () + " -> " +
                    event.getNewValue ());
        }
        // Listeners are reached only through changeSupport, so an override of this method must
        // still end here.
        changeSupport.firePropertyChange (event);
    }
}
