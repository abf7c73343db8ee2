package com.dormelio.framework.location;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;

import javax.swing.AbstractButton;

/**
 * Factory supporting the injection of {@link PairedFeatureAdapter}s.
 */
public class PairedFeatureAdapterProvider
{
    private Provider<PairedFeatureAdapter> provider;

    /**
     * @param provider the provider of new adapters.
     */
    @Inject
    public PairedFeatureAdapterProvider(Provider<PairedFeatureAdapter> provider)
    {
        this.provider = provider;
    }

    /**
     * Constructs and initializes a {@link PairedFeatureAdapter} for a feature pair and button.
     */
    public PairedFeatureAdapter get(String cref, FeaturePair pair, AbstractButton btn, Container c)
    {
        // Each call takes an adapter from the injected provider and initialises it before
        // returning it, so no caller receives an adapter without a pair or button.
        PairedFeatureAdapter adapter = provider.get();
        adapter.init(cref, pair, btn, c);
        return adapter;
    }
}
