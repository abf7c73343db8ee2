package com.dormelio.groupware.participant.module;

import static org.junit.Assert.assertTrue;

import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.Preferences;
import com.dormelio.util.URLString;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * A conference on the server's stand-in, joined by plain clients and by one member whose modules
 * the program's own container loads (the program's Guice bindings, ClassPathModuleLocator with a
 * module list, the load states the program adds).
 */
public class ModuleSession
{
    public final ConferenceServer server;
    public final File home;
    public Injector injector;
    public OnlineClient client;
    private ModuleContainer<ClientModule> modules;
    private final List<OnlineClient> others = new ArrayList<OnlineClient>();
    private final String conference;

    public ModuleSession(String conference) throws Exception
    {
        this.conference = conference;
        home = Files.createTempDirectory("modules").toFile();
        server = new ConferenceServer(0, home);
        server.start();
    }

    /**
     * Joins a plain client.
     */
    public OnlineClient join(String name) throws Exception
    {
        OnlineClient c = new OnlineClient();
        c.call(new URLString("jinx://localhost:" + server.getPort() + "/" + conference),
            new SimpleClientAuthenticator(name, "pw"));
        others.add(c);
        return c;
    }

    /**
     * Loads a member's modules, as the program does at start, and joins it.
     *
     * @param moduleList the module names, as in the module-loading properties
     * @param args       program arguments ("-name" and its values), as Application keeps them
     */
    public void joinWithModules(String name, String moduleList, String... args) throws Exception
    {
        Constructor<?> bindings = Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings")
            .getDeclaredConstructor();
        bindings.setAccessible(true);
        injector = Guice.createInjector((Module) bindings.newInstance());
        String key = null;
        for (String arg : args)
        {
            if (arg.startsWith("-"))
                injector.getInstance(ApplicationProperties.class).put(key = arg.substring(1), new ArrayList<String>());
            else
                injector.getInstance(ApplicationProperties.class).addValue(key, arg);
        }
        injector.getInstance(Preferences.class).setFile(new File(new File(home, name), "prefs.xml"));
        // the program creates the content capture before it loads the modules (Application)
        injector.getInstance(com.dormelio.contentcapture.ContentCaptureProvider.class).init();
        // the program's participant list provides the selection before the modules' UI is set up
        injector.getInstance(com.dormelio.groupware.imps.ParticipantSelectionAPI.class);

        client = new OnlineClient();
        injector.getInstance(ConnectionProviderImpl.class).initConnection(client);

        ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
        Properties props = new Properties();
        props.setProperty("module.packages", "com.dormelio.groupware");
        props.setProperty("subpackages", "module");
        props.setProperty("module.list", moduleList);
        locator.setProperties(props);

        modules = injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
        modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
        modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
        modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());
        modules.loadModules(locator);

        // the program joins once its modules are loaded
        client.call(new URLString("jinx://localhost:" + server.getPort() + "/" + conference),
            new SimpleClientAuthenticator(name, "pw"));
    }

    /**
     * The loaded module of that class.
     */
    public <T> T module(Class<T> type)
    {
        for (ClientModule m : modules)
        {
            if (type.isInstance(m))
                return type.cast(m);
        }
        throw new IllegalArgumentException(type + " is not loaded");
    }

    /**
     * Leaves the session, then unloads the modules, as at the program's exit.
     */
    public void close()
    {
        if (client != null)
            client.hangup();
        if (modules != null)
            modules.unloadModules();
        for (OnlineClient c : others)
            c.hangup();
        server.stop();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        boolean met = condition.getAsBoolean(); // asserted as seen, not looked at a second time
        for (int i = 0; i < 200 && !met; i++)
        {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }
}
