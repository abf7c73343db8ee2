package com.dormelio.engine;

import com.dormelio.groupware.ModularApp;
import com.dormelio.groupware.module.AppFrameProvider;
import com.dormelio.groupware.module.ClientProvider;
import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.groupware.module.ModularAppProvider;
import com.dormelio.jinx.Client;
import com.google.inject.AbstractModule;

import java.awt.Frame;

/**
 * The engine's Guice bindings, inherited by the injector of every module the engine loads: the
 * session client, the application frame and the application hosting the modules. The providers
 * must be set before the injector is created.
 */
class EngineGuiceBindings extends AbstractModule
{
    private ClientProvider clientProvider;
    private AppFrameProvider appFrameProvider;
    private ModularAppProvider modularAppProvider;

    void setClientProvider(ClientProvider clientProvider)
    {
        this.clientProvider = clientProvider;
    }

    void setAppFrameProvider(AppFrameProvider appFrameProvider)
    {
        this.appFrameProvider = appFrameProvider;
    }

    void setModularAppProvider(ModularAppProvider modularAppProvider)
    {
        this.modularAppProvider = modularAppProvider;
    }

    @Override
    protected void configure()
    {
        bind(Client.class).toProvider(clientProvider);
        bind(Frame.class).annotatedWith(CommonGuiceAnnotations.AppFrame.class).toProvider(appFrameProvider);
        bind(ModularApp.class).toProvider(modularAppProvider);
    }
}
