package com.dormelio.groupware.web.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dormelio.browser.external.ExternalBrowser;
import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.PublishWebTourURLToChatCommand;
import com.dormelio.engine.command.PushURLCommand;
import com.dormelio.engine.command.StartWebTourCommand;
import com.dormelio.engine.command.StopWebTourCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.groupware.feature.chat.SimpleChatMessage;
import com.dormelio.groupware.imps.PlaybackTimeListener.Linearity;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.view.module.StageMember;
import com.dormelio.stub.server.ConferenceServer;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two members of a conference on the server's stand-in, with the modules loaded as the program
 * loads them (View, Web and Chat), browse pages of a local web server: through the features the
 * stage's web tour controls show, and through the commands the agenda runs.
 */
public class WebModuleTest
{
    static
    {
        // the JavaFX browser takes GTK 3 only; Java's AWT would load GTK 2 first
        System.setProperty("jdk.gtk.version", "3");
    }

    private ConferenceServer server;
    private HttpServer web;
    private StageMember alice, bob;
    /**
     * Appended by the HTTP server's handler thread while test threads stream over it, hence a
     * copy-on-write list.
     */
    private final List<String> served = new CopyOnWriteArrayList<String>();

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the system choose a free port, which page() reads back; a backlog of 0 uses
        // the system default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            // The title echoes the request URI, so each address yields a distinct page.
            byte[] page = ("<html><title>" + x.getRequestURI() + "</title><body>Tour</body></html>")
                .getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            // The length is the byte count of the UTF-8 encoding, which must match what is written
            // next.
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
            // The path is recorded only after the response was written and the exchange closed, so
            // a wait on served passes after the page was fully sent.
            served.add(x.getRequestURI().getPath());
        });
        web.start();
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        // bob's modules load first, so the engine runs alice's commands, as in alice's program
        bob = new StageMember("bob", "View,Web,Chat");
        alice = new StageMember("alice", "View,Web,Chat");
        alice.join(server);
        bob.join(server);
        waitFor("bob sees alice", () -> bob.session.getParticipantByName("alice") != null);
        alice.announceRoles();
        // the moderator grants herself the web tour, as from the participants panel
        alice.session.setPermissionValue("WebTourPermission", alice.id(), true);
        // The grant reaches alice's modules asynchronously, so both its effects are awaited before
        // any test runs.
        waitFor("alice may browse", () -> alice.feature("/web/address").isEnabled());
        waitFor("alice may take the guide role", () -> alice.feature("/web/tourGuide") != null);
    }

    @After
    public void stop()
    {
        // Both members hang up before the conference server stops; the HTTP server is stopped
        // last, without waiting for open exchanges.
        alice.leave();
        bob.leave();
        server.stop();
        web.stop(0);
    }

    private String page(String name)
    {
        return "http://127.0.0.1:" + web.getAddress().getPort() + "/" + name;
    }

    /** Waits until the page has been served that many times, and a reader's moment more. */
    private void read(String name, int times) throws Exception
    {
        // The count is cumulative over the whole test: read("one", 3) waits for the third request
        // of /one by any browser, then sleeps one second.
        waitFor(name + " is served", () -> served.stream().filter(p -> p.equals("/" + name)).count() >= times);
        Thread.sleep(1000);
    }

    private static String address(StageMember m)
    {
        // Stays "" for a browser that nothing has led, as pagesAreBrowsedBackAndForth asserts for
        // bob.
        return ((StringFeature) m.feature("/web/address")).getValue();
    }

    /** Types an address into the stage's address bar. */
    private static void type(StageMember m, String url)
    {
        ((StringFeature) m.feature("/web/address")).setValue(url);
    }

    /**
     * Fires the action's listeners directly, as pressing its control would.
     */
    private static void click(StageMember m, String path)
    {
        ((ActionFeature) m.feature(path)).fireActionFeatureListeners();
    }

    /**
     * Requests the web tour on alice's /view/mode, then waits until she holds the guide role and
     * bob's stage has switched.
     */
    @SuppressWarnings("unchecked")
    private void startTour() throws Exception
    {
        ((EnumeratedFeature<String>) alice.feature("/view/mode")).requestValue(ViewMode.WEBTOUR.name());
        waitFor("alice leads the tour", () -> ((BooleanFeature) alice.feature("/web/tourGuide")).getValue());
        waitFor("bob's stage shows the tour", () -> bob.view().getMode() == ViewMode.WEBTOUR);
    }

    private static Command command(Class<? extends Command> type) throws Exception
    {
        // Commands come from the engine singleton rather than from a member's injector.
        return ConferencingEngine.getInstance().newCommand(type);
    }

    @Test
    public void pagesAreBrowsedBackAndForth() throws Exception
    {
        type(alice, page("one").substring("http://".length()));
        waitFor("alice's browser shows page one", () -> page("one").equals(address(alice)));
        // Page one must have been fetched before page two is typed, so the back action has an
        // entry to return to.
        read("one", 1);
        type(alice, page("two"));
        waitFor("alice's browser shows page two", () -> page("two").equals(address(alice)));
        waitFor("back is enabled", () -> alice.feature("/web/back").isEnabled());

        click(alice, "/web/back");
        waitFor("back shows page one", () -> page("one").equals(address(alice)));
        click(alice, "/web/fwd");
        waitFor("forward shows page two", () -> page("two").equals(address(alice)));
        // bob runs no tour in this test, so alice's browsing never reaches his browser.
        assertEquals("bob's browser is not led", "", address(bob));
    }

    @Test
    public void theOthersFollowTheTourGuide() throws Exception
    {
        startTour();
        type(alice, page("one"));
        // Both browsers fetch page one, so after alice's request and bob's following one the count
        // reaches 2.
        waitFor("bob's browser follows to page one", () -> page("one").equals(address(bob)));
        read("one", 2);
        type(alice, page("two"));
        waitFor("bob's browser follows to page two", () -> page("two").equals(address(bob)));
        waitFor("alice's back is enabled", () -> alice.feature("/web/back").isEnabled());
        click(alice, "/web/back");
        waitFor("bob's browser follows back", () -> page("one").equals(address(bob)));
        // Going back loads page one once more in a browser, so the count reaches at least 3.
        read("one", 3);
        click(alice, "/web/fwd");
        waitFor("bob's browser follows forward", () -> page("two").equals(address(bob)));
    }

    @Test
    public void pushedAddressOpensInEveryonesOwnBrowser() throws Exception
    {
        final List<String> opened = new CopyOnWriteArrayList<String>();
        // BrowserLauncher's static browser field is swapped by reflection for one that records
        // each address; the finally block puts the previous value back, so other tests see it
        // unchanged.
        Field browser = Class.forName("com.dormelio.browser.external.BrowserLauncher").getDeclaredField("browser");
        browser.setAccessible(true);
        Object before = browser.get(null);
        browser.set(null, new ExternalBrowser()
        {
            public boolean isAvailable() { return true; }
            public void launch(String url) { opened.add(url); }
        });
        try
        {
            PushURLCommand push = (PushURLCommand) command(PushURLCommand.class);
            push.setURL(page("one").substring("http://".length()));
            push.execute();
            // One launch per member: alice's and bob's modules each open the pushed page once.
            waitFor("both browsers open the page", () -> opened.size() == 2);
            assertEquals(Arrays.asList(page("one"), page("one")), opened);

            // the player seeks and plays on, as a recording is watched: the page shown is not opened again
            bob.module(WebModule.class).setLinearity(Linearity.SEEKING);
            // After seeking and going back to real time, the list must still hold only the two
            // earlier entries.
            bob.module(WebModule.class).setLinearity(Linearity.REALTIME);
            push = (PushURLCommand) command(PushURLCommand.class);
            push.setURL(page("two").substring("http://".length()));
            push.execute();
            // The wait allows four or more entries, but the exact list on the next line proves
            // page one was not launched again by the linearity change.
            waitFor("both browsers open the next page", () -> opened.size() >= 4 && opened.contains(page("two")));
            assertEquals(Arrays.asList(page("one"), page("one"), page("two"), page("two")), opened);
        }
        finally
        {
            browser.set(null, before);
        }
    }

    @Test
    public void tourAddressIsPostedToTheChat() throws Exception
    {
        startTour();
        type(alice, page("one"));
        waitFor("bob's browser follows", () -> page("one").equals(address(bob)));
        // The publish command needs an open tour, and it is refused otherwise, so the tour is
        // started and followed first.
        command(PublishWebTourURLToChatCommand.class).execute();
        waitFor("bob reads the address in the chat", () -> chat(bob).contains(page("one")));
    }

    @SuppressWarnings("unchecked")
    private static List<String> chat(StageMember m)
    {
        // List.contains on these texts matches only a message whose whole text equals the page
        // address.
        ListFeature<SimpleChatMessage> list = (ListFeature<SimpleChatMessage>) m.feature("/chat/messages");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            texts.add(list.get(i).getText());
        return texts;
    }

    @Test
    public void malformedAddressesAndMissingToursAreRefused() throws Exception
    {
        // The same command instance is reused: the ftp address fails as a parameter first, then
        // the empty address fails with a message of its own.
        StartWebTourCommand tour = (StartWebTourCommand) command(StartWebTourCommand.class);
        tour.setURL("ftp://127.0.0.1/notes.txt");
        assertRefused(tour, CommandParameterException.class, "The URL ftp://127.0.0.1/notes.txt is not valid.");
        tour.setURL("");
        assertRefused(tour, CommandParameterException.class, "The URL is not set.");
        // No tour was started in this test, so stopping and publishing fail on the context
        // instead.
        assertRefused(command(StopWebTourCommand.class), CommandContextException.class, "No web tour is open.");
        assertRefused(command(PublishWebTourURLToChatCommand.class), CommandContextException.class,
            "No web tour is open.");

        WebBean bean = alice.module(WebModule.class).webBean;
        assertEquals("http://127.0.0.1/a.html", bean.checkURL("127.0.0.1/a.html"));
        assertEquals("https://127.0.0.1/", bean.checkURL("https://127.0.0.1"));
        for (String bad : new String[] { "ftp://127.0.0.1/notes.txt", "mailto:alice@127.0.0.1" })
        {
            try
            {
                bean.checkURL(bad);
                fail(bad + " is taken as a web page");
            }
            catch (MalformedURLException expected)
            {
            }
        }
    }

    /**
     * The exact exception class is compared, not a subclass. The AssertionError from fail is not a
     * CommandExecutionException, so it passes the catch.
     */
    private static void assertRefused(Command c, Class<? extends CommandExecutionException> type, String message)
    {
        try
        {
            c.execute();
            fail(c + " runs");
        }
        catch (CommandExecutionException e)
        {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getDisplayMessage());
        }
    }

    @Test
    public void guideRoleMovesAndGoesWithThePermission() throws Exception
    {
        startTour();
        // Even with the tour running, bob cannot type an address while he lacks the web tour
        // permission.
        assertFalse(bob.feature("/web/address").isEnabled());
        alice.session.setPermissionValue("WebTourPermission", bob.id(), true);
        waitFor("bob may browse", () -> bob.feature("/web/address").isEnabled());
        waitFor("bob may take the guide role", () -> bob.feature("/web/tourGuide") != null);

        BooleanFeature bobGuides = (BooleanFeature) bob.feature("/web/tourGuide");
        // Once bob takes the guide role, alice's guide feature turns false, so there is one guide
        // at a time.
        bobGuides.setValue(true);
        waitFor("alice is no longer the guide", () -> !((BooleanFeature) alice.feature("/web/tourGuide")).getValue());
        type(bob, page("two"));
        waitFor("alice follows bob", () -> page("two").equals(address(alice)));

        // Revoking the permission disables bob's address, unpublishes his guide feature and leaves
        // its value false.
        alice.session.setPermissionValue("WebTourPermission", bob.id(), false);
        waitFor("bob may no longer browse", () -> !bob.feature("/web/address").isEnabled());
        waitFor("bob's guide role is unpublished", () -> !bobGuides.isPublished());
        assertFalse(bobGuides.getValue());
    }
}
