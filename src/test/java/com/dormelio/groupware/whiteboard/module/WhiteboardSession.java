package com.dormelio.groupware.whiteboard.module;

import static org.junit.Assert.assertTrue;

import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A conference on the server's stand-in that members join with the program's own module loading
 * (its Guice bindings, ClassPathModuleLocator with a module list, the load states the program
 * adds), each member with a whiteboard of its own.
 */
public class WhiteboardSession
{
    public final ConferenceServer server;
    public final File home;
    private final String conference;
    private final List<Member> members = new ArrayList<Member>();

    /** One member of the conference: its injector, its modules and its connection. */
    public class Member
    {
        public final String name;
        public Injector injector;
        public OnlineClient client;
        /** The window the member's whiteboard is shown in, as the main window shows it. */
        public JFrame frame;
        ModuleContainer<ClientModule> modules;

        Member(String name)
        {
            this.name = name;
        }

        public WhiteboardModule module()
        {
            for (ClientModule m : modules)
            {
                if (m instanceof WhiteboardModule)
                    return (WhiteboardModule) m;
            }
            throw new IllegalStateException("no whiteboard module");
        }

        public WhiteboardBean bean()
        {
            return module().getWhiteboardBean();
        }

        public WhiteboardContext context()
        {
            return bean().getContext();
        }

        public void leave()
        {
            if (frame != null)
                frame.dispose();
            client.hangup();
            modules.unloadModules();
            members.remove(this);
        }
    }

    public WhiteboardSession(String conference) throws Exception
    {
        this.conference = conference;
        home = Files.createTempDirectory("whiteboard").toFile();
        server = new ConferenceServer(0, home);
        server.start();
    }

    /**
     * Loads a member's modules, as the program does at start, and joins it.
     */
    public Member join(String name, String moduleList) throws Exception
    {
        Member m = new Member(name);
        Constructor<?> bindings = Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings")
            .getDeclaredConstructor();
        bindings.setAccessible(true);
        m.injector = Guice.createInjector((Module) bindings.newInstance());
        m.injector.getInstance(Preferences.class).setFile(new File(new File(home, name), "prefs.xml"));
        // the program creates the content capture before it loads the modules (Application)
        m.injector.getInstance(com.dormelio.contentcapture.ContentCaptureProvider.class).init();

        m.client = new OnlineClient();
        m.injector.getInstance(ConnectionProviderImpl.class).initConnection(m.client);

        ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
        Properties props = new Properties();
        props.setProperty("module.packages", "com.dormelio.groupware");
        props.setProperty("subpackages", "module");
        props.setProperty("module.list", moduleList);
        locator.setProperties(props);

        m.modules = m.injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
        m.modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        m.modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
        m.modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
        m.modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());
        m.modules.loadModules(locator);

        // the main window shows the whiteboard (its stage) and its dialogs open over the window;
        // it is there before the program joins, as the moderator's items are enabled on joining
        final Member shown = m;
        onEdt(() -> {
            shown.frame = new JFrame(name);
            shown.frame.getContentPane().add(shown.bean());
            shown.frame.setSize(900, 700);
            shown.frame.setVisible(true);
            shown.bean().setAppFrame(shown.frame);
            return null;
        });
        // setAppFrame sets the menus up in a later event
        onEdt(() -> null);

        // the program joins once its modules are loaded
        m.client.call(new URLString("jinx://localhost:" + server.getPort() + "/" + conference),
            new SimpleClientAuthenticator(name, "pw"));
        members.add(m);
        return m;
    }

    /**
     * Leaves the session and unloads every member's modules, then stops the server.
     */
    public void close()
    {
        for (Member m : new ArrayList<Member>(members))
        {
            try
            {
                m.leave();
            }
            catch (RuntimeException ex)
            {
                ex.printStackTrace();
            }
        }
        server.stop();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        boolean met = condition.getAsBoolean(); // asserted as seen, not looked at a second time
        for (int i = 0; i < 300 && !met; i++)
        {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    /**
     * Runs on the event thread, where the whiteboard's interface works, and returns the result.
     */
    public static <T> T onEdt(final Callable<T> c) throws Exception
    {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                try
                {
                    result.set(c.call());
                }
                catch (Exception ex)
                {
                    failure.set(ex);
                }
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }
}
