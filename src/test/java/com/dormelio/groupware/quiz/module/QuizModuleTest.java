/*
 * Runs the quiz module end to end in two programs connected to one local conference server. bob
 * joins first and alice second, and bob's program makes alice a moderator. The tests design
 * quizzes into alice's library, start or stop them through engine commands, and check what the
 * quiz beans and viewers on both sides show. Helpers poll with waitFor instead of sleeping, and
 * they read message dialogs by walking the dialog's component tree. Calls that change Swing state
 * go through invokeAndWait so they run and finish on the event thread.
 */
package com.dormelio.groupware.quiz.module;

import static com.dormelio.groupware.polling.module.ModuleMember.command;
import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.LoadQuizCommand;
import com.dormelio.engine.command.StartQuizCommand;
import com.dormelio.engine.command.StopQuizCommand;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.Response;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.stub.server.ConferenceServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Programs with the quiz module loaded, in one conference on the server's stand-in: the moderator
 * (alice, who attached last, so the engine's commands are hers) designs, keeps and gives quizzes
 * through the quiz bean, as its library, designer and viewer do; bob takes them.
 */
public class QuizModuleTest
{
    /**
     * This is the key a participant uses for its own responses. On alice's side the same answers
     * are read under "bob".
     */
    private static final String ME = Responses.ME;

    private ConferenceServer server;
    /**
     * Each member made through member() is kept here, so leave() closes every one before the
     * server stops.
     */
    private final List<ModuleMember> members = new ArrayList<ModuleMember>();
    private ModuleMember alice, bob;

    @Before
    public void join() throws Exception
    {
        // member() connects to whatever port getPort() reports. Recordings go to a new temporary
        // directory for each test.
        server = new ConferenceServer(0, Files.createTempDirectory("recordings").toFile());
        server.start();
        bob = member("bob");
        alice = member("alice");
        // bob, already connected, makes alice the moderator. Setup waits until her new-quiz menu
        // item is published, so no test starts before her quiz tools are offered.
        bob.moderators(alice);
        waitFor("alice may make quizzes", () -> alice.published("/quiz/menu/new"));
    }

    private ModuleMember member(String name) throws Exception
    {
        // Each member loads the module named "Quiz" and connects to this test's server.
        ModuleMember m = new ModuleMember(name, server.getPort(), "Quiz");
        members.add(m);
        return m;
    }

    @After
    public void leave()
    {
        for (ModuleMember m : members)
            m.close();
        server.stop();
    }

    private static QuizBean bean(ModuleMember m)
    {
        return m.module(QuizModule.class).getQuizBean();
    }

    /** A quiz of a multiple choice question (the second answer right) and a short answer one. */
    private static Quiz arithmetic(String title)
    {
        Quiz q = new Quiz(title);
        Question sum = new Question("What is 2 + 2?");
        q.add(sum);
        for (String a : new String[] { "3", "4", "5" })
            sum.addAnswer(new Answer(a));
        // A multiple choice response holds an answer index, here 1, the "4". The short answer
        // question below holds its text instead.
        q.setCorrectResponse((short) 0, new Response((short) 1));
        Question city = new Question("Capital of France?");
        q.add(city);
        city.addAnswer(new Answer());
        q.setCorrectResponse((short) 1, new Response("Paris"));
        return q;
    }

    /** Adds a quiz to the moderators' library, as the designer's Done does, and returns it. */
    private Quiz design(String title) throws Exception
    {
        // The size is taken before the update so the wait knows when the new quiz has arrived.
        // update runs on the event thread, but the library grows only later, hence the wait.
        int had = bean(alice).getQuizLib().size();
        SwingUtilities.invokeAndWait(() -> bean(alice).update(arithmetic(title)));
        waitFor(title + " is in alice's library", () -> bean(alice).getQuizLib().size() == had + 1);
        // The quiz is picked by title among those with no date given yet; a quiz that has been
        // given gets a date, as the hand-in test asserts.
        for (Object q : bean(alice).getQuizLib().getQuizzes())
            if (((Quiz) q).getText().equals(title) && !((Quiz) q).hasDateGiven())
                return (Quiz) q;
        // Reached only if the library grew but no undated quiz has this title.
        throw new AssertionError(title);
    }

    private void start(String title, int seconds) throws Exception
    {
        StartQuizCommand start = command(StartQuizCommand.class);
        start.setQuizName(title);
        start.setTimeLimit(seconds);
        start.execute();
        // Starting waits for the state this wait names as bob taking the quiz, so callers can read
        // bob's viewed quiz right away.
        waitFor("bob takes the quiz", () -> bean(bob).getQuizViewer().getState() == 2);
    }

    /** Waits for a message dialog, closes it and returns its text. */
    private static String message() throws Exception
    {
        final List<String> text = new ArrayList<String>();
        // The list is filled inside the condition, which may run many times. Once text has been
        // collected, the first check returns true without looking for the dialog, which has
        // already been disposed.
        waitFor("a message", () -> {
            if (!text.isEmpty())
                return true;
            // Only a showing JDialog that holds a JOptionPane counts. Its labels and text
            // components are joined with spaces into one string.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null)
                {
                    collect(w, text);
                    w.dispose();
                    return true;
                }
            return false;
        });
        return String.join(" ", text);
    }

    /**
     * Depth-first search that returns the first component of the type, the root included, or null
     * when there is none.
     */
    private static Component find(Component c, Class<?> type)
    {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (find(child, type) != null)
                    return find(child, type);
        return null;
    }

    /**
     * Texts are gathered in component-tree order. Labels with null text are skipped, while text
     * components are added even when empty.
     */
    private static void collect(Component c, List<String> text)
    {
        if (c instanceof JLabel && ((JLabel) c).getText() != null)
            text.add(((JLabel) c).getText());
        if (c instanceof JTextComponent)
            text.add(((JTextComponent) c).getText());
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                collect(child, text);
    }

    @Test
    public void aDesignedQuizIsKeptInTheModeratorsLibrary() throws Exception
    {
        Quiz kept = design("Arithmetic");

        // A kept quiz has a positive ID. bob is not a moderator in this test, so he receives none
        // of alice's library.
        assertTrue(kept.getID() > 0);
        assertEquals(2, kept.getQuestionCount());
        assertEquals("4", kept.getQuestion((short) 0).getAnswer((short) 1).getText());
        assertEquals("Paris", kept.getCorrectResponse((short) 1).getText());
        assertEquals(0, bean(bob).getQuizLib().size());
        design("Geography");
        assertEquals(2, bean(alice).getQuizLib().size());
    }

    @Test
    public void aSavedLibraryOpensAgain() throws Exception
    {
        Quiz first = design("Arithmetic");
        design("Geography");
        File file = new File(Files.createTempDirectory("quizzes").toFile(), "lesson.vcq");
        // save is called on the library panel with the library's own quiz list, and saving clears
        // the first quiz's needs-saving flag.
        bean(alice).libraryPanel.save(bean(alice).getQuizLib().getQuizzes(), file);
        assertFalse(first.needsSaving());
        // The library is emptied on the event thread, so the load below has to bring both quizzes
        // back.
        SwingUtilities.invokeAndWait(() -> bean(alice).getQuizLib().clear());

        // load returns true at once, but the quizzes arrive later, hence the wait.
        assertTrue(bean(alice).load(file));

        waitFor("both quizzes are back", () -> bean(alice).getQuizLib().size() == 2);
        List<String> titles = new ArrayList<String>();
        for (Object q : bean(alice).getQuizLib().getQuizzes())
            titles.add(((Quiz) q).getText());
        // Titles are sorted because the order in which quizzes come back is not asserted.
        titles.sort(null);
        assertEquals(Arrays.asList("Arithmetic", "Geography"), titles);
    }

    @Test
    public void aGivenQuizIsAnsweredHandedInAndCounted() throws Exception
    {
        design("Arithmetic");
        // The quiz was designed as "Arithmetic" but is started as "arithmetic", and bob still
        // receives it.
        start("arithmetic", 90);
        Quiz taken = bean(bob).getViewedQuiz();
        assertFalse("participants get no marking guide", taken.hasMarkingGuide());
        waitFor("alice watches it", () -> bean(alice).getQuizViewer().getState() == 2);

        // bob answers 1, the "4", which is right, and "Lyon", which is wrong. Both are stored
        // under ME, and handIn sends them.
        taken.setResponseFor(ME, (short) 0, new Response((short) 1));
        taken.setResponseFor(ME, (short) 1, new Response("Lyon"));
        SwingUtilities.invokeAndWait(() -> bean(bob).handIn(taken, true));

        // bob is the only participant, so his hand-in alone takes alice's viewer to state 4
        // without any stop command.
        waitFor("the quiz ends as everyone handed in", () -> bean(alice).getQuizViewer().getState() == 4);
        Quiz given = bean(alice).getViewedQuiz();
        assertTrue(given.hasDateGiven());
        assertEquals(1, given.getCompleteCount());
        // One response is counted for answer 1 of question 0. alice reads bob's text answer under
        // his name, not ME.
        assertEquals(1, given.getStatsCount((short) 0, (short) 1));
        assertEquals("Lyon", given.getResponseFor("bob", (short) 1).getText());
        waitFor("bob's quiz is over", () -> bean(bob).getQuizViewer().getState() == 4);
    }

    @Test
    public void stoppingTheQuizMakesTheParticipantsHandIn() throws Exception
    {
        design("Arithmetic");
        start("Arithmetic", 0);
        waitFor("alice's quiz is handed out", () -> bean(alice).isTesting());
        // bob picks answer 2 but never hands in. The stop command below makes his program send
        // what he has.
        bean(bob).getViewedQuiz().setResponseFor(ME, (short) 0, new Response((short) 2));

        command(StopQuizCommand.class).execute();

        waitFor("bob's answers came in", () -> bean(alice).getViewedQuiz().getCompleteCount() == 1);
        // Selection 2 arriving on alice's side shows that the stop delivered the response bob
        // never handed in.
        assertEquals(2, bean(alice).getViewedQuiz().getResponseFor("bob", (short) 0).getSelection());
        waitFor("the quiz has stopped", () -> bean(alice).getQuizViewer().getState() == 4);
    }

    @Test
    public void reviewShowsTheParticipantTheCorrectAnswers() throws Exception
    {
        design("Arithmetic");
        start("Arithmetic", 0);
        Quiz taken = bean(bob).getViewedQuiz();
        taken.setResponseFor(ME, (short) 0, new Response((short) 1));
        taken.setResponseFor(ME, (short) 1, new Response("Paris"));
        SwingUtilities.invokeAndWait(() -> bean(bob).handIn(taken, true));
        waitFor("the quiz has stopped", () -> bean(alice).getQuizViewer().getState() == 4);

        // review gets the quiz alice viewed after it stopped. bob's viewer then reaches the state
        // this wait names as reviewing.
        SwingUtilities.invokeAndWait(() -> bean(alice).review(bean(alice).getViewedQuiz()));

        waitFor("bob reviews", () -> bean(bob).getQuizViewer().getState() == 5);
        // bob's own quiz object now has the marking guide it lacked while he took it, so both of
        // his answers count as correct.
        assertTrue(taken.hasMarkingGuide());
        assertEquals(2, taken.getCorrectCount());
        assertEquals(1, taken.getStatsCount((short) 0, (short) 1));
    }

    @Test
    public void aQuizNeedsParticipantsToBeGiven() throws Exception
    {
        design("Arithmetic");
        // With bob made a moderator too, nobody in the room is left to take the quiz. The start
        // shows a message instead, and bob's viewer stays in state 0.
        alice.moderators(alice, bob);

        StartQuizCommand start = command(StartQuizCommand.class);
        start.setQuizName("Arithmetic");
        start.execute();

        assertEquals("There are no participants in the room to take the quiz.", message());
        assertEquals(0, bean(bob).getQuizViewer().getState());
    }

    @Test
    public void aQuizBeingEditedIsLockedForTheOtherModerators() throws Exception
    {
        Quiz q = design("Arithmetic");
        alice.moderators(alice, bob);
        // bob only receives the library once he is a moderator.
        waitFor("bob has the library", () -> bean(bob).getQuizLib().size() == 1);
        // alice's edit locks the quiz for her.
        SwingUtilities.invokeAndWait(() -> bean(alice).edit(q));
        waitFor("alice edits it", () -> bean(alice).designPanel.getQuiz() != null);

        Quiz same = (Quiz) bean(bob).getQuizLib().getQuizzes().get(0);
        // bob edits the same quiz from his own library copy and is refused. Here the locked
        // message names alice, not an address as in QuizTest, and his designer stays empty.
        SwingUtilities.invokeAndWait(() -> bean(bob).edit(same));

        assertEquals("The quiz is being edited by alice.", message());
        assertEquals(null, bean(bob).designPanel.getQuiz());
    }

    @Test
    public void aLibraryIsLoadedFromItsAddressAndAnInvalidOneRefused() throws Exception
    {
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        File file = new File(Files.createTempDirectory("quizzes").toFile(), "lesson.vcq");
        // A QuizLibrary over its own QuizLib, outside any member, writes the file whose bytes the
        // web server serves.
        QuizLibrary writer = new QuizLibrary(new com.dormelio.groupware.quiz.QuizLib(1L));
        writer.save(new ArrayList<Object>(Arrays.asList(arithmetic("Arithmetic"))), file);
        byte[] library = Files.readAllBytes(file.toPath());
        byte[] agenda = "<?xml version=\"1.0\"?><agenda/>".getBytes(StandardCharsets.UTF_8);
        // Any path ending in lesson.vcq gets the library. Every other path gets an XML document
        // whose root is agenda.
        web.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("lesson.vcq") ? library : agenda;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        web.start();
        String base = "http://localhost:" + web.getAddress().getPort() + "/";
        try
        {
            LoadQuizCommand load = command(LoadQuizCommand.class);
            load.setFile(base + "lesson.vcq");
            load.execute();
            waitFor("the library's quiz is in alice's", () -> bean(alice).getQuizLib().size() == 1);

            load = command(LoadQuizCommand.class);
            load.setFile(base + "agenda.xml");
            load.execute();
            // The agenda document is fetched but refused because of its root element. The refusal
            // is shown as a message, and the library stays as it was.
            assertEquals("Not a quiz library: the file holds \"agenda\".", message());

            load = command(LoadQuizCommand.class);
            // A file URI is refused when execute runs, with a parameter exception that names the
            // URI. The library still holds exactly one quiz afterwards.
            load.setFile(file.toURI().toString());
            try
            {
                load.execute();
                fail("a file on this computer is not for the server");
            }
            catch (CommandParameterException ex)
            {
                assertEquals("Quizzes cannot be loaded from " + file.toURI() + ".", ex.getDisplayMessage());
            }
            assertEquals(1, bean(alice).getQuizLib().size());
        }
        finally
        {
            // Stopping with delay 0 shuts the web server down even when an assertion failed.
            web.stop(0);
        }
    }
}
