package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;

/**
 * Decides whether a change to a shared property is allowed.
 *
 * @see JinxProtocolProp
 */
public interface PropertyAccessController
{
    /**
     * @param by     the address of the client making the change
     * @param change the property, its current value and the new value
     * @return true if the change is allowed
     */
    public boolean propertyChangeAllowed(short by, PropertyChangeEvent change);
}
