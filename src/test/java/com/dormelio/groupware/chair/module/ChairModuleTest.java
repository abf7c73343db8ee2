/*
 * Tests the moderator role. start joins plain clients first through ModuleSession, then the
 * program with the Chair module, and waits until someone holds the chair. The helpers read
 * features from that program's broker, select participants through ParticipantSelectionAPI, and
 * fire action features on the event thread. Confirmation dialogs are answered by finding a showing
 * dialog with the given text and clicking the named button. The tests give, take and refuse the
 * role, remove a participant, lock the session, and watch the items appear once another program
 * grants the role.
 */
package com.dormelio.groupware.chair.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.ParticipantSelectionAPI;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * The moderator role, with the chair module loaded as the program loads it in the moderator's
 * program and the others joined as plain clients of the server's stand-in.
 */
public class ChairModuleTest
{
    /**
     * Created by start, which every test calls first, and closed after each test.
     */
    private ModuleSession session;
    /** The members who joined before the one with the module. */
    private final List<OnlineClient> first = new ArrayList<OnlineClient>();

    @After
    public void close()
    {
        session.close();
    }

    /** Joins the members named first, then the one with the module. */
    private void start(String me, String... before) throws Exception
    {
        session = new ModuleSession("lesson");
        for (String name : before)
            first.add(session.join(name));
        session.joinWithModules(me, "Chair");
        // This waits only until the chair list is non-empty; who leads is checked by each test.
        waitFor("someone leads", () -> ChairProtocol.getChair(session.client.getClientList()).getCount() > 0);
    }

    /** The moderator's items are published once the chair is known, after start() returns. */
    private void waitForTheModeratorsItems() throws Exception
    {
        // The feature is checked for null before isPublished, since it may not be registered yet.
        waitFor("the moderator's items", () -> feature(BooleanFeature.class, "/chair/unlocked") != null
            && feature(BooleanFeature.class, "/chair/unlocked").isPublished());
    }

    private FeatureBroker broker()
    {
        return session.injector.getInstance(FeatureBroker.class);
    }

    private <T extends com.dormelio.framework.feature.Feature> T feature(Class<T> type, String path)
    {
        return broker().getFeatureAs(type, path);
    }

    /**
     * Waits until the module program's session lists the client, then looks the client up again to
     * return it.
     */
    private CRParticipant participant(final OnlineClient c) throws InterruptedException
    {
        final CRSession s = session.injector.getInstance(CRSession.class);
        waitFor("listed", () -> s.getParticipantById(c.getAddress()) != null);
        return s.getParticipantById(c.getAddress());
    }

    /** Selects people in the participant list, as the program's list does. */
    private void select(CRParticipant... who)
    {
        List<CRParticipant> list = new ArrayList<CRParticipant>();
        for (CRParticipant p : who)
            list.add(p);
        // Each call passes the whole selection, and the tests below expect it to replace the
        // previous one.
        session.injector.getInstance(ParticipantSelectionAPI.class).setSelectedParticipants(list);
    }

    private static boolean isChair(OnlineClient c)
    {
        return ChairProtocol.getChair(c.getClientList()).isMe();
    }

    /** Clicks a menu item, as the participant menu does. */
    private static void click(final ActionFeature f)
    {
        // invokeLater keeps a confirmation dialog opened by the action from blocking the test
        // thread, which then answers it through answer.
        SwingUtilities.invokeLater(() -> f.fireActionFeatureListeners());
    }

    /** Answers the question showing the text with the button. */
    public static void answer(final String text, String button) throws InterruptedException
    {
        // Every showing dialog is scanned for a component whose text equals the question exactly;
        // if several match, the last scanned is kept.
        final AtomicReference<Window> dialog = new AtomicReference<Window>();
        waitFor("asked: " + text, () ->
        {
            for (Window w : Window.getWindows())
            {
                if (w.isShowing() && w instanceof Dialog && find(w, Component.class, text) != null)
                    dialog.set(w);
            }
            return dialog.get() != null;
        });
        // The button is matched by exact text inside that dialog and clicked on the event thread.
        // The method returns only once the dialog is no longer showing.
        final AbstractButton b = find(dialog.get(), AbstractButton.class, button);
        SwingUtilities.invokeLater(() -> b.doClick());
        waitFor("answered", () -> !dialog.get().isShowing());
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents())
        {
            // Text is read only from labels, buttons and text components; other components never
            // match.
            String shown = child instanceof JLabel ? ((JLabel) child).getText()
                : child instanceof AbstractButton ? ((AbstractButton) child).getText()
                : child instanceof JTextComponent ? ((JTextComponent) child).getText() : null;
            // A match returns at once, before its children are searched; otherwise the search goes
            // depth first into containers.
            if (type.isInstance(child) && text.equals(shown))
                return type.cast(child);
            if (child instanceof Container)
            {
                T t = find((Container) child, type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    @Test
    public void giveAndTakeTheModeratorRoleIsSeenByTheOther() throws Exception
    {
        start("alice");
        final OnlineClient bob = session.join("bob");
        final CRParticipant b = participant(bob);
        final CRSession s = session.injector.getInstance(CRSession.class);
        // The program with the module joined first, so it leads and bob does not.
        waitFor("alice leads", () -> s.getMe() != null && s.getMe().isChair());
        assertFalse(b.isChair());

        select(b);
        final ActionFeature give = feature(ActionFeature.class, "/chair/give");
        waitFor("give offered", () -> give.isPublished() && give.isEnabled());
        click(give);
        // With one person selected, the question names him; two selected give the plural wording
        // in the next test.
        answer("Give the moderator role to bob?", "Yes");
        waitFor("bob is a moderator at his end", () -> isChair(bob));
        // The role is checked at both ends: on bob's own client list and in the moderator's view
        // of him.
        waitFor("and at alice's", () -> b.isChair());

        final ActionFeature take = feature(ActionFeature.class, "/chair/take");
        waitFor("take offered", () -> take.isEnabled());
        click(take);
        waitFor("bob is no moderator at his end", () -> !isChair(bob));
        // Taking bob's role leaves the moderator's own in place.
        assertTrue(s.getMe().isChair());
    }

    @Test
    public void givingToSeveralAsksOnceForAll() throws Exception
    {
        start("alice");
        OnlineClient bob = session.join("bob");
        OnlineClient carol = session.join("carol");
        select(participant(bob), participant(carol));
        final ActionFeature give = feature(ActionFeature.class, "/chair/give");
        waitFor("give offered", () -> give.isEnabled());
        click(give);
        // One question and one Yes make both selected participants moderators.
        answer("Give the moderator role to these participants?", "Yes");
        waitFor("both lead", () -> isChair(bob) && isChair(carol));
    }

    @Test
    public void removeTakesTheParticipantOutOfTheSession() throws Exception
    {
        start("alice");
        final OnlineClient bob = session.join("bob");
        select(participant(bob));
        final ActionFeature remove = feature(ActionFeature.class, "/chair/remove");
        waitFor("remove offered", () -> remove.isEnabled());
        click(remove);
        answer("Remove bob from the session?", "Yes");
        waitFor("bob is out", () -> !bob.isConnected());
    }

    @Test
    public void lockKeepsNewcomersOutUntilUnlocked() throws Exception
    {
        start("alice");
        waitForTheModeratorsItems();
        final BooleanFeature unlocked = feature(BooleanFeature.class, "/chair/unlocked");
        // The session starts unlocked.
        assertTrue((Boolean) unlocked.getValue());

        SwingUtilities.invokeAndWait(() -> unlocked.setValue(false));
        // The lock appears as a session property on the client list, read as false while unset.
        waitFor("locked", () -> session.client.getClientList().getProperty(ChairProtocol.LOCKED_PROPERTY, false));
        try
        {
            session.join("carol");
            fail("carol joined a locked session");
        }
        catch (Exception expected)
        {
            // The refused join must say in its message that the session is locked.
            assertTrue(expected.toString(), expected.getMessage().contains("locked"));
        }

        SwingUtilities.invokeAndWait(() -> unlocked.setValue(true));
        waitFor("unlocked", () -> !session.client.getClientList().getProperty(ChairProtocol.LOCKED_PROPERTY, true));
        // After unlocking, the same name can join.
        assertTrue(session.join("carol").isConnected());
    }

    @Test
    public void yourselfAndTheModeratorOfRecordCannotBeRemovedOrDemoted() throws Exception
    {
        start("alice");
        OnlineClient bob = session.join("bob");
        CRParticipant me = session.injector.getInstance(CRSession.class).getMe();
        waitForTheModeratorsItems();
        final ActionFeature remove = feature(ActionFeature.class, "/chair/remove");
        final ActionFeature take = feature(ActionFeature.class, "/chair/take");
        final ActionFeature give = feature(ActionFeature.class, "/chair/give");

        select(participant(bob));
        waitFor("bob can be removed", () -> remove.isEnabled());
        // alice, the moderator of record, among the selection
        select(participant(bob), me);
        // With the moderator of record in the selection, remove and take are disabled, but give
        // stays enabled because bob can still receive the role.
        waitFor("nobody is removed", () -> !remove.isEnabled());
        assertFalse(take.isEnabled());
        assertTrue(give.isEnabled());
        // only moderators selected: nobody to give the role to
        select(me);
        waitFor("nothing to give", () -> !give.isEnabled());

        // the parameterized form refuses too, and says why
        final Map<String, Object> params = new HashMap<String, Object>();
        List<CRParticipant> them = new ArrayList<CRParticipant>();
        them.add(me);
        params.put("participants", them);
        final ActionFeature takeThem = feature(ActionFeature.class, "/chair/takeParameterized");
        // The action is fired on the event thread; the refusal shows a message with an OK button,
        // answered here, and the moderator keeps the role.
        SwingUtilities.invokeLater(() -> assertFalse(takeThem.fireActionFeatureListeners(params).isSuccessful()));
        answer("alice is the moderator of record: that role cannot be taken.", "OK");
        assertTrue(isChair(session.client));
    }

    @Test
    public void aParticipantIsOfferedTheModeratorsItemsOnceGivenTheRole() throws Exception
    {
        // bob joins first and so leads; the program with the module joins second as a plain
        // participant.
        start("alice", "bob");
        final CRSession s = session.injector.getInstance(CRSession.class);
        waitFor("alice is listed", () -> s.getMe() != null);
        assertFalse(s.getMe().isChair());
        // Without the role, neither give nor unlocked is registered in this program.
        assertFalse(broker().hasFeature("/chair/give"));
        assertFalse(broker().hasFeature("/chair/unlocked"));

        // bob, the moderator, gives alice the role from his program
        waitFor("bob knows alice", () -> first.get(0).getClientList().get(session.client.getAddress()) != null);
        // The role is granted from bob's own client, by adding the module program's address to the
        // chair list there.
        ChairProtocol.getChair(first.get(0).getClientList()).add(session.client.getAddress());
        waitFor("alice leads", () -> s.getMe().isChair());
        waitFor("and is offered the moderator's items", () -> broker().hasFeature("/chair/give")
            && feature(BooleanFeature.class, "/chair/unlocked").isPublished());
    }
}
