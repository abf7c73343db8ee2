package com.dormelio.framework.location;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.StringFeature;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;

import javax.swing.JComboBox;

/**
 * Guice provider class for creating EnumStringFeatureAdapter implementations
 */
public class EnumStringFeatureAdapterProvider
{
    /**
     * Supplies the uninitialized adapter that get wires up.
     */
    private Provider<EnumStringFeatureAdapter> provider;

    @Inject
    public EnumStringFeatureAdapterProvider(Provider<EnumStringFeatureAdapter> adapterProvider)
    {
        this.provider = adapterProvider;
    }

    /**
     * Return the requested EnumStringFeatureAdapter based on the specified parameters
     *
     * @param hintPrefix  the prefix string to be used for any overriding
     *                    hint names.
     * @param ef          the enum feature.
     * @param sf          the string  feature.
     * @param item        if non-{@code null}, the menu item to adapt.
     * @param container   the parent of this object.
     */
    public EnumStringFeatureAdapter get(String hintPrefix, EnumeratedFeature ef, StringFeature sf, JComboBox item, Container container)
    {
        // The adapter from the provider is unusable until init has attached it to both features
        // and the combo box; it is returned only afterwards.
        EnumStringFeatureAdapter adapter = provider.get();
        adapter.init(hintPrefix, ef, sf, item, container);
        return adapter;
    }
}
