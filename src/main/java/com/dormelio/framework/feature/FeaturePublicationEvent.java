package com.dormelio.framework.feature;

/**
 * Names the feature that was published, removed or announced.
 */
public class FeaturePublicationEvent
{
    private final Feature feature;

    public FeaturePublicationEvent(Feature feature)
    {
        this.feature = feature;
    }

    public Feature getSourceFeature()
    {
        return feature;
    }
}
