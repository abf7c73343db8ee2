/*
 * Plays a recorded lesson through the player module, loaded as the program loads it, and checks
 * what the player shows and does. Each test first calls play, which builds a fresh injector from
 * the client core's bindings, puts the recording into the "play" application property and loads
 * the listed modules through a module container. The helpers then reach the player only through
 * features looked up in the injector's FeatureBroker and through the Swing components those
 * features carry. Actions run on the event thread with invokeAndWait. Asynchronous effects are
 * polled with waitFor. close tears down whatever a test created, so each test starts from nothing.
 */
package com.dormelio.groupware.player.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.PausePlaybackCommand;
import com.dormelio.engine.command.StartPlaybackCommand;
import com.dormelio.engine.command.StopPlaybackCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.groupware.feature.chat.SimpleChatMessage;
import com.dormelio.groupware.imps.ParticipantSelectionAPI;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.groupware.whiteboard.module.WhiteboardModuleTest;
import com.dormelio.groupware.whiteboard.module.WhiteboardSession;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.gui.swing.DialogParentProviderImpl;
import com.dormelio.util.ApplicationProperties;
import com.dormelio.util.Preferences;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * Playback, with the player module loaded as the program loads it with -session player (the
 * client core's bindings, the module container, PlayerGuiceBindings, the "-play" argument) and the
 * chat module beside it to show what was said. lesson.vcr was written by the server stand-in's
 * recorder while alice and bob chatted ("Hello from alice, first line" at 0:04, "Bob answers here"
 * 1:13, "Second note by alice" 1:20, "On screen two now" 2:37, "Bob on screen three" 2:50; 3:12
 * long), with the recorder's index entries Introduction 0:04, Questions 1:13, Screen two 1:59 and
 * Wrap up 2:50.
 */
public class PlayerModuleTest
{
    /**
     * Created by play; every broker() lookup goes through it, so helpers are usable only after
     * play has run.
     */
    private Injector injector;
    /**
     * The loaded modules, which player() and toolsOnScreen search; unloading them in close runs
     * the registered unload functors.
     */
    private ModuleContainer<ClientModule> modules;
    /**
     * Parent for the modules' dialogs, set through DialogParentProviderImpl in play.
     */
    private JFrame frame;
    /**
     * Only set by playsARecordingFromAnAddress, which serves the recording over HTTP.
     */
    private HttpServer http;

    /**
     * Runs after every test, even a failed one, and checks each field for null because a test may
     * fail before play or the HTTP server has set it.
     */
    @After
    public void close() throws Exception
    {
        // Dialogs are disposed first, on the event thread, so none is left showing for the next
        // test's showing() lookups.
        for (Window w : Window.getWindows())
        {
            if (w instanceof Dialog)
                SwingUtilities.invokeAndWait(() -> w.dispose());
        }
        // Unloading runs the cleanupUI and sessionStop functors that play registered.
        if (modules != null)
            modules.unloadModules();
        if (frame != null)
            frame.dispose();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (http != null)
            http.stop(0);
    }

    /** Starts the player on a recording, as `Main -session player -play <recording>` does. */
    private void play(String recording) throws Exception
    {
        // Loads the player with the chat module, so the recorded chat messages land in
        // "/chat/messages".
        play(recording, "Player,Chat");
    }

    /**
     * moduleList is a comma-separated list of module names. The locator searches for them in the
     * "module" subpackages of com.dormelio.groupware.
     */
    private void play(String recording, String moduleList) throws Exception
    {
        // The bindings class is instantiated reflectively and made accessible, so a constructor
        // that is not public can still be called.
        Constructor<?> core = Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings")
            .getDeclaredConstructor();
        core.setAccessible(true);
        injector = Guice.createInjector((Module) core.newInstance());
        // The property must be set before loadModules runs, so that the player finds the recording
        // when it starts.
        injector.getInstance(ApplicationProperties.class).put("play", Arrays.asList(recording));
        // A fresh temporary home per run, so preferences written by one test are never read by
        // another.
        File home = Files.createTempDirectory("player").toFile();
        injector.getInstance(Preferences.class).setFile(new File(home, "prefs.xml"));
        injector.getInstance(ContentCaptureProvider.class).init();
        // Requested only for its side effect of being created before the modules set up their UI.
        injector.getInstance(ParticipantSelectionAPI.class);
        frame = new JFrame();
        injector.getInstance(DialogParentProviderImpl.class).setDialogParent(frame);

        Properties list = new Properties();
        list.setProperty("module.packages", "com.dormelio.groupware");
        list.setProperty("subpackages", "module");
        list.setProperty("module.list", moduleList);
        ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
        locator.setProperties(list);
        // Requested from the injector and not constructed directly, so the modules are built with
        // the core's bindings. The TypeLiteral keeps the generic type for Guice.
        modules = injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
        // Functors must be registered before loadModules: each module then gets setupUI and
        // sessionStart as it loads, and cleanupUI and sessionStop when close unloads it.
        modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
        modules.addLoadFunctor("sessionStart", new ClientModule.SessionStartFunctor());
        modules.addUnloadFunctor("sessionStop", new ClientModule.SessionStopFunctor());
        modules.loadModules(locator);
    }

    /**
     * The player is given a file path, so the classpath resource is copied into a temporary file.
     */
    private static File recording() throws Exception
    {
        File file = File.createTempFile("lesson", ".vcr");
        file.deleteOnExit();
        // A missing resource gives a null stream, and Files.copy would then fail with an
        // exception.
        try (InputStream in = PlayerModuleTest.class.getResourceAsStream("lesson.vcr"))
        {
            // REPLACE_EXISTING is needed because createTempFile has already created the file
            // empty.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Plays the recording and waits for the controls to come up, then pauses. */
    private void playAndPause() throws Exception
    {
        // The extra wait for "/player/slider" matters because the pause action and slider() are
        // only usable once the controls are published. isPlaying alone can be true earlier.
        play(recording().getPath());
        waitFor("playing", () -> player().isPlaying() && published("/player/slider"));
        fire("/player/pause");
        waitFor("paused", () -> player().isPaused());
    }

    /**
     * Finds the first loaded module that is a PlayerModule; the exception makes a test fail at
     * once if the player did not load.
     */
    private PlayerModule player()
    {
        for (ClientModule m : modules)
        {
            if (m instanceof PlayerModule)
                return (PlayerModule) m;
        }
        throw new IllegalStateException("no player");
    }

    private FeatureBroker broker()
    {
        return injector.getInstance(FeatureBroker.class);
    }

    private boolean published(String path)
    {
        Feature f = broker().getFeature(path); // looked up once: a feature can go between two looks
        return f != null && f.isPublished();
    }

    /**
     * invokeAndWait returns only after every listener has run on the event thread, so the next
     * line of a test already sees the action's direct effect.
     */
    private void fire(String path) throws Exception
    {
        ActionFeature f = broker().getFeatureAs(ActionFeature.class, path);
        SwingUtilities.invokeAndWait(() -> f.fireActionFeatureListeners());
    }

    /** The slider's model, as the slider in the player bar moves it. */
    private PlaybackSliderModel slider()
    {
        // The slider feature's component is a container in the player bar, and the PlaybackSlider
        // is found anywhere inside it.
        Component view = broker().getFeatureAs(ComponentFeature.class, "/player/slider").getComponent();
        return find((Container) view, PlaybackSlider.class, null).getModel();
    }

    @SuppressWarnings("unchecked")
    private List<String> chat()
    {
        // A null list, before the chat module publishes it, gives an empty result instead of an
        // exception, so waitFor can keep polling.
        ListFeature<SimpleChatMessage> list = (ListFeature<SimpleChatMessage>) broker().getFeature("/chat/messages");
        List<String> texts = new ArrayList<String>();
        for (int i = 0; list != null && i < list.size(); i++)
            texts.add(list.get(i).getText());
        return texts;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        boolean met = condition.getAsBoolean(); // asserted as seen, not looked at a second time
        // Up to 600 further checks 50 ms apart, so a condition gets about 30 seconds before the
        // assertion fails with the given description.
        for (int i = 0; i < 600 && !met; i++)
        {
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    /** The first component of that type, showing that text if one is given. */
    private static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        // Searches depth-first and takes children in their order, so the first match in that walk
        // wins. A null text matches any text. An empty text matches only a component that shows
        // empty text, which is how the tests find the index dialog's empty search field.
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child) && (text == null || text.equals(text(child))))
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

    private static String text(Component c)
    {
        // Only labels, buttons and text components have a text here; for any other component the
        // result is null, so find with a text never matches them.
        return c instanceof JLabel ? ((JLabel) c).getText()
            : c instanceof AbstractButton ? ((AbstractButton) c).getText()
            : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
    }

    /** All the text a window shows. */
    private static String texts(Container c)
    {
        // Walks the whole tree and joins every shown text with newlines, so showing() can test for
        // a message whatever component holds it.
        StringBuilder all = new StringBuilder();
        for (Component child : c.getComponents())
        {
            if (text(child) != null)
                all.append(text(child)).append('\n');
            if (child instanceof Container)
                all.append(texts((Container) child));
        }
        return all.toString();
    }

    /**
     * Only windows that are showing count. An empty text matches any window of the type, since
     * every string contains the empty string.
     */
    private static Dialog showing(Class<? extends Dialog> type, String text)
    {
        for (Window w : Window.getWindows())
        {
            if (w.isShowing() && type.isInstance(w) && texts(w).contains(text))
                return (Dialog) w;
        }
        return null;
    }

    @Test
    public void playsARecordingFileWithItsChat() throws Exception
    {
        play(recording().getPath());
        waitFor("playing", () -> player().isPlaying());
        // containsAll accepts extra messages, because by the time the condition is checked
        // playback may have passed the 2:37 and 2:50 messages.
        waitFor("the recorded chat is shown", () -> chat().containsAll(Arrays.asList(
            "Hello from alice, first line", "Bob answers here", "Second note by alice")));
    }

    @Test
    public void playsARecordingFromAnAddress() throws Exception
    {
        final byte[] bytes = Files.readAllBytes(recording().toPath());
        // Port 0 lets the system choose a free port, which getAddress reports to build the URL.
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/recordings/lesson.vcr", exchange ->
        {
            // The length sent is the exact byte count, so the response goes out with a fixed
            // Content-Length and not chunked.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        http.start();
        play("http://localhost:" + http.getAddress().getPort() + "/recordings/lesson.vcr");
        waitFor("playing", () -> player().isPlaying());
        waitFor("the recorded chat is shown", () -> chat().contains("Hello from alice, first line"));
    }

    @Test
    public void pausesPlaysFastAndStops() throws Exception
    {
        playAndPause();
        fire("/player/play");
        assertTrue(player().isPlaying());

        // the accessibility command line's commands, as ConferencingEngine hands them out
        ConferencingEngine.getInstance().newCommand(PausePlaybackCommand.class).execute();
        assertTrue(player().isPaused());
        // A second pause while already paused must be refused with CommandContextException;
        // reaching fail means it was accepted.
        try
        {
            ConferencingEngine.getInstance().newCommand(PausePlaybackCommand.class).execute();
            fail("paused twice");
        }
        catch (CommandContextException expected)
        {
        }
        ConferencingEngine.getInstance().newCommand(StartPlaybackCommand.class).execute();
        assertTrue(player().isPlaying());

        // the Playback menu's choices
        @SuppressWarnings("unchecked")
        final EnumeratedFeature<PlayerModel.STATE> controls =
            broker().getFeatureAs(EnumeratedFeature.class, "/player/controls");
        BooleanFeature nonlinear = broker().getFeatureAs(BooleanFeature.class, "/player/nonlinear");
        // Choosing fast forward must switch "/player/nonlinear" on, and choosing PLAYING must
        // switch it off again.
        SwingUtilities.invokeAndWait(() -> controls.setValue(PlayerModel.STATE.FAST_FWD));
        assertTrue("fast play", nonlinear.getValue());
        SwingUtilities.invokeAndWait(() -> controls.setValue(PlayerModel.STATE.PLAYING));
        assertTrue(player().isPlaying());
        assertFalse("back to the recording's pace", nonlinear.getValue());

        // Stopping must also reset the controls feature to STOPPED and bring the slider's target
        // back to 0.
        ConferencingEngine.getInstance().newCommand(StopPlaybackCommand.class).execute();
        assertTrue(player().isStopped());
        assertEquals(PlayerModel.STATE.STOPPED, controls.getValue());
        assertEquals("back at the start", 0, slider().getDesiredTime());
    }

    @Test
    public void seeksWithTheSliderAndSkipsByTheIndex() throws Exception
    {
        playAndPause();
        final PlaybackSliderModel slider = slider();
        // 100000 ms is 1:40, after "Second note by alice" at 1:20 and before "On screen two now"
        // at 2:37. The next two checks rely on those times.
        SwingUtilities.invokeAndWait(() -> slider.setDesiredTime(100000));
        // a seek plays on to the first message at or after the time asked for
        waitFor("at 1:40", () -> slider.getPlayingTime() >= 100000 && slider.isSynchronized() && player().isPaused());
        waitFor("what was said before 1:40", () -> chat().contains("Second note by alice"));
        assertFalse("nothing said later", chat().contains("On screen two now"));

        // each skip sets the slider's target just before an entry
        final List<Long> targets = new CopyOnWriteArrayList<Long>();
        // The listener records every target the slider is given, so the first entry after a skip
        // is the skip's own target.
        slider.addChangeListener(e -> targets.add(slider.getDesiredTime()));
        fire("/player/skipNext");
        // 169999 is one millisecond before Wrap up's 2:50, which is 170000 ms.
        assertEquals("just before Wrap up", Long.valueOf(169999), targets.get(0));
        Thread.sleep(1100);
        targets.clear();
        fire("/player/skipPrev");
        // Skipping back from just before Wrap up lands just before Screen two, the entry listed at
        // 1:59.
        assertEquals("just before Screen two", Long.valueOf(119965), targets.get(0));
    }

    @Test
    public void searchesTheIndexAndPlaysFromAnEntry() throws Exception
    {
        playAndPause();
        fire("/player/showIndex");
        final Dialog[] index = new Dialog[1];
        // The array lets the lambda hand the found dialog out. The empty text matches any
        // IndexDialog that is showing.
        waitFor("the index is shown", () -> (index[0] = showing(IndexDialog.class, "")) != null);
        final JTable table = find(index[0], JTable.class, null);
        // One row for each of the recording's four index entries.
        assertEquals(4, table.getRowCount());

        // The empty text picks the search field while it is still blank; typing "wrap" must filter
        // the table down to the Wrap up row.
        SwingUtilities.invokeAndWait(() -> find(index[0], JTextComponent.class, "").setText("wrap"));
        waitFor("only the matching entry", () -> table.getRowCount() == 1);
        // Column 4 of the table holds the entry's name.
        assertEquals("Wrap up", table.getValueAt(0, 4).toString());
        SwingUtilities.invokeAndWait(() ->
        {
            table.setRowSelectionInterval(0, 0);
            find(index[0], AbstractButton.class, "Play from Here").doClick();
        });
        // Playing from Wrap up sets the slider's target to the entry's time itself, 2:50 = 170000
        // ms, not one millisecond before it as a skip does.
        assertEquals("at Wrap up", 170000, slider().getDesiredTime());
    }

    /** The tools on a public screen of the player's whiteboard, by name, or null before it stands. */
    private String toolsOnScreen(int index)
    {
        // Returns null while the screen does not exist yet, so waitFor keeps polling. The names
        // are joined with single spaces and trimmed, so one tool gives just its name.
        for (ClientModule m : modules)
        {
            if (!(m instanceof WhiteboardModule))
                continue;
            WhiteboardContext context = ((WhiteboardModule) m).getWhiteboardBean().getContext();
            // Fails the test at once if the whiteboard is live and not replaying the recording.
            assertTrue("the board replays", context.isPlayback());
            WBNode screens = context.getDataModel().getPublicScreens();
            if (screens == null || screens.getChildCount() <= index || !(screens.getChildAt(index) instanceof ScreenModel))
                return null;
            StringBuilder names = new StringBuilder();
            for (AbstractToolModel tool : WhiteboardModuleTest.tools((ScreenModel) screens.getChildAt(index)))
                names.append(tool.getName()).append(' ');
            return names.toString().trim();
        }
        return null;
    }

    @Test
    public void playsTheRecordedWhiteboard() throws Exception
    {
        // the moderator records and draws: a rectangle, a new screen and an ellipse on it
        final WhiteboardSession session = new WhiteboardSession("board");
        try
        {
            final WhiteboardSession.Member alice = session.join("alice", "Whiteboard");
            waitFor("alice has the public screens", () -> WhiteboardModuleTest.publicScreen(alice) != null);
            waitFor("alice may draw", () -> WhiteboardModuleTest.onScreen(alice).isAccessible());
            // Setting "recorder.enabled" on the client list starts the recorder; its .vcr file in
            // the session's home shows that recording has begun.
            alice.client.getClientList().setProperty("recorder.enabled", true);
            waitFor("recording", () -> session.home.list((dir, name) -> name.endsWith(".vcr")).length == 1);
            WhiteboardModuleTest.draw(alice, "rectangletool", 100, 80, 300, 200);
            // Both whiteboard calls run on the event thread through onEdt. The second call moves
            // alice to the new screen, and the ellipse is drawn only after she is there.
            final ScreenModel second = WhiteboardSession.onEdt(() -> ActionUtilities.newScreen(alice.context(), 1, ActionUtilities.AFTER, false));
            WhiteboardSession.onEdt(() -> {
                alice.context().getController().gotoUIScreen(second.getObjectID(), false);
                return null;
            });
            waitFor("alice on the new screen", () -> WhiteboardModuleTest.onScreen(alice) == second);
            WhiteboardModuleTest.draw(alice, "ellipsetool", 10, 10, 60, 60);
            Thread.sleep(2000);
        }
        finally
        {
            // the recording ends with the session
            session.close();
        }

        // Plays the single recording the session wrote, loading only the player and the
        // whiteboard, without chat.
        play(session.home.listFiles((dir, name) -> name.endsWith(".vcr"))[0].getPath(), "Player,Whiteboard");
        // The rectangle must come back on screen 0 and the ellipse on screen 1, the screen created
        // during recording.
        waitFor("the rectangle on the first screen", () -> "rectangletool".equals(toolsOnScreen(0)));
        waitFor("the ellipse on the new screen", () -> "ellipsetool".equals(toolsOnScreen(1)));
    }

    @Test
    public void refusesAFileThatIsNoRecording() throws Exception
    {
        File notes = File.createTempFile("notes", ".vcr");
        notes.deleteOnExit();
        // The .vcr suffix does not make it a recording; the player must refuse it by its content.
        Files.write(notes.toPath(), "hello, I am not a recording".getBytes("UTF-8"));
        play(notes.getPath());
        waitFor("refused with the code's message", () ->
            showing(Dialog.class, "The recording cannot be played: version 1.2 is expected.") != null);
        assertFalse(player().isPlaying());
        // A refused file must leave the player not playing, with no slider published.
        assertFalse("no controls", published("/player/slider"));
    }

    @Test
    public void theBarNamesTheIndexEntryNearTheTimePlayed() throws Exception
    {
        playAndPause();
        final PlaybackSliderModel slider = slider();
        // At 1:40 the nearest index entry named in the bar is expected to be Screen two (1:59),
        // not Questions (1:13).
        SwingUtilities.invokeAndWait(() -> slider.setDesiredTime(100000));
        final Container bar = (Container) broker().getFeatureAs(ComponentFeature.class, "/player/slider").getComponent();
        waitFor("Screen two named in the player bar", () -> find(bar, JLabel.class, "Screen two") != null);
    }
}
