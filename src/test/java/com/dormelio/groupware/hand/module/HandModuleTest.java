/*
 * Starts a ConferenceServer on a free port with a fresh temporary directory, then joins alice and
 * then bob with the Hand module before every test. Each test acts through a published feature, the
 * module's bean or an engine command. It then polls with waitFor until the other member's session
 * shows the expected HandRaiseAnnotation or EmoticonAnnotation value for the acting member.
 * Teardown closes bob, then alice, then stops the server, so each test gets its own server.
 */
package com.dormelio.groupware.hand.module;

import static com.dormelio.groupware.polling.module.ModuleMember.command;
import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.LowerHandCommand;
import com.dormelio.engine.command.RaiseHandCommand;
import com.dormelio.engine.command.ShowEmotionCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.stub.server.ConferenceServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Hand raising between two programs (the first in is the moderator) on the server's stand-in,
 * through the hand module's own features and commands, as the main window's buttons and menus and
 * the command line use them; each sees the other's place in the queue and reaction.
 */
public class HandModuleTest
{
    private ConferenceServer server;
    private ModuleMember alice;
    private ModuleMember bob;

    @Before
    public void join() throws Exception
    {
        // Port 0 lets the server choose a free port, which the members read back through getPort.
        server = new ConferenceServer(0, Files.createTempDirectory("hand").toFile());
        server.start();
        alice = new ModuleMember("alice", server.getPort(), "Hand");
        bob = new ModuleMember("bob", server.getPort(), "Hand");
        // Bob's raise feature, alice's moderator-only lowerAll feature and bob's entry in alice's
        // session must all exist before a test starts. hand() throws a NullPointerException on a
        // participant that getParticipantById does not know yet.
        waitFor("the features", () -> bob.published("/hand/raise") && alice.published("/hand/lowerAll")
            && alice.session.getParticipantById(bob.client.getAddress()) != null);
    }

    @After
    public void leave()
    {
        bob.close();
        alice.close();
        server.stop();
    }

    /** The place in the hand queue that this member's program shows for that member (0: down). */
    private static Object hand(ModuleMember seenBy, ModuleMember who)
    {
        // The annotation is read from the observer's session, not the actor's own, so a matching
        // value shows the change reached the other program.
        return seenBy.session.getParticipantById(who.client.getAddress()).getAnnotationValue("HandRaiseAnnotation");
    }

    private static void raise(ModuleMember who, boolean up)
    {
        ((BooleanFeature) who.feature("/hand/raise")).setValue(up);
    }

    @Test
    public void handsGoUpInTurnAndTheQueueClosesWhenOneGoesDown() throws Exception
    {
        // Places count from 1 in raising order: bob raises first and gets 1, and alice gets 2.
        // When bob lowers, he drops to 0 and alice moves up from 2 to 1, so the queue leaves no
        // gap.
        raise(bob, true);
        waitFor("bob first", () -> Integer.valueOf(1).equals(hand(alice, bob)));
        raise(alice, true);
        waitFor("alice second", () -> Integer.valueOf(2).equals(hand(bob, alice)));

        raise(bob, false);
        waitFor("bob down", () -> Integer.valueOf(0).equals(hand(alice, bob)));
        waitFor("alice moves up", () -> Integer.valueOf(1).equals(hand(bob, alice)));
    }

    @Test
    public void anEmotionShowsAndClearsItself() throws Exception
    {
        ((EnumeratedFeature<Integer>) bob.feature("/hand/emoticon")).setValue(3);

        // The value is polled twice: it must first reach 3 in alice's view, then fall back to 0
        // without any further call.
        waitFor("applause shown", () -> Integer.valueOf(3).equals(
            alice.session.getParticipantById(bob.client.getAddress()).getAnnotationValue("EmoticonAnnotation")));
        waitFor("and cleared", () -> Integer.valueOf(0).equals(
            alice.session.getParticipantById(bob.client.getAddress()).getAnnotationValue("EmoticonAnnotation")));
    }

    @Test
    public void onlyTheModeratorLowersAllHands() throws Exception
    {
        raise(alice, true);
        waitFor("alice's hand up", () -> Integer.valueOf(1).equals(hand(bob, alice)));
        raise(bob, true);
        waitFor("bob's hand up", () -> Integer.valueOf(2).equals(hand(alice, bob)));
        // bob is not the moderator, so the lowerAll feature is not published for him.
        assertFalse(bob.published("/hand/lowerAll"));

        // a participant's request to lower all hands is not sent
        bob.module(HandModule.class).getHandBean().lowerAllHands();
        // A fixed pause, because there is no change to wait for; afterwards bob must still hold
        // place 2.
        Thread.sleep(500);
        assertEquals(2, hand(alice, bob));

        ((ActionFeature) alice.feature("/hand/lowerAll")).fireActionFeatureListeners();
        // Both hands must be down in both programs' views.
        waitFor("all down", () -> Integer.valueOf(0).equals(hand(alice, bob)) && Integer.valueOf(0).equals(hand(bob, alice)));
    }

    @Test
    public void theModeratorHasTheHandsOfThoseWhoJoinRaised() throws Exception
    {
        // Only the moderator has the auto-raise feature; bob sees the setting through his bean's
        // isRaiseOnJoinEnabled.
        assertFalse(bob.published("/hand/handAutoRaise"));
        ((BooleanFeature) alice.feature("/hand/handAutoRaise")).setValue(true);
        waitFor("bob learns it", () -> bob.module(HandModule.class).getHandBean().isRaiseOnJoinEnabled());

        // carol joins after the setting is on, so her hand must show place 1 for alice without any
        // raise call. The null check keeps hand() from throwing before alice knows her, and the
        // finally block closes carol because leave() does not.
        ModuleMember carol = new ModuleMember("carol", server.getPort(), "Hand");
        try
        {
            waitFor("carol's hand is up", () -> alice.session.getParticipantById(carol.client.getAddress()) != null
                && Integer.valueOf(1).equals(hand(alice, carol)));
        }
        finally
        {
            carol.close();
        }
    }

    @Test
    public void theCommandLineRaisesLowersAndReacts() throws Exception
    {
        // the engine holds the commands of the program that attached last: bob's
        command(RaiseHandCommand.class).execute();
        // The commands act for bob, so the check reads alice's view of bob.
        waitFor("bob's hand up", () -> Integer.valueOf(1).equals(hand(alice, bob)));
        command(LowerHandCommand.class).execute();
        waitFor("bob's hand down", () -> Integer.valueOf(0).equals(hand(alice, bob)));

        ShowEmotionCommand react = command(ShowEmotionCommand.class);
        // The reaction is chosen by name; Laughter must appear as annotation value 2 in alice's
        // view.
        react.setType("Laughter");
        react.execute();
        waitFor("laughing", () -> Integer.valueOf(2).equals(
            alice.session.getParticipantById(bob.client.getAddress()).getAnnotationValue("EmoticonAnnotation")));

        // Both an unknown name and no name must throw CommandParameterException; fail(type)
        // catches an execute that accepts either.
        for (String type : new String[] { "shrug", null })
        {
            ShowEmotionCommand wrong = command(ShowEmotionCommand.class);
            wrong.setType(type);
            try
            {
                wrong.execute();
                fail(type);
            }
            catch (CommandParameterException expected)
            {
                // For an unknown name the message must contain that name; for null only the
                // exception is required.
                assertTrue(expected.getMessage(), type == null || expected.getMessage().contains(type));
            }
        }
    }
}
