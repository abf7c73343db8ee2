package com.dormelio.gui.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.event.TextListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SearchTextFieldTest
{
    /**
     * A search field tells its listeners of the text once typing pauses, once per new text, and
     * keeps the searches in its history: newest first, a longer search replacing the one it
     * extends, searches shorter than the minimum left out.
     */
    @Test
    public void reportsSearchesAfterTypingPauses() throws Exception
    {
        final SearchTextField[] field = new SearchTextField[1];
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        SwingUtilities.invokeAndWait(() -> {
            field[0] = new SearchTextField();
            field[0].setTypingDelayInterval(100);
            field[0].addTextChangeListener((TextListener) e -> seen.add(field[0].getText()));
            field[0].setText("chat");
        });
        waitFor(seen, 1);
        SwingUtilities.invokeAndWait(() -> field[0].setText("chatroom"));
        waitFor(seen, 2);
        SwingUtilities.invokeAndWait(() -> field[0].setText("ab"));
        waitFor(seen, 3);

        assertEquals(List.of("chat", "chatroom", "ab"), seen);
        assertArrayEquals(new String[] { "chatroom" }, field[0].getHistory());

        SwingUtilities.invokeAndWait(() -> field[0].setText("ab"));
        Thread.sleep(400);
        assertEquals(3, seen.size());
    }

    /** The history holds at most its maximum length, dropping the oldest search. */
    @Test
    public void historyKeepsTheNewestSearches() throws Exception
    {
        final SearchTextField[] field = new SearchTextField[1];
        SwingUtilities.invokeAndWait(() -> field[0] = new SearchTextField());
        field[0].setMaximumHistoryLength(2);
        field[0].addToHistory("polls");
        field[0].addToHistory("quiz");
        field[0].addToHistory("notes");
        assertArrayEquals(new String[] { "notes", "quiz" }, field[0].getHistory());
    }

    private static void waitFor(List<String> seen, int count) throws InterruptedException
    {
        for (int i = 0; i < 50 && seen.size() < count; i++)
            Thread.sleep(100);
        assertEquals(count, seen.size());
    }
}
