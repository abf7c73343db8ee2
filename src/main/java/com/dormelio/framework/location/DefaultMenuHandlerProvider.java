package com.dormelio.framework.location;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collection;

/**
 * Provides new menu handlers, each set up with its menu and location.
 */
public class DefaultMenuHandlerProvider
{
    // Embedded provider, for getting "new" handlers from Guice.
    private Provider<DefaultMenuHandler> provider;

    /**
     * Initializes the embedded provider.
     * @param prov   the provider to be referenced
     */
    @Inject
    public void initProvider(Provider<DefaultMenuHandler> prov)
    {
        // Each get relies on this yielding a separate handler, because setMenuAndLocation replaces
        // the handler's menu and location.
        provider = prov;
    }

    /**
     * Returns a new handler for the named menu at the given location, without a mnemonic.
     */
    public DefaultMenuHandler get(String name, String location)
    {
        DefaultMenuHandler handler = provider.get();
        
        // -1 leaves the menu without a mnemonic, since setMenuAndLocation applies only values of
        // zero or more.
        handler.setMenuAndLocation(name, location, -1);
        return handler;
    }
    
    /**
     * Returns a new handler for the named menu at the given location, using the given mnemonic.
     */
    public DefaultMenuHandler get(String name, String location, int mnemonic)
    {
        DefaultMenuHandler handler = provider.get();
        
        handler.setMenuAndLocation(name, location, mnemonic);
        return handler;
    }
    
    /**
     * Returns a new handler without a mnemonic that uses the given parameter sources.
     */
    public DefaultMenuHandler get(String name, String location,
            Collection<ParameterSource<?>> sources)
    {
        return get(name, location, -1, sources);
    }

    /**
     * Returns a new handler with the given mnemonic that uses the given parameter sources.
     */
    public DefaultMenuHandler get(String name, String location, int mnemonic,
                                  Collection<ParameterSource<?>> sources)
    {
        DefaultMenuHandler handler = provider.get();
        
        handler.setMenuAndLocation(name, location, mnemonic);
        // sources must not be null. An empty collection adds nothing, so the handler's source list
        // stays null and action items use the source-less adapter.
        for (ParameterSource<?> src: sources)
            handler.addParameterSource(src);
        return handler;
    }
}
