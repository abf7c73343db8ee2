/*
 * Runs three programs with the whiteboard and polling modules against a ConferenceServer and
 * checks how poll answers, poll types, hiding, locking, clearing and publishing behave. join
 * starts the server and attaches bob, carol and alice in that order, then makes alice the only
 * moderator. It waits until her poll-type feature and the answer features of the others are
 * published and enabled, so every test starts from a yes/no poll that can be answered. Answers are
 * set through each member's features, and the effects are read back from the other members'
 * features and session annotations with waitFor, since they travel through the server.
 */
package com.dormelio.groupware.polling.module;

import static com.dormelio.groupware.polling.module.ModuleMember.command;
import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AnswerPollCommand;
import com.dormelio.engine.command.HidePollResponsesCommand;
import com.dormelio.engine.command.LockPollResponsesCommand;
import com.dormelio.engine.command.PublishPollStatisticsToWhiteboardCommand;
import com.dormelio.engine.command.SetPollTypeCommand;
import com.dormelio.engine.command.ShowPollResponsesCommand;
import com.dormelio.engine.command.UnlockPollResponsesCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.WhiteboardModuleTest;
import com.dormelio.stub.server.ConferenceServer;

import java.awt.Component;
import java.awt.Image;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Programs with the polling module loaded, in one conference on the server's stand-in: the
 * participants answer through the module's answer features, the moderator (alice, who attached
 * last, so the engine's commands are hers) through the engine's commands and her features.
 */
public class PollingModuleTest
{
    /**
     * Created fresh for each test, so no conference state survives from one test to the next.
     */
    private ConferenceServer server;
    private final List<ModuleMember> members = new ArrayList<ModuleMember>();
    private ModuleMember alice, bob, carol;

    @Before
    public void join() throws Exception
    {
        // Port 0 lets the server choose a free port, which member passes on through getPort;
        // recordings go to a new temporary directory.
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        bob = member("bob");
        carol = member("carol");
        alice = member("alice");
        // bob sets the chair list to alice alone and drops his own moderator role.
        bob.moderators(alice);
        waitFor("alice may set the poll type", () -> alice.published("/polling/mode"));
        waitFor("bob may answer", () -> bob.published("/polling/yesno"));
        waitFor("carol may answer", () -> carol.published("/polling/yesno"));
        // Published is not enough: an answer set before the feature is enabled could be lost, so
        // the tests wait for both members' features to be enabled.
        waitFor("bob's and carol's answers enabled", () -> ((EnumeratedFeature<?>) bob.feature("/polling/yesno")).isEnabled()
            && ((EnumeratedFeature<?>) carol.feature("/polling/yesno")).isEnabled());
    }

    private ModuleMember member(String name) throws Exception
    {
        // The whiteboard is loaded beside polling because the statistics are published onto it.
        ModuleMember m = new ModuleMember(name, server.getPort(), "Whiteboard,Polling");
        members.add(m);
        return m;
    }

    @After
    public void leave()
    {
        // Every member hangs up and unloads before the server stops.
        for (ModuleMember m : members)
            m.close();
        server.stop();
    }

    /**
     * The feature name picks the poll kind: "yesno" or "letter".
     */
    @SuppressWarnings("unchecked")
    private static void answer(ModuleMember who, String feature, char response)
    {
        ((EnumeratedFeature<Character>) who.feature("/polling/" + feature)).setValue(response);
    }

    /**
     * Returns -1 when the summary feature is absent or unpublished, which tells "no summary" apart
     * from a count of 0.
     */
    @SuppressWarnings("unchecked")
    private static int summary(ModuleMember who, char response)
    {
        NumericFeature<Integer> f = (NumericFeature<Integer>) who.feature("/polling/summary/response" + response);
        return f == null || !f.isPublished() ? -1 : f.getValue();
    }

    /**
     * The answer as one member's session shows it for another member's address.
     */
    private static Object shown(ModuleMember who, ModuleMember of)
    {
        return who.session.getAnnotationValue(of.client.getAddress(), "PollingAnnotation");
    }

    @Test
    public void yesNoAnswersAreCountedForTheModerator() throws Exception
    {
        answer(bob, "yesno", 'y');
        answer(carol, "yesno", 'n');

        waitFor("alice counts bob's yes", () -> summary(alice, 'y') == 1);
        waitFor("alice counts carol's no", () -> summary(alice, 'n') == 1);
        waitFor("alice sees bob's answer", () -> Character.valueOf('y').equals(shown(alice, bob)));
        // A yes/no poll must not publish the letter feature for alice either.
        assertFalse(alice.published("/polling/letter"));
    }

    @Test
    public void letterAnswersFollowThePollType() throws Exception
    {
        SetPollTypeCommand type = command(SetPollTypeCommand.class);
        type.setType("a_to_e");
        type.execute();

        waitFor("bob and carol may answer A to E, not yes or no", () -> bob.published("/polling/letter")
            && carol.published("/polling/letter") && !bob.published("/polling/yesno"));
        // a_to_e gives six allowed values: the five letters and one more. a_to_c below gives four,
        // so the extra value is there both times.
        assertEquals(6, ((EnumeratedFeature<?>) bob.feature("/polling/letter")).getAllowedValues().length);
        answer(bob, "letter", 'e');
        answer(carol, "letter", 'b');
        waitFor("alice counts bob's E", () -> summary(alice, 'e') == 1);
        waitFor("alice counts carol's B", () -> summary(alice, 'b') == 1);
        // A letter nobody chose counts 0, not -1: the summary's features exist for every letter of
        // the poll type.
        assertEquals(0, summary(alice, 'a'));

        type = command(SetPollTypeCommand.class);
        type.setType("a_to_c");
        type.execute();
        // Changing the poll type must reset bob's "pollingValue" property to a blank.
        waitFor("the new type clears bob's answer", () -> ((Character) ' ').equals(bob.client.getClientList().getMyClient().getProperty("pollingValue")));
        waitFor("bob may answer A to C", () -> ((EnumeratedFeature<?>) bob.feature("/polling/letter")).getAllowedValues().length == 4);
    }

    @Test
    public void anUnknownPollTypeIsRefusedAndNoneEndsThePoll() throws Exception
    {
        SetPollTypeCommand type = command(SetPollTypeCommand.class);
        // Sorted, so the check does not depend on the order the command lists its types in.
        assertEquals(Arrays.asList("a_to_c", "a_to_d", "a_to_e", "none", "yes_no"),
            sorted(type.getAvailableTypes()));
        type.setType("a_to_z");
        try
        {
            type.execute();
            fail("a poll type that does not exist");
        }
        catch (CommandParameterException ex)
        {
            assertEquals("Unknown poll type: a_to_z", ex.getDisplayMessage());
        }
        // The refused type must leave the yes/no poll in place.
        assertTrue(bob.published("/polling/yesno"));

        type = command(SetPollTypeCommand.class);
        type.setType("none");
        type.execute();
        waitFor("bob has nothing to answer", () -> !bob.published("/polling/yesno") && !bob.published("/polling/letter"));
    }

    @Test
    public void hiddenAnswersAreShownToTheModeratorOnly() throws Exception
    {
        answer(carol, "yesno", 'n');
        answer(bob, "yesno", 'y');
        waitFor("bob sees carol's answer", () -> Character.valueOf('n').equals(shown(bob, carol))
            && Character.valueOf('y').equals(shown(bob, bob)) && Character.valueOf('n').equals(shown(alice, carol)));

        command(HidePollResponsesCommand.class).execute();
        // Hiding blanks carol's answer for bob only: he still sees his own, and the moderator
        // still sees carol's.
        waitFor("bob no longer sees carol's answer", () -> Character.valueOf(' ').equals(shown(bob, carol)));
        assertEquals('y', shown(bob, bob));
        assertEquals('n', shown(alice, carol));

        command(ShowPollResponsesCommand.class).execute();
        waitFor("bob sees carol's answer again", () -> Character.valueOf('n').equals(shown(bob, carol)));
    }

    @Test
    public void lockedAnswersCannotBeGivenUntilUnlocked() throws Exception
    {
        // The lock must disable bob's answer feature and show as true in alice's "/polling/lock"
        // feature.
        command(LockPollResponsesCommand.class).execute();
        waitFor("bob's answers are locked", () -> !((EnumeratedFeature<?>) bob.feature("/polling/yesno")).isEnabled());
        waitFor("alice sees the lock", () -> ((com.dormelio.framework.feature.BooleanFeature) alice.feature("/polling/lock")).getValue());

        command(UnlockPollResponsesCommand.class).execute();
        waitFor("bob may answer again", () -> ((EnumeratedFeature<?>) bob.feature("/polling/yesno")).isEnabled());
    }

    @Test
    public void clearingRemovesEveryAnswer() throws Exception
    {
        answer(bob, "yesno", 'y');
        answer(carol, "yesno", 'y');
        // Both yeses are counted before clearing, so the -1 checked below comes from the clear and
        // not from answers that had not arrived yet.
        waitFor("alice counts two yeses", () -> summary(alice, 'y') == 2);
        waitFor("alice may clear the answers", () -> alice.published("/polling/clear"));

        ((ActionFeature) alice.feature("/polling/clear")).fireActionFeatureListeners();

        waitFor("bob's answer is gone", () -> ((Character) ' ').equals(((EnumeratedFeature<?>) bob.feature("/polling/yesno")).getValue()));
        // After a clear, the summary feature and the clear action must both be unpublished.
        waitFor("the summary is empty", () -> summary(alice, 'y') == -1 && !alice.published("/polling/clear"));
    }

    @Test
    public void theModeratorPublishesTheStatisticsToTheWhiteboard() throws Exception
    {
        final List<String> published = new ArrayList<String>();
        alice.injector.getInstance(Imps.class).provideAPI(ImageAcceptAPI.class, new ImageAcceptAPI()
        {
            public String getProvider() { return "Whiteboard"; }
            public byte getTier() { return 32; }
            public ImageAcceptData setImage(Image image, String label, ImageAcceptData mgr) { return mgr; }
            public ImageAcceptData setImage(Component component, String label, ImageAcceptData mgr)
            {
                // The component must already have a width when it is handed over, that is, it must
                // be laid out.
                assertTrue(component.getWidth() > 0);
                published.add(label);
                return mgr;
            }
            public void addAccessibleListener(ImageAcceptAccessibleListener listener) { }
            public void removeAccessibleListener(ImageAcceptAccessibleListener listener) { }
            public boolean isAccessible(int imageHeight) { return true; }
        });
        answer(bob, "yesno", 'y');
        waitFor("alice counts bob's yes", () -> summary(alice, 'y') == 1);

        command(PublishPollStatisticsToWhiteboardCommand.class).execute();

        // Checked right after execute, so publishing must reach the service before execute
        // returns, and exactly once.
        assertEquals(Arrays.asList("Poll Results"), published);
    }

    @Test
    public void theStatisticsLandOnTheWhiteboardModulesBoardAtAll() throws Exception
    {
        // the whiteboard module provides its image API through the static registry
        waitFor("alice may publish", () -> ((ActionFeature) alice.feature("/polling/publish")).isEnabled());
        answer(bob, "yesno", 'y');
        answer(carol, "yesno", 'n');
        waitFor("alice counts both answers", () -> summary(alice, 'y') == 1 && summary(alice, 'n') == 1);

        // Publishing twice must leave one image on every member's board after the first round and
        // two after the second.
        for (int n = 1; n <= 2; n++)
        {
            command(PublishPollStatisticsToWhiteboardCommand.class).execute();
            final int images = n;
            for (ModuleMember m : members)
                waitFor(m.name + "'s board holds the statistics " + n, () -> WhiteboardModuleTest.images(m.module(WhiteboardModule.class)) == images);
        }
    }

    @Test
    public void anAnswerOutsideThePollTypeIsRefused() throws Exception
    {
        AnswerPollCommand answer = command(AnswerPollCommand.class);
        // Sorted, so the check does not depend on the command's order.
        assertEquals(Arrays.asList("no", "none", "yes"), sorted(answer.getAvailableResponses()));
        answer.setResponse("D");
        try
        {
            answer.execute();
            fail("no D in a yes/no poll");
        }
        catch (CommandParameterException ex)
        {
            assertEquals("Not an answer for this poll: D", ex.getDisplayMessage());
        }

        answer = command(AnswerPollCommand.class);
        // The upper-case "YES" is accepted, and the other members see it as 'y'.
        answer.setResponse("YES");
        answer.execute();
        waitFor("bob sees alice's yes", () -> Character.valueOf('y').equals(shown(bob, alice)));
    }

    /**
     * Sorts a copy so the caller's array is left unchanged; a null array fails the test.
     */
    private static List<String> sorted(String[] values)
    {
        assertNotNull(values);
        String[] copy = values.clone();
        Arrays.sort(copy);
        return Arrays.asList(copy);
    }

    @Test
    public void thePublishButtonComesWithAnImageServiceProvidedAfterTheSummary() throws Exception
    {
        // the whiteboard modules' service is known at once to any registry, so the summary is
        // built on one that hears of none until it is given one
        final List<ImpsAvailableListener> heard = new ArrayList<ImpsAvailableListener>();
        // Every method of this proxy treats its first argument as a listener and records it, so
        // the test relies on the dialog's first call on its registry being a listener
        // registration.
        final Imps imps = (Imps) Proxy.newProxyInstance(Imps.class.getClassLoader(), new Class<?>[] { Imps.class },
            (proxy, method, args) -> heard.add((ImpsAvailableListener) args[0]));
        final SummaryDialog[] stats = new SummaryDialog[1];
        SwingUtilities.invokeAndWait(() -> stats[0] = new SummaryDialog(null, alice.client.getClientList(), "Poll", imps));
        final List<String> published = new ArrayList<String>();
        // The service becomes known only now, after the dialog was built.
        heard.get(0).available(new ImageAcceptAPI()
        {
            public String getProvider() { return "Board"; }
            public byte getTier() { return 32; }
            public ImageAcceptData setImage(Image image, String label, ImageAcceptData mgr) { return mgr; }
            public ImageAcceptData setImage(Component component, String label, ImageAcceptData mgr)
            {
                published.add(label);
                return mgr;
            }
            public void addAccessibleListener(ImageAcceptAccessibleListener listener) { }
            public void removeAccessibleListener(ImageAcceptAccessibleListener listener) { }
            public boolean isAccessible(int imageHeight) { return true; }
        });

        SwingUtilities.invokeAndWait(() -> stats[0].publishButton.doClick());
        // The button must be visible and inside the dialog once a service is available, and
        // clicking it must send the statistics labelled "Poll Results".
        assertTrue(stats[0].publishButton.isVisible() && SwingUtilities.isDescendingFrom(stats[0].publishButton, stats[0]));
        assertEquals(Arrays.asList("Poll Results"), published);
        SwingUtilities.invokeAndWait(() -> stats[0].dispose());
    }
}
