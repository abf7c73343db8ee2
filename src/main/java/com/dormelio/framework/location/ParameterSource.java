package com.dormelio.framework.location;

import java.beans.PropertyChangeListener;
import java.util.Collection;

/**
 * Model for a source of action parameters.
 *
 * @param <T> the type of parameters provided.
 */
public interface ParameterSource<T>
{
    /** Property name for parameter count property. */
    public static final String COUNT_PROPERTY = "count";

    /**
     * @return the number of parameters.
     */
    public int getParameterCount();

    /**
     * @return the collection of parameters.
     */
    public Collection<T> getParameters();

    /**
     * @return a parameter, or null if this source does not specify a parameter
     *         (useful in menus, etc.)
     */
    public T getParameter();

    /**
     * @return the parameter type.
     */
    public Class<?> getParameterType();

    /**
     * Adds a property change listener.
     *
     * @param listener the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Removes a property change listener.
     *
     * @param listener the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener);
}
