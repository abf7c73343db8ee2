package com.dormelio.framework.location;

import com.dormelio.framework.feature.ActionFeature;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;
import java.util.Collection;

import javax.swing.AbstractButton;

/**
 * Provider for ActionFeatureAdapter instances.
 * 
 */
public class ActionFeatureAdapterProvider {

    /**
     * Delegate supplying the adapters; each one is initialized against a single button, so one
     * instance per call is expected.
     */
    private Provider<ActionFeatureAdapter> provider;


    /**
     * Constructs an adapater provider with the specified delegate provider.
     * 
     * @param provider A provider of ActionFeatureAdapter instances to delegate to.
     */
    @Inject
    public ActionFeatureAdapterProvider(Provider<ActionFeatureAdapter> provider) {
        this.provider = provider;
    }


    /**
     * Retrieves a configured ActionFeatureAdapter for the specified location property
     * path prefix, feature, AbstractButton, and Container.
     * 
     * @param loc The property path prefix for the location.
     * @param af The feature to adapt an AbstractButton with.
     * @param ab The AbstractButton to apply the values from the specified ActionFeature.
     * @param c The Container in which to look up properties via the property path prefix.
     * @return The configured ActionFeatureAdapter.
     */
    public ActionFeatureAdapter get(String loc, ActionFeature af, AbstractButton ab,
                                    Container c) {
        ActionFeatureAdapter afa = provider.get();
        // init runs before return, so callers only see a bound adapter with its listeners
        // attached.
        afa.init(loc, af, ab, c);
        return(afa);
    }


    /**
     * Retrieves a configured ActionFeatureAdapter for the specified location property
     * path prefix, feature, AbstractButton, and Container.
     * 
     * @param loc The property path prefix for the location.
     * @param srcList  list of parameter sources to be used in a parameterized feature.
     * @param af The feature to adapt an AbstractButton with.
     * @param ab The AbstractButton to apply the values from the specified ActionFeature.
     * @param c The Container in which to look up properties via the property path prefix.
     * @return The configured ActionFeatureAdapter.
     */
    public ActionFeatureAdapter get(String loc, Collection<ParameterSource<?>> srcList,
                                    ActionFeature af, AbstractButton ab, Container c)
    {
        ActionFeatureAdapter afa = provider.get();
        // Sources are stored before binding; if a required parameter type has no source, init
        // throws IllegalArgumentException and nothing is returned.
        afa.init(loc, srcList, af, ab, c);
        return(afa);
    }
}
