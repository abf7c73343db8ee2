/*
 * Runs the telephony module end to end through a ModuleSession. Each test calls start, which joins
 * any plain members first and then alice with the Audio and Telephony modules, and waits until the
 * module's TelephonyAPI is found and enabled. The tests then run the engine's teleconference
 * commands for alice. They read the results from three places: the API in alice's Imps registry,
 * the features in her FeatureBroker, and the properties other members see in their client lists.
 * Dialogs the module opens are answered by press, which finds a button by its text in any showing
 * window. The session field is set by start and read by close.
 */
package com.dormelio.groupware.telephony.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.ConfigureTeleconferenceCommand;
import com.dormelio.engine.command.ConnectTeleconferenceCommand;
import com.dormelio.engine.command.DisconnectTeleconferenceCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The teleconference: the moderator (alice, whose program loads the audio and telephony modules)
 * sets it up, connects the session to the telephone bridge of the server's stand-in and
 * disconnects it; participants switch between telephone and computer audio.
 */
public class TelephonyModuleTest
{
    /**
     * Null until start creates it, so close checks before closing.
     */
    private ModuleSession session;

    /**
     * Closes the session, then disposes every window on the event thread, so that a dialog left
     * open by one test cannot be found by press in the next.
     */
    @After
    public void close() throws Exception
    {
        if (session != null)
            session.close();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /**
     * Members named in before join and are waited for before alice joins. That is how
     * onlyTheModeratorSetsUpTheTeleconference makes sure alice is not the chair.
     */
    private void start(String... before) throws Exception
    {
        session = new ModuleSession("lesson");
        for (String name : before)
            waitIn(session.join(name));
        // Only alice loads modules, and the session's client and injector are hers, so
        // telephony(), feature() and session.client all read her program.
        session.joinWithModules("alice", "Audio,Telephony");
        waitIn(session.client);
        // telephony() looks the API up afresh on each call, so the first call guards against null
        // before isEnabled is asked.
        waitFor("telephony is on", () -> telephony() != null && telephony().isEnabled());
    }

    private static void waitIn(final OnlineClient c) throws Exception
    {
        // A client counts as joined once its own client list holds an entry for itself.
        waitFor("joined", () -> c.getClientList().getMyClient() != null);
    }

    private OnlineClient member(String name) throws Exception
    {
        OnlineClient c = session.join(name);
        waitIn(c);
        return c;
    }

    /**
     * Looked up anew on every call, so each waitFor check sees the state of the moment rather than
     * an instance held from earlier.
     */
    private TelephonyAPI telephony()
    {
        return session.injector.getInstance(Imps.class).findBest(TelephonyAPI.class);
    }

    private <T extends Feature> T feature(Class<T> type, String path)
    {
        return session.injector.getInstance(FeatureBroker.class).getFeatureAs(type, path);
    }

    /**
     * Commands come from the engine's singleton, and the tests expect them to act for alice's
     * program.
     */
    private static Object command(Class<?> type) throws Exception
    {
        return ConferencingEngine.getInstance().newCommand(type);
    }

    /**
     * Sets up the teleconference with fixed participant and moderator numbers and PINs, so only
     * the session's number or SIP address varies. An empty session number is accepted here, yet a
     * later connect is refused, as badNumbersAndPinsAreRefusedAndNothingIsSetUp shows.
     */
    private void configure(String sessionNumberOrSIP) throws Exception
    {
        ConfigureTeleconferenceCommand c = (ConfigureTeleconferenceCommand) command(ConfigureTeleconferenceCommand.class);
        c.setParticipantNumber("555-0100");
        c.setParticipantPIN("1234");
        c.setModeratorNumber("555-0101");
        c.setModeratorPIN("9876");
        c.setSessionNumberOrSIP(sessionNumberOrSIP);
        c.setSessionPIN("4321");
        c.execute();
    }

    /**
     * The bridge shows up as a member named Teleconference in the given client's list; this
     * returns null while the session is not connected.
     */
    private static ClientInfo bridge(OnlineClient seenBy)
    {
        return seenBy.getClientList().get("Teleconference");
    }

    /** Presses the button of that text in whichever window shows it. */
    private static void press(final String text) throws Exception
    {
        // A one-element array lets the lambdas, which may only capture effectively final locals,
        // hand the button back out. The first match in any showing window wins, and later windows
        // are skipped once it is set.
        final AbstractButton[] found = new AbstractButton[1];
        waitFor("a window offers " + text, () -> {
            try
            {
                // Windows and component trees are read on the event thread. A failed invokeAndWait
                // counts as not found yet, so waitFor simply tries again.
                SwingUtilities.invokeAndWait(() -> {
                    for (Window w : Window.getWindows())
                        if (w.isShowing() && found[0] == null)
                            found[0] = find(w, text);
                });
            }
            catch (Exception ex)
            {
                return false;
            }
            return found[0] != null;
        });
        // The click is queued rather than waited for, so the test thread is not held if the
        // click's handler blocks, for example on a modal dialog.
        SwingUtilities.invokeLater(() -> found[0].doClick());
        // The press counts as answered once the button stops showing, which happens when its
        // dialog closes. An exception during the check counts as not yet.
        waitFor(text + " is answered", () -> {
            try
            {
                return !found[0].isShowing();
            }
            catch (Exception ex)
            {
                return false;
            }
        });
    }

    /**
     * Searches depth first, the component itself before its children in order, and returns the
     * first button whose text equals the given text exactly, or null.
     */
    private static AbstractButton find(Component c, String text)
    {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
            return (AbstractButton) c;
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                AbstractButton b = find(child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /**
     * Runs execute by reflection so any command type can be passed. The reflective call wraps
     * whatever execute throws in an InvocationTargetException, so its cause is checked. If execute
     * returns normally, fail throws an AssertionError, which this catch does not take.
     */
    private static void expect(Class<? extends CommandExecutionException> type, Object command) throws Exception
    {
        try
        {
            command.getClass().getMethod("execute").invoke(command);
            fail(type.getSimpleName() + " expected");
        }
        catch (java.lang.reflect.InvocationTargetException ex)
        {
            // On a wrong type, the failure message is the cause's own string.
            assertTrue(ex.getCause().toString(), type.isInstance(ex.getCause()));
        }
    }

    @Test
    public void theModeratorConnectsTheSessionToTheTeleconferenceAndDisconnectsIt() throws Exception
    {
        start();
        OnlineClient bob = member("bob");

        // The participant's number reaches bob as a client list property, while alice's API
        // reports both the participant's and the moderator's numbers.
        configure("555-0199");
        waitFor("bob learns the number to call", () -> "555-0100".equals(bob.getClientList().getProperty("Telephony.participantTelephone")));
        waitFor("alice's telephony knows both numbers", () -> "555-0100".equals(telephony().getParticipantTelephone())
            && "555-0101".equals(telephony().getModeratorTelephone()));
        // the session's number, which the connect checks, is set after the other two
        waitFor("alice knows the session's number", () -> "555-0199".equals(session.client.getClientList().getProperty("Telephony.sessionTelephone")));

        ((ConnectTeleconferenceCommand) command(ConnectTeleconferenceCommand.class)).execute();
        // Connecting runs asynchronously: execute returns before the API reports a connection or
        // the bridge joins, hence the two waits.
        waitFor("the session is connected", () -> telephony().isConnected());
        waitFor("the bridge joins as a participant, in audio mode 3", () -> bridge(bob) != null
            && bridge(bob).getProperty("Telephony.audioMode", 0) == 3);
        // The address under which bob sees the bridge is the same one alice's API recognises as
        // its bridge.
        short bridge = bridge(bob).getAddress();
        assertTrue(telephony().isBridge(bridge));
        // the moderator is asked to keep the connection
        press("Keep");
        // The volume items are enabled only once the session is connected and Keep has been
        // answered.
        waitFor("the phone volume items are offered",
            () -> feature(ActionFeature.class, "/telephony/volUpToMenu").isEnabled());

        // A second connect while already connected is refused as a context error.
        expect(CommandContextException.class, command(ConnectTeleconferenceCommand.class));

        ((DisconnectTeleconferenceCommand) command(DisconnectTeleconferenceCommand.class)).execute();
        // Disconnecting is also asynchronous, so the disconnected state is waited for and then the
        // bridge's departure from bob's list.
        waitFor("the session is disconnected", () -> !telephony().isConnected());
        waitFor("the bridge leaves", () -> bridge(bob) == null);
        // With nothing connected, a second disconnect is refused as a context error in the same
        // way.
        expect(CommandContextException.class, command(DisconnectTeleconferenceCommand.class));
    }

    @Test
    public void aParticipantSwitchesToTheTelephoneAndBack() throws Exception
    {
        start();
        OnlineClient bob = member("bob");
        // A SIP address instead of a number; bob reads it from Telephony.sessionSIP, not from the
        // sessionTelephone property the first test reads.
        configure("sip:bridge@example.com");
        waitFor("bob learns the bridge's SIP address",
            () -> "sip:bridge@example.com".equals(bob.getClientList().getProperty("Telephony.sessionSIP")));
        ((ConnectTeleconferenceCommand) command(ConnectTeleconferenceCommand.class)).execute();
        // Keep must be answered before the switch between audio modes is tried.
        press("Keep");

        // Alice's own address, used to read her entry in bob's client list.
        short me = session.client.getAddress();
        ActionFeature toPhone = feature(ActionFeature.class, "/audio/voipAudioMode");
        waitFor("the switch to the telephone is offered", () -> toPhone.isPublished());
        // Fired on the event thread as a menu click would be; the dialog it opens is answered by
        // the press that follows.
        SwingUtilities.invokeLater(() -> toPhone.fireActionFeatureListeners());
        // the number to call is shown first
        press("OK");
        // Bob sees mode 2 for alice after her switch to the telephone; this test expects 1 after
        // the switch back, and the first test expects 3 for the bridge.
        waitFor("bob sees alice on the telephone", () -> bob.getClientList().get(me).getProperty("Telephony.audioMode", 0) == 2);
        BooleanFeature talk = feature(BooleanFeature.class, "/audio/talk");
        // While alice is on the telephone, her talk feature is disabled.
        waitFor("alice's talk button is off", () -> !talk.isEnabled());

        // The switch back is the phoneAudioMode feature, while the switch to the telephone was
        // voipAudioMode.
        ActionFeature toComputer = feature(ActionFeature.class, "/audio/phoneAudioMode");
        waitFor("the switch back is offered", () -> toComputer.isPublished());
        SwingUtilities.invokeLater(() -> toComputer.fireActionFeatureListeners());
        press("OK");
        waitFor("bob sees alice on the computer", () -> bob.getClientList().get(me).getProperty("Telephony.audioMode", 0) == 1);
    }

    @Test
    public void badNumbersAndPinsAreRefusedAndNothingIsSetUp() throws Exception
    {
        start();
        // Each row puts one bad value among good ones, in setter order: participant number,
        // participant PIN, moderator number, moderator PIN, session number or SIP, session PIN.
        // The bad values are a two-digit number, a PIN with a letter, text that is neither a
        // number nor a SIP address, and a seventeen-digit PIN.
        String[][] bad = {
            {"12", "1234", "555-0101", "9876", "555-0199", "4321"},
            {"555-0100", "12a4", "555-0101", "9876", "555-0199", "4321"},
            {"555-0100", "1234", "555-0101", "9876", "not a number", "4321"},
            {"555-0100", "1234", "555-0101", "9876", "555-0199", "12345678901234567"},
        };
        for (String[] b : bad)
        {
            // A fresh command for each row, so no value from the row before carries over.
            ConfigureTeleconferenceCommand c = (ConfigureTeleconferenceCommand) command(ConfigureTeleconferenceCommand.class);
            c.setParticipantNumber(b[0]);
            c.setParticipantPIN(b[1]);
            c.setModeratorNumber(b[2]);
            c.setModeratorPIN(b[3]);
            c.setSessionNumberOrSIP(b[4]);
            c.setSessionPIN(b[5]);
            expect(CommandParameterException.class, c);
        }
        // None of the refused commands left a participant number behind; null and empty both count
        // as unset.
        String number = telephony().getParticipantTelephone();
        assertTrue("set up: " + number, number == null || number.isEmpty());
        // with no session number the session cannot be connected
        expect(CommandContextException.class, command(ConnectTeleconferenceCommand.class));
        // An empty session number passes configure, yet connect is still refused afterwards.
        configure("");
        expect(CommandContextException.class, command(ConnectTeleconferenceCommand.class));
        assertFalse(telephony().isConnected());
    }

    @Test
    public void onlyTheModeratorSetsUpTheTeleconference() throws Exception
    {
        // mona joins first, so alice is not the chair.
        start("mona");
        ConfigureTeleconferenceCommand c = (ConfigureTeleconferenceCommand) command(ConfigureTeleconferenceCommand.class);
        c.setParticipantNumber("555-0100");
        c.setSessionNumberOrSIP("555-0199");
        // The chair error is expected even though the moderator numbers and the PINs were never
        // set.
        expect(CommandNotChairException.class, c);
        expect(CommandNotChairException.class, command(ConnectTeleconferenceCommand.class));
        ActionFeature setup = feature(ActionFeature.class, "/telephony/setupMenu");
        // The setup item may be absent altogether or present but disabled.
        assertTrue("a participant is offered the setup", setup == null || !setup.isEnabled());
    }

    @Test
    public void theBridgeRefusesAConnectFromAParticipantOrBeforeSetUp() throws Exception
    {
        start();
        OnlineClient bob = member("bob");
        // Synchronized because the channel listener adds answers on the client's thread while the
        // test reads the list.
        final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
        // Bob, who is no moderator, opens the telephony channel himself and records each reply as
        // its command number, with the boolean that command 2 carries.
        Channel tel = bob.acquireChannel("telephony", JinxPriority.NORMAL, null, e -> {
            try
            {
                DataInputStream in = e.read();
                answers.add(e.getCommand() + (e.getCommand() == 2 ? ":" + in.readBoolean() : ""));
                in.close();
            }
            catch (Exception ex)
            {
                answers.add(ex.toString());
            }
        });
        waitFor("bob's channel is up", tel::isUp);
        // a participant's connect (1) is refused (2, not accepted), set up or not
        tel.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, (byte) 1));
        waitFor("bob is refused", () -> answers.contains("2:false"));
        configure("555-0199");
        tel.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, (byte) 1));
        // Waits for a second answer of any kind, then checks that both were refusals, in order.
        waitFor("bob is refused again", () -> answers.size() >= 2);
        assertEquals("[2:false, 2:false]", answers.toString());
        assertFalse(telephony().isConnected());
        // No bridge joined after either refusal.
        assertTrue(bridge(bob) == null);
    }
}
