package com.dormelio.groupware.module;

import com.dormelio.groupware.ModularApp;
import com.google.inject.Provider;

/**
 * Provides the application that hosts the modules to Guice-built modules, once it is set.
 */
public class ModularAppProvider implements Provider<ModularApp>
{
    private volatile ModularApp modularApp;

    public void setModularApp(ModularApp modularApp)
    {
        this.modularApp = modularApp;
    }

    public ModularApp get()
    {
        return modularApp;
    }
}
