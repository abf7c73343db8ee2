/*
 * Drives the recorder module in a ModuleSession. alice joins first with the Recorder module loaded
 * and leads, and bob joins as a plain online client. The tests press the recorder's features,
 * answer its dialogs and run its engine commands. Notes bob sends on his own channel are what the
 * recording must hold or skip. The .vcr file in the session's home directory is then opened and
 * read as the player reads it, and its entry kinds, texts and index are checked. Dialogs are found
 * by the exact text of a label, button or text field and answered by clicking on the event thread.
 */
package com.dormelio.groupware.recorder.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.AddRecordingIndexEntryCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.PauseRecordingCommand;
import com.dormelio.engine.command.StartRecordingCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.VCREntry;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Test;

/**
 * Recording, with the recorder module loaded as the program loads it in the moderator's program,
 * another member joined as a plain client, and the server's stand-in writing the recording.
 */
public class RecorderModuleTest
{
    /**
     * showing() matches text whole, so this string must equal the reminder's label exactly.
     */
    private static final String REMINDER = "The session is not being recorded.";

    private ModuleSession session;
    private OnlineClient bob;

    /**
     * close() runs only if a session exists. Tests that close it themselves set the field to null
     * so it is not closed twice.
     */
    @After
    public void close()
    {
        if (session != null)
            session.close();
    }

    /** Alice, the first to join, leads; bob joins after her. */
    private void join() throws Exception
    {
        session = new ModuleSession("lesson");
        session.joinWithModules("alice", "Recorder");
        bob = session.join("bob");
        // Leading is known only once alice's client list names her chair. The record button must
        // then be both published and enabled before any test presses it.
        waitFor("alice leads", () -> ChairProtocol.getChair(session.client.getClientList()).isMe());
        waitFor("the record button is offered", () -> shown(BooleanFeature.class, "/recorder/start") && record().isEnabled());
    }

    private <T extends Feature> T feature(Class<T> type, String path)
    {
        // Features come from the session's broker by path. The result may be null, which shown()
        // allows for.
        return session.injector.getInstance(FeatureBroker.class).getFeatureAs(type, path);
    }

    private boolean shown(Class<? extends Feature> type, String path)
    {
        Feature f = feature(type, path);
        return f != null && f.isPublished();
    }

    private BooleanFeature record()
    {
        return feature(BooleanFeature.class, "/recorder/start");
    }

    /** Whether the other member sees the recorder in the session. */
    private boolean recording()
    {
        return bob.getClientList().get((short) 1) != null;
    }

    /** Presses the record button, as the top bar's toggle does, and confirms. */
    private void press(boolean on, String question) throws Exception
    {
        // The toggle asks its question while it runs, so it is queued with invokeLater and the
        // test stays free to answer it.
        SwingUtilities.invokeLater(() -> record().setValue(on));
        answer(question, "OK");
        // A press counts as done only when bob's view and the toggle's value both agree with the
        // requested state.
        waitFor(on ? "recording" : "paused", () -> recording() == on && record().getValue() == on);
    }

    private static Command command(Class<? extends Command> type) throws Exception
    {
        // Each call builds a new command from the engine, so parameters set on one do not carry
        // over to the next.
        return ConferencingEngine.getInstance().newCommand(type);
    }

    /** The one recording the stand-in wrote. */
    private File recordingFile()
    {
        // Only .vcr files count, and exactly one is expected, so pausing, resuming and clearing
        // must all keep writing the same file.
        File[] files = session.home.listFiles((dir, name) -> name.endsWith(".vcr"));
        assertEquals("one recording", 1, files.length);
        return files[0];
    }

    /** The recording's entries as the player reads them: "m" a message, "d" a disconnect, "i" an index mark. */
    private static String entries(VCRFile vcr, List<String> texts) throws Exception
    {
        StringBuilder kinds = new StringBuilder();
        // reset rewinds to the first entry, so entries can be read again from an open file.
        vcr.reset();
        try
        {
            // The loop ends only when read throws EOFException at the end of the file; any other
            // exception fails the test.
            while (true)
            {
                VCREntry e = vcr.read();
                // Every entry that is neither a message nor a disconnect is written as "i".
                kinds.append(e.getMarker() == VCREntry.VCR_MESSAGE ? "m" : e.getMarker() == VCREntry.VCR_DISCONNECT ? "d" : "i");
                MessageEvent msg = e.getMessage();
                // bob's notes (as say sends them), not the recorder's whiteboard data
                if (msg != null && msg.getCommand() == 7 && msg.getDestinationAddress() == -2)
                    texts.add(msg.read().readUTF());
            }
        }
        catch (EOFException end)
        {
        }
        return kinds.toString();
    }

    /** Opens the recording as the player does. */
    private static VCRFile open(File file) throws Exception
    {
        VCRFile vcr = new VCRFile(file.toURI().toURL());
        vcr.open('r');
        return vcr;
    }

    /**
     * Waits for the recording's index, as the player reads it, to hold these entries; the file is
     * read again each time, as the server may still be writing it when it says the recorder left.
     */
    private static void assertIndex(final File file, String... details) throws Exception
    {
        final List<String> expected = List.of(details);
        final List<String> read = new ArrayList<String>();
        waitFor("index " + expected, () ->
        {
            // Each attempt starts with an empty list and opens the file again. Any exception means
            // the index is not ready yet, so the wait keeps going until the details match in
            // order.
            read.clear();
            try
            {
                VCRFile vcr = open(file);
                for (VCRFile.IndexEntry entry : vcr.getRecordingIndex())
                    read.add(entry.getDetail());
                vcr.close();
            }
            catch (Exception notYet)
            {
                return false;
            }
            return read.equals(expected);
        });
    }

    /** Bob says something on a channel of his own, which the recorder takes in. */
    private void say(Channel notes, String text) throws Exception
    {
        // entries() picks out notes by exactly this destination and command, so the two places
        // must change together.
        ChannelDataEvent note = ChannelDataEvent.getInstance(this, (short) -2, (byte) 7);
        DataOutputStream out = note.write();
        out.writeUTF(text);
        out.close();
        notes.onChannelData(note);
    }

    /** Adds an index entry through the menu item and its input question. */
    private void addIndexEntry(final String text) throws Exception
    {
        final ActionFeature index = feature(ActionFeature.class, "/recorder/index");
        SwingUtilities.invokeLater(() -> index.fireActionFeatureListeners());
        final Window[] asked = new Window[1];
        // Storing the match inside the condition keeps the dialog that was found. The empty field
        // is then located by its empty text.
        waitFor("asked for the entry", () -> (asked[0] = showing("Text of the index entry:")) != null);
        // The text is set, and the call finishes on the event thread, before OK is pressed.
        SwingUtilities.invokeAndWait(() -> find(asked[0], JTextComponent.class, "").setText(text));
        answer("Text of the index entry:", "OK");
    }

    /** Answers the question showing the text with the button. */
    private static void answer(String text, String button) throws Exception
    {
        final Window[] asked = new Window[1];
        waitFor("asked: " + text, () -> (asked[0] = showing(text)) != null);
        final AbstractButton b = find(asked[0], AbstractButton.class, button);
        // The click is queued on the event thread, and the wait below confirms that the dialog has
        // closed.
        SwingUtilities.invokeLater(() -> b.doClick());
        waitFor("answered", () -> !asked[0].isShowing());
    }

    private static Window showing(String text)
    {
        // The first showing Dialog that holds a component with exactly this text is returned.
        for (Window w : Window.getWindows())
        {
            if (w.isShowing() && w instanceof Dialog && find(w, Component.class, text) != null)
                return w;
        }
        return null;
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents())
        {
            // Only labels, buttons and text components have text to match, but every container is
            // still searched.
            String shown = child instanceof JLabel ? ((JLabel) child).getText()
                : child instanceof AbstractButton ? ((AbstractButton) child).getText()
                : child instanceof JTextComponent ? ((JTextComponent) child).getText() : null;
            // A child must both be of the type and show exactly the text. A deeper match is
            // returned as soon as it is found, depth first.
            if (type.isInstance(child) && text.equals(shown))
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

    @Test
    public void startPauseAndResumeRecordOneFileThatReadsBack() throws Exception
    {
        join();
        // The notes channel is acquired before recording starts. Only notes said while recording
        // is on should appear in the file.
        Channel notes = bob.acquireChannel("lesson.notes", JinxPriority.NORMAL, null, null);
        press(true, "Start recording the session?");
        say(notes, "page 12");
        press(false, "Pause the recording?");
        say(notes, "not recorded");
        press(true, "Start recording the session?");
        say(notes, "page 13");
        // The pause leaves time for the last note to reach the file before the session closes.
        Thread.sleep(500);
        File file = recordingFile();
        // The session is closed and set to null so close() does not close it again, and the file
        // is then read whole.
        session.close();
        session = null;

        VCRFile vcr = open(file);
        try
        {
            assertEquals("lesson", vcr.getAnnotation(VCRFile.ANNOT_CONFERENCE_NAME));
            List<String> said = new ArrayList<String>();
            String kinds = entries(vcr, said);
            // Messages, then one disconnect, then messages again: the pause shows as a single
            // disconnect between the two recorded stretches, and the note said while paused is
            // absent.
            assertTrue(kinds, kinds.matches("m+dm+"));
            assertEquals(List.of("page 12", "page 13"), said);
        }
        finally
        {
            vcr.close();
        }
    }

    @Test
    public void indexEntriesAreRecordedAndClearingStartsTheRecordingAgain() throws Exception
    {
        join();
        final ActionFeature index = feature(ActionFeature.class, "/recorder/index");
        // Index entries are offered only while recording: they are disabled before the first press
        // and again after the pause.
        assertFalse("no index entry before recording", index.isEnabled());
        press(true, "Start recording the session?");
        waitFor("index entries offered", () -> index.isEnabled());
        addIndexEntry("Introduction");
        addIndexEntry("Exercises");
        press(false, "Pause the recording?");
        assertFalse("no index entry while paused", index.isEnabled());

        // Both entries are in the index, in the order they were added.
        assertIndex(recordingFile(), "Introduction", "Exercises");

        press(true, "Start recording the session?");
        final ActionFeature clear = feature(ActionFeature.class, "/recorder/clear");
        SwingUtilities.invokeLater(() -> clear.fireActionFeatureListeners());
        // Clearing throws away everything recorded so far. The index then holds only Summary, and
        // the entries begin again with messages, then one index mark, then possibly more messages.
        answer("Clear the recording? Everything recorded so far is lost.", "OK");
        addIndexEntry("Summary");
        press(false, "Pause the recording?");

        assertIndex(recordingFile(), "Summary");
        VCRFile vcr = open(recordingFile());
        assertTrue(entries(vcr, new ArrayList<String>()).matches("m+im*"));
        vcr.close();
    }

    @Test
    public void theReminderStartsRecordingWithoutAskingAndDoesNotComeBack() throws Exception
    {
        join();
        waitFor("reminded", () -> showing(REMINDER) != null);
        // Start Recording in the reminder begins recording at once. Afterwards neither the
        // reminder nor the start question is showing.
        final AbstractButton startRecording = find(showing(REMINDER), AbstractButton.class, "Start Recording");
        SwingUtilities.invokeLater(() -> startRecording.doClick());
        waitFor("recording", () -> recording() && record().getValue());
        assertTrue(showing(REMINDER) == null && showing("Start recording the session?") == null);

        press(false, "Pause the recording?");
        // After the pause, half a second passes and the reminder does not appear again.
        Thread.sleep(500);
        assertTrue("not reminded again", showing(REMINDER) == null);
    }

    @Test
    public void notBeingRemindedAgainIsKeptInThePreferences() throws Exception
    {
        join();
        waitFor("reminded", () -> showing(REMINDER) != null);
        final Window reminder = showing(REMINDER);
        // Both clicks finish on the event thread, so the setting is already stored when it is
        // read. The default of true passed below means that reading false proves false was
        // written.
        SwingUtilities.invokeAndWait(() -> find(reminder, AbstractButton.class, "Do not remind me again").doClick());
        SwingUtilities.invokeAndWait(() -> find(reminder, AbstractButton.class, "Close").doClick());
        assertFalse(session.injector.getInstance(Preferences.class).getBooleanSetting(
            RecorderModule.class.getName() + RecorderModule.PREF_SHOW_RECORD_REMINDER, true));
        assertFalse(reminder.isShowing());
    }

    @Test
    public void someoneWhoDoesNotLeadOnlySeesThatTheSessionIsRecorded() throws Exception
    {
        // Here bob joins first and leads, and alice joins after him with the recorder.
        session = new ModuleSession("lesson");
        bob = session.join("bob");
        waitFor("bob leads", () -> ChairProtocol.getChair(bob.getClientList()).isMe());
        session.joinWithModules("alice", "Recorder");
        waitFor("alice is in", () -> session.client.getClientList().get("alice") != null);
        // After half a second alice, who does not lead, is offered neither the start button nor
        // the status.
        Thread.sleep(500);
        assertFalse(shown(BooleanFeature.class, "/recorder/start") || shown(StringFeature.class, "/recorder/status"));

        // Once bob sets recorder.enabled on the client list, both sides see the recording and
        // alice gets the status, but still no start button.
        bob.getClientList().setProperty("recorder.enabled", true);
        waitFor("alice and bob see the recording", () -> shown(StringFeature.class, "/recorder/status") && recording());
        assertFalse(shown(BooleanFeature.class, "/recorder/start"));
        try
        {
            // alice does not lead, so the pause is refused and the recording goes on.
            command(PauseRecordingCommand.class).execute();
            fail("paused by someone who does not lead");
        }
        catch (CommandNotChairException expected)
        {
        }
        assertTrue(recording());
    }

    @Test
    public void commandsRecordAndRefuseWhatCannotBeDone() throws Exception
    {
        join();
        try
        {
            // Pausing before any start is refused as out of context.
            command(PauseRecordingCommand.class).execute();
            fail("paused a recording that had not started");
        }
        catch (CommandContextException expected)
        {
        }
        command(StartRecordingCommand.class).execute();
        waitFor("recording", () -> recording() && record().getValue());
        try
        {
            command(StartRecordingCommand.class).execute();
            fail("started twice");
        }
        catch (CommandContextException expected)
        {
            assertEquals("The session is already being recorded.", expected.getDisplayMessage());
        }
        // A command with no entry name set is refused as a parameter error; the one named Quiz
        // below is accepted.
        AddRecordingIndexEntryCommand unnamed = (AddRecordingIndexEntryCommand) command(AddRecordingIndexEntryCommand.class);
        try
        {
            unnamed.execute();
            fail("an index entry without a name");
        }
        catch (CommandParameterException expected)
        {
        }
        AddRecordingIndexEntryCommand named = (AddRecordingIndexEntryCommand) command(AddRecordingIndexEntryCommand.class);
        named.setEntryName("Quiz");
        named.execute();
        command(PauseRecordingCommand.class).execute();
        // The pause is awaited through bob no longer seeing the recorder. The index must then hold
        // only Quiz.
        waitFor("paused", () -> !recording());

        assertIndex(recordingFile(), "Quiz");
    }
}
