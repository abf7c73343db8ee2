package com.dormelio.framework.feature;

/**
 * An adapter for easy listening to {@link FeaturePublicationEvent feature
 * publication events}.
 */
public class FeaturePublicationAdapter
    implements FeaturePublicationListener
{
    /**
     * Every method is empty, so a subclass overrides only the publication events it handles.
     */
    @Override
    public void featureAdded(FeaturePublicationEvent e)
    {
    }

    @Override
    public void featureRemoved(FeaturePublicationEvent e)
    {
    }

    @Override
    public void featureAnnounced(FeaturePublicationEvent e)
    {
    }
}
