package com.dormelio.framework.location;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;

/**
 * Guice provider class for creating EnumFeatureAdapter implementations
 */
public class EnumFeatureAdapterProvider
{
    /**
     * Supplies the uninitialized adapter that get wires up.
     */
    private Provider<EnumFeatureAdapter> provider;

    @Inject
    public EnumFeatureAdapterProvider(Provider<EnumFeatureAdapter> adapterProvider)
    {
        this.provider = adapterProvider;
    }

    /**
     * Return the requested EnumFeatureAdapter based on the specified parameters
     *
     * @param hintPrefix  the prefix string to be used for any overriding
     *                    hint names.
     * @param feature     the feature containing the default values.
     * @param item        if non-{@code null}, the menu item to adapt.
     * @param container   the parent of this object.
     */
    public EnumFeatureAdapter get(String hintPrefix, EnumeratedFeature feature, Container item, Container container)
    {
        // The adapter from the provider is not usable until init has connected it to the feature
        // and GUI; it is returned only afterwards.
        EnumFeatureAdapter adapter = provider.get();
        adapter.init(hintPrefix, feature, item, container);
        return adapter;
    }
}
