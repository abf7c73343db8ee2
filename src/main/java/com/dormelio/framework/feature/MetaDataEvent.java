/*
 * Carries a string id with an old and a new value for one Feature, all set only in the constructor
 * and read back through getters.
 */
package com.dormelio.framework.feature;

public class MetaDataEvent
    extends FeatureEvent
{
    private String id;
    private Object oldValue;
    private Object newValue;

    public MetaDataEvent(Feature feature, String id, Object oldValue, Object newValue)
    {
        // The feature becomes the event source that getSourceFeature returns.
        super(feature);

        this.id = id;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getID()
    {
        return id;
    }

    public Object getOldValue()
    {
        return oldValue;
    }

    public Object getNewValue()
    {
        return newValue;
    }
}
