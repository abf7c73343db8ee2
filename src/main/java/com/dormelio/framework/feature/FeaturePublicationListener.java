package com.dormelio.framework.feature;

/**
 * Told when a feature is published in, removed from or announced to a {@link FeatureDirectory} or
 * one below it.
 */
public interface FeaturePublicationListener
{
    void featureAdded(FeaturePublicationEvent e);

    void featureRemoved(FeaturePublicationEvent e);

    void featureAnnounced(FeaturePublicationEvent e);
}
