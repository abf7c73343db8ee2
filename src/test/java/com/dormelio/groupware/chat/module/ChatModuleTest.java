/*
 * Runs end-to-end chat scenarios between several programs in one conference. Before each test a
 * ConferenceServer starts on port 0, and each Member builds its own Guice injector from the client
 * core bindings, loads the Chat module from the class path and calls the "/lesson" conference on
 * the port the server reports. Tests drive the chat the way the UI does, by firing ActionFeatures
 * with parameter maps and reading the "/chat/messages" ListFeature, and wait for asynchronous
 * delivery with waitFor. join creates the members in order, waits until each sees every name and
 * replays the moderator role to its chat; moderators widens the role by writing the "chair"
 * client-list property. After each test every member hangs up and then the server stops.
 */
package com.dormelio.groupware.chat.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.classroom.client.messaging.Message;
import com.dormelio.classroom.client.messaging.MessageListener;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNoPermissionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.SendChatMessageCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionDelegate;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.feature.chat.SimpleChatMessage;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Members of one conference on the server's stand-in, each with the chat module loaded as the
 * program loads it (the client core's bindings, the module container, ChatGuiceBindings), work
 * the chat through the module's features, as the chat panel does.
 */
public class ChatModuleTest
{
    /**
     * Replaced for every test by startServer; each Member connects to its port.
     */
    private ConferenceServer server;
    /**
     * Each Member adds itself here once its call is placed, so stopAll hangs it up and moderators
     * replays roles to it.
     */
    private final List<Member> members = new ArrayList<Member>();

    /** One program: its injector, its client in the conference and its chat features. */
    class Member
    {
        final String name;
        final Injector injector;
        /**
         * Each member has its own client; the constructor ties it to this injector's connection
         * provider before anything else is fetched.
         */
        final OnlineClient client = new OnlineClient();
        final FeatureBroker broker;
        final CRSession session;
        final ModuleContainer<ClientModule> modules;
        /**
         * Listeners the chat registers on the moderator permission through the delegate;
         * announceRoles is what calls them, as the delegate's setters do nothing.
         */
        final List<CRPermissionChangeListener> roleListeners = new ArrayList<CRPermissionChangeListener>();

        Member(String name) throws Exception
        {
            this.name = name;
            // The core bindings class is loaded by name and its no-argument constructor made
            // accessible, and the new instance serves as the Guice module for this member's
            // injector.
            java.lang.reflect.Constructor<?> core =
                Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings").getDeclaredConstructor();
            core.setAccessible(true);
            injector = Guice.createInjector((AbstractModule) core.newInstance());
            injector.getInstance(ConnectionProviderImpl.class).initConnection(client);
            injector.getInstance(ContentCaptureProvider.class).init();
            session = injector.getInstance(CRSession.class);
            broker = injector.getInstance(FeatureBroker.class);
            modules = injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
            // Both load functors are registered before loadModules runs further down.
            modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
            modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
            // Restricts the locator to the one module named Chat, looked for in the module
            // subpackage of the listed package.
            Properties list = new Properties();
            list.setProperty("module.packages", "com.dormelio.groupware");
            list.setProperty("subpackages", "module");
            list.setProperty("module.list", "Chat");
            ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
            locator.setProperties(list);
            // The moderator permission is registered before the modules load, so the chat module
            // can find it when it starts.
            moderatorRole();
            modules.loadModules(locator);
            // The member joins the conference only after the chat has put its messages feature in
            // the broker.
            waitFor(name + " loads the chat", () -> broker.hasFeature("/chat/messages"));
            // Each member logs in under its own name with the same password; that name is how
            // participant() finds it later.
            client.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"),
                new SimpleClientAuthenticator(name, "secret"));
            // Added only after the call is placed, so a member whose setup throws earlier is not
            // hung up in stopAll.
            members.add(this);
            // The room-send feature being published is taken as the sign that the member is in the
            // conference and may chat.
            waitFor(name + " can chat", () -> published("/chat/sendMessageToRoom"));
        }

        /**
         * The moderator role's permission, which the chat asks who holds: the members the "chair"
         * property lists (the module of the moderator role registers it in the program).
         */
        private void moderatorRole()
        {
            // A participant-scoped permission whose value is read from the chair list in the
            // client list; nothing here can set it (setValue is empty, canSet is false), so the
            // role changes only through the chair property.
            session.registerPermission(new CRPermissionFactory("ChairPermission", "ChairPermission",
                CRPermissionScope.PARTICIPANT, new CRPermissionDelegate()
                {
                    public String getPropertyName() { return "chair"; }
                    public void addListener(CRPermissionChangeListener l) { roleListeners.add(l); }
                    public void removeListener(CRPermissionChangeListener l) { roleListeners.remove(l); }
                    public boolean globalPermissionSupported() { return false; }
                    // A participant holds the role when its id is in the chair list; after
                    // moderators(alice, bob) the list holds both ids, so this is true for them and
                    // false for carol.
                    public boolean getValue(short id) { return ChairProtocol.getChair(client.getClientList()).contains(id); }
                    public void setValue(CRPermission p, boolean v) { }
                    public void setValue(List<CRPermission> p, boolean v) { }
                    public boolean getDefault() { return false; }
                    public void setDefault(CRPermission p, boolean v) { }
                    public boolean canSet(short id) { return false; }
                    public boolean canSetDefault(short id) { return false; }
                }));
        }

        /** Tells who has the moderator role, as the role's module does when the role changes. */
        void announceRoles()
        {
            // Fires FALSE_TO_TRUE for every id now in the chair list, not just newly added ones;
            // ids that have left the list get no event here.
            for (short id : ChairProtocol.getChair(client.getClientList()).getAddresses())
            {
                CRPermissionChangeEvent e = new CRPermissionChangeEvent(session.getPermission("ChairPermission", id),
                    CRPermissionChangeEventType.FALSE_TO_TRUE);
                // Iterates over a copy so a listener that registers or removes listeners during
                // the call cannot disturb the loop.
                for (CRPermissionChangeListener l : new ArrayList<CRPermissionChangeListener>(roleListeners))
                    l.onPermissionValueChange(e);
            }
        }

        boolean published(String feature)
        {
            Feature f = broker.getFeature(feature); // looked up once: a feature can go between two looks
            // A feature can be in the broker without being published, so callers wait on this
            // rather than on mere existence.
            return f != null && f.isPublished();
        }

        /**
         * Takes alternating name and value, e.g. send("sendMessageToRoom", "body", "Hi", "toRoom",
         * "this_room") fires /chat/sendMessageToRoom with {body=Hi, toRoom=this_room}; an odd
         * count throws ArrayIndexOutOfBoundsException on the last name.
         */
        void send(String feature, Object... params)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int i = 0; i < params.length; i += 2)
                map.put((String) params[i], params[i + 1]);
            ((ActionFeature) broker.getFeature("/chat/" + feature)).fireActionFeatureListeners(map);
        }

        @SuppressWarnings("unchecked")
        List<SimpleChatMessage> messages()
        {
            // Copies the feature element by element, so callers iterate a separate list rather
            // than the live feature while messages keep arriving.
            ListFeature<SimpleChatMessage> list = (ListFeature<SimpleChatMessage>) broker.getFeature("/chat/messages");
            List<SimpleChatMessage> all = new ArrayList<SimpleChatMessage>();
            for (int i = 0; i < list.size(); i++)
                all.add(list.get(i));
            return all;
        }

        /**
         * Matches the whole text exactly, so a message the chat trims or cuts must be looked up in
         * its stored form, e.g. "Real one" rather than "  Real one  ".
         */
        boolean got(String text)
        {
            for (SimpleChatMessage m : messages())
                if (m.getText().equals(text))
                    return true;
            return false;
        }

        /**
         * Returns the first message with exactly this text, or null if none has arrived; each test
         * calls it after waiting for that text.
         */
        SimpleChatMessage message(String text)
        {
            for (SimpleChatMessage m : messages())
                if (m.getText().equals(text))
                    return m;
            return null;
        }

        CRParticipant participant(String who)
        {
            // Looks the participant up by the login name given in the constructor; null until this
            // member's session knows them, which join waits out.
            return session.getParticipantByName(who);
        }

        short id()
        {
            // This client's address in the conference, the same id the chair list and the
            // permission calls use.
            return client.getAddress();
        }

        /** Sends a message to chosen people, as a private conversation of the chat panel does. */
        void sendTo(String text, Member... to)
        {
            // Each chosen member is resolved in this member's own session, so all of them must
            // already be visible to it, as join makes sure.
            List<CRParticipant> recipients = new ArrayList<CRParticipant>();
            for (Member m : to)
                recipients.add(participant(m.name));
            send("sendMessageToParticipants", "recipients", recipients, "body", text);
        }
    }

    /** Joins the members in this order (the first becomes the moderator) and waits until all see all. */
    private Member[] join(String... names) throws Exception
    {
        // Members are created one after another, and each constructor returns only once its member
        // can chat, so later members join a conference the earlier ones are already in.
        final Member[] joined = new Member[names.length];
        for (int i = 0; i < names.length; i++)
            joined[i] = new Member(names[i]);
        for (final Member m : joined)
        {
            // Each member must list every joined name before roles are announced to its chat, so
            // it knows the current moderators before the test starts.
            waitFor(m.name + " sees everyone", () -> Arrays.stream(names).allMatch(n -> m.participant(n) != null));
            m.announceRoles();
        }
        return joined;
    }

    /** Gives the moderator role to these members too, as the moderator role's module does. */
    private void moderators(Member by, Member... more) throws Exception
    {
        // Builds the whole set of moderators with the granting member first, e.g.
        // moderators(alice, bob) writes {alice's id, bob's id}, and stores it as the chair
        // property.
        short[] list = new short[more.length + 1];
        list[0] = by.id();
        for (int i = 0; i < more.length; i++)
            list[i + 1] = more[i].id();
        by.client.getClientList().setProperty("chair", list);
        // Waits until each new moderator has the role both in its own session and as seen from the
        // granting member, so the change has reached both ends.
        for (final Member m : more)
            waitFor(m.name + " is a moderator", () -> m.session.getMe().isChair() && by.participant(m.name).isChair());
        // Only then are roles replayed to every member, since the delegate fires no events by
        // itself.
        for (Member m : members)
            m.announceRoles();
    }

    @Before
    public void startServer() throws Exception
    {
        // Port 0 is passed and members use server.getPort(); recordings go to a new temporary
        // directory.
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
    }

    @After
    public void stopAll()
    {
        // Members hang up before the server stops.
        for (Member m : members)
            m.client.hangup();
        server.stop();
    }


    @Test
    public void roomMessageIsSeenByTheOthersStampedWithTheServersTime() throws Exception
    {
        Member[] m = join("alice", "bob");
        Member alice = m[0], bob = m[1];

        // Taken before sending; the received timestamp may be up to a second earlier, which allows
        // for a server clock slightly behind this machine's.
        long before = System.currentTimeMillis();
        alice.send("sendMessageToRoom", "body", "Good morning", "toRoom", "this_room");
        bob.send("sendMessageToRoom", "body", "Morning, alice", "toRoom", "this_room");

        waitFor("bob gets alice's message", () -> bob.got("Good morning"));
        waitFor("alice gets bob's message", () -> alice.got("Morning, alice"));
        SimpleChatMessage seen = bob.message("Good morning");
        assertEquals("alice", seen.getSender());
        // A room message carries no individual recipients.
        assertTrue(seen.getRecipients().isEmpty());
        assertTrue(seen.getTimestamp().getTime() >= before - 1000);
        // The sender also finds its own room message in its list.
        assertTrue(alice.got("Good morning"));
    }

    @Test
    public void moderatorsMessageReachesTheModeratorsOnly() throws Exception
    {
        Member[] m = join("alice", "bob", "carol");
        Member alice = m[0], bob = m[1], carol = m[2];
        // bob gets the role and carol does not, so the moderators feature is published for bob but
        // not for carol.
        moderators(alice, bob);
        waitFor("bob may write to the moderators", () -> bob.published("/chat/sendMessageToModerators"));
        assertFalse(carol.published("/chat/sendMessageToModerators"));

        alice.send("sendMessageToModerators", "body", "Quiz at ten");
        bob.send("sendMessageToModerators", "body", "Agreed");
        alice.send("sendMessageToRoom", "body", "Hello all", "toRoom", "this_room");

        waitFor("bob gets alice's note", () -> bob.got("Quiz at ten"));
        waitFor("alice gets bob's note", () -> alice.got("Agreed"));
        assertTrue(bob.message("Quiz at ten").isModeratorsMessage());
        // alice sent this room message after her note, so once carol has it the check that she
        // lacks the note is made after delivery had its chance.
        waitFor("carol gets the room message", () -> carol.got("Hello all"));
        assertFalse(carol.got("Quiz at ten"));
    }

    @Test
    public void privateMessageReachesTheChosenPeopleOnly() throws Exception
    {
        Member[] m = join("alice", "bob", "carol", "dave");
        Member alice = m[0], bob = m[1], carol = m[2], dave = m[3];

        alice.sendTo("Homework is page 12", bob, carol);
        bob.sendTo("Shall we work together?", carol);
        bob.send("sendMessageToRoom", "body", "Done", "toRoom", "this_room");

        waitFor("carol gets alice's message", () -> carol.got("Homework is page 12"));
        waitFor("bob gets alice's message", () -> bob.got("Homework is page 12"));
        // Recipients come back as names, in the order they were chosen.
        assertEquals(Arrays.asList("bob", "carol"), carol.message("Homework is page 12").getRecipients());
        waitFor("carol gets bob's message", () -> carol.got("Shall we work together?"));
        // bob sent this room message after his private one and after alice's, so once dave has it
        // their absence from his list is meaningful.
        waitFor("dave gets the room message", () -> dave.got("Done"));
        assertFalse(dave.got("Homework is page 12") || dave.got("Shall we work together?"));
    }

    @Test
    public void announcementReachesTheRoomAsAnAnnouncement() throws Exception
    {
        Member[] m = join("alice", "bob", "carol");
        Member alice = m[0], bob = m[1], carol = m[2];
        // alice, who joined first, gets the announcement feature published; bob does not.
        waitFor("alice may announce", () -> alice.published("/chat/sendRoomAnnouncement"));
        assertFalse(bob.published("/chat/sendRoomAnnouncement"));

        // The same two parameters a room message takes, fired on the announcement feature by hand.
        Map<String, Object> announcement = new HashMap<String, Object>();
        announcement.put("body", "The quiz starts in five minutes");
        announcement.put("toRoom", "this_room");
        ((ActionFeature) alice.broker.getFeature("/chat/sendRoomAnnouncement")).fireActionFeatureListeners((Object) announcement);

        waitFor("bob gets the announcement", () -> bob.got("The quiz starts in five minutes"));
        waitFor("carol gets the announcement", () -> carol.got("The quiz starts in five minutes"));
        assertTrue(bob.message("The quiz starts in five minutes").isAnnouncement());
    }

    @Test
    public void supervisingModeratorSeesThePrivateMessagesOfOthers() throws Exception
    {
        Member[] m = join("alice", "bob", "carol");
        Member alice = m[0], bob = m[1], carol = m[2];
        // Chat is supervised when a conference opens.
        assertTrue(((BooleanFeature) bob.broker.getFeature("/chat/supervised")).getValue());

        // bob writes only to carol; with supervision on, alice as moderator receives it too, and
        // the recipient list still names carol alone.
        bob.sendTo("Psst, carol", carol);

        waitFor("carol gets bob's message", () -> carol.got("Psst, carol"));
        waitFor("the moderator sees it too", () -> alice.got("Psst, carol"));
        assertEquals(Arrays.asList("carol"), alice.message("Psst, carol").getRecipients());
    }

    @Test
    public void forbiddenParticipantReachesTheModeratorsOnly() throws Exception
    {
        Member[] m = join("alice", "bob", "carol");
        final Member alice = m[0], bob = m[1], carol = m[2];

        // As moderator, alice takes bob's chat permission away; his forbidden list is then
        // expected to hold carol but not alice, and carol's to stay empty.
        alice.session.setPermissionValue("ChatPermission", bob.id(), false);
        waitFor("bob may no longer write to carol", () -> forbidden(bob).contains("carol"));
        assertFalse(forbidden(bob).contains("alice"));
        assertTrue(forbidden(carol).isEmpty());

        // Everything bob now sends goes to the moderators: his room message reaches alice flagged
        // as a moderators message and still shows in his own list, while carol gets neither it nor
        // his private message.
        bob.send("sendMessageToRoom", "body", "Can I go?", "toRoom", "this_room");
        bob.sendTo("Hi carol", carol);
        bob.sendTo("Hi alice", alice);
        alice.send("sendMessageToRoom", "body", "Quiet please", "toRoom", "this_room");

        waitFor("the moderator gets bob's room message", () -> alice.got("Can I go?"));
        assertTrue(alice.message("Can I go?").isModeratorsMessage());
        waitFor("bob sees what he sent", () -> bob.got("Can I go?"));
        waitFor("the moderator gets bob's private message", () -> alice.got("Hi alice"));
        // alice's room message was sent after bob's messages; carol getting it is what the final
        // absence check waits on.
        waitFor("carol gets the moderator's message", () -> carol.got("Quiet please"));
        assertFalse(carol.got("Can I go?") || carol.got("Hi carol"));
    }

    /**
     * Names of the participants this member may not write to, read from the
     * /chat/forbiddenParticipants list feature; empty when there are none.
     */
    @SuppressWarnings("unchecked")
    private static List<String> forbidden(Member m)
    {
        ListFeature<CRParticipant> list = (ListFeature<CRParticipant>) m.broker.getFeature("/chat/forbiddenParticipants");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++)
            names.add(list.get(i).getName());
        return names;
    }

    @Test
    public void chatTurnedOffLeavesParticipantsTheModeratorsOnly() throws Exception
    {
        Member[] m = join("alice", "bob", "carol");
        Member alice = m[0], bob = m[1], carol = m[2];

        // The moderator unchecks "Chat" among the session permissions.
        waitFor("alice may turn chat off", () -> alice.published("/chat/chatPermissionGlobal"));
        // The feature is set on the Swing event thread, and the test blocks until that is done.
        SwingUtilities.invokeAndWait(() -> ((BooleanFeature) alice.broker.getFeature("/chat/chatPermissionGlobal")).setValue(false));
        // Turning chat off takes bob's permission away, but the moderator keeps her own.
        waitFor("bob's chat is off", () -> !bob.session.getPermissionValue("ChatPermission", bob.id()));
        assertTrue(alice.session.getPermissionValue("ChatPermission", alice.id()));

        // bob's room message now reaches only the moderator; carol gets alice's message but not
        // bob's.
        bob.send("sendMessageToRoom", "body", "Anyone there?", "toRoom", "this_room");
        alice.send("sendMessageToRoom", "body", "Listen now", "toRoom", "this_room");

        waitFor("the moderator gets bob's message", () -> alice.got("Anyone there?"));
        waitFor("carol gets the moderator's message", () -> carol.got("Listen now"));
        assertFalse(carol.got("Anyone there?"));
    }

    @Test
    public void blankMessageIsNotSentAndAnOverlongOneIsCut() throws Exception
    {
        Member[] m = join("alice", "bob");
        Member alice = m[0], bob = m[1];
        // MAX_MESSAGE_LENGTH + 20 characters, so 20 over the limit; the chat must cut it to
        // exactly MAX_MESSAGE_LENGTH.
        char[] longText = new char[ChatModule.MAX_MESSAGE_LENGTH + 20];
        Arrays.fill(longText, 'x');

        // Of the three sends the blank one is dropped, the long one arrives cut and the last is
        // trimmed to "Real one", so each side ends up with exactly 2 messages, the cut one first.
        alice.send("sendMessageToRoom", "body", "   ", "toRoom", "this_room");
        alice.send("sendMessageToRoom", "body", new String(longText), "toRoom", "this_room");
        alice.send("sendMessageToRoom", "body", "  Real one  ", "toRoom", "this_room");

        // The trimmed message was sent last, so waiting for it lets the counts below include every
        // message that arrives.
        waitFor("bob gets the last message", () -> bob.got("Real one"));
        assertEquals(2, bob.messages().size());
        assertEquals(2, alice.messages().size());
        assertEquals(ChatModule.MAX_MESSAGE_LENGTH, bob.messages().get(0).getText().length());
    }

    @Test
    public void messagesArePublishedToTheActivityWithWhoSaidWhatToWhom() throws Exception
    {
        Member[] m = join("alice", "bob");
        Member alice = m[0], bob = m[1];
        // Copy-on-write, as the listener may fill it on another thread while waitFor reads its
        // size.
        final List<Message> published = new CopyOnWriteArrayList<Message>();
        bob.injector.getInstance(MessageRouter.class).addListener(new MessageListener()
        {
            public void newPublisherAvailable(MessagePublisherMetadata info)
            {
            }

            public void receiveMessage(Message msg)
            {
                published.add(msg);
            }
        });

        alice.sendTo("Just for you", bob);
        // Waiting for the first message to be published before sending the second fixes their
        // order, which the index-based checks below rely on.
        waitFor("alice's message is published", () -> published.size() == 1);
        bob.send("sendMessageToRoom", "body", "For everyone", "toRoom", "this_room");

        waitFor("bob's is published", () -> published.size() == 2);
        // The private message bob received is published as private-msg-recd with the header "alice
        // (private):", and bob's own room message as public-msg-sent, marked as sent by him.
        assertEquals("private-msg-recd", published.get(0).getMessageType().getUniqueName());
        assertEquals("alice (private):", published.get(0).getExtraInfo().getHeader());
        assertEquals("public-msg-sent", published.get(1).getMessageType().getUniqueName());
        assertTrue(published.get(1).isSentByMe());
    }

    @Test
    public void commandLineSendsToTheRoomAllRoomsAndPeople() throws Exception
    {
        Member[] m = join("alice", "bob", "carol");
        Member alice = m[0], bob = m[1], carol = m[2];

        // A fresh command for each send; "this_room" and "all_rooms" address the room and every
        // room, and other words are taken as participant names.
        SendChatMessageCmd cmd = command(alice);
        cmd.addRecipient("this_room");
        cmd.setMessage("From the command line");
        cmd.execute();
        cmd = command(alice);
        cmd.addRecipient("all_rooms");
        cmd.setMessage("To every room");
        cmd.execute();
        cmd = command(alice);
        cmd.addRecipient("bob");
        cmd.addRecipient("carol");
        cmd.setMessage("To you two");
        cmd.execute();

        waitFor("bob gets the room message", () -> bob.got("From the command line"));
        waitFor("carol gets the message to all rooms", () -> carol.got("To every room"));
        waitFor("carol gets the private message", () -> carol.got("To you two"));
        assertEquals(Arrays.asList("bob", "carol"), carol.message("To you two").getRecipients());
    }

    @Test
    public void commandLineRefusesBadParametersAndMissingPermission() throws Exception
    {
        Member[] m = join("alice", "bob");
        Member alice = m[0], bob = m[1];

        // A blank message must be refused as a parameter error.
        SendChatMessageCmd blank = command(alice);
        blank.addRecipient("this_room");
        blank.setMessage("  ");
        try
        {
            blank.execute();
            fail("a blank message was sent");
        }
        catch (CommandParameterException expected)
        {
        }
        // An unknown recipient must fail with an execution error that is not a parameter error.
        SendChatMessageCmd unknown = command(alice);
        unknown.addRecipient("nobody");
        unknown.setMessage("Hello");
        try
        {
            unknown.execute();
            fail("sent to nobody");
        }
        catch (CommandExecutionException expected)
        {
            assertFalse(expected instanceof CommandParameterException);
        }
        // Once bob has lost chat permission, his command must be refused with
        // CommandNoPermissionException.
        alice.session.setPermissionValue("ChatPermission", bob.id(), false);
        waitFor("bob's chat is off", () -> !bob.session.getPermissionValue("ChatPermission", bob.id()));
        SendChatMessageCmd denied = command(bob);
        denied.addRecipient("this_room");
        denied.setMessage("Let me speak");
        try
        {
            denied.execute();
            fail("sent without chat permission");
        }
        catch (CommandNoPermissionException expected)
        {
        }
    }

    /**
     * The command the chat module registers with the engine, as the command line gets it, set to
     * this member's module and session as the module does when it starts.
     */
    private static SendChatMessageCmd command(Member m) throws Exception
    {
        // Asks the engine singleton for a new command of this type and casts it to the chat
        // module's command; the loop hands it this member's loaded ChatModule, and the session set
        // here is the one whose chat permission the refusal test depends on.
        SendChatMessageCmd cmd = (SendChatMessageCmd) ConferencingEngine.getInstance().newCommand(SendChatMessageCommand.class);
        for (ClientModule module : m.modules)
            if (module instanceof ChatModule)
                cmd.setChatModule((ChatModule) module);
        cmd.setSession(m.session);
        return cmd;
    }
}
