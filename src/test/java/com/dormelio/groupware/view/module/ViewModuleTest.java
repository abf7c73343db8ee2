package com.dormelio.groupware.view.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.groupware.imps.ModeSwitchingEnabledEvent;
import com.dormelio.groupware.imps.view.ViewMode;
import com.dormelio.groupware.view.ViewProtocol;
import com.dormelio.stub.server.ConferenceServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Members of one conference on the server's stand-in, with the view module loaded as the program
 * loads it, switch the stage as the top bar's and the View menu's mode items do (a request on the
 * /view/mode feature).
 */
public class ViewModuleTest
{
    static
    {
        // the web module's JavaFX browser takes GTK 3 only; Java's AWT would load GTK 2 first
        System.setProperty("jdk.gtk.version", "3");
    }

    private ConferenceServer server;
    private final List<StageMember> members = new ArrayList<StageMember>();

    @Before
    public void startServer() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
    }

    @After
    public void stopAll()
    {
        for (StageMember m : members)
            m.leave();
        server.stop();
    }

    /** Loads each member's modules, joins them in order (the first leads) and waits until all see all. */
    private StageMember[] join(String modules, String... names) throws Exception
    {
        StageMember[] joined = new StageMember[names.length];
        for (int i = 0; i < names.length; i++)
        {
            joined[i] = new StageMember(names[i], modules);
            members.add(joined[i]);
            joined[i].join(server);
        }
        for (final StageMember m : joined)
        {
            waitFor(m.name + " sees everyone",
                () -> Arrays.stream(names).allMatch(n -> m.session.getParticipantByName(n) != null));
            m.announceRoles();
        }
        return joined;
    }

    @SuppressWarnings("unchecked")
    private static void request(StageMember m, ViewMode mode)
    {
        ((EnumeratedFeature<String>) m.feature("/view/mode")).requestValue(mode.name());
    }

    @Test
    public void moderatorSwitchesTheStageOfTheWholeRoom() throws Exception
    {
        StageMember[] m = join("View", "alice", "bob", "carol");
        for (ViewMode mode : new ViewMode[] { ViewMode.WEBTOUR, ViewMode.APPSHARE, ViewMode.WHITEBOARD })
        {
            request(m[0], mode);
            for (StageMember other : m)
            {
                waitFor(other.name + "'s stage shows " + mode, () -> other.view().getMode() == mode);
                assertEquals(mode.name(), ((EnumeratedFeature<?>) other.feature("/view/mode")).getValue());
                assertEquals(m[0].id(), other.view().getInitiator());
            }
        }
    }

    @Test
    public void participantSwitchesOnlyToTheViewsItsPermissionsAllow() throws Exception
    {
        StageMember[] m = join("View,Web", "alice", "bob");
        StageMember alice = m[0], bob = m[1];
        final Map<ViewMode, Boolean> bobMay = new ConcurrentHashMap<ViewMode, Boolean>();
        bob.view().addModeSwitchingEnabledListener((ModeSwitchingEnabledEvent e) -> bobMay.put(e.getMode(), e.getNext()));
        final List<ViewMode> seen = new CopyOnWriteArrayList<ViewMode>();
        alice.view().addViewModeListener(e -> seen.add(e.getNewMode()));

        // without a permission, bob's request changes nothing
        request(bob, ViewMode.WEBTOUR);
        request(alice, ViewMode.APPSHARE);
        waitFor("alice's switch arrives", () -> bob.view().getMode() == ViewMode.APPSHARE && !seen.isEmpty());
        assertEquals(Arrays.asList(ViewMode.APPSHARE), seen);

        // the web tour permission lets bob show the web tour and the whiteboard, not a shared application
        alice.session.setPermissionValue("WebTourPermission", bob.id(), true);
        // the policy reports the views that change one by one, in no defined order; the shared
        // application, off since bob joined, is not reported again
        waitFor("bob may show the web tour and the whiteboard, not a shared application",
            () -> Boolean.TRUE.equals(bobMay.get(ViewMode.WEBTOUR)) && Boolean.TRUE.equals(bobMay.get(ViewMode.WHITEBOARD))
                && !bobMay.containsKey(ViewMode.APPSHARE));
        request(bob, ViewMode.WEBTOUR);
        waitFor("alice's stage follows bob", () -> alice.view().getMode() == ViewMode.WEBTOUR);
        assertEquals(bob.id(), alice.view().getInitiator());
        request(bob, ViewMode.APPSHARE);
        request(bob, ViewMode.WHITEBOARD);
        waitFor("alice's stage follows bob", () -> alice.view().getMode() == ViewMode.WHITEBOARD);
        assertEquals(Arrays.asList(ViewMode.APPSHARE, ViewMode.WEBTOUR, ViewMode.WHITEBOARD), seen);
    }

    @Test
    public void viewModeValuesAreCheckedWhenRead()
    {
        assertEquals("WEBTOUR:7", ViewProtocol.encode(ViewMode.WEBTOUR, (short) 7));
        assertEquals(ViewMode.APPSHARE, ViewProtocol.getMode("APPSHARE:-3"));
        assertEquals(-3, ViewProtocol.getAddress("APPSHARE:-3"));
        assertTrue(ViewProtocol.isValid("WEBTOUR:7", (short) 7));
        assertFalse(ViewProtocol.isValid("WEBTOUR:7", (short) 8));
        assertFalse(ViewProtocol.isValid("webtour:7", (short) 7));
        for (String bad : new String[] { "WEBTOUR", "WEBTOUR:70000", "WEBTOUR:x", "STAGE:1" })
        {
            try
            {
                ViewProtocol.getAddress(bad);
                ViewProtocol.getMode(bad);
                fail(bad + " is read");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }
}
