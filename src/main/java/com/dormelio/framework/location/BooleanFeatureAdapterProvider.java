package com.dormelio.framework.location;

import com.dormelio.framework.feature.BooleanFeature;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;

import javax.swing.AbstractButton;

/**
 * Provider for BooleanFeatureAdapter instances.
 * 
 */
public class BooleanFeatureAdapterProvider {

    /**
     * Delegate supplying the adapters; each is bound to one button in get, so a fresh instance per
     * call is expected.
     */
    private Provider<BooleanFeatureAdapter> provider;


    /**
     * Constructs an adapater provider with the specified delegate provider.
     * 
     * @param provider A provider of BooleanFeatureAdapter instances to delegate to.
     */
    @Inject
    public BooleanFeatureAdapterProvider(Provider<BooleanFeatureAdapter> provider) {
        this.provider = provider;
    }


    /**
     * Retrieves a configured BooleanFeatureAdapter for the specified location property
     * path prefix, feature, AbstractButton, and Container.
     * 
     * @param loc The property path prefix for the location.
     * @param f The feature to adapt an AbstractButton with.
     * @param ab The AbstractButton to apply the values from the specified BooleanFeature.
     * @param c The Container in which to look up properties via the property path prefix.
     * @return The configured BooleanFeatureAdapter.
     */
    public BooleanFeatureAdapter get(String loc, BooleanFeature f, AbstractButton ab,
                                     Container c) {
        BooleanFeatureAdapter bfa = provider.get();
        // Initialized before return, so the caller receives an adapter already listening to its
        // button and feature.
        bfa.init(loc, f, ab, c);
        return(bfa);
    }
}
