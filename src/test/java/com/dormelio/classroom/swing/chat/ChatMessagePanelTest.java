/*
 * Tests ChatMessagePanel, built from an emoticon supplier, an optional SaveChatSupport provider
 * and the room name. The tests check font sizes after event lines, scrolling after new messages,
 * and saving the chat through a file chooser. Swing work goes through the event thread, by
 * invokeAndWait in the append and lastShown helpers. size walks the pane's view tree to the text
 * run holding some text and reads its font. lastShown compares where the document ends with the
 * visible part of the viewport. chooser and find search the showing windows for a JFileChooser.
 */
package com.dormelio.classroom.swing.chat;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.GlyphView;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.junit.Test;

/**
 * The room's message panel as the chat panel makes it, its lines added through its own append.
 */
public class ChatMessagePanelTest
{
    @Test
    public void eventLinesInARowAndTheMessageAfterKeepOneSize() throws Exception
    {
        // The whole test runs on the event thread, since it builds, lays out and measures Swing
        // views.
        SwingUtilities.invokeAndWait(() ->
        {
            ChatMessagePanel panel = new ChatMessagePanel(() -> new EmoticonSupport(), null, "Room", null);
            // Event messages are shown, so the four EVENT lines enter the document and their
            // layout can be measured.
            panel.setShowingEventMessages(true);
            panel.appendMessage("bob", new Date(), "Hello", ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME);
            for (int i = 0; i < 4; i++)
                panel.appendMessage(null, new Date(), "carol left the Main Room " + i, ChatMessagePanel.MessageType.EVENT);
            panel.appendMessage("bob", new Date(), "Welcome back", ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME);

            JEditorPane pane = panel.getMessageField();
            pane.setSize(400, 1000);
            // With the width fixed, asking for the preferred size makes the views lay out, so the
            // glyph views and their fonts exist.
            pane.getPreferredSize(); // lays the lines out at that width
            for (int i = 1; i < 4; i++)
                assertEquals("event line " + i, size(pane, "carol left the Main Room 0"), size(pane, "carol left the Main Room " + i));
            // The message after the events must keep the size of the message before them.
            assertEquals(size(pane, "Hello"), size(pane, "Welcome back"));
        });
    }

    @Test
    public void theViewFollowsNewMessagesUntilTheUserScrollsUpAndOnesOwnBringsItBack() throws Exception
    {
        ChatMessagePanel panel = new ChatMessagePanel(() -> new EmoticonSupport(), null, "Room", null);
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() ->
        {
            frame.add(panel);
            // At 230 pixels wide, the lines wrap again when the vertical scroll bar shows, so the
            // end of the text moves once more.
            frame.setSize(230, 300); // narrow: lines wrap anew when the scroll bar appears
            frame.setVisible(true);
        });
        append(panel, null, "alice joined the Main Room", ChatMessagePanel.MessageType.EVENT);
        append(panel, null, "bob joined the Main Room", ChatMessagePanel.MessageType.EVENT);
        for (int i = 0; i < 11; i++) // bob writes five lines, alice three, bob three more
        {
            // For i = 0 to 4 the sender is bob, for 5 to 7 alice, and for 8 to 10 bob. alice's
            // lines use NORMAL_FROM_ME, so they are one's own messages.
            String sender = i < 5 || i > 7 ? "bob" : "alice";
            append(panel, sender, sender + " writes line " + i + " of the chat", sender.equals("bob")
                    ? ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME : ChatMessagePanel.MessageType.NORMAL_FROM_ME);
            // While the view is at the bottom, each new line must leave the end of the chat fully
            // in view.
            assertTrue("line " + i, lastShown(panel));
        }
        // Scrolling to value 10, near the top, acts as the user scrolling up. A message from
        // someone else must then leave the view where it is, and one's own message must bring it
        // back to the end.
        SwingUtilities.invokeAndWait(() -> panel.getVerticalScrollBar().setValue(10));
        append(panel, "bob", "bob up", ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME);
        assertFalse(lastShown(panel));
        append(panel, "alice", "alice", ChatMessagePanel.MessageType.NORMAL_FROM_ME);
        assertTrue(lastShown(panel));
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Save Chat writes the chat to the file chosen in its one save dialog. */
    @Test
    public void theChatIsSavedToTheFileChosenOnce() throws Exception
    {
        // ClientCoreBindings is loaded by name and its no-argument constructor opened by
        // reflection, so the panel gets SaveChatSupport from the program's own bindings.
        java.lang.reflect.Constructor<?> core =
            Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings").getDeclaredConstructor();
        core.setAccessible(true);
        Injector injector = Guice.createInjector((AbstractModule) core.newInstance());
        ChatMessagePanel panel = new ChatMessagePanel(() -> new EmoticonSupport(),
            injector.getProvider(SaveChatSupport.class), "Room", null);
        append(panel, "bob", "Fractions today", ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME);
        File saved = new File(Files.createTempDirectory("chat").toFile(), "lesson.txt");
        // saveToDisk is queued without waiting, so this thread stays free to find and answer the
        // dialog while it runs.
        SwingUtilities.invokeLater(panel::saveToDisk);
        waitFor("the save dialog", () -> chooser() != null);
        JFileChooser dialog = chooser();
        SwingUtilities.invokeAndWait(() -> {
            // Setting the file and approving it on the event thread acts as the user choosing
            // lesson.txt and pressing Save.
            dialog.setSelectedFile(saved);
            dialog.approveSelection();
        });
        try
        {
            // A non-empty file shows the save has been written.
            waitFor("lesson.txt", () -> saved.length() > 0);
        }
        finally
        {
            // Whether the wait succeeded or not, any chooser still on screen is cancelled, so no
            // dialog is left open after the test.
            SwingUtilities.invokeAndWait(() -> {
                if (chooser() != null)
                    chooser().cancelSelection();
            });
        }
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("Fractions today"));
    }

    /** The file chooser of a save dialog on screen, or null. */
    private static JFileChooser chooser()
    {
        // Returns the chooser from the first showing window that holds one, searching that window
        // a second time to return it.
        for (Window w : Window.getWindows())
            if (w.isShowing() && find(w) != null)
                return find(w);
        return null;
    }

    /**
     * Depth-first search through nested containers that returns the first JFileChooser it meets.
     */
    private static JFileChooser find(Container c)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof JFileChooser)
                return (JFileChooser) child;
            JFileChooser found = child instanceof Container ? find((Container) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static void append(ChatMessagePanel panel, String sender, String text, ChatMessagePanel.MessageType type) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> panel.appendMessage(sender, new Date(), text, type));
    }

    /** Whether the end of the chat is in view. */
    private static boolean lastShown(ChatMessagePanel panel) throws Exception
    {
        boolean[] shown = new boolean[1];
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                JEditorPane pane = panel.getMessageField();
                // modelToView of the document length gives the rectangle of the last position. The
                // end counts as shown only if that rectangle lies wholly within the viewport's
                // view rectangle.
                Rectangle end = pane.modelToView(pane.getDocument().getLength());
                Rectangle view = panel.getViewport().getViewRect();
                shown[0] = view.y <= end.y && end.y + end.height <= view.y + view.height;
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        return shown[0];
    }

    /** The size of the font the pane draws the text with. */
    private static int size(JEditorPane pane, String text)
    {
        try
        {
            // The first place the text occurs selects, at each level, the child view that holds
            // that offset, down to the GlyphView that draws the run.
            int offset = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf(text);
            View v = pane.getUI().getRootView(pane);
            while (!(v instanceof GlyphView))
                v = v.getView(v.getViewIndex(offset, Position.Bias.Forward));
            return ((GlyphView) v).getFont().getSize();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
