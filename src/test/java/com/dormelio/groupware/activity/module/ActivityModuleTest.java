/*
 * Starts a ConferenceServer on a free port, connects alice as an OnlineClient to /lesson, then
 * builds bob as a ModuleMember with the listed modules and takes his ActivityBean as the window
 * under test. Helpers search the bean's component tree for the first JEditorPane, used as the
 * feed, or the first JTextArea, used as the command field. The feed's document is read on the
 * event thread, and private fields are reached by reflection where the tests need internals. Most
 * checks poll with waitFor, since session events arrive on other threads. leave closes bob before
 * alice hangs up and the server stops.
 */
package com.dormelio.groupware.activity.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.activity.module.model.ActivityTypeConfig;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.URLString;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The activity window of a program (bob) whose modules load as the program loads them, in a
 * session on the server's stand-in that a plain client (alice) joined first, so she is its
 * moderator: the feed of the session's events, its filters, text size and alert sets, and the
 * command field, whose commands run through the engine and whose errors show in the feed.
 */
public class ActivityModuleTest
{
    private ConferenceServer server;
    private OnlineClient alice;
    private ModuleMember bob;
    private ActivityBean bean;

    @Before
    public void join() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("activity").toFile());
        server.start();
        alice = new OnlineClient();
        // alice calls before bob is created, so she is already in the session when he joins.
        alice.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"), new SimpleClientAuthenticator("alice", "pw"));
        // Bob's modules are passed as one comma-separated list of names.
        bob = new ModuleMember("bob", server.getPort(), "Chat,Participant,Hand,Telephony,StartTime,Activity");
        bean = (ActivityBean) bob.module(ActivityModule.class).getBean();
    }

    @After
    public void leave()
    {
        bob.close();
        alice.hangup();
        server.stop();
    }

    /**
     * Depth-first search returning the first match in component order, or null.
     */
    private <T extends Component> T find(Container in, Class<T> type)
    {
        for (Component c : in.getComponents())
        {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private String feed() throws Exception
    {
        JEditorPane pane = find(bean, JEditorPane.class);
        // A one-element array lets the event-thread lambda hand its result back.
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                text[0] = pane.getDocument().getText(0, pane.getDocument().getLength());
            }
            catch (Exception e)
            {
                // Returns the error text instead of throwing, so contains() simply finds no match.
                text[0] = e.toString();
            }
        });
        return text[0];
    }

    /** Types a line into the command field and presses Enter, as the user does. */
    private void type(String line) throws Exception
    {
        JTextArea field = find(bean, JTextArea.class);
        SwingUtilities.invokeAndWait(() -> {
            field.setText(line);
            // Runs the action bound to Enter in the field's keymap directly, with the same effect
            // as a key press but no real key event.
            field.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
                .actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, ""));
        });
    }

    /** Bob's place in the hand queue, as the server gave it back (0: down). */
    private Object hand()
    {
        // The annotation is read from bob's own participant entry; the tests compare it to Integer
        // 1 for raised and 0 for down.
        return bob.session.getParticipantById(bob.client.getAddress()).getAnnotationValue("HandRaiseAnnotation");
    }

    private Object field(String name) throws Exception
    {
        // getDeclaredField finds only fields declared on ActivityBean itself, not inherited ones.
        Field f = ActivityBean.class.getDeclaredField(name);
        // The fields read are private, so access must be opened first.
        f.setAccessible(true);
        return f.get(bean);
    }

    @Test
    public void theFeedShowsTheSessionsEventsWithTimes() throws Exception
    {
        OnlineClient carol = new OnlineClient();
        carol.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"), new SimpleClientAuthenticator("carol", "pw"));
        waitFor("carol's joining shown", () -> contains("carol has joined the session."));
        carol.hangup();
        waitFor("and her leaving", () -> contains("carol has left the session."));
        // (?s) lets ".*" run across lines; the feed must begin with a time such as "9:05 AM"
        // followed by carol's joining.
        assertTrue(feed(), feed().matches("(?s)\\s*\\d?\\d:\\d\\d [AP]M\\s+carol has joined.*"));
    }

    private boolean contains(String text)
    {
        try
        {
            return feed().contains(text);
        }
        catch (Exception e)
        {
            // Any failure reads as "not there", so waitFor keeps polling.
            return false;
        }
    }

    @Test
    public void typedCommandsRunAndTheirErrorsShowInTheFeed() throws Exception
    {
        type("/hand up");
        // A raised hand is place 1 in the queue, as the server reports it back.
        waitFor("bob's hand up", () -> Integer.valueOf(1).equals(hand()));
        type("/hand down");
        waitFor("and down", () -> Integer.valueOf(0).equals(hand()));

        type("/answer maybe");
        waitFor("the usage", () -> contains("Usage: /answer none|yes|no|a|b|c|d|e"));
        type("/frobnicate now");
        waitFor("unknown", () -> contains("Unknown command: /frobnicate now"));
        // talking on the computer is the moderator's to allow
        type("/audio phone");
        waitFor("not the moderator", () -> contains("Only a moderator may use this command."));
        // plain text that is no command stays in the field
        JTextArea field = find(bean, JTextArea.class);
        // Sent through the same Enter action as the commands above.
        SwingUtilities.invokeAndWait(() -> {
            field.setText("hello");
            field.getKeymap().getAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0))
                .actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, ""));
        });
        // Text that is not a command is left in the field.
        assertEquals("hello", field.getText());
    }

    @Test
    public void aSlashInTheFeedOpensTheCommandField() throws Exception
    {
        JEditorPane pane = find(bean, JEditorPane.class);
        JTextArea field = find(bean, JTextArea.class);
        assertFalse("hidden at first", field.isVisible());
        // the feed's own (focused) key map takes the typed "/", before the text keymap's default
        Object name = pane.getInputMap(JComponent.WHEN_FOCUSED).get(KeyStroke.getKeyStroke('/'));
        // Runs that action directly with "/" as its command string, as a key press would.
        SwingUtilities.invokeAndWait(() -> pane.getActionMap().get(name)
            .actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "/")));
        assertTrue("shown", field.isVisible());
        assertEquals("/", field.getText());
    }

    @Test
    public void aFilteredModulesEventsAreHidden() throws Exception
    {
        // The config is taken from the bean's own provider field, so its changes reach the feed
        // shown here.
        ActivityTypeConfig config = ((com.google.inject.Provider<ActivityTypeConfig>) field("configProvider")).get();
        // The Participant module's name is the key under which its events are filtered.
        String participants = bob.module(com.dormelio.groupware.participant.module.ParticipantModule.class).getModuleName();
        // alice's leaving gives the Participant module an event to show.
        alice.hangup();
        waitFor("alice's leaving shown", () -> contains("alice has left the session."));
        config.setModuleEnabled(participants, false);
        // Disabling the module must hide a message already in the feed, not only later ones.
        waitFor("and hidden with its module", () -> !contains("alice has left the session."));
        config.setModuleEnabled(participants, true);
        waitFor("and back", () -> contains("alice has left the session."));
    }

    @Test
    public void theTextSizeAndTheAlertSetsFollowTheMenus() throws Exception
    {
        // Menu items by index: item 0 adds one per click (0, then 1, then 2), item 1 takes one off
        // (2 to 1), and item 2 brings it to 0.
        JPopupMenu popup = (JPopupMenu) field("popupMenu");
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) popup.getComponent(0)).doClick());
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) popup.getComponent(0)).doClick());
        // The int field comes back boxed, so it is compared with an Integer.
        assertEquals(2, field("fontSizeDelta"));
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) popup.getComponent(1)).doClick());
        assertEquals(1, field("fontSizeDelta"));
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) popup.getComponent(2)).doClick());
        assertEquals(0, field("fontSizeDelta"));

        AudioAlert event = AudioAlert.get("Activity.eventOccurred");
        assertFalse(event.isLegacy());
        // field_ is used because a lambda given to invokeAndWait cannot throw checked exceptions.
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) field_("allAlertsItem")).doClick());
        // Polled rather than checked at once, in case the change is applied later.
        waitFor("every alert on", () -> event.isEnabled());
        SwingUtilities.invokeAndWait(() -> ((AbstractButton) field_("standardAlertsItem")).doClick());
        waitFor("only the standard ones", () -> !event.isEnabled());
    }

    private Object field_(String name)
    {
        try
        {
            return field(name);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aMessageArrivingWhileTheFilterChangesIsShownOnce() throws Exception
    {
        ActivityTypeConfig config = ((com.google.inject.Provider<ActivityTypeConfig>) field("configProvider")).get();
        com.dormelio.groupware.activity.module.model.ActivityDisplayStateModel model =
            (com.dormelio.groupware.activity.module.model.ActivityDisplayStateModel) field("model");
        alice.hangup();
        waitFor("alice's leaving shown", () -> !model.getAllDisplayMessages().isEmpty());
        // The message behind alice's leaving is received a second time during the rebuild.
        com.dormelio.classroom.client.messaging.Message msg = model.getAllDisplayMessages().get(0).getOriginalMessage();
        Thread[] router = new Thread[1];
        // The rebuild is expected to run on the test thread, which calls setTimestampsDisplayed
        // below.
        Thread rebuilding = Thread.currentThread();
        model.addDataListener(new com.dormelio.groupware.activity.module.listener.ActivityDataListener()
        {
            public void newMessageAvailable(int idx)
            {
                // Acts only once and only on the rebuilding thread, so the router thread's own
                // notifications and any later ones are ignored.
                if (router[0] != null || Thread.currentThread() != rebuilding)
                    return;
                // the same event comes in again on the router's thread while the list is rebuilt
                router[0] = new Thread(() -> model.receiveMessage(msg));
                router[0].start();
                // Spins until the router thread is parked (WAITING) or has ended, so the rebuild
                // goes on while that arrival is pending.
                while (router[0].isAlive() && router[0].getState() != Thread.State.WAITING)
                    Thread.onSpinWait();
            }

            public void clearMessages()
            {
            }
        });
        // Flipping the timestamp setting is what starts the rebuild that calls newMessageAvailable
        // above.
        config.setTimestampsDisplayed(!config.isTimestampsDisplayed());
        // Waits for the second receiveMessage to finish before counting.
        router[0].join();
        // Exactly two entries for msg: the one from alice's leaving and the one received during
        // the rebuild.
        assertEquals(2, model.getAllDisplayMessages().stream().filter(m -> m.getOriginalMessage() == msg).count());
    }

    @Test
    public void aModuleEnabledAgainStaysEnabledOnTheNextLoad()
    {
        // Both saves write to the same preferences object under the same "activity" key.
        com.dormelio.util.Preferences prefs = new com.dormelio.util.Preferences();
        ActivityTypeConfig config = new ActivityTypeConfig();
        config.setModuleEnabled("Chat", false);
        config.saveToPreferences("activity", prefs);
        config.setModuleEnabled("Chat", true);
        // This second save must replace the disabled state stored by the first one.
        config.saveToPreferences("activity", prefs);
        ActivityTypeConfig loaded = new ActivityTypeConfig();
        // A fresh config built only from the preferences must see Chat as enabled.
        loaded.initializeFromPreferences("activity", prefs);
        assertTrue(loaded.isModuleEnabled("Chat"));
    }
}
