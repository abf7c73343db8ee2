/*
 * Runs a ConferenceServer, joins bob and then alice with the Multimedia module, and makes alice
 * moderator. Media enter through alice's LoadFeature or the engine's LoadMultimediaCommand. Tests
 * poll each member's MultimediaBean, reached by reflection, and its library panel until an entry
 * is complete at 20000 bytes, playing, stopped or gone. Play also checks bob's media server over
 * HTTP and the page in his JavaFX player, and deletion runs through the library table's key
 * listener and the confirmation dialog. Teardown stops any web server, closes both members and the
 * server, then disposes every window.
 */
package com.dormelio.groupware.multimedia.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.LoadMultimediaCommand;
import com.dormelio.engine.command.PlayMultimediaCommand;
import com.dormelio.engine.command.StopMultimediaCommand;
import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.groupware.multimedia.MediaLibraryEntry;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.stub.server.ConferenceServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two programs with the multimedia module loaded as the program loads it, in one conference on
 * the server's stand-in (its media library service): bob, then alice, the moderator. The
 * engine's commands are alice's.
 */
public class MultimediaModuleTest
{
    static
    {
        // the player is the browser layer's JavaFX pane, which needs the GTK that AWT loads
        System.setProperty("jdk.gtk.version", "3");
    }

    private ConferenceServer server;
    private ModuleMember alice, bob;
    private HttpServer web;
    /**
     * Filled from seed 7 before each test; complete() checks for exactly this length.
     */
    private final byte[] media = new byte[20000];

    @Before
    public void start() throws Exception
    {
        new Random(7).nextBytes(media);
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        bob = new ModuleMember("bob", server.getPort(), "Multimedia");
        alice = new ModuleMember("alice", server.getPort(), "Multimedia");
        // alice is made moderator explicitly, though bob joined first.
        alice.moderators(alice);
    }

    @After
    public void leave() throws Exception
    {
        if (web != null)
            web.stop(0);
        bob.close();
        alice.close();
        server.stop();
        // Every window is disposed on the Swing thread so no dialog or player carries over into
        // the next test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    private static MultimediaBean bean(ModuleMember who) throws Exception
    {
        // The bean is held in the module's private mBean field and read by reflection.
        Field f = MultimediaModule.class.getDeclaredField("mBean");
        f.setAccessible(true);
        return (MultimediaBean) f.get(who.module(MultimediaModule.class));
    }

    /** The member's library entry of that name, as its library panel lists it, or null. */
    private static MediaLibraryEntry entry(ModuleMember who, String name) throws Exception
    {
        LibraryPanel panel = bean(who).getLibraryPanel();
        MediaLibraryEntry[] found = new MediaLibraryEntry[1];
        SwingUtilities.invokeAndWait(() -> {
            // Column 0 holds the name and column 4 the entry itself. The last row with a matching
            // name wins, and the rows are read on the Swing thread.
            for (Object[] row : panel.getDataVector())
            {
                if (name.equals(row[0]))
                    found[0] = (MediaLibraryEntry) row[4];
            }
        });
        return found[0];
    }

    private static boolean complete(ModuleMember who, String name) throws Exception
    {
        MediaLibraryEntry e = entry(who, name);
        // An entry counts only when it is flagged complete and has the full 20000 bytes.
        return e != null && e.isComplete() && e.getLength() == 20000;
    }

    /** Alice drops a media file on the program, as the content loader passes it on. */
    private void addFile() throws Exception
    {
        File f = new File(Files.createTempDirectory("media").toFile(), "lesson.mp3");
        Files.write(f.toPath(), media);
        // the module takes the files as an ArrayList, as the content loader gives them
        LoadFeature load = (LoadFeature) alice.feature("/multimedia/loadMultimediaFiles");
        SwingUtilities.invokeAndWait(() -> load.loadContent(new ArrayList<File>(Arrays.asList(f))));
        // Waiting on bob's copy shows the file reached the other member. quietly turns any
        // exception during a poll into false, so polling goes on.
        waitFor("bob has the whole file", () -> quietly(() -> complete(bob, "lesson.mp3")));
    }

    /** The page the member's player shows, read on the player's thread. */
    private static String playerPage(ModuleMember who) throws Exception
    {
        // Takes the first JFXPanel among the bean's components and treats the first child of its
        // scene root as the WebView. Its location is read on the JavaFX thread and awaited for at
        // most 5 seconds.
        JFXPanel player = find(bean(who), JFXPanel.class);
        CompletableFuture<String> page = new CompletableFuture<>();
        Platform.runLater(() -> page.complete(
            ((WebView) player.getScene().getRoot().getChildrenUnmodifiable().get(0)).getEngine().getLocation()));
        return page.get(5, TimeUnit.SECONDS);
    }

    /**
     * Like a boolean supplier that may throw, so reflective reads can sit inside waitFor
     * conditions through quietly.
     */
    interface Check { boolean get() throws Exception; }

    private static boolean quietly(Check c)
    {
        try
        {
            return c.get();
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    @Test
    public void aFileAddedByTheModeratorReachesTheOthers() throws Exception
    {
        addFile();
        assertEquals("alice's copy", 20000, entry(alice, "lesson.mp3").getLength());
        // only the moderator adds media
        assertTrue(((AbstractFeature) alice.feature("/multimedia/loadFileMenu")).isEnabled());
        assertFalse(((AbstractFeature) bob.feature("/multimedia/loadFileMenu")).isEnabled());
        // bob does not get the load-address menu at all.
        assertFalse(bob.published("/multimedia/loadURLMenu"));
    }

    @Test
    public void aMediaAddressIsLoadedByTheServerForAll() throws Exception
    {
        // A local HTTP server on a free port serves the 20000 bytes as audio/mpeg at /talk.mp3.
        // After the command loads that address, both members must end with a complete talk.mp3
        // entry.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/talk.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, media.length);
            try (OutputStream o = x.getResponseBody())
            {
                o.write(media);
            }
        });
        web.start();
        LoadMultimediaCommand load = ModuleMember.command(LoadMultimediaCommand.class);
        load.setFile("http://127.0.0.1:" + web.getAddress().getPort() + "/talk.mp3");
        load.execute();
        waitFor("bob has the whole address", () -> quietly(() -> complete(bob, "talk.mp3")));
        waitFor("and alice", () -> quietly(() -> complete(alice, "talk.mp3")));

        LoadMultimediaCommand ftp = ModuleMember.command(LoadMultimediaCommand.class);
        // Both an ftp address and a missing address must throw CommandParameterException.
        ftp.setFile("ftp://127.0.0.1/talk.mp3");
        try
        {
            ftp.execute();
            fail("an ftp address accepted");
        }
        catch (CommandParameterException expected)
        {
        }
        LoadMultimediaCommand none = ModuleMember.command(LoadMultimediaCommand.class);
        try
        {
            none.execute();
            fail("no address accepted");
        }
        catch (CommandParameterException expected)
        {
        }
    }

    @Test
    public void theModeratorPlaysForAllAndStops() throws Exception
    {
        addFile();
        // Stopping before anything plays is refused with CommandContextException.
        StopMultimediaCommand early = ModuleMember.command(StopMultimediaCommand.class);
        try
        {
            early.execute();
            fail("stopped with nothing playing");
        }
        catch (CommandContextException expected)
        {
        }

        PlayMultimediaCommand play = ModuleMember.command(PlayMultimediaCommand.class);
        play.setFileName("lesson.mp3");
        // Playing by file name must start playback in both members' beans.
        play.execute();
        waitFor("it plays for bob", () -> quietly(() -> bean(bob).isPlaying()));
        waitFor("and for alice", () -> quietly(() -> bean(alice).isPlaying()));
        // the player (JavaFX media) first asks bob's media server with HEAD: it gets the server's
        // own refusal, not a dropped connection, and so goes on with GET
        Field mServer = MultimediaBean.class.getDeclaredField("mServer");
        mServer.setAccessible(true);
        // The address is bob's media server with the path /id, the entry's ID and .mp3. HEAD must
        // get 403 and GET must get 200, and bob's player must show that same address.
        URL played = new URL("http://localhost:" + ((MediaServer) mServer.get(bean(bob))).getPort()
            + "/id" + entry(bob, "lesson.mp3").getID() + ".mp3");
        HttpURLConnection head = (HttpURLConnection) played.openConnection();
        head.setRequestMethod("HEAD");
        assertEquals(403, head.getResponseCode());
        assertEquals(200, ((HttpURLConnection) played.openConnection()).getResponseCode());
        waitFor("bob's player has it", () -> quietly(() -> played.toString().equals(playerPage(bob))));

        ModuleMember.command(StopMultimediaCommand.class).execute();
        waitFor("it stops for bob", () -> quietly(() -> !bean(bob).isPlaying()));
        // After the stop, bob's player page becomes about:blank.
        waitFor("bob's player lets it go", () -> quietly(() -> "about:blank".equals(playerPage(bob))));
        waitFor("and for alice", () -> quietly(() -> !bean(alice).isPlaying()));

        PlayMultimediaCommand unknown = ModuleMember.command(PlayMultimediaCommand.class);
        unknown.setFileName("missing.mp3");
        try
        {
            unknown.execute();
            fail("an unknown name played");
        }
        catch (CommandContextException expected)
        {
        }
        // A fixed pause after the refused play, since no change is expected; bob must still not be
        // playing.
        Thread.sleep(300);
        assertFalse(bean(bob).isPlaying());
    }

    @Test
    public void theModeratorDeletesAnEntryForAll() throws Exception
    {
        addFile();
        LibraryPanel panel = bean(alice).getLibraryPanel();
        JTable table = find(panel, JTable.class);
        // Exactly one row, the added file, must be listed before the delete.
        waitFor("her library lists it", () -> table.getRowCount() == 1);
        // she selects it and presses Delete, then confirms
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
        // A KEY_RELEASED event for the Delete key, built by hand with the table as its source.
        KeyEvent delete = new KeyEvent(table, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeLater(() -> {
            // the table has no keyboard focus in a window here: its key listener gets the key
            for (KeyListener l : table.getKeyListeners())
                l.keyReleased(delete);
        });
        JOptionPane[] confirm = new JOptionPane[1];
        // The first showing dialog that holds a JOptionPane is taken as the confirmation. Setting
        // its value to YES_OPTION answers it as the Yes button would.
        waitFor("she is asked to confirm", () -> (confirm[0] = question()) != null);
        SwingUtilities.invokeAndWait(() -> confirm[0].setValue(JOptionPane.YES_OPTION));
        // The entry must disappear from both members' libraries.
        waitFor("bob's and alice's entries are gone", () -> quietly(() -> entry(bob, "lesson.mp3") == null
            && entry(alice, "lesson.mp3") == null));
    }

    /** The option pane of a showing dialog. */
    private static JOptionPane question()
    {
        // Only showing JDialogs are searched, in the order getWindows returns them.
        for (Window w : Window.getWindows())
        {
            if (w instanceof JDialog && w.isShowing())
            {
                JOptionPane p = find((Container) w, JOptionPane.class);
                if (p != null)
                    return p;
            }
        }
        return null;
    }

    /**
     * Depth-first search that returns the first component of the type in child order, or null if
     * there is none.
     */
    private static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container)
            {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
