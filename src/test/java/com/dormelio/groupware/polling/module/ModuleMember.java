package com.dormelio.groupware.polling.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.Command;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionDelegate;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.util.Preferences;
import com.dormelio.util.URLString;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * One program in a conference on the server's stand-in, its modules loaded as the program loads
 * them (the client core's bindings, the module container, the modules' own Guice bindings). The
 * moderator role's permission, which the modules ask who holds, follows the "chair" property, as
 * the moderator role's module keeps it. The engine's commands are those of the member that
 * attached last.
 */
public class ModuleMember
{
    public final String name;
    public final Injector injector;
    public final OnlineClient client = new OnlineClient();
    public final FeatureBroker broker;
    public final CRSession session;
    private final ModuleContainer<ClientModule> modules;

    public ModuleMember(String name, int port, String moduleList) throws Exception
    {
        this.name = name;
        java.lang.reflect.Constructor<?> core =
            Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings").getDeclaredConstructor();
        core.setAccessible(true);
        injector = Guice.createInjector((AbstractModule) core.newInstance());
        File home = Files.createTempDirectory(name).toFile();
        injector.getInstance(Preferences.class).setFile(new File(home, "prefs.xml"));
        injector.getInstance(ConnectionProviderImpl.class).initConnection(client);
        injector.getInstance(ContentCaptureProvider.class).init();
        // the program's participant list provides the selection before the modules' UI is set up
        injector.getInstance(com.dormelio.groupware.imps.ParticipantSelectionAPI.class);
        session = injector.getInstance(CRSession.class);
        broker = injector.getInstance(FeatureBroker.class);
        session.registerPermission(new CRPermissionFactory("ChairPermission", "ChairPermission",
            CRPermissionScope.PARTICIPANT, new CRPermissionDelegate()
            {
                public String getPropertyName() { return "chair"; }
                public void addListener(CRPermissionChangeListener l) { }
                public void removeListener(CRPermissionChangeListener l) { }
                public boolean globalPermissionSupported() { return false; }
                public boolean getValue(short id) { return ChairProtocol.getChair(client.getClientList()).contains(id); }
                public void setValue(CRPermission p, boolean v) { }
                public void setValue(List<CRPermission> p, boolean v) { }
                public boolean getDefault() { return false; }
                public void setDefault(CRPermission p, boolean v) { }
                public boolean canSet(short id) { return false; }
                public boolean canSetDefault(short id) { return false; }
            }));
        modules = injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
        modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
        modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
        modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());
        Properties list = new Properties();
        list.setProperty("module.packages", "com.dormelio.groupware");
        list.setProperty("subpackages", "module");
        list.setProperty("module.list", moduleList);
        ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
        locator.setProperties(list);
        modules.loadModules(locator);
        client.call(new URLString("jinx://localhost:" + port + "/lesson"), new SimpleClientAuthenticator(name, "pw"));
        waitFor(name + " joins", () -> session.getMe() != null);
    }

    /** The loaded module of that class. */
    public <T> T module(Class<T> type)
    {
        for (ClientModule m : modules)
        {
            if (type.isInstance(m))
                return type.cast(m);
        }
        throw new IllegalArgumentException(type + " is not loaded");
    }

    /** A new command of the engine, as the agenda and the command line get one. */
    @SuppressWarnings("unchecked")
    public static <T extends Command> T command(Class<T> type) throws Exception
    {
        return (T) ConferencingEngine.getInstance().newCommand(type);
    }

    public Feature feature(String path)
    {
        return broker.getFeature(path);
    }

    public boolean published(String path)
    {
        Feature f = feature(path); // looked up once: a feature can go between two looks
        return f != null && f.isPublished();
    }

    /**
     * Makes these members the moderators, and this one no longer if it is not among them, as a
     * moderator gives and leaves the role: the chair list, and each one's role.
     */
    public void moderators(ModuleMember... who) throws Exception
    {
        short[] list = new short[who.length];
        boolean stays = false;
        for (int i = 0; i < who.length; i++)
        {
            final short address = who[i].client.getAddress();
            waitFor(name + " sees " + who[i].name, () -> client.getClientList().get(address) != null);
            list[i] = address;
            client.getClientList().get(address).setProperty(ChairProtocol.CHAIR_ROLE, true);
            stays |= who[i] == this;
        }
        if (!stays)
            client.getClientList().getMyClient().setProperty(ChairProtocol.CHAIR_ROLE, false);
        client.getClientList().setProperty("chair", list);
        for (ModuleMember m : who)
            waitFor(m.name + " is a moderator", () -> ChairProtocol.getChair(client.getClientList()).contains(m.client.getAddress()));
    }

    /** Leaves the conference, then unloads the modules, as at the program's exit. */
    public void close()
    {
        client.hangup();
        modules.unloadModules();
    }

}
