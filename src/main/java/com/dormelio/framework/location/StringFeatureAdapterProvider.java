/*
 * Builds StringFeatureAdapter instances for a text field, menu item or label. Each get overload
 * takes an adapter from the injected Guice provider and runs the init overload that matches the
 * control's type before returning it, so callers receive an adapter already attached to its
 * feature and control.
 */
package com.dormelio.framework.location;

import com.dormelio.framework.feature.StringFeature;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Container;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

/**
 * <code>StringFeatureAdapterProvider</code> provides a resource factory for
 * use by the StringFeatureAdapter class.
 */
public class StringFeatureAdapterProvider
{
    private Provider<StringFeatureAdapter> provider;

    @Inject
    public StringFeatureAdapterProvider(Provider<StringFeatureAdapter> p)
    {
        provider = p;
    }

    public StringFeatureAdapter get(String location, StringFeature f, JTextField item, Container c)
    {
        // The adapter's feature and control fields stay null until init runs, so it must not be
        // used before the next line.
        StringFeatureAdapter adapter = provider.get();
        adapter.init(location, f, item, c);

        return adapter;
    }

    public StringFeatureAdapter get(String location, StringFeature f, JMenuItem item, Container c)
    {
        StringFeatureAdapter adapter = provider.get();
        adapter.init(location, f, item, c);

        return adapter;
    }
    
    public StringFeatureAdapter get(String location, StringFeature f, JLabel item, Container c)
    {
        StringFeatureAdapter adapter = provider.get();
        adapter.init(location, f, item, c);

        return adapter;
    }
    
    
}
