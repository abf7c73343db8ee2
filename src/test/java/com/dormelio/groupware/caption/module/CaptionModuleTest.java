/*
 * Starts a conference server with two ModuleMember programs that load the Caption module, and
 * works captions through their features. The moderator grants CaptionPermission, and the granted
 * member turns on showModerator to get an input feature. Text fired into that feature reaches the
 * viewer, whose messages list is read back as one string. Setup waits until both have published
 * /caption/show and the moderator's session lists the other member. Further tests cover the
 * keyboard captioner's keymap, saving captions to a .txt file, and a detached and reattached
 * module.
 */
package com.dormelio.groupware.caption.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.classroom.swing.caption.CaptionPanel;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ListElementChangeEvent;
import com.dormelio.framework.feature.ListElementChangeListener;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.groupware.caption.module.captioner.KeyboardCaptioner;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.stub.server.ConferenceServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Live captions between two programs on the server's stand-in (the first in is the moderator),
 * through the caption module's features as the main window's menus and the caption window use
 * them.
 */
public class CaptionModuleTest
{
    private ConferenceServer server;
    private ModuleMember alice;
    private ModuleMember bob;

    @Before
    public void join() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("caption").toFile());
        server.start();
        alice = new ModuleMember("alice", server.getPort(), "Caption");
        bob = new ModuleMember("bob", server.getPort(), "Caption");
        waitFor("the menus", () -> alice.published("/caption/show") && bob.published("/caption/show")
            && alice.session.getParticipantById(bob.client.getAddress()) != null);
    }

    @After
    public void leave()
    {
        bob.close();
        alice.close();
        server.stop();
    }

    /**
     * The permission is set from the moderator's session, then both ends must agree: the member's
     * showModerator is published exactly when the right is granted.
     */
    private void captionRights(boolean granted) throws Exception
    {
        alice.session.getPermission("CaptionPermission", bob.client.getAddress()).setValue(granted);
        waitFor("bob's Send Captions", () -> bob.published("/caption/showModerator") == granted
            && alice.session.getPermissionValue("CaptionPermission", bob.client.getAddress()) == granted);
    }

    /**
     * showModerator must already be published, which captionRights(true) ensures; turning it on
     * publishes the input feature.
     */
    private void sendCaptions() throws Exception
    {
        ((BooleanFeature) bob.feature("/caption/showModerator")).setValue(true);
        waitFor("bob's caption input", () -> bob.published("/caption/input"));
    }

    /**
     * Each call fires the input feature's listeners with a single text parameter.
     */
    private static void type(ModuleMember who, String text)
    {
        ((ActionFeature) who.feature("/caption/input")).fireActionFeatureListeners(
            Collections.<String, Object>singletonMap("text", text));
    }

    @Test
    public void theModeratorGrantsAndTakesCaptionRights() throws Exception
    {
        captionRights(true);
        // The grant concerns the other member only, so the moderator's program does not publish
        // showModerator.
        assertFalse(alice.published("/caption/showModerator"));
        sendCaptions();

        // taking the last captioner's rights stops the captioning
        captionRights(false);
        waitFor("bob's input goes", () -> !bob.published("/caption/input"));
    }

    @Test
    public void theCaptionersTextReachesTheViewers() throws Exception
    {
        captionRights(true);
        sendCaptions();
        ((BooleanFeature) alice.feature("/caption/show")).setValue(true);
        waitFor("alice views", () -> ((BooleanFeature) alice.feature("/caption/captionPanel")).isEnabled());

        type(bob, "Welcome to the lesson.");
        type(bob, " Fractions today.");
        // The two pieces are matched as one string, so the leading space of the second must
        // survive and messages must add nothing between lines.
        waitFor("alice reads it", () -> messages(alice).contains("Welcome to the lesson. Fractions today."));
    }

    /** Stopping the keyboard captioner gives the input pane its own keys back. */
    @Test
    public void stoppingTheKeyboardCaptionerRestoresThePanesKeys() throws Exception
    {
        JTextPane pane = new JTextPane();
        Keymap own = pane.getKeymap();
        KeyboardCaptioner captioner = new KeyboardCaptioner();
        // After setup, start and stop, the pane must hold the very Keymap instance read before,
        // not an equal copy.
        captioner.setup(null, pane);
        captioner.start(pane, new CaptionBuffer(100));
        captioner.stop(pane);
        assertSame(own, pane.getKeymap());
    }

    /**
     * Joins every line of the messages list in order, with no separator.
     */
    private static String messages(ModuleMember who)
    {
        ListFeature<?> lines = (ListFeature<?>) who.feature("/caption/messages");
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < lines.size(); i++)
            all.append(lines.get(i));
        return all.toString();
    }

    /**
     * The caption window's panel, fed with the captions as the caption window does it, writes
     * them to a text file, adding .txt to a name without it when the text files are chosen.
     */
    @Test
    public void theCaptionsAreSavedToATextFile() throws Exception
    {
        captionRights(true);
        sendCaptions();
        ((BooleanFeature) alice.feature("/caption/show")).setValue(true);
        waitFor("alice's captions", () -> alice.published("/caption/messages"));
        // The panel comes from the moderator's injector. The listener below feeds it each new
        // message, since nothing else here connects the two.
        final CaptionPanel panel = alice.injector.getInstance(CaptionPanel.class);
        ((ListFeature<?>) alice.feature("/caption/messages")).addListElementListener(new ListElementChangeListener()
        {
            public void elementAdded(ListElementChangeEvent e)
            {
                panel.insertText((String) e.getElement());
            }

            // Only additions matter here; removals, batch updates and clears are ignored.
            public void elementRemoved(ListElementChangeEvent e) { }

            public void elementsBatchUpdated(ListElementChangeEvent e) { }

            public void allElementsCleared(ListElementChangeEvent e) { }
        });
        type(bob, "Saved line.");
        // The first text component found depth first in the panel is expected to show the
        // captions.
        final JTextComponent text = find(panel, JTextComponent.class);
        waitFor("shown in the window", () -> text.getText().contains("Saved line."));

        File dir = Files.createTempDirectory("captions").toFile();
        // invokeLater is used because a save dialog from JFileChooser is modal and would hold the
        // calling thread until closed.
        SwingUtilities.invokeLater(() -> panel.saveBtn_actionPerformed(null));
        final AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
        // Each showing window is searched for a file chooser, and the first one found is kept.
        waitFor("the save dialog", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && chooser.get() == null)
                    chooser.set(find(w, JFileChooser.class));
            return chooser.get() != null;
        });
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser c = chooser.get();
            // Every filter except accept-all is set in turn, so the last one stays chosen. With
            // it, the bare name lesson must get .txt added.
            for (FileFilter ff : c.getChoosableFileFilters())
                if (ff != c.getAcceptAllFileFilter())
                    c.setFileFilter(ff);
            c.setSelectedFile(new File(dir, "lesson"));
            c.approveSelection();
        });

        // lesson.txt shows the extension was added. The count of one below shows that no second
        // file was written beside it.
        File saved = new File(dir, "lesson.txt");
        waitFor("lesson.txt", () -> saved.length() > 0);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Saved line."));
        assertEquals(1, dir.list().length);
    }

    /**
     * Depth-first search of the component tree, returning the first component of the type or null
     * if there is none.
     */
    private static <T> T find(Container c, Class<T> type)
    {
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** A module detached and attached again shows each caption line once. */
    @Test
    public void aReattachedModuleShowsEachCaptionOnce() throws Exception
    {
        // The module is detached and attached before any captions flow. Equal first and last
        // positions of Once. below mean that the line appears once.
        CaptionModule module = alice.module(CaptionModule.class);
        module.detach();
        module.attach();
        captionRights(true);
        sendCaptions();
        ((BooleanFeature) alice.feature("/caption/show")).setValue(true);
        waitFor("alice views", () -> ((BooleanFeature) alice.feature("/caption/captionPanel")).isEnabled());

        type(bob, "Once.");
        type(bob, " Done.");
        waitFor("alice reads it", () -> messages(alice).contains("Done."));
        assertEquals(messages(alice).indexOf("Once."), messages(alice).lastIndexOf("Once."));
    }
}
