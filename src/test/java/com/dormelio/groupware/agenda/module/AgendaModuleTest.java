/*
 * Runs the agenda module in a live session and also exercises agenda classes on their own. Each
 * session test starts a ConferenceServer on a fresh temporary directory, joins alice with the
 * Timer and Agenda modules, and waits until she chairs and her editor view shows; teardown closes
 * any timer, then alice, then the server. Tests call AgendaBean on the Swing event thread through
 * onEDT and then poll with waitFor, because the effects arrive asynchronously from the server.
 * Private state (the library and the menu bar) is read through reflection. The later tests build
 * Agenda, editors, preferences and a Transfer directly, without the session.
 */
package com.dormelio.groupware.agenda.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.command.StartTimerCommand;
import com.dormelio.engine.command.StopTimerCommand;
import com.dormelio.groupware.agenda.AgendaLibrary;
import com.dormelio.groupware.agenda.Agenda;
import com.dormelio.groupware.agenda.AgendaAction;
import com.dormelio.groupware.agenda.AgendaFile;
import com.dormelio.groupware.agenda.AgendaNode;
import com.dormelio.groupware.agenda.AgendaText;
import com.dormelio.groupware.agenda.AgendaTopic;
import com.dormelio.groupware.agenda.Transfer;
import com.dormelio.groupware.agenda.event.TransferAdapter;
import com.dormelio.groupware.agenda.event.TransferEvent;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.groupware.timer.module.TimerController;
import com.dormelio.jinx.VCRFile;
import com.dormelio.stub.server.ConferenceServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The agenda of a moderator's program (alice, the first in a session on the server's stand-in),
 * its modules loaded as the program loads them: an agenda opened from its file, or made in the
 * session and saved, which the server keeps for the session; going through it runs its actions
 * as engine commands (here the timer's); time tracking.
 */
public class AgendaModuleTest
{
    /**
     * Five items with IDs 1 to 5: two topics, a text and two timer actions, where ID 3 starts the
     * timer with its parameters and ID 5 stops it. lessonFile stores this as the Agenda.ead entry
     * of a zip, and the tests rely on the count of five and on this ID order.
     */
    private static final String LESSON = "<agenda version=\"1.0\">"
        + "<topic id=\"1\" name=\"Welcome\" duration=\"60\"/>"
        + "<text id=\"2\">Say hello</text>"
        + "<action id=\"3\" command=\"com.dormelio.engine.command.StartTimerCommand\" description=\"Start timer\""
        + " parameters=\"startingTime:300;visibleToParticipants:true;notificationTypes:message\"/>"
        + "<topic id=\"4\" name=\"Wrap up\"/>"
        + "<action id=\"5\" command=\"com.dormelio.engine.command.StopTimerCommand\" description=\"Stop timer\"/>"
        + "</agenda>";

    /**
     * These are set anew by join before every test; home is both the server's directory and the
     * place where test files and recordings are written.
     */
    private ConferenceServer server;
    private ModuleMember alice;
    private AgendaBean bean;
    private File home;

    @Before
    public void join() throws Exception
    {
        // A new directory for each test keeps files from an earlier test, such as a .vcr
        // recording, out of this one.
        home = Files.createTempDirectory("agenda").toFile();
        // Port 0 is passed, and the real port is read back with getPort so that members can
        // connect.
        server = new ConferenceServer(0, home);
        server.start();
        // The Timer module is loaded because the lesson's actions run timer commands.
        alice = new ModuleMember("alice", server.getPort(), "Timer,Agenda");
        bean = alice.module(AgendaModule.class).getBean();
        waitFor("alice leads", () -> bean.isChair());
        // as its channel comes up, the agenda drops what is open or on its way, then shows its editor
        waitFor("alice's agenda is connected", () -> bean.getView() == AgendaBean.VIEW_EDITOR);
    }

    @After
    public void leave() throws Exception
    {
        // The timer is stopped only if one is showing, and the wait that follows makes sure it is
        // closed before the next test, whose assertFalse on timerIsShowing depends on a closed
        // timer.
        if (TimerController.getInstance().timerIsShowing())
            ModuleMember.command(StopTimerCommand.class).execute();
        waitFor("the timer is closed", () -> !TimerController.getInstance().timerIsShowing());
        alice.close();
        server.stop();
    }

    /**
     * Like Runnable, except that it may throw checked exceptions.
     */
    private interface Step
    {
        void run() throws Exception;
    }

    /**
     * Runs the step on the Swing event thread and waits for it. An Exception is kept in a one-slot
     * array, because a lambda cannot assign a local, and is rethrown on the test thread unwrapped.
     * Errors such as AssertionError are not caught here; invokeAndWait reports them as an
     * InvocationTargetException.
     */
    private static void onEDT(Step step) throws Exception
    {
        Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                step.run();
            }
            catch (Exception e)
            {
                failed[0] = e;
            }
        });
        if (failed[0] != null)
            throw failed[0];
    }

    /**
     * Returns the agenda only when exactly one is targeted and it is loaded, and null otherwise,
     * so that waitFor conditions can use it as a sign of readiness.
     */
    private Agenda shown()
    {
        Agenda[] ags = bean.getTargetedAgendas();
        return ags != null && ags.length == 1 && ags[0].isLoaded() ? ags[0] : null;
    }

    /** Whether the session presents that agenda, as alice's library has it. */
    private boolean presented(Agenda agenda)
    {
        try
        {
            // The private library field is read by reflection, and any
            // ReflectiveOperationException is rethrown unchecked so that the method can be used
            // inside waitFor lambdas.
            java.lang.reflect.Field f = AgendaBean.class.getDeclaredField("library");
            f.setAccessible(true);
            return ((AgendaLibrary) f.get(bean)).isActiveAgenda(agenda);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the File menu's Save Agenda and Print Agenda can be chosen. */
    private boolean saveableAndPrintable()
    {
        try
        {
            java.lang.reflect.Field f = AgendaBean.class.getDeclaredField("menuBar");
            f.setAccessible(true);
            // Both items must be enabled; the first disabled one returns false.
            for (String name : new String[] { "saveAgendaItem", "printAgendaItem" })
            {
                java.lang.reflect.Field item = MenuBar.class.getDeclaredField(name);
                item.setAccessible(true);
                if (!((javax.swing.JMenuItem) item.get(f.get(bean))).isEnabled())
                    return false;
            }
            return true;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes lesson.elp as a zip with the single entry Agenda.ead holding LESSON in UTF-8. Closing
     * the stream at the end of the try finishes the zip before anyone opens it.
     */
    private File lessonFile() throws IOException
    {
        File f = new File(home, "lesson.elp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
        {
            zip.putNextEntry(new ZipEntry("Agenda.ead"));
            zip.write(LESSON.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    private AgendaNode current()
    {
        // This is null while no agenda is shown, so instanceof checks on it are simply false while
        // a wait goes on.
        return shown() == null ? null : shown().getCurrentNode();
    }

    @Test
    public void anOpenedAgendaRunsItsActionsGoingForwardAndBack() throws Exception
    {
        File lesson = lessonFile();
        onEDT(() -> bean.openAgenda(lesson));
        waitFor("the agenda shown", () -> shown() != null && shown().getNodeCount() == 5);
        waitFor("it can be saved and printed", () -> saveableAndPrintable());
        onEDT(() -> bean.doActivateAgenda());
        // Once presented, no node is current; the first doNextNode then moves to node 0.
        waitFor("presented", () -> shown().getCurrentNode() == null && presented(shown()));

        onEDT(() -> bean.doNextNode());
        waitFor("at the first topic", () -> current() instanceof AgendaTopic);
        onEDT(() -> bean.doNextNode());
        // The text is ID 2 and has no action, so the timer must still be closed; it opens only on
        // reaching the action at ID 3.
        waitFor("at the text", () -> current() instanceof AgendaText);
        assertFalse(TimerController.getInstance().timerIsShowing());
        onEDT(() -> bean.doNextNode());
        waitFor("at the action", () -> current() instanceof AgendaAction);
        waitFor("which started the timer", () -> TimerController.getInstance().timerIsShowing());

        onEDT(() -> bean.doNextNode());
        waitFor("at the second topic", () -> current() != null && current().getID() == 4);
        onEDT(() -> bean.doNextNode());
        // Stepping onto ID 5, the stop action, closes the timer. The wait checks the timer rather
        // than the node.
        waitFor("the timer stopped", () -> !TimerController.getInstance().timerIsShowing());
        onEDT(() -> bean.doPreviousNode());
        waitFor("back at the second topic", () -> current() instanceof AgendaTopic && current().getID() == 4);
        // Going back does not undo coverage: node 0, the first topic, stays covered.
        assertTrue(shown().getNode(0).isCovered());

        // an agenda is opened from its own kind of file only
        try
        {
            // The path names a .txt file that the test never writes, and an IOException is
            // expected. The call runs on the test thread.
            bean.openAgenda(new File(home, "lesson.txt"));
            fail("a text file");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void anAgendaMadeInTheSessionIsSavedFromTheServersCopy() throws Exception
    {
        onEDT(() -> bean.doNewAgenda());
        waitFor("a new agenda shown", () -> shown() != null);
        Agenda agenda = shown();
        onEDT(() -> bean.doAddTopic());
        waitFor("a topic", () -> agenda.getNodeCount() == 1);
        onEDT(() -> bean.doAddText());
        onEDT(() -> bean.doAddAction(StartTimerCommand.class));
        // The wait takes item ID 3 being an action as the sign that both the text and the action
        // were added.
        waitFor("its text and action", () -> agenda.getItemByID(3) instanceof AgendaAction);
        File handout = new File(home, "handout.txt");
        Files.write(handout.toPath(), "Read this".getBytes(StandardCharsets.UTF_8));
        // A null node is passed as the second argument, and the wait checks only that the agenda's
        // file count reaches 1.
        onEDT(() -> bean.doAddFiles(new File[] { handout }, (AgendaNode) null));
        waitFor("a file", () -> agenda.getFileCount() == 1);
        Thread.sleep(500);

        File saved = new File(home, "made.elp");
        // The private sendDownloadAgendaRequestMessage is invoked by reflection with 7, the agenda
        // and the target file, and the test then waits for that file to fill.
        Method download = AgendaBean.class.getDeclaredMethod("sendDownloadAgendaRequestMessage", long.class, Agenda.class, File.class);
        download.setAccessible(true);
        download.invoke(bean, 7L, agenda, saved);
        waitFor("saved", () -> saved.length() > 0);
        // A non-empty length only shows that writing has begun, so there is a pause before the
        // file is read as a zip.
        Thread.sleep(500);
        try (ZipFile zip = new ZipFile(saved))
        {
            String def = new String(zip.getInputStream(zip.getEntry("Agenda.ead")).readAllBytes(), StandardCharsets.UTF_8);
            // The definition is passed as the failure message so that it is printed. The added
            // handout is expected both by its name and with a LoadFileCommand.
            assertTrue(def, def.contains("<topic") && def.contains("<text") && def.contains("StartTimerCommand")
                && def.contains("handout.txt") && def.contains("LoadFileCommand"));
        }
    }

    @Test
    public void timeIsTrackedByTheEditorOnly() throws Exception
    {
        File lesson = lessonFile();
        onEDT(() -> bean.openAgenda(lesson));
        waitFor("the agenda shown", () -> shown() != null && shown().getNodeCount() == 5);
        Agenda agenda = shown();
        // Asked for before alice edits, tracking must stay off. The fixed pause gives a change
        // time to show before the assertion checks that none happened.
        onEDT(() -> bean.doTimeTracking(true));
        Thread.sleep(500);
        assertFalse("not while another may edit", agenda.isTimeTrackingAutomatic());

        onEDT(() -> bean.doEditAgenda());
        waitFor("alice edits", () -> agenda.getEditor() == alice.client.getAddress());
        // Now that alice is the editor, the same request turns automatic tracking on.
        onEDT(() -> bean.doTimeTracking(true));
        waitFor("tracked", () -> agenda.isTimeTrackingAutomatic());
        onEDT(() -> bean.doActivateAgenda());
        waitFor("presented", () -> presented(agenda));
        onEDT(() -> bean.doNextNode());
        // With tracking on, the first doNextNode makes node 0 the running node.
        waitFor("the first topic's time runs", () -> agenda.getRunningNode() == agenda.getNode(0));
    }

    @Test
    public void steppingThroughAnAgendaWhileRecordingIndexesEachTopic() throws Exception
    {
        // The wait takes an entry under key 1 in the client list as the sign that recording has
        // begun, and the wait after stepping takes its removal as the sign of a pause.
        alice.client.getClientList().setProperty("recorder.enabled", true);
        waitFor("recording", () -> alice.client.getClientList().get((short) 1) != null);
        File lesson = lessonFile();
        onEDT(() -> bean.openAgenda(lesson));
        waitFor("the agenda shown", () -> shown() != null && shown().getNodeCount() == 5);
        onEDT(() -> bean.doActivateAgenda());
        waitFor("presented", () -> presented(shown()));
        // Steps to IDs 1 through 4 one at a time, waiting for each. This makes both topics,
        // Welcome (ID 1) and Wrap up (ID 4), current, and passes the text and the action in
        // between.
        for (int id = 1; id <= 4; id++)
        {
            final int next = id;
            onEDT(() -> bean.doNextNode());
            waitFor("at item " + next, () -> current() != null && current().getID() == next);
        }
        alice.client.getClientList().setProperty("recorder.enabled", false);
        waitFor("paused", () -> alice.client.getClientList().get((short) 1) == null);

        // Only the two topics are expected in the index; the text and the action add no entries.
        List<String> expected = List.of("Agenda Topic Changed Welcome", "Agenda Topic Changed Wrap up");
        List<String> index = new ArrayList<String>();
        // read again each time: the server may still be writing the file when it says the recorder left
        waitFor("the index lists " + expected, () ->
        {
            index.clear();
            try
            {
                // Takes the first .vcr file in home. If there is none yet, the [0] throws; that,
                // or any failure to open or read, is caught and the poll retries.
                VCRFile vcr = new VCRFile(home.listFiles((dir, name) -> name.endsWith(".vcr"))[0].toURI().toURL());
                vcr.open('r');
                for (VCRFile.IndexEntry entry : vcr.getRecordingIndex())
                    index.add(entry.getModule() + " " + entry.getKind() + " " + entry.getDetail());
                vcr.close();
            }
            catch (Exception notYet)
            {
                return false;
            }
            // Compared with equals, so order matters and any extra entry fails.
            return index.equals(expected);
        });
    }

    @Test
    public void aParticipantSeesTheAgendaOnlyWhenItIsShownToEveryone() throws Exception
    {
        // bob loads only the Agenda module, and the finally block closes him even when an
        // assertion fails.
        ModuleMember bob = new ModuleMember("bob", server.getPort(), "Agenda");
        try
        {
            AgendaModule bobs = bob.module(AgendaModule.class);
            waitFor("bob's agenda is connected", () -> bobs.getBean().getView() == AgendaBean.VIEW_EDITOR);
            File lesson = lessonFile();
            onEDT(() -> bean.openAgenda(lesson));
            waitFor("the agenda shown", () -> shown() != null);
            onEDT(() -> bean.doActivateAgenda());
            waitFor("presented", () -> presented(shown()));
            Thread.sleep(500);
            // After a fixed pause, bob must have neither a visible module nor any targeted agendas
            // while the agenda is presented without viewability.
            assertFalse("shown to moderators only", bobs.isVisible() || bobs.getBean().getTargetedAgendas() != null);

            onEDT(() -> bean.doViewability(true));
            waitFor("bob sees the agenda", () -> bobs.isVisible() && bobs.getBean().getTargetedAgendas() != null);
            onEDT(() -> bean.doViewability(false));
            // Once viewability is switched back off, only the module's visibility is checked.
            waitFor("hidden from bob again", () -> !bobs.isVisible());
        }
        finally
        {
            bob.close();
        }
    }

    @Test
    public void anAgendaReadWithoutAVersionIsSaved() throws Exception
    {
        Agenda agenda = new Agenda("plain");
        // The stream has no version attribute and no IDs, and the agenda is loaded with no
        // session.
        agenda.load(new ByteArrayInputStream("<agenda><topic name=\"Welcome\"/></agenda>".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        agenda.writeDefinition(out, false);
        assertTrue(out.toString("UTF-8").contains("Welcome"));
    }

    @Test
    public void presentingListsTheStepsOfCompoundActionsWhenExpandable() throws Exception
    {
        Agenda agenda = new Agenda("steps");
        // One compound action holds two child actions. When expandable, presenting lists the
        // parent and both children, which gives 3 rows.
        agenda.load(new ByteArrayInputStream(("<agenda><action description=\"Both\">"
            + "<action description=\"One\"/><action description=\"Two\"/></action></agenda>").getBytes(StandardCharsets.UTF_8)));
        onEDT(() -> {
            // The editor is given a lambda that returns null for every item.
            AgendaEditor editor = new AgendaEditor(item -> null);
            editor.setActionExpandable(true);
            editor.setAgenda(agenda);
            editor.setMode(AgendaEditor.MODE_PRESENTING);
            assertEquals(3, editor.getModel().getSize());
        });
    }

    /** Restoring the defaults puts the look-and-feel fonts back in place of the chosen ones. */
    @Test
    public void restoredDefaultFontsFollowTheListFontAgain() throws Exception
    {
        com.dormelio.util.Preferences prefs = new com.dormelio.util.Preferences();
        // A 30-point Serif font is set first, so the default that follows has to replace a chosen
        // font. The result must be the bold form of the look and feel's List.font.
        AgendaPreferences.setTopicFont("agenda.", prefs, new java.awt.Font("Serif", java.awt.Font.PLAIN, 30));
        AgendaPreferences.setTopicFont("agenda.", prefs, AgendaPreferences.TOPIC_FONT_DEFAULT);
        assertEquals(javax.swing.UIManager.getFont("List.font").deriveFont(java.awt.Font.BOLD),
                     AgendaPreferences.getTopicFont("agenda.", prefs));
    }

    /** Outside editing, a file with a problem is drawn struck through and the table keeps its font. */
    @Test
    public void aFileWithAProblemIsStruckThroughOutsideEditing() throws Exception
    {
        Agenda agenda = new Agenda("files");
        AgendaFile file = new AgendaFile();
        file.setName("notes.txt");
        file.setPath(new File(home, "notes.txt").getPath());
        // The command class name is not defined in the shown code, and the path points into home,
        // where the test never writes notes.txt.
        file.setCommandName("com.dormelio.engine.command.NoSuchCommand");
        agenda.addFile(file);
        // The validator is built with null and watches this agenda; the editor uses it to learn of
        // the file's problem.
        AgendaValidator validator = new AgendaValidator(null);
        validator.monitor(agenda);
        onEDT(() -> {
            FilesEditor editor = new FilesEditor(com.dormelio.util.I18n.create(AgendaModule.class));
            editor.setValidator(validator);
            editor.setAgenda(agenda);
            java.awt.Font tableFont = editor.getFont();
            // The renderer for row 0, column 0 is prepared, and the font it gets must carry
            // STRIKETHROUGH_ON.
            java.awt.Component cell = editor.prepareRenderer(editor.getCellRenderer(0, 0), 0, 0);
            assertEquals(java.awt.font.TextAttribute.STRIKETHROUGH_ON,
                         cell.getFont().getAttributes().get(java.awt.font.TextAttribute.STRIKETHROUGH));
            // The table's Font object must be the same instance as before, so the struck-through
            // font is given to the cell only.
            assertTrue(tableFont == editor.getFont());
        });
    }

    /** A transfer whose read fails tells its listeners of the error. */
    @Test
    public void aTransferThatFailsToReadReportsTheError() throws Exception
    {
        // The read always throws, and every other abstract member does nothing, so run can end
        // only through the error path.
        Transfer transfer = new Transfer(null, Transfer.TYPE_UPLOAD)
        {
            public int read(byte[] buf) throws IOException
            {
                throw new IOException("disk gone");
            }

            public void write(byte[] buf, int offset, int length) {}
            public long waitFor() { return 0; }
            public void close() {}
            public void completed(long crc32) {}
            public void canceled() {}
            public void error(IOException ex) {}
            public void cleanup() {}
        };
        List<Integer> heard = new ArrayList<Integer>();
        transfer.addTransferListener(new TransferAdapter()
        {
            public void transferError(TransferEvent event)
            {
                heard.add(event.getID());
            }
        });
        // run is called directly on the test thread, so the listener has been called by the time
        // the count is checked.
        transfer.run();
        assertEquals(1, heard.size());
    }
}
