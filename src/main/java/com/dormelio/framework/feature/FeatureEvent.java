package com.dormelio.framework.feature;

import java.util.EventObject;

/**
 * An abstract base class for all feature events.
 */
public abstract class FeatureEvent
    extends EventObject
{
    protected FeatureEvent(Feature source)
    {
        super(source);
    }

    /**
     * The cast always holds, because the only constructor accepts a Feature source.
     */
    public Feature getSourceFeature()
    {
        return (Feature) super.getSource();
    }
}
