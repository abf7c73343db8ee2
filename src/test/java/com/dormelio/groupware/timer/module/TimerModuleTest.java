/*
 * Builds two programs by hand, each with its own Guice injector from the client core's bindings, a
 * feature broker whose delivered notifications are recorded, and a module container that loads
 * only the Timer module from the class path. The setup joins alice first, so she becomes the
 * moderator, then bob, and waits until both timer channels are up. Tests run engine commands,
 * which act for alice, and watch bob's TimerBean, features and notifications. TimerController is
 * reached through a static getInstance and so is shared by both programs; leave stops any showing
 * timer before the next test begins.
 */
package com.dormelio.groupware.timer.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.PauseTimerCommand;
import com.dormelio.engine.command.ResumeTimerCommand;
import com.dormelio.engine.command.StartTimerCommand;
import com.dormelio.engine.command.StopTimerCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.Notification;
import com.dormelio.framework.feature.NotificationListener;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.groupware.timer.TimerInfo;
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
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A moderator and a participant in one conference on the server's stand-in, each with the timer
 * module loaded as the program loads it (the client core's bindings, the module container,
 * TimerGuiceBindings); the moderator works the timer through the engine's commands, as the
 * agenda and the accessibility command line do.
 */
public class TimerModuleTest
{
    private ConferenceServer server;
    private Member alice;
    private Member bob;

    /** One program: its client, its feature broker, its timer module and the notifications it got. */
    class Member
    {
        final String name;
        /**
         * Each program gets its own client, which the connection provider is given before any
         * module loads.
         */
        final OnlineClient client = new OnlineClient();
        final FeatureBroker broker;
        final TimerModule module;
        /**
         * Copy-on-write because notifications arrive on other threads while noticed iterates over
         * them.
         */
        final List<Notification> notices = new CopyOnWriteArrayList<Notification>();

        Member(String name) throws Exception
        {
            this.name = name;
            // The core bindings class is loaded by name and its constructor opened with
            // setAccessible, because the test does not reach it directly.
            java.lang.reflect.Constructor<?> core =
                Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings").getDeclaredConstructor();
            core.setAccessible(true);
            Injector injector = Guice.createInjector((AbstractModule) core.newInstance());
            // The connection and content capture are set up before the modules load.
            injector.getInstance(ConnectionProviderImpl.class).initConnection(client);
            injector.getInstance(ContentCaptureProvider.class).init();
            broker = injector.getInstance(FeatureBroker.class);
            // Only delivered notifications are kept; aborted and announced ones are ignored.
            broker.addNotificationListener(new NotificationListener()
            {
                public void deliverNotification(Notification n) { notices.add(n); }
                public void abortNotification(Notification n) { }
                public void announceNotification(Notification n) { }
            });
            ModuleContainer<ClientModule> modules =
                injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
            // Registered before loading so that the functor runs on each module as it loads.
            modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
            // These properties limit the locator to the Timer module in the module subpackages
            // under com.dormelio.groupware.
            Properties list = new Properties();
            list.setProperty("module.packages", "com.dormelio.groupware");
            list.setProperty("subpackages", "module");
            list.setProperty("module.list", "Timer");
            ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
            locator.setProperties(list);
            modules.loadModules(locator);
            // With a single module listed, the first module in the container is the TimerModule.
            module = (TimerModule) modules.iterator().next();
        }

        void join() throws Exception
        {
            // Both members join the conference named lesson with the same password.
            client.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"),
                new SimpleClientAuthenticator(name, "secret"));
        }

        TimerBean bean()
        {
            return module.getTimerBean();
        }

        boolean shows()
        {
            return published("/timer/timer");
        }

        boolean published(String feature)
        {
            Feature f = broker.getFeature(feature); // looked up once: a feature can go between two looks
            return f != null && f.isPublished();
        }

        boolean noticed(String path, String message)
        {
            // Matches path and message exactly, and any notification delivered since the member
            // was built counts, however old it is.
            for (Notification n : notices)
                if (n.getPath().equals(path) && n.getMessage().equals(message))
                    return true;
            return false;
        }

        /** A command of this member's own, made as the module's command provider makes it. */
        <C extends com.dormelio.engine.command.AbstractCommand> C own(C command)
        {
            // Gives the command this member's client as its provider, so that it runs as bob and
            // not as the program the engine serves.
            command.initClientProvider(() -> client);
            return command;
        }
    }

    @Before
    public void join() throws Exception
    {
        // Port 0 lets the server pick a free port, which join reads back through getPort.
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        // The engine runs the commands of the module loaded last: the moderator's.
        bob = new Member("bob");
        alice = new Member("alice");
        // Alice joins first and becomes the chair; bob joins only after that is confirmed.
        alice.join();
        waitFor("alice is the moderator", () -> ChairProtocol.getChair(alice.client.getClientList()).isMe());
        bob.join();
        waitFor("bob sees alice", () -> bob.client.getClientList().get("alice") != null);
        waitFor("alice may start a timer", () -> alice.published("/timer/start"));
        // Commands sent before both channels are up could miss a member, so every test starts from
        // this point.
        waitFor("both timer channels are up", () -> alice.bean().getTerminal().getChannel().isUp()
            && bob.bean().getTerminal().getChannel().isUp());
    }

    @After
    public void leave() throws Exception
    {
        // A timer still showing is stopped through alice's bean, so the next test starts with
        // none.
        if (TimerController.getInstance().timerIsShowing())
            alice.bean().stopTimer();
        // Stopping is asynchronous, so the close is waited for before the members hang up.
        waitFor("the timer is closed", () -> !TimerController.getInstance().timerIsShowing());
        alice.client.hangup();
        bob.client.hangup();
        server.stop();
    }

    /**
     * Every test's engine commands go through here and act for alice.
     */
    private static Command command(Class<?> type) throws Exception
    {
        return ConferencingEngine.getInstance().newCommand(type);
    }


    @Test
    public void countDownForEveryoneShowsAtTheOtherAndAlertsBothWhenItRunsOut() throws Exception
    {
        StartTimerCommand start = (StartTimerCommand) command(StartTimerCommand.class);
        // The starting time is in seconds: 2 here arrives at bob as 2000 ms.
        start.setStartingTime(2);
        start.setVisibleToParticipants(true);
        // With both types named, each member is expected to get two notices when the timer runs
        // out: a message carrying the timer's text, and the sound notice under TIMEOUT_NOTICE.
        start.setNotificationTypes("sound,message");
        start.setMessage("Quiz");
        start.execute();

        waitFor("bob sees the timer", bob::shows);
        assertEquals("Quiz", bob.bean().getTimerInfo().getConfigurableString());
        assertEquals(2000, bob.bean().getTimerInfo().getTime());
        // Once the timer runs, the start item is withdrawn from alice and the stop item published.
        waitFor("the moderator's start item is withdrawn, stop offered", () -> !alice.published("/timer/start")
            && alice.published("/timer/menu/stop"));

        // Every member must get both notices.
        for (Member m : new Member[] {alice, bob})
        {
            waitFor(m.name + " is told the time is up", () -> m.noticed("/timer/timerExpired", "The timer has expired: Quiz"));
            waitFor(m.name + " hears it", () -> m.noticed(TimerBean.TIMEOUT_NOTICE, "Timer expired"));
        }
        // The countdown closes by itself at bob once it runs out.
        waitFor("the timer closes at bob", () -> !bob.shows());
    }

    @Test
    public void countUpForModeratorsShowsToThemOnly() throws Exception
    {
        StartTimerCommand start = (StartTimerCommand) command(StartTimerCommand.class);
        // A starting time of 0 gives a count-up timer, as bob's copy shows.
        start.setStartingTime(0);
        start.setVisibleToParticipants(false);
        start.setNotificationTypes("");
        start.execute();

        waitFor("alice sees the timer", alice::shows);
        // Bob still receives the timer's data even though it is not shown to him.
        waitFor("bob got the timer", () -> bob.bean().getTimerInfo() != null);
        assertEquals(TimerInfo.TIMER_TYPE_COUNT_UP, bob.bean().getTimerInfo().getTimerType());
        // Gives bob's program time to show the timer if it wrongly would, before the check.
        Thread.sleep(500);
        assertFalse("bob, no moderator, does not see it", bob.shows());
    }

    @Test
    public void pauseHoldsTheOthersTimeResumeGoesOnStopClosesIt() throws Exception
    {
        StartTimerCommand start = (StartTimerCommand) command(StartTimerCommand.class);
        // Sixty seconds, so the countdown cannot run out during the test.
        start.setStartingTime(60);
        start.execute();
        waitFor("bob sees the timer", bob::shows);

        command(PauseTimerCommand.class).execute();
        waitFor("the timer pauses", () -> TimerController.getInstance().isPaused());
        // Lets the pause reach bob before his time is read.
        Thread.sleep(300);
        long held = bob.bean().getCurrentDisplayTime();
        Thread.sleep(1200);
        // Across 1.2 s of pause, the displayed time must not change at all.
        assertEquals("bob's time stands still", held, bob.bean().getCurrentDisplayTime());

        command(ResumeTimerCommand.class).execute();
        waitFor("the timer runs again", () -> TimerController.getInstance().isRunning());
        // A countdown's display falls as it runs, so a value more than 500 ms below the held one
        // shows the timer is going again.
        waitFor("bob's time goes on", () -> bob.bean().getCurrentDisplayTime() < held - 500);

        // The moderator's Stop Timer item.
        ((ActionFeature) alice.broker.getFeature("/timer/menu/stop")).fireActionFeatureListeners();
        // Stopping closes the timer at bob and brings back alice's start item.
        waitFor("the timer closes at bob", () -> !bob.shows());
        waitFor("alice may start a timer again", () -> alice.published("/timer/start"));
    }

    @Test
    public void commandsRefuseWhatTheTimerCannotDo() throws Exception
    {
        // With no timer running, pause, resume and stop are each refused as context errors.
        expect(CommandContextException.class, command(PauseTimerCommand.class));
        expect(CommandContextException.class, command(ResumeTimerCommand.class));
        expect(CommandContextException.class, command(StopTimerCommand.class));

        StartTimerCommand start = (StartTimerCommand) command(StartTimerCommand.class);
        // beep is not an accepted notification type, so the start is refused as a parameter error
        // and no timer opens.
        start.setNotificationTypes("sound,beep");
        expect(CommandParameterException.class, start);
        assertFalse("a refused start leaves no timer", TimerController.getInstance().timerIsShowing());

        // A start of bob's own, made on bob's bean, is refused because bob is not the chair.
        expect(CommandNotChairException.class, bob.own(new StartTimerCmd(bob::bean)));

        // A start with every setting left at its default is accepted.
        command(StartTimerCommand.class).execute();
        waitFor("the timer runs", () -> TimerController.getInstance().isRunning());
        // While a timer runs, a second start and a resume are both refused.
        expect(CommandContextException.class, command(StartTimerCommand.class));
        expect(CommandContextException.class, command(ResumeTimerCommand.class));
        command(StopTimerCommand.class).execute();
        waitFor("the timer stops", () -> !TimerController.getInstance().timerIsShowing());
    }

    /**
     * Requires the exact exception class, not a subclass. A command that succeeds fails the test
     * through fail's AssertionError, which the catch does not take.
     */
    private static void expect(Class<? extends CommandExecutionException> type, Command command)
    {
        try
        {
            command.execute();
            fail("expected " + type.getSimpleName());
        }
        catch (CommandExecutionException e)
        {
            assertEquals(type, e.getClass());
        }
    }
}
