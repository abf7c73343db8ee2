package com.dormelio.framework.session;

import com.dormelio.framework.session.listener.event.CRAnnotationChangeEvent;

/**
 * The value of a named annotation for one participant. It starts at the annotation's default, and
 * each change of value goes to the annotation's listeners.
 */
public class CRAnnotation
{
    private final short id;
    private final CRAnnotationFactory factory;
    private Object value;

    CRAnnotation(short id, CRAnnotationFactory factory)
    {
        this.id = id;
        this.factory = factory;
        value = factory.getDefaultValue();
    }

    /**
     * @return The id of the participant the annotation belongs to
     */
    public short getID()
    {
        return id;
    }

    public String getName()
    {
        return factory.getName();
    }

    CRAnnotationFactory getFactory()
    {
        return factory;
    }

    public synchronized Object getValue()
    {
        return value;
    }

    /**
     * Stores the value and, if it differs from the one before, tells the listeners.
     */
    public void setValue(Object newValue)
    {
        synchronized (this)
        {
            if (value == null ? newValue == null : value.equals(newValue))
            {
                return;
            }
            value = newValue;
        }
        factory.fireAnnotationEvent(new CRAnnotationChangeEvent(this));
    }

    @Override
    public String toString()
    {
        return "[Annotation: " + getName() + ", ID = " + id + ", value = " + getValue() + "]";
    }
}
