/*
 * Starts a conference server and two programs, each wired with the client core's Guice bindings
 * and the Calculator module loaded from the class path. The calculator is then driven through the
 * broker's features and the panel's input fields. The first member to join becomes moderator, and
 * setup waits for that, for the second member to list the first, and for the moderator's lock
 * feature. The tests check that formulas on the shared context reach the other member, that only
 * the moderator's lock counts and makes the other member follow, and that an unconnected shared
 * context keeps changes locally.
 */
package com.dormelio.groupware.calculator.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.calculator.SharedCalculatorContext;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.URLString;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A moderator and a participant in one conference on the server's stand-in, each with the
 * calculator module loaded as the program loads it (the client core's bindings, the module
 * container, CalculatorGuiceBindings), work the calculator through its menu features and its
 * panel, as the program's Tools menu and calculator window do.
 */
public class CalculatorModuleTest
{
    /**
     * Started in join before either member is built, because each Member calls its port. It is
     * stopped last in leave.
     */
    private ConferenceServer server;
    private Member alice;
    private Member bob;

    /** One program: its client, its feature broker and the calculator's features. */
    class Member
    {
        final String name;
        final OnlineClient client = new OnlineClient();
        final FeatureBroker broker;

        Member(String name) throws Exception
        {
            this.name = name;
            // The core bindings are reached by reflection. The class is looked up by name, and its
            // declared no-argument constructor is made accessible before the instance is handed to
            // Guice.
            java.lang.reflect.Constructor<?> core =
                Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings").getDeclaredConstructor();
            core.setAccessible(true);
            Injector injector = Guice.createInjector((AbstractModule) core.newInstance());
            injector.getInstance(ConnectionProviderImpl.class).initConnection(client);
            injector.getInstance(ContentCaptureProvider.class).init();
            // Asking for the session creates it before the modules load; the instance itself is
            // not kept.
            injector.getInstance(CRSession.class);
            broker = injector.getInstance(FeatureBroker.class);
            ModuleContainer<ClientModule> modules =
                injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
            // The setupUI functor is registered before loadModules, so it is in place when the
            // module loads.
            modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
            Properties list = new Properties();
            // These properties give the locator the package, the subpackage and the module list;
            // only Calculator is listed.
            list.setProperty("module.packages", "com.dormelio.groupware");
            list.setProperty("subpackages", "module");
            list.setProperty("module.list", "Calculator");
            ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
            locator.setProperties(list);
            modules.loadModules(locator);
            // As in the program, the session is joined once the modules are loaded.
            client.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"),
                new SimpleClientAuthenticator(name, "secret"));
        }

        BooleanFeature feature(String name)
        {
            // The cast holds for the boolean items used here, showMenu and lock.
            return (BooleanFeature) broker.getFeature("/calculator/" + name);
        }

        /** Ticks or clears a menu item, as the Tools menu does. */
        void set(String name, boolean value) throws Exception
        {
            // The call runs on the Swing event thread, and set returns only after setValue has
            // returned.
            SwingUtilities.invokeAndWait(() -> feature(name).setValue(value));
        }

        boolean shows()
        {
            // The panel feature exists only while the calculator is shown, so its presence is read
            // as visibility.
            return broker.hasFeature("/calculator/calculatorPanel");
        }

        CalculatorBean bean()
        {
            return (CalculatorBean) ((ComponentFeature) broker.getFeature("/calculator/calculatorPanel")).getComponent();
        }

        boolean property(String name)
        {
            // This is a session-wide property from the client list, read as false while unset.
            return client.getClientList().getProperty(name, false);
        }
    }

    @Before
    public void join() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        alice = new Member("alice");
        // The second member joins only after the first holds the chair, so the roles are fixed
        // before any test.
        waitFor("alice is the moderator", () -> ChairProtocol.getChair(alice.client.getClientList()).isMe());
        bob = new Member("bob");
        waitFor("bob sees alice", () -> bob.client.getClientList().get("alice") != null);
        // Tests begin only once the moderator has been given the lock feature.
        waitFor("alice may lock the calculator", () -> alice.broker.hasFeature("/calculator/lock"));
    }

    @After
    public void leave()
    {
        alice.client.hangup();
        bob.client.hangup();
        server.stop();
    }


    /** Types a formula into a field of the panel and presses Enter. */
    private static void enter(HistoryInputField field, String formula) throws Exception
    {
        // Putting the text in the editor and then selecting it is what the field takes as Enter.
        // Both steps run on the event thread before this method returns.
        SwingUtilities.invokeAndWait(() ->
        {
            field.getEditor().setItem(formula);
            field.setSelectedItem(formula);
        });
    }

    @Test
    public void formulasOfTheSharedCalculatorArePlottedAtTheOthers() throws Exception
    {
        alice.set("showMenu", true);
        bob.set("showMenu", true);
        waitFor("both show the calculator", () -> alice.shows() && bob.shows());
        CalculatorBean a = alice.bean();
        CalculatorBean b = bob.bean();
        // context is the one the panel currently works on, and both panels must be on sContext
        // before formulas are typed.
        waitFor("both work on the shared calculator", () -> a.context == a.sContext && b.context == b.sContext);

        enter(a.f1, "x^2 - 1");
        enter(a.f2, "2sin(x)");

        // Only the second formula is waited for; the first is then asserted at once. Evaluating
        // 2sin(x) at pi/2 = 2 and x^2 - 1 at 3 = 8 shows that the received text was parsed.
        waitFor("bob gets both formulas", () -> "2sin(x)".equals(b.sContext.getFunctionName(1)));
        assertEquals("x^2 - 1", b.sContext.getFunctionName(0));
        assertEquals(8.0, b.sContext.getFunction(0).setVariable("x", 3), 1e-9);
        assertEquals(2.0, b.sContext.getFunction(1).setVariable("x", Math.PI / 2), 1e-9);

        // Changes go both ways: this formula replaces the moderator's function 0, while lContext,
        // the private calculator, still has no function 0.
        enter(b.f1, "1/x");
        waitFor("alice gets bob's formula", () -> "1/x".equals(a.sContext.getFunctionName(0)));
        assertNull("the private calculator keeps its own", a.lContext.getFunctionName(0));
    }

    @Test
    public void moderatorLocksShowsAndHidesTheCalculatorForEveryone() throws Exception
    {
        bob.set("showMenu", true);
        waitFor("bob shows his calculator", bob::shows);
        // The participant calls the panel's lock handler directly. Half a second later the session
        // property is still false.
        SwingUtilities.invokeAndWait(() -> bob.bean().lock_itemStateChanged(true));
        Thread.sleep(500);
        assertFalse("a participant cannot lock it", alice.property("calculatorLocked"));
        bob.set("showMenu", false);
        waitFor("bob hides his calculator", () -> !bob.shows());

        alice.set("lock", true);
        // Once locked, the participant's own showMenu item is disabled.
        waitFor("bob follows the moderator", () -> bob.property("calculatorLocked") && !bob.feature("showMenu").isEnabled());

        alice.set("showMenu", true);
        waitFor("bob is shown the calculator", bob::shows);
        CalculatorBean b = bob.bean();
        // Under the lock the participant is put on the shared context, and selectContext is
        // disabled so it cannot be changed.
        waitFor("bob is on the shared calculator", () -> b.context == b.sContext && !b.selectContext.isEnabled());
        enter(alice.bean().f1, "x/2");
        waitFor("bob follows the moderator's formula", () -> "x/2".equals(b.sContext.getFunctionName(0)));

        alice.set("showMenu", false);
        waitFor("the calculator is hidden from bob", () -> !bob.shows());

        alice.set("lock", false);
        waitFor("bob may show it again himself", () -> bob.feature("showMenu").isEnabled());
    }

    @Test
    public void aSharedCalculatorNotYetConnectedTakesChangesLocally()
    {
        // With no session, the context still stores the grid spacing, and 2.5 is read back.
        SharedCalculatorContext context = new SharedCalculatorContext();
        context.setGridSpacing(2.5);
        assertEquals(2.5, context.getGridSpacing(), 0);
    }
}
