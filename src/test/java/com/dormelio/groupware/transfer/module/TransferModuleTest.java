/*
 * Runs the transfer module in two ModuleMember programs on one conference server. bob joins first
 * and makes alice a moderator, and each member's TransferBean, reached through a private field, is
 * put in a visible frame that also serves as the parent of its dialogs. Tests act as alice through
 * engine commands, library features or table actions, answer the JOptionPane questions that appear
 * by matching their text, and check bob's library, comparing saved files byte for byte with the
 * same random content. The last test drives StreamCache and TransferLibraryEntry directly.
 */
package com.dormelio.groupware.transfer.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.LoadFileCommand;
import com.dormelio.engine.command.PromptToSaveFileCommand;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.groupware.imps.filetransfer.FileTransferException;
import com.dormelio.groupware.imps.filetransfer.FileTransferItem;
import com.dormelio.groupware.imps.filetransfer.FileTransferProgressListener;
import com.dormelio.groupware.imps.filetransfer.FileTransferRequestListener;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.groupware.transfer.StreamCache;
import com.dormelio.groupware.transfer.TransferLibraryEntry;
import com.dormelio.gui.swing.DialogParentProviderImpl;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.stub.server.ConferenceServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two programs with the file transfer module loaded as the program loads it, in one conference on
 * the server's stand-in (its file library): bob, then alice, whom bob makes the moderator. The
 * engine's commands are alice's.
 */
public class TransferModuleTest
{
    private ConferenceServer server;
    private ModuleMember alice, bob;
    private HttpServer web;
    /**
     * The content of every file made here, 70000 bytes.
     */
    private final byte[] bytes = new byte[70000];

    @Before
    public void start() throws Exception
    {
        // A fixed seed, so every run sends the same bytes.
        new Random(5).nextBytes(bytes);
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        bob = new ModuleMember("bob", server.getPort(), "Transfer");
        alice = new ModuleMember("alice", server.getPort(), "Transfer");
        bob.moderators(alice);
        // Both libraries are shown before any test, so their questions have a parent window to
        // open over.
        show(bob);
        show(alice);
    }

    @After
    public void leave() throws Exception
    {
        // Only the address test starts the web server, so web is null in the others.
        if (web != null)
            web.stop(0);
        bob.close();
        alice.close();
        server.stop();
        // Disposes the frames made by show and any dialogs left open.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /** The member's library in a window of its own, which its questions open on, as in the program. */
    private static void show(ModuleMember who) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame(who.name);
            frame.getContentPane().add(bean(who));
            frame.pack();
            frame.setVisible(true);
            // Makes the frame the parent that this member's dialogs open on.
            who.injector.getInstance(DialogParentProviderImpl.class).setDialogParent(frame);
        });
    }

    private static TransferBean bean(ModuleMember who)
    {
        return (TransferBean) field(TransferModule.class, "bean", who.module(TransferModule.class));
    }

    /**
     * Reflection failures become AssertionErrors, so callers inside waitFor lambdas need not
     * declare checked exceptions.
     */
    private static Object field(Class<?> type, String name, Object of)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    /** The whole file of that name in the member's library, or null. */
    private static FileTransferItem complete(ModuleMember who, String name)
    {
        // A file still arriving counts as absent, so any wait on complete ends only when the whole
        // file is there.
        FileTransferItem item = bean(who).getFile(name);
        return (item != null && item.isComplete()) ? item : null;
    }

    private static byte[] saved(FileTransferItem item) throws Exception
    {
        // Each save goes to a new temporary directory, so files of the same name never clash.
        File f = new File(Files.createTempDirectory("saved").toFile(), item.getName());
        item.write(f);
        return Files.readAllBytes(f.toPath());
    }

    private File file(String name) throws Exception
    {
        File f = new File(Files.createTempDirectory("files").toFile(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Alice adds a file without asking anyone to save it, as her library's add button does. */
    private void addQuietly(String name) throws Exception
    {
        // The query attribute false keeps the others from being asked to save the file; the wait
        // then makes sure bob's copy is whole before the test goes on.
        bean(alice).getXfer().addItem(file(name), Collections.singletonMap("query", "false"), bean(alice));
        waitFor("bob has " + name, () -> complete(bob, name) != null);
    }

    /** Answers the showing question that says that, as its user does. */
    private static void answer(String says, int value) throws Exception
    {
        JOptionPane[] found = new JOptionPane[1];
        // The assignment inside the condition keeps the pane from the check that succeeded.
        waitFor("asked: " + says, () -> (found[0] = question(says)) != null);
        // Setting the pane's value on the event thread answers the question as the user's choice.
        SwingUtilities.invokeAndWait(() -> found[0].setValue(value));
    }

    private static JOptionPane question(String says)
    {
        for (Window w : Window.getWindows())
        {
            // Only showing dialogs are searched, and the first whose pane's message contains the
            // text wins.
            if (w instanceof JDialog && w.isShowing())
            {
                JOptionPane p = find((Container) w, JOptionPane.class);
                // a question's text stands in a text area (ModalDialog's MultilineLabel)
                Object message = p == null ? null : p.getMessage();
                // Any other message is searched in its string form, which is "null" when there is
                // no message.
                String text = (message instanceof JTextComponent) ? ((JTextComponent) message).getText() : String.valueOf(message);
                if (text.contains(says))
                    return p;
            }
        }
        return null;
    }

    /**
     * Searches depth first through the children only; the container itself is not tested.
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

    private static boolean mayAdd(ModuleMember who)
    {
        // The add button's visibility shows whether the library treats this member as a moderator.
        return ((Component) field(TransferBean.class, "addFileButton", bean(who))).isVisible();
    }

    @Test
    public void aFileTheModeratorDropsReachesTheOthersByteForByte() throws Exception
    {
        // the library's adding buttons show for the moderator alone
        waitFor("alice may add files", () -> mayAdd(alice));
        waitFor("bob may not", () -> !mayAdd(bob));

        // the content loader hands the dropped files to the library, which asks the others to save them
        LoadFeature load = (LoadFeature) alice.feature("/transfer/loadFiles");
        File f = file("lesson.bin");
        // loadContent runs on the event thread and is given a mutable list of the one file.
        SwingUtilities.invokeAndWait(() -> load.loadContent(new ArrayList<File>(Arrays.asList(f))));
        // Bob declines to save, yet the whole file still arrives in his library.
        answer("alice offers you the file lesson.bin", JOptionPane.NO_OPTION);
        waitFor("bob has the whole file", () -> complete(bob, "lesson.bin") != null);
        assertArrayEquals(bytes, saved(complete(bob, "lesson.bin")));
        // The owner is an address in bob's client list whose display name is alice.
        assertEquals("alice", bob.client.getClientList().get(complete(bob, "lesson.bin").getOwner()).getDisplayName());
    }

    @Test
    public void anAddressIsReadByTheServerForAll() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back to build the address.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/slides.pdf", x -> {
            // The length is sent up front, before the body is written.
            x.sendResponseHeaders(200, bytes.length);
            try (OutputStream o = x.getResponseBody())
            {
                o.write(bytes);
            }
        });
        web.start();
        String address = "http://127.0.0.1:" + web.getAddress().getPort() + "/slides.pdf";
        // the agenda's load action
        LoadFileCommand load = ModuleMember.command(LoadFileCommand.class);
        load.setFile(address);
        // No one is prompted, so no question needs answering before the file arrives.
        load.setPromptParticipants(false);
        load.execute();
        waitFor("bob has the address's file", () -> complete(bob, "slides.pdf") != null);
        assertArrayEquals(bytes, saved(complete(bob, "slides.pdf")));
        waitFor("and alice", () -> complete(alice, "slides.pdf") != null);

        // A null file, a bare name without a scheme and a file: address are each refused as
        // parameter errors.
        for (String wrong : new String[] {null, "slides.pdf", "file:///etc/hosts"})
        {
            LoadFileCommand bad = ModuleMember.command(LoadFileCommand.class);
            bad.setFile(wrong);
            try
            {
                bad.execute();
                fail(wrong + " loaded");
            }
            catch (CommandParameterException expected)
            {
            }
        }

        // one who is no moderator is refused by the library
        bean(bob).addURL(new java.net.URL(address.replace("slides", "other")), false);
        // Bob confirms the refusal, and alice's library never gets the file.
        answer("Only a moderator", JOptionPane.OK_OPTION);
        assertNull(bean(alice).getFile("other.pdf"));
    }

    @Test
    public void theModeratorDeletesFilesForAll() throws Exception
    {
        addQuietly("a.bin");
        addQuietly("b.bin");
        // The UID comes from bob's copy and is used in bob's own remove request.
        int id = bean(bob).getFile("a.bin").getUID();

        // bob is neither moderator nor owner: the library keeps the file
        FileTransferException[] refused = new FileTransferException[1];
        // Only the exception path is recorded, so if the library completed the removal, refused
        // would stay null and the wait would fail.
        bean(bob).getXfer().removeItem(id, new FileTransferRequestListener()
        {
            public void notifyComplete(int req, int uid) { }
            public void notifyException(int req, FileTransferException ftx) { refused[0] = ftx; }
        });
        waitFor("bob is refused", () -> refused[0] != null);
        assertNotNull(bean(alice).getFile("a.bin"));

        // alice selects both and presses Delete, then confirms
        JTable table = find(bean(alice), JTable.class);
        // Rows 0 and 1 hold the two files added above.
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 1));
        // Queued rather than waited for, because the action opens a modal confirmation that would
        // hold the event thread until answered.
        SwingUtilities.invokeLater(() -> table.getActionMap().get("remove-file")
            .actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "remove-file")));
        answer("Delete the selected files", JOptionPane.OK_OPTION);
        waitFor("bob's files are gone", () -> bean(bob).getFile("a.bin") == null && bean(bob).getFile("b.bin") == null);
        waitFor("and alice's", () -> bean(alice).getFile("b.bin") == null);
    }

    @Test
    public void theModeratorAsksEveryoneToSaveAFile() throws Exception
    {
        // Both files start with query false; the prompt is expected to turn it to true on the
        // named file only.
        addQuietly("notes.txt");
        addQuietly("other.txt");
        PromptToSaveFileCommand prompt = ModuleMember.command(PromptToSaveFileCommand.class);
        prompt.setFileName("notes.txt");
        prompt.execute();
        // Bob is asked about notes.txt alone, and his answer does not undo the attribute change.
        answer("alice offers you the file notes.txt", JOptionPane.NO_OPTION);
        assertEquals("true", bean(bob).getFile("notes.txt").getAttribute("query"));
        assertEquals("false", bean(bob).getFile("other.txt").getAttribute("query"));

        // A null name and a name not in the library are each refused as parameter errors.
        for (String wrong : new String[] {null, "missing.txt"})
        {
            PromptToSaveFileCommand bad = ModuleMember.command(PromptToSaveFileCommand.class);
            bad.setFileName(wrong);
            try
            {
                bad.execute();
                fail(wrong + " offered");
            }
            catch (CommandParameterException expected)
            {
            }
        }
    }

    @Test
    public void aBlockTheCacheCannotStoreAbortsTheWriteWaitingForIt() throws Exception
    {
        // /dev/full refuses every byte, as a full disk does
        StreamCache cache = new StreamCache(7, new File("/dev/full"), bytes.length);
        // The entry reads its content from this cache; the remaining arguments are null.
        TransferLibraryEntry entry = new TransferLibraryEntry(cache, null, "full.bin", "application/octet-stream", "bob", null, null, null);
        IOException[] failed = new IOException[1];
        // The reader starts first and, finding no data yet, waits on the cache as a subscriber.
        entry.write(new ByteArrayOutputStream(), new FileTransferProgressListener()
        {
            public void progressNotify(int req, int pct, boolean done) { }
            public void exceptionNotify(int req, IOException ex) { failed[0] = ex; }
        });
        // Waits until the reader has subscribed, so the failure happens while it is waiting.
        waitFor("the write waits on the cache", () -> !((Map<?, ?>) field(StreamCache.class, "subscribers", cache)).isEmpty());
        // Storing the 70000 bytes fails, and the waiting reader is expected to receive the
        // IOException through exceptionNotify instead of waiting on.
        entry.write(ProtocolBuffer.getInstance(bytes));
        waitFor("the write hears of the abort", () -> failed[0] != null);
    }
}
