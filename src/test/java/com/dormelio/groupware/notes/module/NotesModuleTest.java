/*
 * Tests the notes module end to end. Each test calls start(), which builds the client core through
 * Guice, loads only the Notes module into the module container, joins the lesson session as alice
 * and opens the session's notes through the /notes/showMenu feature. Before each test the server
 * is started and user.home is pointed at a new temporary folder, so notes and their index land
 * under its .collaborate folder. After each test every client made by start() hangs up, the server
 * stops and user.home is restored. The tests then work on the NotesDocument and NotesIndex objects
 * the module hands out and check the files left on disk.
 */
package com.dormelio.groupware.notes.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.moduleloading.ModuleContainer;
import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.session.CRSession;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.jinx.provider.ConnectionProviderImpl;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.URLString;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One participant's personal notes, with the notes module loaded as the program loads it (the
 * client core's bindings, the module container, NotesGuiceBindings), in a session of the server's
 * stand-in, kept in the preferences folder of a home of the test's own.
 */
public class NotesModuleTest
{
    /**
     * Created with port 0; start() reads the actual port back through getPort whenever a client
     * joins.
     */
    private ConferenceServer server;
    /**
     * user.home as it was before the test, put back in stopAll so later tests see the real home.
     */
    private String home;
    /**
     * The .collaborate folder under the temporary home; the tests expect notes/ and notes.ndx
     * inside it.
     */
    private File folder;
    /**
     * Every client made by start(), including both made in the restart test; all of them hang up
     * in stopAll.
     */
    private final List<OnlineClient> clients = new ArrayList<OnlineClient>();
    /** The feature broker and the modules of the program started last. */
    private FeatureBroker broker;
    /**
     * The restart test unloads the first program's modules through this field before the second
     * start() replaces it.
     */
    private ModuleContainer<ClientModule> modules;

    /** Starts the program's notes and joins the session, as the program does. */
    private NotesModule start() throws Exception
    {
        // ClientCoreBindings is reached by name and its constructor made accessible, so the test
        // can build the same Guice module even if that constructor is not public.
        java.lang.reflect.Constructor<?> core =
            Class.forName("com.dormelio.classroom.client.app.ClientCoreBindings").getDeclaredConstructor();
        core.setAccessible(true);
        Injector injector = Guice.createInjector((AbstractModule) core.newInstance());
        OnlineClient client = new OnlineClient();
        clients.add(client);
        // The connection, content capture and session are set up in this order before the
        // container is taken from the injector, so they already exist when the modules are loaded.
        injector.getInstance(ConnectionProviderImpl.class).initConnection(client);
        injector.getInstance(ContentCaptureProvider.class).init();
        injector.getInstance(CRSession.class);
        modules = injector.getInstance(Key.get(new TypeLiteral<ModuleContainer<ClientModule>>() {}));
        // The functors are registered before loadModules runs, so they are in place for the
        // modules it loads.
        modules.addLoadFunctor("setupUI", new ClientModule.SetupUIFunctor());
        modules.addUnloadFunctor("cleanupUI", new ClientModule.CleanupUIFunctor());
        // The locator gets a module list naming only Notes, so the container is expected to hold
        // one module, which is cast to NotesModule below.
        Properties list = new Properties();
        list.setProperty("module.packages", "com.dormelio.groupware");
        list.setProperty("subpackages", "module");
        list.setProperty("module.list", "Notes");
        ClassPathModuleLocator<ClientModule> locator = new ClassPathModuleLocator<ClientModule>();
        locator.setProperties(list);
        modules.loadModules(locator);
        // Alice joins the lesson session only after the modules are loaded.
        client.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"),
            new SimpleClientAuthenticator("alice", "secret"));
        final NotesModule module = (NotesModule) modules.iterator().next();
        // Kept in the field so tests can fire other features, such as /notes/loadNotes, on the
        // same broker.
        broker = injector.getInstance(FeatureBroker.class);
        // Tools > Notes.
        SwingUtilities.invokeAndWait(() -> ((BooleanFeature) broker.getFeature("/notes/showMenu")).setValue(true));
        // getCurrentNotes stays null until the session's notes exist; callers read its first
        // element right after start returns.
        waitFor("the session's notes are open", () -> module.getCurrentNotes() != null);
        return module;
    }

    @Before
    public void startServer() throws Exception
    {
        // The real home is saved first, then user.home points at a new temporary folder, so
        // everything the module writes stays inside it.
        home = System.getProperty("user.home");
        File tmp = Files.createTempDirectory("notes-home").toFile();
        System.setProperty("user.home", tmp.getPath());
        folder = new File(tmp, ".collaborate");
        // Recordings go to a temporary folder of their own.
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
    }

    @After
    public void stopAll()
    {
        // Clients hang up before the server stops.
        for (OnlineClient c : clients)
            c.hangup();
        server.stop();
        System.setProperty("user.home", home);
    }


    /**
     * Builds a text note whose document holds the given text, with author alice and the given
     * time; the tests use times 1, 2 and 3 in the order the notes are added.
     */
    private static TextNote text(String text, long time) throws Exception
    {
        TextNote note = new TextNote();
        note.getDocument().insertString(0, text, null);
        note.setAuthor("alice");
        note.setTime(time);
        return note;
    }

    @Test
    public void notesWithTextListsAndImagesAreKeptInThePreferencesFolderAcrossRestarts() throws Exception
    {
        NotesModule first = start();
        // The first open notes belong to the joined session; its ID is kept to look the notes up
        // again after the restart.
        NotesDocument doc = first.getCurrentNotes()[0];
        String session = doc.getSessionID();
        doc.addNote(text("Roots of x^2-1: 1 and -1", 1));
        doc.addNote(text("1. page 12\npage 14", 2));
        // A 40 by 30 picture; only the width, 40, is checked after reading back.
        ImageNote picture = new ImageNote("image/png");
        picture.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
        picture.setAuthor("alice");
        picture.setTime(3);
        doc.addNote(picture);
        // Adding notes marks the document modified; the wait below relies on saving to clear that
        // mark.
        assertTrue(doc.isModified());

        // Closing the program leaves the session, which closes its notes, saving them.
        clients.get(0).hangup();
        waitFor("the notes are saved", () -> !doc.isModified());
        // Unloading ends the first program's modules before the second start, which builds a new
        // injector and container and adds a second client to clients.
        modules.unloadModules();
        // The notes file keeps its name inside the notes subfolder, and notes.ndx sits beside that
        // subfolder.
        assertTrue("kept in the preferences folder", new File(folder, "notes/" + doc.getFile().getName()).exists());
        assertTrue(new File(folder, "notes.ndx").exists());

        NotesModule second = start();
        // The new module reads the index from the same folder, which must list one document under
        // the first session's ID.
        List<?> again = second.getNotesIndex().getDocuments(session);
        assertEquals("the earlier session's notes are listed", 1, again.size());
        NotesDocument kept = (NotesDocument) again.get(0);
        // loadNotes must run before getNotes; the notes come back in the order added: the two
        // texts, then the image.
        kept.loadNotes();
        Note[] notes = kept.getNotes();
        assertEquals(3, notes.length);
        assertEquals("Roots of x^2-1: 1 and -1", notes[0].getDataAsText());
        assertEquals("1. page 12\npage 14", notes[1].getDataAsText());
        assertEquals(40, ((ImageNote) notes[2]).getImage().getWidth(null));
    }

    @Test
    public void notesAreFoundByTheirSessionName() throws Exception
    {
        NotesModule module = start();
        NotesIndex index = module.getNotesIndex();
        // The search is expected to match part of the session name regardless of case: LESS finds
        // the one document of the lesson session, maths finds none.
        assertEquals(1, index.findDocumentsByName("LESS").size());
        assertEquals(0, index.findDocumentsByName("maths").size());
    }

    @Test
    public void exportedNotesAreImportedFromTheFilesDroppedOnTheProgram() throws Exception
    {
        NotesModule module = start();
        NotesDocument doc = module.getCurrentNotes()[0];
        doc.addNote(text("for next week", 1));
        // saveCopy writes the .eln form and saveCopyAsText a plain text form; only the text copy
        // is checked for the note.
        File out = Files.createTempDirectory("export").toFile();
        File eln = new File(out, "lesson.eln");
        doc.saveCopy(eln);
        File txt = new File(out, "lesson.txt");
        doc.saveCopyAsText(txt);
        assertTrue(new String(Files.readAllBytes(txt.toPath())).contains("for next week"));

        // Another participant's notes, as a file dropped on the program.
        String other = new String(Files.readAllBytes(eln.toPath()), "UTF-8")
            .replace(doc.getSessionID(), "lesson-2").replace("session_name=\"lesson\"", "session_name=\"Revision\"");
        // The .eln copy, read as UTF-8 with its session ID changed to lesson-2 and its
        // session_name to Revision, is written as a new file so it reads as another session's
        // notes.
        File revision = new File(out, "revision.eln");
        Files.write(revision.toPath(), other.getBytes("UTF-8"));
        // The /notes/loadNotes action is fired on the Swing thread with a map whose files entry
        // lists the new file, as a drop would.
        SwingUtilities.invokeAndWait(() -> ((ActionFeature) broker.getFeature("/notes/loadNotes"))
            .fireActionFeatureListeners(Collections.<String, Object>singletonMap("files", new ArrayList<File>(Collections.singletonList(revision)))));

        // The import is found under the new session ID, carries the new name, and its file is
        // expected inside the module's notes folder rather than at the export path.
        List<?> imported = module.getNotesIndex().getDocuments("lesson-2");
        assertEquals(1, imported.size());
        NotesDocument copy = (NotesDocument) imported.get(0);
        assertEquals("Revision", copy.getSessionName());
        assertEquals("copied into the notes folder", module.getNotesDirectory(), copy.getFile().getParentFile());
        copy.loadNotes();
        assertEquals("for next week", copy.getNotes()[0].getDataAsText());
    }

    @Test
    public void deletedNotesLeaveTheFolderAndTheIndex() throws Exception
    {
        NotesModule module = start();
        NotesDocument doc = module.getCurrentNotes()[0];
        doc.addNote(text("scratch", 1));
        // Saved first so the current document has a file on disk for the name clash below.
        doc.save();
        NotesIndex index = module.getNotesIndex();
        // makeNotesFile is given the same name as the current document's file; the assertion below
        // expects a different file to come back.
        NotesDocument other = new NotesDocument(NotesModule.makeNotesFile(module.getNotesDirectory(), doc.getFile().getName()),
            new java.util.Date(), "old", new java.util.Date(), "Old lesson", "alice");
        other.save();
        index.addDocument(other);
        assertFalse("a clashing name is made unique", other.getFile().equals(doc.getFile()));

        // delete must report success; the document is then taken out of the index and the index
        // written, in that order, so the reread below sees one document.
        assertTrue(other.delete());
        index.removeDocument(other);
        index.save();
        assertFalse(other.getFile().exists());

        // A new index over the same notes.ndx and folder checks what was written to disk, not what
        // the module holds in memory.
        NotesIndex reread = new NotesIndex(new File(folder, "notes.ndx"), module.getNotesDirectory(), ".eln");
        reread.load();
        assertEquals(1, reread.getDocuments().size());
        assertNotNull(reread.getDocuments(doc.getSessionID()));
    }

    @Test
    public void theIndexFollowsTheNotesFolderAndRefusesBrokenFiles() throws Exception
    {
        NotesModule module = start();
        File dir = module.getNotesDirectory();
        // The folder may not exist yet when no notes have been saved, so it is made before files
        // are put in it.
        dir.mkdirs();
        NotesDocument dropped = new NotesDocument(new File(dir, "copied-in.eln"), new java.util.Date(), "s9",
            new java.util.Date(), "Copied in", "bob");
        dropped.save();
        // A file with the .eln ending but no notes content.
        Files.write(new File(dir, "broken.eln").toPath(), "not notes".getBytes());

        // none.ndx does not exist, so the listing must come from the files in the folder: the
        // saved document under session s9, but not the broken file.
        NotesIndex index = new NotesIndex(new File(folder, "none.ndx"), dir, ".eln");
        index.load();
        assertEquals("a notes file put in the folder is listed", 1, index.getDocuments("s9").size());
        assertTrue("the broken one is left out", index.findDocumentsByName("broken").isEmpty());

        try
        {
            // loadHeader on the broken file must throw IOException with exactly this message;
            // returning normally fails the test.
            new NotesDocument(new File(dir, "broken.eln")).loadHeader();
            fail("a broken notes file was read");
        }
        catch (IOException e)
        {
            assertEquals("invalid data in notes file", e.getMessage());
        }
    }
}
