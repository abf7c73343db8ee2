package com.dormelio.jinx;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a property value, such as an array, whose own <tt>equals</tt>
 * compares identity, so that a property store can tell whether a new value
 * differs from the current one. It is sent as the value it wraps.
 */
public class PropertyValue implements Serializable
{
    private Serializable value;

    public PropertyValue(Serializable value)
    {
        this.value = value;
    }

    /**
     * Compares the wrapped value, element by element for arrays, with another
     * value or with the value another <tt>PropertyValue</tt> wraps.
     */
    public boolean equals(Object o)
    {
        Object other = (o instanceof PropertyValue) ? ((PropertyValue)o).value : o;

        return Arrays.deepEquals(new Object[] { value }, new Object[] { other });
    }

    public int hashCode()
    {
        return Arrays.deepHashCode(new Object[] { value });
    }

    /**
     * Serialization writes the wrapped value in place of this wrapper.
     */
    protected Object writeReplace()
    {
        return value;
    }
}
