package com.dormelio.vclass.client;

import com.dormelio.groupware.module.AppFrameProvider;
import com.dormelio.groupware.module.ClientProvider;
import com.dormelio.groupware.module.CommonGuiceAnnotations;
import com.dormelio.groupware.module.ModularApp;
import com.dormelio.groupware.module.ModularAppProvider;
import com.dormelio.imps.Impls;
import com.dormelio.imps.ImplsTracker;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import java.awt.Frame;

/**
 * GuiceBindings configuration for VClassClient and all of its components and widgets which make use of Guice-based dependency injection.
 */
public class VClassClientGuiceBindings
    extends AbstractModule
{
    private ClientProvider clientProvider;
    private AppFrameProvider appFrameProvider;
    private ClientListProvider clientListProvider;
    private ModularAppProvider modularAppProvider;

    /**
     * Constructor for VClassClientGuiceBindings.
     */
    public VClassClientGuiceBindings()
    {
        // These defaults are built with null arguments. They are used unless a setter replaces
        // them before configure() runs.
        clientProvider = new ClientProvider(null);
        clientListProvider = new ClientListProvider();
        appFrameProvider = new AppFrameProvider(null);
        modularAppProvider = new ModularAppProvider();
    }

    @Override
    protected void configure()
    {
        // These bindings are process-wide singletons, and every injection gets the same shared
        // instance.
        bind(ComponentRegistrar.class).toInstance(VersionManager.getInstance());
        bind(Impls.class).toInstance(ImplsTracker.getInstance());
        bind(SwingRunner.class).toInstance(SwingRunnerSupport.getInstance());
        bind(Logger.class).toInstance(LogSupport.getInstance());

        // The provider objects are captured when Guice calls configure() while building the
        // injector. Setting a new provider after that does not change the bindings.
        bind(Client.class).toProvider(clientProvider);
        bind(ClientList.class).toProvider(clientListProvider);
        bind(Frame.class).annotatedWith(CommonGuiceAnnotations.AppFrame.class).toProvider(appFrameProvider);
        bind(ModularApp.class).toProvider(modularAppProvider);
    }

    /**
     * Sets the ClientProvider instance which provides Jinx Client dependency-injectable instances.
     *
     * @param clProvider
     *          Provider whose get-method supplies the Jinx Client during injection operations.
     */
    public void setClientProvider(ClientProvider clProvider)
    {
        // This must be called before the injector is created to affect the Client binding.
        // ClientListProvider reads this field on every get(), so a later change still reaches the
        // client list.
        this.clientProvider = clProvider;
    }

    /**
     * Obtains the ClientProvider instance which provides Jinx Client dependency-injectable instances.
     *
     * @return
     *              ClientProvider instance supplying the Jinx client.
     */
    public ClientProvider getClientProvider()
    {
        return this.clientProvider;
    }

    /**
     * Sets the primary AppFrame for the VClassClient application to be used during injection operations.
     *
     * @param afProvider
     *          Provider for the application's main frame to be injected as a dependency.
     */
    public void setAppFrameProvider(AppFrameProvider afProvider)
    {
        this.appFrameProvider = afProvider;
    }

    /**
     * Get the primary AppFrame for the currently running VClassClient application.
     *
     * @return
     *          Provider for the application's main frame to be injected as a dependency.
     */
    public AppFrameProvider getAppFrameProvider()
    {
        return this.appFrameProvider;
    }

    /**
     * Sets the primary ModularApp for the VClassClient application to be used during injection operations.
     *
     * @param provider
     *          Provider for the application's ModularApp to be injected as a dependency.
     */
    public void setModularAppProvider(ModularAppProvider provider)
    {
        this.modularAppProvider = provider;
    }

    /**
     * Get the primary ModularApp for the currently running VClassClient application.
     *
     * @return
     *          Provider for the application's ModularApp to be injected as a dependency.
     */
    public ModularAppProvider getModularAppProvider()
    {
        return this.modularAppProvider;
    }

    //
    // Providers:
    //

    private class ClientListProvider
        implements Provider<ClientList>
    {
        @Override
        public ClientList get()
        {
            // This looks up the current client on every injection, so the list follows whichever
            // client the provider returns at that moment.
            Client cl = clientProvider.get();

            // When there is no client, this returns null. Guice accepts a null from a provider
            // only at injection points marked nullable.
            if (cl != null)
                return cl.getClientList();
            else
                return null;
        }
    }
}
