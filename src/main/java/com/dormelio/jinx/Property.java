package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;

/***********************************************************************************************************************
 * A property shared among clients of a protocol. The methods offered by this
 * class are used internally to manage the distribution of property values.
 */
class Property
  implements Cloneable
  {
    /**
     * The identifer for a property that is not shared with other clients.
     */
    public final static short NullID = -1;

    private short id = -1;
    private String name = null;
    private PropertyAccessController access = null;
    private Object value = null;

    /**
     * Creates a new property with the given name, value, and id.
     *
     * @param name  the name of the new property
     * @param value the initial value of the new property
     * @param id    the id of the new property
     */
    Property( String name, Object value, short id )
      {
        this.name = name;
        this.value = value;
        this.id = id;
      }

    /**
     * Creates a new (non-shared) property with the given name and value. This is
     * the same as Property(name, value, Property.NullID);
     *
     * @param name  the name of the new property
     * @param value the initial value of the new property
     * @see Property#Property(String, Object, short)
     */
    public Property( String name, Object value )
      {
        this(name, value, Property.NullID );
      }

    /**
     * Sets the property's value to the given new value. If there is no property
     * access controller in effect, the value is permitted to change without a
     * security check. Otherwise the value change is referenced to the access
     * controller. If allowed, the property is changed to reflect the new value,
     * and a property change event is distributed to interested listeners.
     *
     * @param store    the source of the property change event
     * @param author   the author of the property change
     * @param newValue the value to switch to
     * @return true if the change was allowed, false otherwise
     */
    public boolean set( AbstractPropertyStore store, short author, Object newValue )
      {
        Object old = this.value;
        PropertyChangeEvent event =
          new PropertyChangeEvent( store, name, old, newValue );

        PropertyAccessController access = this.access;
        if ( access != null )
          {
            if ( !access.propertyChangeAllowed( author, event ) )
              return false;
          }

        if ( id > 0 )
          {
            // values of shared properties must be serializable
            this.value = ( Serializable ) newValue;
            store.firePropertyChange( event );
          }
        else
          {
            this.value = newValue;
            store.firePropertyChange( event );
          }
        return true;
      }

    /**
     * Returns true if this property is shared among clients.
     *
     * @return true if this property is shared among clients
     */
    public boolean isShared()
      {
        return id != Property.NullID;
      }

    /**
     * Returns the name of this property.
     *
     * @return the name of this property
     */
    public String getName()
      {
        return name;
      }

    /**
     * Returns the property ID for this property.
     *
     * @return the property ID for this property
     */
    public short getID()
      {
        return id;
      }

    /**
     * Returns the current value of this property.
     *
     * @return the current value of this property
     */
    public Object getValue()
      {
        return value;
      }

    /**
     * Set the property access controller for this property.
     *
     * @param ctl the access controller to set, null for no access control
     */
    public void setAccessController( PropertyAccessController ctl )
      {
        access = ctl;
      }

    /**
     * Returns a shallow copy of this property. The value, access controller
     * and property ID are just copied.
     *
     * @return a shallow copy of this property, or null if cloning fails.
     */
    @Override
    public Object clone()
      {
        try
          {
            return super.clone();
          }
        catch ( Exception ex )
          {
            LogSupport.exception( this, "clone", ex, true );
          }
        return null;
      }
  }
