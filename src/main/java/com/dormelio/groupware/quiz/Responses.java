package com.dormelio.groupware.quiz;

import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A Responses object keeps track of all responses to a Quiz for a single user.
 *
 * @see Response
 * @see Answer
 */
public class Responses implements Cloneable
{
    // Owner name for the marking guide.
    public static final String MARKING_GUIDE = "  *** MARKING GUIDE ***  ";

    // Owner name for the local user's own responses.
    public static final String ME = "  *** ME ***  ";

    // Response encoding values:
    private static final byte ENC_DONE = 0;
    private static final byte ENC_INDEX = 1;
    private static final byte ENC_TEXT = 2;

    private String user = null;                         // user a list of answers is for
    private boolean complete = false;                        // complete set or replaceable group?
    private HashMap responses = new HashMap();          // key=Short(question index), value=Response

    public Responses(String forUser)
    {
        user = forUser;
    }

    public Responses(DataInputStream in) throws IOException
    {
        /*
         * Read user name and completeness.
         */
        user = in.readUTF();
        // Reads the layout encode writes: UTF user, boolean complete, then tagged entries up to a
        // zero tag.
        complete = in.readBoolean();

        /*
         * Read questions and answers.
         */
        Response r;
        byte type;
        // A zero tag (ENC_DONE) ends the list. Every other tag is followed by a short question
        // index and then its value.
        while ((type = in.readByte()) != 0)
        {
            short q = in.readShort();
            r = null;
            switch (type)
            {
                case ENC_INDEX:
                    r = new Response(in.readShort());
                    break;

                case ENC_TEXT:
                    r = new Response(in.readUTF());
                    break;

                default:
                    // An unknown tag stops the read because the size of its value cannot be known.
                    throw new IOException("Unknown response encoding " + type);
            }

            // If a question index repeats, the last response read wins.
            setResponse(q, r);
        }
    }

    /**
     * Return the user the answers were to a quiz.
     */
    public String getResponseOwner()
    {
        return user;
    }

    /**
     * Are these responses for the entire exam, or just some?
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * Set whether these are complete.
     */
    public void setComplete(boolean done)
    {
        complete = done;
    }

    /**
     * Get the number of responses, considering that some questions may not
     * have any responses.
     */
    public short getResponseCount()
    {
        // The map size is cast to short, so sizes above 32767 would wrap.
        return (short) responses.size();
    }

    /**
     * Get the responses chosen for the given question, or null if no
     * response has been saved for that question.
     */
    public Response getResponse(short question)
    {
        // Keys must be boxed as Short. A lookup with an Integer key would never match.
        Short key = new Short(question);
        return (Response) responses.get(key);
    }

    /**
     * Set the response for the given question.  Passing null for
     * <code>resp</code> removes any saved response for that question.
     */
    public void setResponse(short question, Response resp)
    {
        Short key = new Short(question);

        if (resp == null)
        {
            responses.remove(key);
        }
        else
        {
            responses.put(key, resp);
        }
    }

    /**
     * Trim any questions beyond count.
     */
    public void trim(short count)
    {
        for (Iterator i = responses.keySet().iterator(); i.hasNext();)
        {
            Short key = (Short) i.next();
            // Removal goes through the iterator so the map can be changed during iteration.
            if (key.shortValue() >= count)
            {
                i.remove();
            }
        }
    }

    public Object clone()
    {
        Responses other;

        try
        {
            other = (Responses) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // Not reached, since this class implements Cloneable.
            return null;
        }

        // The copy gets its own map so changes to its entries leave this object's map alone. The
        // Response objects themselves are shared.
        other.responses = new HashMap();

        for (Iterator i = responses.keySet().iterator(); i.hasNext();)
        {
            Short key = (Short) i.next();
            Response resp = (Response) responses.get(key);
            other.responses.put(key, resp);
        }

        return other;
    }

    /**
     * Write these responses to a data output stream.
     */
    public void encode(DataOutputStream out)
    {
        try
        {
            /*
             * Write user name and completeness.
             */
            out.writeUTF(user);
            out.writeBoolean(complete);

            /*
             * Write the questions and answers.
             */
            for (Iterator i = responses.keySet().iterator(); i.hasNext();)
            {
                Short q = (Short) i.next();
                Response r = (Response) responses.get(q);

                if (r.hasSelection())
                {
                    out.writeByte(ENC_INDEX);
                    out.writeShort(q.shortValue());
                    out.writeShort(r.getSelection());
                }
                else
                {
                    out.writeByte(ENC_TEXT);
                    out.writeShort(q.shortValue());
                    out.writeUTF(r.getText());
                }
            }

            /*
             * Encode end of list.
             */
            out.writeByte(ENC_DONE);
        }
        catch (IOException ex)
        {
            // I/O errors are logged and swallowed, which can leave a partial stream without its
            // end tag.
            Debug.exception(this, "encode", ex, true);
        }
    }

    /**
     * Return a string representation of these responses.
     */
    public String toString()
    {
        return toString("");
    }

    /**
     * Produce a string representation of these responses, indented by the
     * <code>prefix</code> string.
     */
    public String toString(String prefix)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(prefix);
        buf.append("Responses for '");
        buf.append(user);
        buf.append("':\n");

        for (Iterator i = responses.keySet().iterator(); i.hasNext();)
        {
            Short key = (Short) i.next();
            Response resp = (Response) responses.get(key);

            buf.append(prefix);
            buf.append("    ");
            buf.append(key);
            buf.append("=");
            buf.append(resp);
            buf.append("\n");
        }

        return buf.toString();
    }

    /**
     * Validate these responses against a Quiz.  That is, confirm that
     * every response has a corresponding question of a matching kind in the
     * Quiz, and that every selection names an existing answer.  If
     * validation fails, then an exception is thrown with a description of
     * what is wrong.
     */
    public void validate(Quiz quiz) throws QuizException
    {
        for (Iterator i = responses.keySet().iterator(); i.hasNext();)
        {
            Short key = (Short) i.next();
            Response resp = (Response) responses.get(key);

            try
            {
                // An out-of-range index that throws IndexOutOfBoundsException is caught below and
                // reported as invalidResponse.
                Question question = quiz.getQuestion(key);
                if (resp != null)
                {
                    // Selections must answer multiple-choice questions and text must answer
                    // short-answer ones.
                    if ((resp.hasSelection() && !question.isMultipleChoice()) ||
                            (!resp.hasSelection() && !question.isShortAnswer()))
                    {
                        throw new QuizInvalidException("mismatchedQuestionResponse",
                                                       quiz.getText());
                    }

                    if (resp.hasSelection())
                    {
                        Answer a = question.getAnswer(resp.getSelection());
                        if (a == null)
                        {
                            throw new QuizInvalidException("invalidResponse",
                                                           quiz.getText());
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException ex)
            {
                throw new QuizInvalidException("invalidResponse",
                                               quiz.getText());
            }
        }
    }

    /**
     * Write this response list to an XML element.
     */
    public void writeXML(Element top)
    {
        // Each entry becomes a value element with the question index in q, plus either a selection
        // in a or the text as content.
        top.setAttribute("name", user);

        for (Iterator i = responses.keySet().iterator(); i.hasNext();)
        {
            Short key = (Short) i.next();
            Response resp = (Response) responses.get(key);

            Element e = new Element("value");
            e.setAttribute("q", key.toString());
            if (resp.hasSelection())
            {
                e.setAttribute("a", Short.toString(resp.getSelection()));
            }
            else
            {
                e.addContent(resp.getText());
            }

            top.addContent(e);
        }
    }

    /**
     * Read this answer list out of an XML element.
     */
    public void readXML(String src, Element top) throws QuizException
    {
        Attribute attr = top.getAttribute("name");
        if (attr == null || attr.getValue().equals(""))
        {
            throw new QuizReadException(src, "noResponseName");
        }

        // Parsing discards any previous responses and always marks the set complete.
        user = attr.getValue();
        responses = new HashMap();
        complete = true;

        /*
         * Read values.
         */
        for (Iterator i = top.getChildren("value").iterator(); i.hasNext();)
        {
            Element e = (Element) i.next();

            try
            {
                attr = e.getAttribute("q");
                if (attr == null)
                {
                    throw new QuizReadException(src, "missingQuestionIndex",
                                                user);
                }
                // The integer is cast to short with no range check, so large values wrap.
                short q = (short) attr.getIntValue();

                Response r;
                attr = e.getAttribute("a");
                if (attr != null)
                {
                    short a = (short) attr.getIntValue();
                    r = new Response(a);
                }
                else
                {
                    // Without an a attribute, the trimmed element text becomes a text response.
                    String txt = e.getTextTrim();
                    r = new Response(txt);
                }

                responses.put(new Short(q), r);
            }
            catch (QuizReadException ex)
            {
                // Rethrown as is so the specific message is not replaced by conversionError below.
                throw ex;
            }
            catch (Exception ex)
            {
                // attr holds the attribute read last, so the value reported is the one that failed
                // to convert.
                String arg = (attr != null ? attr.getValue() : "");
                throw new QuizReadException(src, "conversionError", arg);
            }
        }
    }
}
