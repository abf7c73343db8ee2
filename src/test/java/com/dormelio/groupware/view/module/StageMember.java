/*
 * Builds one client program for a test as the application builds it and joins it to a conference
 * server. The constructor creates a Guice injector from the client core's bindings class, which it
 * loads by name and constructs reflectively. It gives the member a preferences file of its own and
 * wires content capture and the connection to the member's own OnlineClient. It registers the
 * chair permission and then loads the listed modules through the container's two load functors.
 * join must follow the constructor before the member has a session identity, and leave hangs the
 * client up. The other methods are lookups that tests make on a loaded member.
 */
package com.dormelio.groupware.view.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionDelegate;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.view.ViewAPI;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.stub.server.ConferenceServer;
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

/**
 * One program with its modules loaded as the program loads them (the client core's bindings, the
 * module container, ClassPathModuleLocator with a module list), joined to a conference on the
 * server's stand-in.
 */
public class StageMember
{
    /**
     * Sent as the user name when joining and prefixed to every wait message, so a timeout names
     * the member it concerns.
     */
    public final String name;
    public final Injector injector;
    /**
     * The connection this member owns: the connection provider is initialised with it, and join,
     * leave, id and the chair permission's value all read it.
     */
    public final OnlineClient client = new OnlineClient();
    public final FeatureBroker broker;
    public final CRSession session;
    private final ModuleContainer<ClientModule> modules;
    /**
     * Filled only through the chair permission's delegate as modules register listeners;
     * announceRoles is the only code that fires them.
     */
    private final List<CRPermissionChangeListener> roleListeners = new ArrayList<CRPermissionChangeListener>();

    /**
     * Loads the modules; {@link #join} joins the conference.
     */
    public StageMember(String name, String moduleList) throws Exception
    {
        this.name = name;
        Constructor<?> core = Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings")
            .getDeclaredConstructor();
        core.setAccessible(true);
        injector = Guice.createInjector((Module) core.newInstance());
        // A new temporary directory per member, so several members in one JVM never write the same
        // prefs.xml.
        injector.getInstance(Preferences.class).setFile(
            new File(Files.createTempDirectory("stage").toFile(), "prefs.xml"));
        injector.getInstance(ContentCaptureProvider.class).init();
        injector.getInstance(ConnectionProviderImpl.class).initConnection(client);
        session = injector.getInstance(CRSession.class);
        broker = injector.getInstance(FeatureBroker.class);
        // Registered before any module is loaded.
        moderatorRole();
        // The locator's properties: the base package, the subpackage name and the caller's module
        // list (the tests pass lists such as "View,Web,Chat").
        Properties list = new Properties();
        list.setProperty("module.packages", "com.dormelio.groupware");
        list.setProperty("subpackages", "module");
        list.setProperty("module.list", moduleList);
        ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
        locator.setProperties(list);
        modules = injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
        modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
        modules.loadModules(locator);
        // The constructor returns only after the broker has registered /view/mode, so callers can
        // request a mode at once.
        waitFor(name + " loads the view module", () -> broker.hasFeature("/view/mode"));
    }

    public void join(ConferenceServer server) throws Exception
    {
        // The conference address is built from the port the server actually bound, with the path
        // "lesson".
        client.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"),
            new SimpleClientAuthenticator(name, "secret"));
        // session.getMe() stays null until the session holds this member's own participant entry.
        waitFor(name + " is in the session", () -> session.getMe() != null);
    }

    /**
     * The moderator role's permission: the members the "chair" property lists (the module of the
     * moderator role registers it in the program).
     */
    private void moderatorRole()
    {
        // Participant-scoped permission whose value is derived entirely from the "chair" data in
        // the client list: every canSet answers false and both setValue overloads do nothing, so
        // it changes only as the client list changes.
        session.registerPermission(new CRPermissionFactory("ChairPermission", "ChairPermission",
            CRPermissionScope.PARTICIPANT, new CRPermissionDelegate()
            {
                public String getPropertyName() { return "chair"; }
                public void addListener(CRPermissionChangeListener l) { roleListeners.add(l); }
                public void removeListener(CRPermissionChangeListener l) { roleListeners.remove(l); }
                public boolean globalPermissionSupported() { return false; }
                // True when the id is among the chair addresses ChairProtocol reads from the
                // current client list.
                public boolean getValue(short id) { return ChairProtocol.getChair(client.getClientList()).contains(id); }
                public void setValue(CRPermission p, boolean v) { }
                public void setValue(List<CRPermission> p, boolean v) { }
                public boolean getDefault() { return false; }
                public void setDefault(CRPermission p, boolean v) { }
                public boolean canSet(short id) { return false; }
                public boolean canSetDefault(short id) { return false; }
            }));
    }

    /** Tells who has the moderator role, as the role's module does when the role changes. */
    public void announceRoles()
    {
        // For every chair address, one FALSE_TO_TRUE event carrying that member's ChairPermission
        // goes to every registered listener.
        for (short id : ChairProtocol.getChair(client.getClientList()).getAddresses())
        {
            CRPermissionChangeEvent e = new CRPermissionChangeEvent(session.getPermission("ChairPermission", id),
                CRPermissionChangeEventType.FALSE_TO_TRUE);
            // Iterates a copy, so a listener that adds or removes listeners while handling the
            // event cannot break the loop over the ArrayList.
            for (CRPermissionChangeListener l : new ArrayList<CRPermissionChangeListener>(roleListeners))
                l.onPermissionValueChange(e);
        }
    }

    public AbstractFeature feature(String path)
    {
        // The broker's result is cast unchecked; a feature of another class fails here with
        // ClassCastException.
        return (AbstractFeature) broker.getFeature(path);
    }

    public ViewAPI view()
    {
        return injector.getInstance(Imps.class).findBest(ViewAPI.class);
    }

    public short id()
    {
        // The conference address this client was given, meaningful only after join.
        return client.getAddress();
    }

    public <T> T module(Class<T> type)
    {
        // Returns the first loaded module that is an instance of the type, in the container's
        // order.
        for (ClientModule m : modules)
        {
            if (type.isInstance(m))
                return type.cast(m);
        }
        throw new IllegalArgumentException(type + " is not loaded");
    }

    public void leave()
    {
        client.hangup();
    }

}
