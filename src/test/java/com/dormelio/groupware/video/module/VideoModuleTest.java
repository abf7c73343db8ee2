/*
 * Runs two members, alice and bob, against a conference server that is created anew for each test.
 * The tests drive the video module through the members' features, the properties in their client
 * lists, and the video views inside each member's bean. A typical test joins the members, grants
 * the videoFloor property, picks a test-pattern camera through Preferences, and flips
 * BooleanFeature toggles on the Swing thread. It then polls with waitFor until views or properties
 * change. Plain clients opened by speaker are kept in others, so that leave hangs them up before
 * the members close and the server stops.
 */
package com.dormelio.groupware.video.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.SetMaximumCamerasCommand;
import com.dormelio.engine.command.TransmitVideoCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.imps.ImageAcceptData;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.WhiteboardModuleTest;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.Preferences;
import com.dormelio.util.URLString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.PixelGrabber;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two programs with the audio and video modules loaded as the program loads them, in one
 * conference on the server's stand-in: alice, the moderator, and bob. There is no camera here:
 * the video module's own test-pattern cameras (its video.testPattern setting) stand in.
 */
public class VideoModuleTest
{
    /**
     * Preference keys are the module class's full name plus a suffix, such as ".defaultCamera".
     */
    private static final String PREFIX = VideoModule.class.getName();

    /**
     * Created by start for each test and stopped by leave.
     */
    private ConferenceServer server;
    private ModuleMember alice, bob;
    /**
     * Plain clients opened by speaker; leave hangs them up first.
     */
    private final List<OnlineClient> others = new ArrayList<OnlineClient>();

    @BeforeClass
    public static void testPatterns()
    {
        // Enabled once for the class, before start and before any member loads the video module.
        VideoDebug.TEST_PATTERN.setEnabled(true);
    }

    @Before
    public void start() throws Exception
    {
        // Each test gets a new server with its own temporary recordings directory.
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
    }

    /**
     * Alice and bob join, alice the moderator. The engine's commands, as the agenda and the
     * command line run them, are those of the one that joins last.
     */
    private void join(boolean aliceLast) throws Exception
    {
        // Bob is created before alice when she joins last, and after her otherwise.
        if (aliceLast)
            bob = new ModuleMember("bob", server.getPort(), "Audio,Video");
        alice = new ModuleMember("alice", server.getPort(), "Audio,Video");
        if (!aliceLast)
            bob = new ModuleMember("bob", server.getPort(), "Audio,Video");
        // The argument names the moderator; calling alice.moderators(bob) later hands the role to
        // bob.
        alice.moderators(alice);
        // join returns only once bob's module has published its send toggle, so later feature
        // lookups find it.
        waitFor("bob's send toggle is there", () -> bob.published("/video/transmitStartStop"));
    }

    @After
    public void leave() throws Exception
    {
        // Teardown runs in order: extra clients, then bob, then alice, then the server. Windows
        // are disposed on the event thread afterwards.
        for (OnlineClient c : others)
            c.hangup();
        if (bob != null)
            bob.close();
        if (alice != null)
            alice.close();
        server.stop();
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /** The moderator gives a member the video permission, as the permission's delegate does. */
    private void permit(ModuleMember who) throws Exception
    {
        // Alice sets the property on bob's entry in her own client list; the wait confirms that it
        // reaches the member's own entry.
        alice.client.getClientList().get(who.client.getAddress()).setProperty("videoFloor", true);
        waitFor(who.name + " may send video", () -> who.client.getClientList().getMyClient().getProperty("videoFloor", false));
    }

    /** The member chooses a camera in the camera preferences. */
    private static void camera(ModuleMember who, String name)
    {
        // The camera's name is stored under PREFIX + ".defaultCamera", the same key
        // theCameraChosenInThePreferencesIsUsed reads back.
        who.injector.getInstance(Preferences.class).setSetting(PREFIX + ".defaultCamera", name);
    }

    private static void toggle(ModuleMember who, String path, boolean on) throws Exception
    {
        BooleanFeature f = (BooleanFeature) who.feature(path);
        // The value is set on the Swing event thread, and invokeAndWait returns only after
        // setValue has run, so callers can check its effects at once.
        SwingUtilities.invokeAndWait(() -> f.setValue(on));
    }

    /** Whether the member's send toggle is enabled. */
    private static boolean sendable(ModuleMember who)
    {
        // The tests expect this to be false without videoFloor, and false while others already
        // fill the camera maximum.
        return ((BooleanFeature) who.feature("/video/transmitStartStop")).isEnabled();
    }

    private static VideoBean bean(ModuleMember who)
    {
        return who.module(VideoModule.class).getBean();
    }

    /** A member's video view: 0 is the main view. */
    private static VideoDisplayPanel view(ModuleMember who, int index)
    {
        // Views are named "videoView" plus their index. find returns null past the last view,
        // which is how refused ends its loop.
        return find(bean(who), "videoView" + index);
    }

    private static VideoDisplayPanel find(Container c, String name)
    {
        for (Component child : c.getComponents())
        {
            // A matching panel is returned at once; any other container, including a panel with
            // another name, is searched depth-first.
            if (child instanceof VideoDisplayPanel && name.equals(child.getName()))
                return (VideoDisplayPanel) child;
            if (child instanceof Container)
            {
                VideoDisplayPanel p = find((Container) child, name);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    private static boolean shows(ModuleMember who, int index, String name, VideoDisplayPanel.DisplayMode mode)
    {
        VideoDisplayPanel v = view(who, index);
        // A missing view counts as not showing anything.
        return v != null && name.equals(v.getNameText()) && v.getDisplayMode() == mode;
    }

    private static VideoDisplayPanel.DisplayMode mode(ModuleMember who, int index)
    {
        VideoDisplayPanel v = view(who, index);
        return v == null ? null : v.getDisplayMode();
    }

    /** How many pixels of a view are not black. */
    private static int picture(VideoDisplayPanel v) throws Exception
    {
        // The view is grabbed at its preferred size, waiting up to 5000 ms. A pixel counts when
        // its RGB bits are nonzero, whatever its alpha.
        int w = v.getPreferredSize().width, h = v.getPreferredSize().height;
        int[] pixels = new int[w * h];
        new PixelGrabber(v, 0, 0, w, h, pixels, 0, w).grabPixels(5000);
        int n = 0;
        for (int p : pixels)
        {
            if ((p & 0xFFFFFF) != 0)
                n++;
        }
        return n;
    }

    private static boolean hasPicture(ModuleMember who, int index)
    {
        try
        {
            // Any failure, including a missing view, counts as no picture, so waitFor keeps
            // polling instead of failing.
            return picture(view(who, index)) > 0;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Test
    public void aMembersCameraIsSentToTheOtherAndStopped() throws Exception
    {
        join(true);
        filming(bob);
        waitFor("bob's pictures arrive", () -> hasPicture(alice, 0));
        // Alice reads bob's videoActive flag from her own client list, defaulting to false.
        waitFor("bob is marked as sending", () -> alice.client.getClientList().get(bob.client.getAddress()).getProperty("videoActive", false));

        toggle(bob, "/video/transmitStartStop", false);
        // The wait ends once alice's main view is in any mode other than FILMING.
        waitFor("bob's video leaves alice's view", () -> mode(alice, 0) != VideoDisplayPanel.DisplayMode.FILMING);
        waitFor("bob is no longer sending", () -> !alice.client.getClientList().get(bob.client.getAddress()).getProperty("videoActive", false));
    }

    @Test
    public void withoutThePermissionTheCameraIsNotSent() throws Exception
    {
        // Bob joins last here, so refused runs bob's send command; he is never given videoFloor.
        join(false);
        camera(bob, "Pentagon Generator");
        // The pause lets any change in the toggle arrive before checking that it stayed disabled.
        Thread.sleep(500);
        assertFalse("bob may send without the permission", sendable(bob));
        refused(bob);
    }

    @Test
    public void previewShowsOnesOwnCameraOnly() throws Exception
    {
        join(true);
        camera(bob, "Hexagon Generator");
        toggle(bob, "/video/previewStartStop", true);
        waitFor("bob previews", () -> mode(bob, 0) == VideoDisplayPanel.DisplayMode.PREVIEWING);
        waitFor("bob sees his camera", () -> hasPicture(bob, 0));
        Thread.sleep(500);
        // After the pause, alice's main view must still not be filming, since the preview stays on
        // bob's side.
        assertFalse("the preview is sent to alice", mode(alice, 0) == VideoDisplayPanel.DisplayMode.FILMING);

        toggle(bob, "/video/previewStartStop", false);
        waitFor("the preview ends", () -> mode(bob, 0) != VideoDisplayPanel.DisplayMode.PREVIEWING);
    }

    @Test
    public void theCameraChosenInThePreferencesIsUsed() throws Exception
    {
        join(true);
        // Index 4 of the six test-pattern cameras is "Hexagon Generator", as the assertion below
        // shows.
        String[] cameras = bean(bob).getCameraList();
        assertEquals("the six test-pattern cameras", 6, cameras.length);
        // as the camera settings panel stores the choice
        Preferences prefs = bob.injector.getInstance(Preferences.class);
        // The choice is stored as the camera's name and read back as an index.
        bean(bob).setPreferredCameraIndex(PREFIX, prefs, 4);
        assertEquals("Hexagon Generator", prefs.getSetting(PREFIX + ".defaultCamera", null));
        assertEquals(4, bean(bob).getPreferredCameraIndex(PREFIX, prefs));

        // sending starts from that camera without asking for one
        permit(bob);
        // No camera call is needed here, because the preference already holds the choice.
        waitFor("bob may send", () -> sendable(bob));
        toggle(bob, "/video/transmitStartStop", true);
        waitFor("bob's pictures arrive", () -> shows(alice, 0, "bob", VideoDisplayPanel.DisplayMode.FILMING) && hasPicture(alice, 0));
    }

    @Test
    public void theModeratorSetsTheMaximumCameras() throws Exception
    {
        join(true);
        permit(alice);
        permit(bob);
        camera(alice, "Tetragon Generator");
        camera(bob, "Pentagon Generator");

        // Alice joined last, so the command runs through her engine as moderator.
        SetMaximumCamerasCommand two = ModuleMember.command(SetMaximumCamerasCommand.class);
        two.setCameraCount(2);
        two.execute();
        // The 1 passed to getProperty is only the default until the property arrives.
        waitFor("bob learns the maximum", () -> bob.client.getClientList().getProperty("videoMaxTalkers", 1) == 2);

        toggle(alice, "/video/transmitStartStop", true);
        waitFor("alice sends", () -> alice.client.getClientList().getMyClient().getProperty("videoActive", false));
        // With a maximum of two, bob's toggle stays enabled while alice sends;
        // aCameraOverTheMaximumIsNotSent shows it going disabled when no maximum is set.
        waitFor("bob may still send", () -> sendable(bob));
        toggle(bob, "/video/transmitStartStop", true);
        // Either order of the two views is accepted.
        waitFor("alice sees both cameras", () -> shows(alice, 0, "alice", VideoDisplayPanel.DisplayMode.FILMING)
            && shows(alice, 1, "bob", VideoDisplayPanel.DisplayMode.FILMING)
            || shows(alice, 0, "bob", VideoDisplayPanel.DisplayMode.FILMING)
            && shows(alice, 1, "alice", VideoDisplayPanel.DisplayMode.FILMING));

        // only from 1 to 6, and only by a moderator
        SetMaximumCamerasCommand seven = ModuleMember.command(SetMaximumCamerasCommand.class);
        seven.setCameraCount(7);
        try
        {
            // 7 is above the allowed range, so a CommandParameterException is expected.
            seven.execute();
            fail("7 cameras accepted");
        }
        catch (CommandParameterException expected)
        {
        }
        // Alice hands the moderator role to bob, so her next command should be refused as not from
        // the chair, and the maximum stays at 2.
        alice.moderators(bob);
        SetMaximumCamerasCommand one = ModuleMember.command(SetMaximumCamerasCommand.class);
        one.setCameraCount(1);
        try
        {
            one.execute();
            fail("alice, no longer a moderator, set the maximum");
        }
        catch (CommandNotChairException expected)
        {
        }
        assertEquals(2, alice.client.getClientList().getProperty("videoMaxTalkers", 1));
    }

    @Test
    public void aCameraOverTheMaximumIsNotSent() throws Exception
    {
        // Bob joins last, so refused runs bob's send command.
        join(false);
        permit(alice);
        permit(bob);
        camera(alice, "Tetragon Generator");
        camera(bob, "Pentagon Generator");
        toggle(alice, "/video/transmitStartStop", true);
        waitFor("alice sends", () -> alice.client.getClientList().getMyClient().getProperty("videoActive", false));
        // With alice sending and no maximum set, bob's toggle is expected to go disabled.
        waitFor("bob's send toggle gives way", () -> !sendable(bob));
        refused(bob);
    }

    @Test
    public void videoFollowsTheSpeaker() throws Exception
    {
        join(true);
        filming(bob);
        // A third client, carol, joins and talks while bob is filming.
        speaker("carol");
        // Carol takes the main view in AVATAR mode, and bob's video is expected in view 1.
        waitFor("alice's main view follows carol", () -> shows(alice, 0, "carol", VideoDisplayPanel.DisplayMode.AVATAR));
        assertTrue("bob's video moves aside", shows(alice, 1, "bob", VideoDisplayPanel.DisplayMode.FILMING));
    }

    @Test
    public void withoutFollowingTheSpeakerTheMainViewStays() throws Exception
    {
        join(true);
        // With following the speaker off, carol should only appear in view 1.
        toggle(alice, "/video/options/videoFollowsSpeaker", false);
        filming(bob);
        speaker("carol");
        waitFor("carol is shown aside", () -> shows(alice, 1, "carol", VideoDisplayPanel.DisplayMode.AVATAR));
        assertTrue("bob's video stays in the main view", shows(alice, 0, "bob", VideoDisplayPanel.DisplayMode.FILMING));
    }

    /** Bob sends his camera, and alice shows it in her main view. */
    private void filming(ModuleMember who) throws Exception
    {
        // Grant the permission, choose a camera, wait until sending is allowed, then start
        // sending. The final check always looks at alice's view 0.
        permit(who);
        camera(who, "Pentagon Generator");
        waitFor(who.name + " may send", () -> sendable(who));
        toggle(who, "/video/transmitStartStop", true);
        waitFor("alice sees " + who.name + "'s video", () -> shows(alice, 0, who.name, VideoDisplayPanel.DisplayMode.FILMING));
    }

    @Test
    public void theMainViewGoesToTheWhiteboard() throws Exception
    {
        join(true);
        final List<String> published = new ArrayList<String>();
        // This image API is provided through alice's Imps. setImage for a component records its
        // label only if the panel shows nonblack pixels, and records any exception as text so it
        // appears in the final assertion.
        alice.injector.getInstance(Imps.class).provideAPI(ImageAcceptAPI.class, new ImageAcceptAPI()
        {
            public String getProvider() { return "Whiteboard"; }
            public byte getTier() { return 32; }
            public ImageAcceptData setImage(Image image, String label, ImageAcceptData mgr) { return mgr; }
            public ImageAcceptData setImage(Component component, String label, ImageAcceptData mgr)
            {
                try
                {
                    if (picture((VideoDisplayPanel) component) > 0)
                        published.add(label);
                }
                catch (Exception ex)
                {
                    published.add(ex.toString());
                }
                return mgr;
            }
            public void addAccessibleListener(ImageAcceptAccessibleListener listener) { }
            public void removeAccessibleListener(ImageAcceptAccessibleListener listener) { }
            public boolean isAccessible(int imageHeight) { return true; }
        });
        permit(bob);
        camera(bob, "Pentagon Generator");
        waitFor("bob may send", () -> sendable(bob));
        toggle(bob, "/video/transmitStartStop", true);
        waitFor("bob's pictures arrive", () -> shows(alice, 0, "bob", VideoDisplayPanel.DisplayMode.FILMING) && hasPicture(alice, 0));

        ActionFeature snapshot = (ActionFeature) alice.feature("/video/options/publishToWhiteboard");
        // Fired on the event thread; afterwards the list must hold exactly one label and nothing
        // else.
        SwingUtilities.invokeAndWait(() -> snapshot.fireActionFeatureListeners());

        assertEquals(java.util.Arrays.asList("Video snapshot"), published);
        // The view's name text must read "bob" again after the snapshot.
        assertEquals("the name comes back after the snapshot", "bob", view(alice, 0).getNameText());
    }

    @Test
    public void snapshotsLandOnTheWhiteboardModulesBoardAtBoth() throws Exception
    {
        // the whiteboard module provides its image API through the static registry
        bob = new ModuleMember("bob", server.getPort(), "Audio,Whiteboard,Video");
        alice = new ModuleMember("alice", server.getPort(), "Audio,Whiteboard,Video");
        alice.moderators(alice);
        filming(bob);
        waitFor("bob's pictures arrive", () -> hasPicture(alice, 0));
        ActionFeature snapshot = (ActionFeature) alice.feature("/video/options/publishToWhiteboard");
        waitFor("alice may copy a snapshot", () -> snapshot.isEnabled());

        // Each round fires one snapshot and then waits until both boards hold n images, so the
        // second round proves that a second image was added.
        for (int n = 1; n <= 2; n++)
        {
            SwingUtilities.invokeAndWait(() -> snapshot.fireActionFeatureListeners());
            // The lambda needs an effectively final copy of the loop counter.
            final int images = n;
            waitFor("alice's board holds snapshot " + n, () -> WhiteboardModuleTest.images(alice.module(WhiteboardModule.class)) == images);
            waitFor("bob's board holds snapshot " + n, () -> WhiteboardModuleTest.images(bob.module(WhiteboardModule.class)) == images);
        }
    }

    /** A plain member that asks for the audio floor and speaks, as a talker's program does. */
    private void speaker(String name) throws Exception
    {
        OnlineClient c = new OnlineClient();
        // The client calls the conference "lesson" on the test server's port, authenticating with
        // the given name.
        c.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"), new SimpleClientAuthenticator(name, "pw"));
        others.add(c);
        waitFor(name + " is in", () -> c.getClientList().getMyClient() != null);
        short address = c.getAddress();
        waitFor("alice sees " + name, () -> alice.client.getClientList().get(address) != null);
        // Alice, as moderator, grants the audio floor on the new client's entry in her list.
        alice.client.getClientList().get(address).setProperty("audioFloor", true);
        waitFor(name + " may talk", () -> c.getClientList().getMyClient().getProperty("audioFloor", false));
        Channel audio = c.acquireChannel("audio", JinxPriority.NORMAL, null, e -> { });
        waitFor("the audio channel is up", () -> audio.isUp());
        // A first piece of channel data goes in, and the wait below confirms the client is marked
        // audioActive before a second piece follows.
        audio.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, (byte) 1));
        waitFor(name + " talks", () -> c.getClientList().getMyClient().getProperty("audioActive", false));
        audio.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, (byte) 12));
    }

    /**
     * The member's send command, as the agenda and the command line run it, sends nothing: the
     * server's stand-in refuses the floor.
     */
    private void refused(ModuleMember who) throws Exception
    {
        try
        {
            // The command runs through the engine of the member that joined last.
            ModuleMember.command(TransmitVideoCommand.class).execute();
        }
        catch (CommandExecutionException refused)
        {
            // A refusal from the engine counts as the expected outcome, and the checks below are
            // skipped.
            return;
        }
        // Otherwise, after two seconds the member must not be marked videoActive, and none of
        // alice's views may carry the member's name.
        Thread.sleep(2000);
        assertFalse(who.name + " sends", alice.client.getClientList().get(who.client.getAddress()).getProperty("videoActive", false));
        for (int i = 0; view(alice, i) != null; i++)
            assertFalse(who.name + "'s video is shown", who.name.equals(view(alice, i).getNameText()));
    }

    @Test
    public void theModeratorTurningHerFocusOffReachesTheOthers() throws Exception
    {
        join(true);
        // This is bob's own copy of the option; turning it on and off at alice must be reflected
        // in it.
        BooleanFeature bobFollows = (BooleanFeature) bob.feature("/video/options/videoFollowsModeratorFocus");
        toggle(alice, "/video/options/videoFollowsModeratorFocus", true);
        waitFor("bob follows alice's focus", () -> bobFollows.getValue().booleanValue());
        toggle(alice, "/video/options/videoFollowsModeratorFocus", false);
        waitFor("bob no longer follows alice's focus", () -> !bobFollows.getValue().booleanValue());
    }

    @Test
    public void followingTheSpeakerTurnedOnUnderTheModeratorsFocusStaysOn() throws Exception
    {
        join(true);
        toggle(alice, "/video/options/videoFollowsSpeaker", false);
        toggle(alice, "/video/options/videoFollowsModeratorFocus", true);
        // Turning following the speaker back on while the moderator's focus is on is expected to
        // turn the focus option off. The asserts run at once, since toggle returns only after
        // setValue has run.
        toggle(alice, "/video/options/videoFollowsSpeaker", true);
        assertEquals(Boolean.FALSE, ((BooleanFeature) alice.feature("/video/options/videoFollowsModeratorFocus")).getValue());
        assertEquals(Boolean.TRUE, ((BooleanFeature) alice.feature("/video/options/videoFollowsSpeaker")).getValue());
    }
}
