package com.dormelio.framework.location;

import com.dormelio.framework.feature.NumericFeature;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;
import java.util.Collection;

import javax.swing.JProgressBar;
import javax.swing.JSlider;

/**
 * Factory supporting the injection of {@link NumericFeatureAdapter}s.
 */
public class NumericFeatureAdapterProvider
{
    /**
     * Supplies an uninitialised adapter on each call. Every get below initialises it before
     * returning it.
     */
    private Provider<NumericFeatureAdapter>  provider;

    /**
     * @param provider the provider of new adapters.
     */
    @Inject
    public NumericFeatureAdapterProvider(Provider<NumericFeatureAdapter> provider)
    {
        this.provider = provider;
    }

    /**
     * Constructs a {@link NumericFeatureAdapter} for an integral range feature and <code>JSlider</code>.
     * @param cref the {@link Feature#getClientReference()} key
     * @param nf the feature.
     * @param slider the slider.
     * @param container the location's overall parent container.
     */
    public NumericFeatureAdapter get(String cref, NumericFeature<Integer> nf, JSlider slider, Container container)
    {
        // The adapter is initialised before it is returned, so callers never receive one without a
        // feature or component. init is package-private, which is why this factory sits in the
        // same package.
        NumericFeatureAdapter adapter = provider.get();
        adapter.init(cref, nf, slider, container);
        return adapter;
    }

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param sources the set of {@link ParameterSource}s for the feature.
     * @param nf the feature.
     * @param sl the component.
     * @param container the location overall container.
     */
    public NumericFeatureAdapter get(String cref, Collection<ParameterSource<?>> sources, NumericFeature<Integer> nf, JSlider sl,
        Container container)
    {
        // The same as the plain slider overload, except that the parameter sources are recorded on
        // the adapter first.
        NumericFeatureAdapter adapter = provider.get();
        adapter.init(cref, sources, nf, sl, container);
        return adapter;
    }

    /**
     * Constructs a {@link NumericFeatureAdapter} for an integral range feature and <code>JProgressBar</code>.
     *
     * @param cref the {@link Feature#getClientReference()} key
     * @param nf the feature.
     * @param progressBar the progress bar.
     * @param container the location's overall parent container.
     */
    public NumericFeatureAdapter get(String cref, NumericFeature<Integer> nf, JProgressBar progressBar,
        Container container)
    {
        // The progress bar variant. Its adapter never writes values back to the feature.
        NumericFeatureAdapter adapter = provider.get();
        adapter.init(cref, nf, progressBar, container);
        return adapter;
    }

    /**
     * @param cref the {@link Feature#getClientReference()} key
     * @param sources the set of {@link ParameterSource}s for the feature.
     * @param nf the feature.
     * @param bar the component.
     * @param container the location overall container.
     */
    public NumericFeatureAdapter get(String cref, Collection<ParameterSource<?>> sources, NumericFeature<Integer> nf, JProgressBar bar,
        Container container)
    {
        // The progress bar variant with parameter sources. The sources are recorded before the
        // component is bound.
        NumericFeatureAdapter adapter =  provider.get();
        adapter.init(cref, sources, nf, bar, container);
        return adapter;
    }
}
