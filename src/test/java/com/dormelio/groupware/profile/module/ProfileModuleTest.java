/*
 * Tests the profile jobs in a room built by ModuleSession: plain clients such as bob speak the
 * profile channel directly, and alice's program loads the Participant and Profile modules. The
 * listen and send helpers read and write the same message layout, a short owner address followed
 * by a serialized Profile. The tests cover saving and sending one's own profile, viewing another
 * member's profile from the participant list, the moderator's distribution command, the -profile
 * argument, and vCard export and import. Only the tests that open a room set the session, and
 * close ends it after each test.
 */
package com.dormelio.groupware.profile.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.SetViewableProfilesCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.groupware.imps.ProfileDataAPI;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.groupware.participant.module.ParticipantModule;
import com.dormelio.groupware.profile.Profile;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Dialog;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The profile jobs, with the participant list and profile modules loaded as the program loads
 * them, and the other member's program standing as a plain client that speaks the profile
 * protocol to the server's stand-in.
 */
public class ProfileModuleTest
{
    /**
     * Left null by the tests that only work with files or arguments, so close has to check it
     * before closing.
     */
    private ModuleSession session;

    @After
    public void close()
    {
        // Guards the tests that never opened a room.
        if (session != null)
            session.close();
    }

    /** The profiles another member's program receives, by owner address. */
    private static List<Profile> listen(OnlineClient client, final List<Short> owners) throws Exception
    {
        // Synchronized because the channel listener may add profiles while the test thread polls
        // the list through waitFor.
        final List<Profile> received = Collections.synchronizedList(new ArrayList<Profile>());
        // Each data event is read as an owner address, then a Profile. The two lists grow in step,
        // so owners.get(i) is the owner of received.get(i).
        client.acquireChannel("profile", (byte) 4, null, e ->
        {
            try
            {
                DataInputStream in = e.read();
                owners.add(in.readShort());
                received.add(new Profile(in));
            }
            catch (Exception ex)
            {
                // The lambda cannot throw checked exceptions, so a bad message is rethrown
                // unchecked inside the listener.
                throw new RuntimeException(ex);
            }
        });
        return received;
    }

    /** Sends a profile as the other member's program does when it is saved. */
    private static void send(OnlineClient client, Profile p) throws Exception
    {
        // Acquires the profile channel with a listener that ignores incoming data, then blocks
        // until it reports up, so the event is sent on an open channel.
        Channel channel = client.acquireChannel("profile", (byte) 4, null, e -> { });
        waitFor("profile channel up", channel::isUp);
        // Writes the same layout that listen reads, with the sending client's own address as the
        // owner.
        ChannelDataEvent cde = ChannelDataEvent.getInstance(ProfileModuleTest.class, (short) 0, (byte) 1);
        DataOutputStream out = cde.write();
        out.writeShort(client.getAddress());
        p.send(out);
        // Closes the writer so the payload is complete before the event is handed to the channel.
        out.close();
        channel.onChannelData(cde);
    }

    /**
     * A fixed profile whose full name and work email the later tests look for.
     */
    private static Profile bobs()
    {
        Profile p = new Profile();
        p.set(ProfileItemID.FIRST_NAME, "Bob");
        p.set(ProfileItemID.LAST_NAME, "Brown");
        p.set(ProfileItemID.FULL_NAME, "Bob Brown");
        p.set(ProfileItemID.WORK_EMAIL, "bob@school.example");
        return p;
    }

    /**
     * Looks a feature up by path through the broker of the session's injector and returns it as
     * the requested type.
     */
    private <T extends com.dormelio.framework.feature.Feature> T feature(Class<T> type, String path)
    {
        return session.injector.getInstance(FeatureBroker.class).getFeatureAs(type, path);
    }

    @Test
    public void editedProfileIsSavedAndSentToTheOthers() throws Exception
    {
        // bob joins and starts listening before alice's program joins, so the profile it sends is
        // not missed.
        session = new ModuleSession("lesson");
        OnlineClient bob = session.join("bob");
        List<Short> owners = Collections.synchronizedList(new ArrayList<Short>());
        List<Profile> received = listen(bob, owners);
        session.joinWithModules("alice", "Participant,Profile");

        // Edit > Preferences > My Profile, then OK
        MyProfilePrefsPanel panel = (MyProfilePrefsPanel) feature(ComponentFeature.class,
            "/profile/preferences/configuration/1").getComponent();
        // getStore(false) gives the panel's current profile. setStore stands for pressing OK,
        // after which the profile is saved and sent.
        Profile mine = (Profile) panel.getStore(false);
        mine.set(ProfileItemID.FULL_NAME, "Alice Archer");
        panel.setStore(mine);

        // The profile is reread from the member's home folder to prove it was written to disk, not
        // only kept in memory.
        File saved = new File(new File(session.home, "alice"), "my_profile.xml");
        assertEquals("Alice Archer", new Profile(saved).getString(ProfileItemID.FULL_NAME));
        waitFor("bob receives it", () -> !received.isEmpty());
        // The owner must be the address of session.client, the client that joined with the
        // modules.
        assertEquals(session.client.getAddress(), owners.get(0).shortValue());
        assertEquals("Alice Archer", received.get(0).getString(ProfileItemID.FULL_NAME));
    }

    @Test
    public void vCardExportedAndImportedKeepsTheItems() throws Exception
    {
        // A round trip through a vCard file, including an item beyond the name and email.
        File card = new File(java.nio.file.Files.createTempDirectory("profile").toFile(), "bob.vcf");
        Profile p = bobs();
        p.set(ProfileItemID.HOME_ADDRESS_LOCALITY, "Springfield");
        p.exportVCard(card, "UTF-8");

        Profile back = new Profile();
        back.importVCard(card);
        assertEquals("Bob Brown", back.getString(ProfileItemID.FULL_NAME));
        assertEquals("bob@school.example", back.getString(ProfileItemID.WORK_EMAIL));
        assertEquals("Springfield", back.getString(ProfileItemID.HOME_ADDRESS_LOCALITY));
    }

    @Test
    public void anotherMembersProfileIsViewedFromTheList() throws Exception
    {
        session = new ModuleSession("lesson");
        OnlineClient bob = session.join("bob");
        session.joinWithModules("alice", "Participant,Profile");
        // bob's profile reaches alice's program only through the channel, as another member's
        // would.
        send(bob, bobs());

        // The ProfileDataAPI here is the one that alice's Profile module registered.
        final ProfileDataAPI profiles = (ProfileDataAPI) Imps.findBest(ProfileDataAPI.class);
        waitFor("alice has bob's profile", () -> profiles.hasProfile(bob.getAddress()));
        assertTrue(profiles.getProfileHTML(bob.getAddress()).contains("Bob Brown"));

        // select bob in the participant list: Tools > View Profile... opens it
        final JTable list = table(session.module(ParticipantModule.class).getBean());
        // The selection is changed on the event thread, and this call waits for it so the action
        // sees the selected row.
        SwingUtilities.invokeAndWait(() ->
        {
            for (int row = 0; row < list.getRowCount(); row++)
            {
                // Rows are matched by whether their first column starts with "bob".
                if (String.valueOf(list.getValueAt(row, 0)).startsWith("bob"))
                    list.setRowSelectionInterval(row, row);
            }
        });
        final ActionFeature view = feature(ActionFeature.class, "/profile/menu/action/1");
        // The view action is polled until enabled, because it reacts to the selection only after
        // the list has updated.
        waitFor("view offered", view::isEnabled);
        // Fired later on the event thread, so this thread goes on to poll for the dialog instead
        // of waiting on the action.
        SwingUtilities.invokeLater(() -> view.fireActionFeatureListeners());
        waitFor("profile shown", () -> dialog("Profile of Bob Brown") != null);
        // Hides the dialog so it does not outlive the test.
        SwingUtilities.invokeAndWait(() -> dialog("Profile of Bob Brown").setVisible(false));
    }

    /**
     * Depth-first search that returns the first JTable found, or null if the container holds none.
     */
    private static JTable table(java.awt.Container c)
    {
        for (java.awt.Component child : c.getComponents())
        {
            if (child instanceof JTable)
                return (JTable) child;
            if (child instanceof java.awt.Container)
            {
                JTable t = table((java.awt.Container) child);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Returns the first showing dialog whose title matches exactly, or null.
     */
    private static Dialog dialog(String title)
    {
        for (Window w : Window.getWindows())
        {
            if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
                return (Dialog) w;
        }
        return null;
    }

    @Test
    public void moderatorSetsWhoseProfilesAreShown() throws Exception
    {
        session = new ModuleSession("lesson");
        // Here alice joins first and so holds the moderator role the command needs.
        session.joinWithModules("alice", "Participant,Profile");
        OnlineClient bob = session.join("bob");
        send(bob, bobs());
        final ProfileDataAPI profiles = (ProfileDataAPI) Imps.findBest(ProfileDataAPI.class);
        waitFor("alice has bob's profile", () -> profiles.hasProfile(bob.getAddress()));

        SetViewableProfilesCommand cmd = (SetViewableProfilesCommand) ConferencingEngine.getInstance()
            .newCommand(SetViewableProfilesCommand.class);
        // The modes are offered in lower case, yet setMode("Moderators") is taken, so the test
        // relies on the mode name matching regardless of case.
        assertEquals(Arrays.asList("none", "moderators", "all"), Arrays.asList(cmd.getAvailableModes()));
        cmd.setMode("Moderators");
        cmd.execute();
        // bob is not a moderator, so his profile is withdrawn from alice's data.
        waitFor("only the moderators' profiles", () -> !profiles.hasProfile(bob.getAddress()));

        // shown again to everyone: the server sends bob's profile again
        cmd.setMode("all");
        cmd.execute();
        waitFor("bob's profile back", () -> profiles.hasProfile(bob.getAddress()));

        // setMode takes an unknown name; it is refused only when execute runs.
        cmd.setMode("some");
        try
        {
            cmd.execute();
            fail("unknown mode taken");
        }
        catch (CommandParameterException expected)
        {
        }
    }

    @Test
    public void onlyTheModeratorSetsWhoseProfilesAreShown() throws Exception
    {
        session = new ModuleSession("lesson");
        OnlineClient bob = session.join("bob");
        session.joinWithModules("alice", "Participant,Profile");
        // bob joined first and leads the room, so alice is a plain participant when she runs the
        // command.
        waitFor("alice in", () -> bob.getClientList().get("alice") != null);

        SetViewableProfilesCommand cmd = (SetViewableProfilesCommand) ConferencingEngine.getInstance()
            .newCommand(SetViewableProfilesCommand.class);
        cmd.setMode("none");
        try
        {
            cmd.execute();
            fail("set by a participant");
        }
        catch (CommandNotChairException expected)
        {
        }
        // The default passed is 3, so this passes whether the property is unset or still 3: the
        // refused command left it untouched.
        assertEquals(3, bob.getClientList().getProperty("profile.distribution", (byte) 3));
    }

    @Test
    public void profileArgumentNeedsOneGoodURL() throws Exception
    {
        // checkArgument returns false for a flag it does not own, throws when -profile has no
        // valid URL, takes the first good URL, and throws on a second.
        ProfileModule module = new ProfileModule();
        List<String> none = Collections.emptyList();
        assertFalse(module.checkArgument("-other", none.iterator()));
        for (List<String> args : Arrays.asList(none, Arrays.asList("no url")))
        {
            try
            {
                module.checkArgument("-profile", args.iterator());
                fail("taken: " + args);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        assertTrue(module.checkArgument("-profile", Arrays.asList("http://localhost/p.xml").iterator()));
        try
        {
            module.checkArgument("-profile", Arrays.asList("http://localhost/q.xml").iterator());
            fail("second URL taken");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }

    @Test
    public void vCardQuotedPrintableValueGoesOnAfterASoftBreak() throws Exception
    {
        // The quoted-printable full name ends a line with a soft break, so the import must join
        // "Bob Br" and "own" into one value.
        File card = new File(java.nio.file.Files.createTempDirectory("profile").toFile(), "bob.vcf");
        java.nio.file.Files.write(card.toPath(), ("BEGIN:VCARD\r\nFN;ENCODING=QUOTED-PRINTABLE:Bob Br=\r\nown\r\n"
            + "EMAIL;INTERNET:bob@school.example\r\nEND:VCARD\r\n").getBytes("US-ASCII"));

        Profile back = new Profile();
        back.importVCard(card);
        assertEquals("Bob Brown", back.getString(ProfileItemID.FULL_NAME));
        assertEquals("bob@school.example", back.getString(ProfileItemID.WORK_EMAIL));
    }
}
