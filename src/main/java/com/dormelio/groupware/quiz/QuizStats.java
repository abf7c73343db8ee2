package com.dormelio.groupware.quiz;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * A QuizStats object holds information broken down by question about a
 * responses to a quiz.
 *
 * @see Quiz
 */
public class QuizStats
{
    /**
     * total counts every participant iterated. count[q][a] counts how many chose answer a for
     * question q.
     */
    private short                        total   = 0;
    private short[][]                    count   = null;

    /**
     * Construct a new stats object from the given quiz.
     */
    QuizStats(Quiz quiz)
    {
        short q;

        // One row per question, each sized to that question's answer count.
        count = new short[quiz.getQuestionCount()][];
        for (q = 0; q < quiz.getQuestionCount(); q++)
        {
            Question question = quiz.getQuestion(q);
            count[q] = new short[question.getAnswerCount()];
        }

        /*
         * Count up students and responses.
         */
        Iterator iter = quiz.participantIterator();
        while (iter.hasNext())
        {
            String name = (String) iter.next();

            Responses resp = quiz.getResponsesFor(name);
            if (resp != null)
            {
                /*
                 * Count this person's responses.
                 */
                for (q = 0; q < quiz.getQuestionCount(); q++)
                {
                    Response r = resp.getResponse(q);
                    if (r != null)
                    {
                        if (r.hasSelection())
                        {
                            // The selection indexes the row directly. A selection outside the
                            // answer count throws ArrayIndexOutOfBoundsException.
                            count[q][r.getSelection()]++;
                        }
                        else
                        {
                            // Responses with no selection are tallied under answer 0. A question
                            // with no answers would throw here.
                            count[q][0]++;
                        }
                    }
                }
            }

            // Every participant is counted, including those with no saved responses.
            total++;
        }
    }

    /**
     * Construct a new stats object by reading structure and data from a
     * data input stream.
     * <p>
     * Be warned: This will have to change whenever the structure of a Quiz
     * changes.
     */
    public QuizStats(DataInputStream in) throws IOException
    {
        // The layout must match encode: total, question count, then for each question an answer
        // count followed by that many counts.
        total = in.readShort();
        short nQuestions = in.readShort();

        count = new short[nQuestions][];

        /*
         * Slurp up counts.
         */
        for (short i = 0; i < nQuestions; i++)
        {
            short nAnswers = in.readShort();
            count[i] = new short[nAnswers];

            for (short j = 0; j < nAnswers; j++)
            {
                count[i][j] = in.readShort();
            }
        }
    }

    /**
     * Return the total number of responses.
     */
    public short getTotal()
    {
        return total;
    }

    /**
     * Return the total number of responses of a given answer to the
     * indicated question.
     * <p>
     * Will throw IndexOutOfBoundsException if the question or answer is
     * invalid.
     */
    public short getCount(short q, short a)
    {
        return count[q][a];
    }

    /**
     * Get the total number of people who answered the given question.
     * <p>
     * Will throw IndexOutOfBoundsException if the question is invalid.
     */
    public short getCount(short q)
    {
        // The sum is a short, so it wraps past 32767.
        short sum = 0;
        short[] aCount = count[q];
        for (short i = 0; i < aCount.length; i++)
        {
            sum += aCount[i];
        }
        return sum;
    }

    /**
     * Encode this stats object onto a data output stream.
     * <p>
     * Be warned: This will have to change whenever the structure of a Quiz
     * changes.
     */
    public void encode(DataOutputStream out) throws IOException
    {
        out.writeShort(total);

        // Lengths are written as shorts. Only the low 16 bits survive, so longer arrays would not
        // read back correctly.
        out.writeShort(count.length);
        for (short i = 0; i < count.length; i++)
        {
            short[] aCount = count[i];
            out.writeShort(aCount.length);
            for (short j = 0; j < aCount.length; j++)
            {
                out.writeShort(aCount[j]);
            }
        }
    }

    /**
     * Return a string representation of this stats object.
     */
    public String toString()
    {
        return toString("");
    }

    /**
     * Return a readable textual representation of this stats object,
     * pushed right by prefix.
     */
    public String toString(String prefix)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(prefix);
        buf.append("Stats out of ");
        buf.append(total);
        buf.append(":\n");

        for (int q = 0; q < count.length; q++)
        {
            buf.append(prefix);
            buf.append("    question ");
            buf.append(q);
            buf.append(":");
            for (int a = 0; a < count[q].length; a++)
            {
                buf.append("  ");
                buf.append(count[q][a]);
            }
            buf.append("\n");
        }

        return buf.toString();
    }
}
