package com.dormelio.classroom.swing.chat;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import javax.swing.JEditorPane;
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
        SwingUtilities.invokeAndWait(() ->
        {
            ChatMessagePanel panel = new ChatMessagePanel(() -> new EmoticonSupport(), null, "Room", null);
            panel.setShowingEventMessages(true);
            panel.appendMessage("bob", new Date(), "Hello", ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME);
            for (int i = 0; i < 4; i++)
                panel.appendMessage(null, new Date(), "carol left the Main Room " + i, ChatMessagePanel.MessageType.EVENT);
            panel.appendMessage("bob", new Date(), "Welcome back", ChatMessagePanel.MessageType.NORMAL_NOT_FROM_ME);

            JEditorPane pane = panel.getMessageField();
            pane.setSize(400, 1000);
            pane.getPreferredSize(); // lays the lines out at that width
            for (int i = 1; i < 4; i++)
                assertEquals("event line " + i, size(pane, "carol left the Main Room 0"), size(pane, "carol left the Main Room " + i));
            assertEquals(size(pane, "Hello"), size(pane, "Welcome back"));
        });
    }

    /** The size of the font the pane draws the text with. */
    private static int size(JEditorPane pane, String text)
    {
        try
        {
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
