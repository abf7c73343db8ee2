/*
 * Checks the quiz model and its failures without a server. A helper builds a one-question quiz
 * whose correct response is the second answer. The first test follows the needs-saving flag
 * through adding to a library, writing XML, computing statistics, editing and reading XML back.
 * The second sends exceptions through a byte stream and reads them back by their failure code. The
 * third checks that a date given survives writing and reading XML.
 */
package com.dormelio.groupware.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jdom.Element;
import org.junit.Test;

/**
 * The rules the quiz library and the quiz channel rest on: which quizzes need saving, and the
 * failures sent on the channel.
 */
public class QuizTest
{
    private static Quiz quiz()
    {
        Quiz q = new Quiz("Arithmetic");
        Question sum = new Question("What is 2 + 2?");
        q.add(sum);
        sum.addAnswer(new Answer("3"));
        sum.addAnswer(new Answer("4"));
        // Questions and answers are counted from zero, so response 1 for question 0 marks "4" as
        // correct.
        q.setCorrectResponse((short) 0, new Response((short) 1));
        return q;
    }

    @Test
    public void aQuizNeedsSavingUntilWrittenOrReadAndAgainOnceChanged() throws Exception
    {
        QuizLib lib = new QuizLib(1L);
        Quiz q = quiz();
        lib.add(q);
        // Adding a new quiz to the library marks it as needing saving, and the library reports
        // itself modified with it.
        assertTrue(q.needsSaving());
        assertTrue(lib.isModified());

        Element e = new Element("quiz");
        // Writing XML clears the flag on both the quiz and its library. The same element is read
        // back below, so the question added afterwards is not in it.
        q.writeXML(e);
        assertFalse(q.needsSaving());
        assertFalse(lib.isModified());
        q.computeStats();
        assertFalse("statistics are no change", q.needsSaving());

        q.add(new Question("Capital of France?"));
        assertTrue(q.needsSaving());

        Quiz read = new Quiz();
        // A quiz just read from XML starts with nothing to save, and its title comes back as
        // written.
        read.readXML("lesson.vcq", e);
        assertFalse(read.needsSaving());
        assertEquals("Arithmetic", read.getText());
    }

    /**
     * Encodes an exception as the channel would. read is given the reason beside the stream, and
     * the tests check that this reason picks the matching subclass.
     */
    private static QuizException sent(byte reason, QuizException ex) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ex.encode(new DataOutputStream(bytes), true);
        return QuizException.read(reason, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
    }

    @Test
    public void failuresSentOnTheChannelAreReadBackByTheirCode() throws Exception
    {
        // The locked failure carries the quiz ID 7 and the editor's address 12. Its message names
        // that address, giving "being edited by 12."
        QuizRequestException locked = new QuizRequestException(QuizProtocol.FAIL_LOCKED, 7L, (short) 12);
        locked.setRequest(QuizProtocol.LIB_ACQUIRE);
        QuizException back = sent(QuizProtocol.FAIL_LOCKED, locked);
        assertTrue(back instanceof QuizRequestException);
        assertEquals(12, ((QuizRequestException) back).getAddress());
        assertEquals(7L, back.getID());
        assertEquals(QuizProtocol.LIB_ACQUIRE, back.getRequest());
        assertEquals("The quiz is being edited by 12.", back.getMessage());

        back = sent(QuizProtocol.FAIL_INVALID, new QuizInvalidException("noQuestions", null));
        assertTrue(back instanceof QuizInvalidException);
        assertEquals("The quiz has no questions.", back.getMessage());

        try
        {
            // The stream is empty, so the asserted message shows that the refusal comes from the
            // OK code itself, not from running out of bytes.
            QuizException.read(QuizProtocol.OK, new DataInputStream(new ByteArrayInputStream(new byte[0])), true);
            fail("OK is no failure");
        }
        catch (IOException ex)
        {
            assertEquals("Not a quiz exception: 80", ex.getMessage());
        }
    }

    @Test
    public void theDateAQuizWasGivenInTheAfternoonIsReadBackAsWritten() throws Exception
    {
        Quiz q = quiz();
        // The time is in the afternoon and exact to the second. Date equality compares
        // milliseconds, so the hour, minute and second read back must all match what was written.
        Date given = new GregorianCalendar(2024, Calendar.MARCH, 5, 15, 30, 0).getTime();
        q.setDateGiven(given);
        Element e = new Element("quiz");
        q.writeXML(e);

        Quiz read = new Quiz();
        read.readXML("lesson.vcq", e);
        assertEquals(given, read.getDateGiven());
    }
}
