package com.dormelio.framework.feature;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Creates the directories of the feature tree through the injector, so that each gets its path
 * support, hinting engine and factory.
 */
public class FeatureDirectoryFactory
{
    private Provider<FeatureDirectory> provider;

    @Inject
    public void initProvider(Provider<FeatureDirectory> prov)
    {
        provider = prov;
    }

    /**
     * @param path The path the directory will take; the caller assigns it
     */
    public FeatureDirectory create(String path)
    {
        return provider.get();
    }
}
