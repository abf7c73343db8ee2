/*
 * Runs the whole program in separate JVMs and drives its Swing windows by text commands. start()
 * launches Driver, which starts Main on its own thread and reads commands from standard input.
 * Program.ask writes a command and waits for the reply line, which drain threads pick out of the
 * program's output by the @driver marker. Observers joined with OnlineClient check from outside
 * who is in the conference. The server runs in this JVM for most tests and in a process of its own
 * where a test kills it; stopAll kills every program and server process and hangs up every
 * observer.
 */
package com.dormelio.groupware.online.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.classroom.client.app.Main;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.URLString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the program as its users do (a JVM of its own through Main, with the online module that
 * OnlineModules.properties loads) against the conference server's stand-in, and works it through
 * the {@link Driver}: the licence, the speed prompt, the Join/Leave button and the dialogs. A
 * client of the project's own (jinx OnlineClient) in the conference sees who is there.
 */
public class OnlineModuleTest
{
    /**
     * Runs in this JVM; clients find it through getPort.
     */
    private ConferenceServer server;
    /**
     * Set only by the redial test; stopAll kills it when present.
     */
    private Process serverProcess;
    /**
     * Each program started; stopAll kills their JVMs forcibly rather than waiting for them to
     * exit.
     */
    private final List<Program> programs = new ArrayList<Program>();
    private final List<OnlineClient> observers = new ArrayList<OnlineClient>();

    @Before
    public void startServer() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
    }

    @After
    public void stopAll()
    {
        for (Program p : programs)
            p.process.destroyForcibly();
        for (OnlineClient c : observers)
            c.hangup();
        server.stop();
        if (serverProcess != null)
            serverProcess.destroyForcibly();
    }

    @Test
    public void joinPutsTheProgramInTheSessionWhereAnotherMemberSeesIt() throws Exception
    {
        // Only the outcome is checked: an observer named bob must see alice in the client list
        // within the wait.
        join(session("jinx", server.getPort()), "alice");

        OnlineClient bob = observe(server.getPort(), "bob");
        waitFor("bob sees alice", () -> bob.getClientList().get("alice") != null);
    }

    @Test
    public void leaveAsksThenHangsUpAndOffersJoinAgain() throws Exception
    {
        Program alice = join(session("jinx", server.getPort()), "alice");
        OnlineClient bob = observe(server.getPort(), "bob");
        waitFor("bob sees alice", () -> bob.getClientList().get("alice") != null);

        // Leave asks for confirmation first; OK on that question hangs up, and the button goes
        // back to Join Session.
        alice.ask("click Leave Session");
        alice.ask("click OK");
        assertEquals("seen Join Session", alice.ask("wait Join Session"));
        waitFor("alice is gone", () -> bob.getClientList().get("alice") == null);
    }

    @Test
    public void alwaysAsksTheSpeedAgainOnJoinAfterALeaveAndJoinsOnOk() throws Exception
    {
        File home = Files.createTempDirectory("online-home").toFile();
        Path prefs = home.toPath().resolve(".blackboard/classroom.preferences");
        Files.createDirectories(prefs.getParent());
        // The preference key is the module's class name plus .speedPrompt; always makes the speed
        // question come back on every join.
        Files.write(prefs, (OnlineModule.class.getName() + ".speedPrompt=always\n").getBytes());
        Program alice = start(home, "-url", session("jinx", server.getPort()), "-user", "alice", "secret");
        // Accept passes the licence and OK the first speed prompt.
        alice.ask("click Accept");
        alice.ask("click OK");
        alice.ask("wait Leave Session");
        OnlineClient bob = observe(server.getPort(), "bob");
        alice.ask("click Leave Session");
        alice.ask("click OK");
        waitFor("alice is gone", () -> bob.getClientList().get("alice") == null);

        // After leaving, Join Session must ask for the speed again, and picking LAN then OK joins.
        alice.ask("click Join Session");
        alice.ask("select LAN");
        alice.ask("click OK");
        waitFor("alice is back", () -> bob.getClientList().get("alice") != null);
        assertEquals("seen Leave Session", alice.ask("wait Leave Session"));
    }

    @Test
    public void redialAfterTheServerDropsTheLink() throws Exception
    {
        // The port is taken before the server process starts, so the restarted server can use the
        // same one.
        int port = freePort();
        serverProcess = startServerProcess(port);
        Program alice = join(session("jinx", port), "alice");

        // Waiting for the process to end makes sure the link is down before the program is asked
        // for its message.
        serverProcess.destroyForcibly().waitFor();
        // The redial finds no server: the program asks whether to try again.
        String message = alice.ask("message");
        assertTrue(message, message.contains("Could not connect"));
        // The server is started again on the same port before OK is clicked, so the retry that OK
        // asks for finds it.
        serverProcess = startServerProcess(port);
        alice.ask("click OK");

        OnlineClient bob = observe(port, "bob");
        waitFor("alice is back", () -> bob.getClientList().get("alice") != null);
        assertEquals("seen Leave Session", alice.ask("wait Leave Session"));
    }

    @Test
    public void sessionManagerAddressLeadsToTheSession() throws Exception
    {
        // An http address on the server's port; the program must end up in the session that bob,
        // joining by jinx, can see.
        join(session("http", server.getPort()), "alice");

        OnlineClient bob = observe(server.getPort(), "bob");
        waitFor("bob sees alice", () -> bob.getClientList().get("alice") != null);
    }

    @Test
    public void speedAndLeavingPreferencesAreSavedAndReadBack() throws Exception
    {
        File home = Files.createTempDirectory("online-home").toFile();
        Program first = start(home, "-url", session("jinx", server.getPort()), "-user", "alice", "secret");
        first.ask("click Accept");
        // On the first run the speed is set to LAN with Do not ask again, and leaving is confirmed
        // with Do not ask me this again.
        first.ask("select LAN");
        first.ask("click Do not ask again");
        first.ask("click OK");
        first.ask("wait Leave Session");
        first.ask("click Leave Session");
        first.ask("click Do not ask me this again");
        first.ask("click OK");
        first.ask("wait Join Session");
        // exit clicks File, Exit; the JVM is given 60 seconds to end, and its log is shown if it
        // does not.
        first.ask("exit");
        assertTrue(first.log.toString(), first.process.waitFor(60, TimeUnit.SECONDS));

        // Merges every .preferences file under the home, then checks the three saved values: the
        // LAN bandwidth as a number, speedPrompt never and confirmLeaving false.
        Properties saved = preferences(home);
        String prefix = OnlineModule.class.getName();
        assertEquals(String.valueOf(ConnectionClass.LAN.getBaseBandwidth()), saved.getProperty(prefix + ".connectionClass"));
        assertEquals("never", saved.getProperty(prefix + ".speedPrompt"));
        assertEquals("false", saved.getProperty(prefix + ".confirmLeaving"));

        // Read back (the licence, once accepted, is not asked again): no speed prompt before
        // joining, no question before leaving.
        Program second = start(home, "-url", session("jinx", server.getPort()), "-user", "alice", "secret");
        // The second run on the same home gets no Accept, OK or confirmation: it must reach Leave
        // Session, then Join Session, by clicks on those buttons alone.
        assertEquals("seen Leave Session", second.ask("wait Leave Session"));
        second.ask("click Leave Session");
        assertEquals("seen Join Session", second.ask("wait Join Session"));
    }

    @Test
    public void refusedNameIsAnsweredWithTheProgramsOwnError() throws Exception
    {
        // An observer takes the name alice first, so the program's own join as alice is refused.
        observe(server.getPort(), "alice");
        Program other = start(Files.createTempDirectory("online-home").toFile(),
            "-url", session("jinx", server.getPort()), "-user", "alice", "secret");
        other.ask("click Accept");
        other.ask("click OK");

        String message = other.ask("message");
        // The message must carry both the program's own heading and the server's reason.
        assertTrue(message, message.contains("Could not connect") && message.contains("alice is already in the conference"));
        other.ask("click Cancel");
        assertEquals("seen Join Session", other.ask("wait Join Session"));
    }

    @Test
    public void unreachableHostIsAnsweredWithTheProgramsOwnError() throws Exception
    {
        // freePort returns a port nobody listens on, so the connection fails.
        Program alice = start(Files.createTempDirectory("online-home").toFile(),
            "-url", session("jinx", freePort()), "-user", "alice", "secret");
        alice.ask("click Accept");
        alice.ask("click OK");

        String message = alice.ask("message");
        assertTrue(message, message.contains("Could not connect") && message.contains("The connection to the server failed"));
        alice.ask("click Cancel");
        assertEquals("seen Join Session", alice.ask("wait Join Session"));
    }

    @Test
    public void unreachableSessionManagerIsAnsweredThenJoinIsOfferedAgain() throws Exception
    {
        // An http address with no listener makes the session manager unreachable.
        Program alice = start(Files.createTempDirectory("online-home").toFile(),
            "-url", session("http", freePort()), "-user", "alice", "secret");
        alice.ask("click Accept");
        alice.ask("click OK");

        String message = alice.ask("message");
        assertTrue(message, message.contains("The session manager could not be reached"));
        // The warning closes itself after a few seconds.
        assertEquals("seen Join Session", alice.ask("wait Join Session"));
    }

    private static String session(String protocol, int port)
    {
        return protocol + "://localhost:" + port + "/lesson";
    }

    /** Starts the program with a new home, passes the licence and the speed prompt, and waits until it has joined. */
    private Program join(String url, String name) throws Exception
    {
        // A new temporary home each time, so no saved licence or preferences carry over; Accept
        // and OK then answer the licence and the speed prompt.
        Program p = start(Files.createTempDirectory("online-home").toFile(), "-url", url, "-user", name, "secret");
        p.ask("click Accept");
        p.ask("click OK");
        assertEquals("seen Leave Session", p.ask("wait Leave Session"));
        return p;
    }

    private OnlineClient observe(int port, String name) throws Exception
    {
        // Observers join by jinx with the password secret; each is kept so stopAll hangs it up.
        OnlineClient client = new OnlineClient();
        client.call(new URLString(session("jinx", port)), new SimpleClientAuthenticator(name, "secret"));
        observers.add(client);
        return client;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        boolean met = condition.getAsBoolean(); // asserted as seen, not looked at a second time
        // Up to 600 further checks 100 ms apart, about 60 seconds, before the assertion fails with
        // the given text.
        for (int i = 0; i < 600 && !met; i++)
        {
            Thread.sleep(100);
            met = condition.getAsBoolean();
        }
        assertTrue(what, met);
    }

    private static int freePort() throws Exception
    {
        // Binds port 0 to let the system pick a free port, then closes the socket and returns its
        // number; the port stays free only until something else binds it.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static Properties preferences(File home) throws Exception
    {
        Properties props = new Properties();
        try (Stream<Path> files = Files.walk(home.toPath()))
        {
            // Every file under the home whose name ends in .preferences is loaded into one
            // Properties; a key found in two files keeps the value from the one loaded last.
            for (Object f : files.filter(f -> f.toString().endsWith(".preferences")).toArray())
                props.load(Files.newInputStream((Path) f));
        }
        return props;
    }

    private static List<String> java(File home, String mainClass, String... args)
    {
        // The child JVM uses this JVM's java binary and class path; --add-exports opens sun.awt to
        // unnamed modules, and user.home points at the given home so preferences land there.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Djdk.gtk.version=3", "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), mainClass));
        // Program arguments go after the main class.
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /** The stand-in in a JVM of its own, so that killing it drops the link as a failing server does. */
    private static Process startServerProcess(int port) throws Exception
    {
        List<String> cmd = java(Files.createTempDirectory("server-home").toFile(), ConferenceServer.class.getName());
        // With no program arguments the main class ends the list, so inserting at size minus one
        // puts each -D option just before it, where the JVM reads options: [java, ..., -cp, path,
        // server class] gets the port option as its second last element.
        cmd.add(cmd.size() - 1, "-Dserver.port=" + port);
        cmd.add(cmd.size() - 1, "-Dserver.recordings=" + Files.createTempDirectory("recordings"));
        // Errors are merged into standard output so one reader sees everything.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the server prints that it is listening, so callers do not connect before it
        // is ready; if the output ends first, the method returns anyway.
        for (String line; (line = out.readLine()) != null && !line.contains("listening on port");)
            ;
        // The rest of the output is read and dropped on a thread of its own, so a full pipe cannot
        // stall the server.
        new Thread(() -> drain(out, null)).start();
        return p;
    }

    private static void drain(BufferedReader in, Program program)
    {
        try
        {
            for (String line; (line = in.readLine()) != null;)
            {
                // With no program the line is read only to keep the pipe empty.
                if (program == null)
                    continue;
                // A line holding the marker is a reply: the text after the marker goes to the
                // queue that ask reads, and any other line goes to the log.
                if (line.contains(Driver.REPLY))
                    program.replies.add(line.substring(line.indexOf(Driver.REPLY) + Driver.REPLY.length()));
                else
                {
                    program.log.append(line).append('\n');
                    // Once past 20000 characters the log is cut to its last 10000, so failure
                    // messages show only recent output.
                    if (program.log.length() > 20000)
                        program.log.delete(0, program.log.length() - 10000);
                }
            }
        }
        catch (Exception ex)
        {
            // the program ended
        }
    }

    private Program start(File home, String... args) throws Exception
    {
        Program p = new Program();
        // Driver, not Main, is the main class; it starts Main itself and listens for commands.
        p.process = new ProcessBuilder(java(home, Driver.class.getName(), args)).start();
        // Autoflush sends each command as soon as println writes it.
        p.commands = new PrintStream(p.process.getOutputStream(), true);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.process.getInputStream()));
        BufferedReader err = new BufferedReader(new InputStreamReader(p.process.getErrorStream()));
        // Standard output and error each get a reader thread; both feed the same replies queue and
        // log, so the marker is found in either stream.
        new Thread(() -> drain(out, p)).start();
        new Thread(() -> drain(err, p)).start();
        programs.add(p);
        return p;
    }

    /** The program in its own JVM, and the commands sent to its Driver. */
    static class Program
    {
        Process process;
        PrintStream commands;
        /**
         * Filled by the drain threads; ask takes one reply per command.
         */
        final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        /**
         * A StringBuffer, since two drain threads append to it.
         */
        final StringBuffer log = new StringBuffer();

        String ask(String command) throws Exception
        {
            commands.println(command);
            String reply = replies.poll(90, TimeUnit.SECONDS);
            // Fails when no reply comes within 90 seconds or when Driver gave up with a timeout
            // reply; Driver's own waits last about 60 seconds, so its timeout reply normally comes
            // first.
            assertTrue(command + " got " + reply + "\n" + log, reply != null && !reply.startsWith("timeout"));
            return reply;
        }
    }

    /**
     * Runs in the program's JVM: starts the program through Main, then does what each line of its
     * input asks, as a user would in the windows, and answers each with one line:
     * "click TEXT" (a button or check box), "wait TEXT" (until a button shows), "select TEXT" (in a
     * list box), "message" (the text of the message dialog that shows), "exit" (File, Exit).
     */
    public static class Driver
    {
        /**
         * Marks the lines Driver prints as replies so the test can tell them from the program's
         * own output.
         */
        static final String REPLY = "@driver ";

        public static void main(final String[] args) throws Exception
        {
            // Main runs on its own thread so this loop can read commands while the program starts
            // and runs.
            new Thread(() -> Main.main(args), "Main").start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;)
            {
                // The argument is everything after the first space; for message and exit, which
                // have no space, indexOf gives -1 and the whole line is taken, but those commands
                // don't use it.
                final String text = line.substring(line.indexOf(' ') + 1);
                String reply;
                if (line.startsWith("click "))
                {
                    AbstractButton b = find(() -> button(text));
                    reply = (b == null) ? null : "clicked " + text;
                    // invokeLater, so a modal dialog opened by the click does not keep this thread
                    // waiting; the reply is printed before the click has run.
                    if (b != null)
                        SwingUtilities.invokeLater(b::doClick);
                }
                else if (line.startsWith("wait "))
                    reply = (find(() -> button(text)) == null) ? null : "seen " + text;
                else if (line.startsWith("select "))
                {
                    JComboBox<?> box = find(() -> comboBox(text));
                    reply = (box == null) ? null : "selected " + text;
                    if (box != null)
                        SwingUtilities.invokeAndWait(() -> box.setSelectedItem(text));
                }
                else if (line.equals("message"))
                    reply = find(Driver::message);
                else if (line.equals("exit"))
                {
                    JMenuItem exit = find(() -> exitItem());
                    reply = (exit == null) ? null : "exiting";
                    // The reply goes out before the click, since the program may end before a
                    // later line could be printed.
                    System.out.println(REPLY + (reply == null ? "timeout " + line : reply));
                    if (exit == null)
                        continue;
                    SwingUtilities.invokeLater(exit::doClick);
                    // The program ends once the error reports it has offered are answered.
                    for (int i = 0; i < 600; i++)
                    {
                        // For about 60 seconds, any Don't Send button found in a single try is
                        // clicked, then the loop sleeps 100 ms.
                        AbstractButton dontSend = find(() -> button("Don't Send"), 1);
                        if (dontSend != null)
                            SwingUtilities.invokeLater(dontSend::doClick);
                        Thread.sleep(100);
                    }
                    continue;
                }
                else
                    reply = "unknown " + line;
                // A null result means nothing was found within the tries; it becomes a timeout
                // reply naming the command.
                System.out.println(REPLY + (reply == null ? "timeout " + line : reply));
            }
        }

        static <T> T find(final Supplier<T> finder) throws Exception
        {
            // 600 tries, about 60 seconds.
            return find(finder, 600);
        }

        static <T> T find(final Supplier<T> finder, int tries) throws Exception
        {
            final AtomicReference<T> found = new AtomicReference<T>();
            for (int i = 0; i < tries && found.get() == null; i++)
            {
                // The finder runs on the Swing thread, where the component tree is read, while
                // this thread waits; it sleeps 100 ms between misses.
                SwingUtilities.invokeAndWait(() -> found.set(finder.get()));
                if (found.get() == null)
                    Thread.sleep(100);
            }
            return found.get();
        }

        static AbstractButton button(String text)
        {
            // Takes only showing, enabled buttons whose text matches exactly; the first one in
            // window order wins.
            for (Component c : showing())
                if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isEnabled())
                    return (AbstractButton) c;
            return null;
        }

        static JComboBox<?> comboBox(String item)
        {
            // A combo box is chosen because it holds the item among its entries, compared with
            // equals, not by its current selection.
            for (Component c : showing())
                if (c instanceof JComboBox)
                    for (int i = 0; i < ((JComboBox<?>) c).getItemCount(); i++)
                        if (item.equals(((JComboBox<?>) c).getItemAt(i)))
                            return (JComboBox<?>) c;
            return null;
        }

        static String message()
        {
            for (Component c : showing())
                if (c instanceof JOptionPane)
                {
                    StringBuilder text = new StringBuilder();
                    List<Component> inside = new ArrayList<Component>();
                    // All showing components inside the option pane are gathered, and the text of
                    // each text component is joined with newlines turned into spaces, so the reply
                    // stays on one line.
                    collect((Container) c, inside);
                    for (Component t : inside)
                        if (t instanceof JTextComponent)
                            text.append(((JTextComponent) t).getText().replace('\n', ' '));
                    // A pane with no text yet gives null, so find keeps looking.
                    if (text.length() > 0)
                        return "message " + text;
                }
            return null;
        }

        static JMenuItem exitItem()
        {
            // Looks in the first menu of each showing JFrame that has a menu bar for an item
            // labelled Exit.
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && f.isShowing() && ((JFrame) f).getJMenuBar() != null)
                    for (Component c : ((JFrame) f).getJMenuBar().getMenu(0).getMenuComponents())
                        if (c instanceof JMenuItem && "Exit".equals(((JMenuItem) c).getText()))
                            return (JMenuItem) c;
            return null;
        }

        static List<Component> showing()
        {
            List<Component> all = new ArrayList<Component>();
            // Starts from every showing window, dialogs included, so components of modal dialogs
            // are found as well.
            for (Window w : Window.getWindows())
                if (w.isShowing())
                    collect(w, all);
            return all;
        }

        static void collect(Container parent, List<Component> all)
        {
            // Hidden components and everything below them are skipped.
            for (Component c : parent.getComponents())
                if (c.isShowing())
                {
                    all.add(c);
                    if (c instanceof Container)
                        collect((Container) c, all);
                }
        }
    }
}
