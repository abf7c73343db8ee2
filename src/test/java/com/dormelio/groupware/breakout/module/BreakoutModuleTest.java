/*
 * Exercises breakout rooms from alice's side. She joins with the Chair and Breakout modules and
 * leads, while bob and carol join as plain clients. Tests click broker features, fill in the
 * Distributor dialog, set the selection through ParticipantSelectionAPI and run engine commands,
 * then read rooms and room names from each client's own list, where group ID 0 is the main room.
 * Dialog buttons are pressed with ChairModuleTest.answer.
 */
package com.dormelio.groupware.breakout.module;

import static com.dormelio.groupware.chair.module.ChairModuleTest.answer;
import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.CloseAllRoomsCommand;
import com.dormelio.engine.command.CloseRoomCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.CreateRoomCommand;
import com.dormelio.engine.command.CreateRoomsAndDistributeCommand;
import com.dormelio.engine.command.CreateRoomsAndSplitCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.imps.ParticipantSelectionAPI;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Breakout rooms, with the module loaded as the program loads it in the moderator's program and
 * the others joined as plain clients of the server's stand-in, who land in the rooms.
 */
public class BreakoutModuleTest
{
    private ModuleSession session;
    private OnlineClient bob;
    private OnlineClient carol;

    @After
    public void close()
    {
        session.close();
    }

    /** alice, the first in, leads; bob and carol join after her. */
    private void start() throws Exception
    {
        session = new ModuleSession("lesson");
        session.joinWithModules("alice", "Chair,Breakout");
        bob = session.join("bob");
        carol = session.join("carol");
        // Three visible clients: alice, bob and carol.
        waitFor("all listed", () -> session.client.getClientList().getVisibleSize() == 3);
        // Tests begin only once alice is offered /breakout/distribute.
        waitFor("alice may create rooms", () -> broker().hasFeature("/breakout/distribute"));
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
     * As a user clicks an item once its menu shows it; an item that is not shown is not in the
     * broker, so it is looked up each time.
     */
    private void click(final String path) throws InterruptedException
    {
        // The poll keeps the feature it found, so the click fires that same instance.
        final AtomicReference<ActionFeature> f = new AtomicReference<ActionFeature>();
        waitFor(path + " offered", () ->
        {
            f.set(feature(ActionFeature.class, path));
            return f.get() != null && f.get().isEnabled();
        });
        // Fired with invokeLater so a dialog the action opens cannot hold the test thread.
        SwingUtilities.invokeLater(() -> f.get().fireActionFeatureListeners());
    }

    /** The room a member is in, as its own program sees it. */
    private static String room(OnlineClient c)
    {
        ClientGroup g = c.getClientList().getMyClient().getGroup();
        // Null when the member has no group; group ID 0 reads as "main", and any other group reads
        // as its name.
        return g == null ? null : g.getGroupID() == 0 ? "main" : g.getName();
    }

    private boolean roomExists(String name)
    {
        return roomExists(bob, name);
    }

    private static boolean roomExists(OnlineClient c, String name)
    {
        // Scans the given client's groups by name and returns true at the first match.
        for (java.util.Iterator<?> i = c.getClientList().groupIterator(); i.hasNext();)
        {
            if (name.equals(((ClientGroup) i.next()).getName()))
                return true;
        }
        return false;
    }

    private Command command(Class<? extends Command> type) throws Exception
    {
        // The engine is taken from the session's injector.
        return session.injector.getInstance(ConferencingEngine.class).newCommand(type);
    }

    /** Opens Create Breakout Groups... and fills the dialog in. */
    private Distributor distributor(final String option, final String count, final String size, final String name,
        final boolean moderators) throws Exception
    {
        click("/breakout/distribute");
        final AtomicReference<Distributor> d = new AtomicReference<Distributor>();
        waitFor("dialog", () ->
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof Distributor && w.isShowing())
                    d.set((Distributor) w);
            }
            return d.get() != null;
        });
        SwingUtilities.invokeAndWait(() ->
        {
            Distributor dist = d.get();
            // "create" picks the last radio button, "distribute" picks nGroups, and anything else
            // picks nPeople; every field is set on the event thread.
            JRadioButton b = "create".equals(option) ? dist.last : "distribute".equals(option) ? dist.nGroups : dist.nPeople;
            b.setSelected(true);
            dist.nGroupsCount.setText(count);
            dist.nPeopleCount.setText(size);
            dist.roomName.setText(name);
            dist.inclModerators.setSelected(moderators);
        });
        // OK is pressed asynchronously, and the dialog is returned so a test can check whether it
        // stayed open after refused input.
        SwingUtilities.invokeLater(() -> d.get().okButton.doClick());
        return d.get();
    }

    private void selectPeople(CRParticipant... who)
    {
        List<CRParticipant> list = new ArrayList<CRParticipant>();
        Collections.addAll(list, who);
        ParticipantSelectionAPI s = session.injector.getInstance(ParticipantSelectionAPI.class);
        // Rooms are cleared before participants are set, so the selection holds only people.
        s.setSelectedRooms(new ArrayList<CRRoom>());
        s.setSelectedParticipants(list);
    }

    private void selectRoom(final String name) throws InterruptedException
    {
        final CRSession s = session.injector.getInstance(CRSession.class);
        waitFor(name, () -> session.client.getClientList().getClientGroup(name) != null);
        List<CRRoom> list = new ArrayList<CRRoom>();
        // The name is resolved to a group ID in alice's list, and CRSession maps that ID to its
        // room.
        list.add(s.getRoomById(session.client.getClientList().getClientGroup(name).getGroupID()));
        ParticipantSelectionAPI sel = session.injector.getInstance(ParticipantSelectionAPI.class);
        // Participants are cleared, so the selection holds only the room.
        sel.setSelectedParticipants(new ArrayList<CRParticipant>());
        sel.setSelectedRooms(list);
    }

    @Test
    public void distributeThenReturnEveryoneToTheMainRoomAndToTheirRooms() throws Exception
    {
        start();
        // Two rooms named from "Team", moderators left out, so alice stays in the main room.
        distributor("distribute", "2", "4", "Team", false);
        waitFor("bob and carol land in the rooms", () -> room(bob).startsWith("Team") && room(carol).startsWith("Team"));
        final String bobs = room(bob);
        final String carols = room(carol);
        // With two members and two rooms, bob and carol must land in different rooms.
        assertNotEquals(bobs, carols);
        assertEquals("main", room(session.client));

        click("/breakout/returnAll");
        waitFor("everyone back in the main room", () -> "main".equals(room(bob)) && "main".equals(room(carol)));
        // Returning everyone keeps the rooms, so redistribute can send each member back to the
        // room he had.
        assertTrue(roomExists(bobs));

        click("/breakout/redistribute");
        waitFor("back in their rooms", () -> bobs.equals(room(bob)) && carols.equals(room(carol)));
    }

    @Test
    public void createEmptyRoomsThenSplitEveryoneIntoPairs() throws Exception
    {
        start();
        // "create" makes empty rooms Lab 1 and Lab 2 and moves nobody.
        distributor("create", "2", "4", "Lab", false);
        waitFor("rooms made", () -> roomExists("Lab 1") && roomExists("Lab 2"));
        assertEquals("main", room(bob));

        // as the agenda and the command line do
        CreateRoomsAndSplitCommand split = (CreateRoomsAndSplitCommand) command(CreateRoomsAndSplitCommand.class);
        split.setBaseRoomName("Pair");
        split.setGroupSize(2);
        split.setIncludeModerators(true);
        // Three people in groups of two, moderators included, make Pair 1 and Pair 2 and no Pair
        // 3.
        split.execute();
        waitFor("everyone in a pair", () -> room(bob).startsWith("Pair ") && room(carol).startsWith("Pair ")
            && room(session.client).startsWith("Pair ")
            // alice's close-all closes the rooms that her own list holds
            && roomExists(session.client, "Pair 1") && roomExists(session.client, "Pair 2")
            && roomExists("Pair 1") && roomExists("Pair 2"));
        assertFalse(roomExists("Pair 3"));

        click("/breakout/closeAll");
        // One group left means only the main room remains.
        waitFor("all rooms closed", () -> bob.getClientList().getGroupCount() == 1);
        assertEquals("main", room(bob));
    }

    @Test
    public void moveTheSelectedRenameEnterAndCloseARoom() throws Exception
    {
        start();
        // A single room keeps its exact name "Lab", with no number added.
        CreateRoomCommand create = (CreateRoomCommand) command(CreateRoomCommand.class);
        create.setRoomName("Lab");
        create.execute();
        waitFor("Lab", () -> roomExists("Lab"));

        final CRSession s = session.injector.getInstance(CRSession.class);
        // Selection needs both participants known to alice's CRSession first.
        waitFor("known", () -> s.getParticipantById(bob.getAddress()) != null && s.getParticipantById(carol.getAddress()) != null);
        selectPeople(s.getParticipantById(bob.getAddress()), s.getParticipantById(carol.getAddress()));
        // the module swaps in a new menu at each change of the rooms, and one not shown is not in the broker
        waitFor("offered", () ->
        {
            EnumeratedFeature<?> sendTo = feature(EnumeratedFeature.class, "/breakout/sendTo");
            return sendTo != null && sendTo.getEnumerationSet().contains("Lab");
        });
        // Setting sendTo's value to a room moves the selected people there.
        SwingUtilities.invokeAndWait(() -> feature(EnumeratedFeature.class, "/breakout/sendTo").setValue("Lab"));
        waitFor("bob and carol moved", () -> "Lab".equals(room(bob)) && "Lab".equals(room(carol)));

        selectRoom("Lab");
        click("/breakout/rename");
        // Renaming asks through an input dialog, which type() fills in.
        type("New name of the group:", "Studio");
        waitFor("renamed at bob's end", () -> "Studio".equals(room(bob)));

        selectRoom("Studio");
        click("/breakout/enter");
        waitFor("alice entered", () -> "Studio".equals(room(session.client)));
        // the rooms menu marks the room she is in
        waitFor("Studio marked", () ->
        {
            EnumeratedFeature<?> sendSelfTo = feature(EnumeratedFeature.class, "/breakout/sendSelfTo");
            return sendSelfTo != null && "Studio".equals(sendSelfTo.getValue());
        });

        // Closing the room sends alice and bob back to the main room.
        click("/breakout/close");
        waitFor("closed", () -> !roomExists("Studio") && "main".equals(room(session.client)));
        assertEquals("main", room(bob));
    }

    @Test
    public void allowingSelfMovesReachesEveryone() throws Exception
    {
        start();
        // Bob starts without permission to move himself.
        assertFalse(bob.getClientList().getProperty("breakout.autoMobile", false));
        SwingUtilities.invokeAndWait(() -> feature(BooleanFeature.class, "/breakout/allowSelfMove").setValue(true));
        waitFor("bob may move himself", () -> bob.getClientList().getProperty("breakout.autoMobile", false));
    }

    @Test
    public void theDialogRefusesABlankNameAndTooFewRooms() throws Exception
    {
        start();
        // A name of spaces counts as blank; the warning is answered, and the dialog must stay
        // open.
        Distributor d = distributor("distribute", "2", "4", "  ", false);
        answer("Enter a room name.", "OK");
        assertTrue(d.isShowing());
        SwingUtilities.invokeAndWait(() -> d.roomName.setText("Team"));
        // One room is too few to distribute into.
        SwingUtilities.invokeAndWait(() -> d.nGroupsCount.setText("1"));
        SwingUtilities.invokeLater(() -> d.okButton.doClick());
        answer("Enter a number of rooms: at least 1 to create, at least 2 to distribute into.", "OK");
        SwingUtilities.invokeAndWait(() -> d.cancelButton.doClick());
        assertFalse(d.isShowing());
        // Cancelling creates nothing, so only the main group exists.
        assertEquals(1, bob.getClientList().getGroupCount());
    }

    @Test
    public void commandsRefuseWhatTheyCannotDo() throws Exception
    {
        start();
        // Close-all with no rooms, close with no name, close with an unknown name, and
        // distributing into one room are each refused.
        expect(CommandContextException.class, command(CloseAllRoomsCommand.class));
        CloseRoomCommand close = (CloseRoomCommand) command(CloseRoomCommand.class);
        expect(CommandParameterException.class, close);
        close.setRoomName("Nowhere");
        expect(CommandContextException.class, close);
        CreateRoomsAndDistributeCommand dist = (CreateRoomsAndDistributeCommand) command(CreateRoomsAndDistributeCommand.class);
        dist.setBaseRoomName("Team");
        dist.setRoomCount(1);
        expect(CommandParameterException.class, dist);

        CreateRoomCommand create = (CreateRoomCommand) command(CreateRoomCommand.class);
        create.setRoomName("Lab");
        // The same command object is run again below with a name that now exists.
        create.execute();
        // the command refuses a name that alice's own list holds
        waitFor("Lab at alice's end", () -> roomExists(session.client, "Lab"));
        expect(CommandContextException.class, create);
    }

    private static void expect(Class<? extends CommandExecutionException> type, Command c)
    {
        try
        {
            c.execute();
            fail(type.getSimpleName() + " expected");
        }
        catch (CommandExecutionException ex)
        {
            // The exact class must match, so a sibling or subclass fails. fail()'s AssertionError
            // is not a CommandExecutionException, so it is not caught here.
            assertEquals(type, ex.getClass());
        }
    }

    /** Types into the input dialog asking the question and presses OK. */
    private static void type(final String question, final String text) throws Exception
    {
        // The dialog is recognised by its question and the first text field in it is filled;
        // answer() then presses OK in that dialog.
        final AtomicReference<JTextField> field = new AtomicReference<JTextField>();
        waitFor(question, () ->
        {
            for (Window w : Window.getWindows())
            {
                if (w.isShowing() && w instanceof java.awt.Dialog && shows(w, question))
                    field.set(find(w, JTextField.class));
            }
            return field.get() != null;
        });
        SwingUtilities.invokeAndWait(() -> field.get().setText(text));
        answer(question, "OK");
    }

    private static boolean shows(Container c, String text)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof javax.swing.JLabel && text.equals(((javax.swing.JLabel) child).getText()))
                return true;
            // Text fields are skipped so typed input cannot be mistaken for the question, while
            // other text components, which may show the message, are checked.
            if (child instanceof javax.swing.text.JTextComponent && !(child instanceof JTextField)
                && text.equals(((javax.swing.text.JTextComponent) child).getText()))
                return true;
            if (child instanceof Container && shows((Container) child, text))
                return true;
        }
        return false;
    }

    /**
     * Depth-first search that returns the first component of the type, in component order.
     */
    private static <T extends Component> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container)
            {
                T t = find((Container) child, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}
