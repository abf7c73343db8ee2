/*
 * Sends and receives one quiz, or just its id and description, together with an optional response,
 * time limit, request byte, exception and reference, over a channel. A leading short mask is
 * written first, and its bits say which sections follow. readMessage and encode handle the
 * sections in the same fixed order, so both sides of the channel stay in step. Before writing,
 * encode passes the mask through filterMask, which clears the bit of every field that is unset, so
 * a reader never sees a bit without its data. The id and description getters refresh their cached
 * values from the quiz whenever one is held.
 */
package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  This class is built for sending and receiving individual Quiz Objects.  A leading
 *   mask says which parts of the quiz and which extra fields follow in the stream.
 *
 * @see com.dormelio.groupware.quiz.QuizException
 * @see com.dormelio.groupware.quiz.Quiz
 *
 */

public class QuizMessage
{
    /**
     * Single-bit flags for the mask that leads every message; each bit marks one section of the
     * stream.
     */
    public final static short QM_ID = 0x0001;
    public final static short QM_DESC = 0x0002;
    public final static short QM_QUESTIONS = 0x0004;
    public final static short QM_MARKING_GUIDE = 0x0008;
    public final static short QM_RESPONSES = 0x0010;
    public final static short QM_DATE = 0x0020;
    public final static short QM_STATS = 0x0040;
    public final static short QM_RESPONSE = 0x0080;
    public final static short QM_TIME_LIMIT = 0x0100;
    public final static short QM_REQUEST = 0x0200;
    public final static short QM_EXCEPTION = 0x0400;
    public final static short QM_REF = 0x0800;
    /**
     * Sets all twelve flag bits.
     */
    public final static short QM_ALL = 0x0fff;
    /**
     * Combines ID, DESC, QUESTIONS, MARKING_GUIDE, RESPONSES, DATE and STATS, that is
     * 0x01+0x02+0x04+0x08+0x10+0x20+0x40.
     */
    public final static short QM_QUIZ = 0x007F;
    /**
     * Combines ID, DESC, QUESTIONS, DATE, RESPONSE and TIME_LIMIT; the marking guide, participant
     * responses and stats are left out.
     */
    public final static short QM_STUDENT = 0x01A7;
    /**
     * Combines ID, DESC, QUESTIONS, MARKING_GUIDE, DATE and STATS, without participant responses.
     */
    public final static short QM_REVIEW = 0x006F;

    private Quiz quiz = null;
    private String desc = null;
    private long id = 0;
    private Responses resp = null;
    /**
     * A value of zero or less counts as no limit: filterMask drops QM_TIME_LIMIT and hasTimeLimit
     * returns false.
     */
    private long timeLimit = -1;
    private long timeLeft = -1;
    /**
     * Zero means no request is carried.
     */
    private byte req = 0;
    private QuizException ex = null;
    private String ref = null;

    public QuizMessage()
    {
    }

    /**
     * Reads the body from the event and then closes the stream; a failure to close is ignored.
     */
    public QuizMessage( ChannelDataEvent event )
    {
        DataInputStream in = event.read();
        readMessage( event.getCommand(), in );
        try
        {
            in.close();
        }
        catch( IOException ex)
        {
        }
    }

    /**
     * The caller keeps ownership of the stream, which is not closed here.
     */
    public QuizMessage( byte cmd, DataInputStream in )
    {
        readMessage( cmd, in );
    }

    /**
     * If an IOException occurs, it is logged, and the fields not yet read keep their default
     * values.
     */
    private void readMessage(byte cmd, DataInputStream in)
    {
        try
        {
            short mask = in.readShort();

            // When a quiz body is present, the standalone id and description are not read; they
            // are only read in the branch without a quiz.
            if( ( mask & QM_QUESTIONS ) != 0 )
            {
                quiz = new Quiz( in, ( mask & QM_MARKING_GUIDE ) != 0, ( mask & QM_RESPONSES ) != 0, ( mask & QM_STATS ) != 0, ( mask & QM_DATE ) != 0 );
            }
            else
            {
                if((mask & QM_ID) != 0)
                    id = in.readLong();
                if((mask & QM_DESC) != 0)
                    desc = in.readUTF();
            }

            if( (mask & QM_RESPONSE) != 0)
                resp = new Responses( in );
            if( (mask & QM_TIME_LIMIT) != 0)
            {
                // The limit comes before the time left, the same order that encode writes them.
                timeLimit = in.readLong();
                timeLeft = in.readLong();
            }
            if( (mask & QM_REQUEST) != 0)
                req = in.readByte();
            // The command byte is passed through to the exception reader.
            if( (mask & QM_EXCEPTION) != 0)
                ex = QuizException.read(cmd, in, false);
            if( (mask & QM_REF) != 0)
                ref = in.readUTF();
        }
        catch( IOException ex)
        {
            Debug.exception(this, "QuizMessage",  ex, true);
        }
    }

    public boolean encode(ChannelDataEvent event)
    {
        // QM_ALL is safe to pass because filterMask removes the bits of every unset field.
        return encode( event, QM_ALL );
    }

    public boolean encode(ChannelDataEvent event, short mask)
    {
        // Example: with a quiz that has no date given, timeLimit -1 and resp null, QM_STUDENT
        // 0x01A7 is reduced to 0x0007.
        mask = filterMask( mask );

        try
        {
            DataOutputStream out = event.write();

            out.writeShort( mask );

            if( ( mask & QM_QUESTIONS ) != 0 )
            {
                quiz.encode( out, ( mask & QM_MARKING_GUIDE ) != 0, ( mask & QM_RESPONSES ) != 0, ( mask & QM_STATS ) != 0, ( mask & QM_DATE ) != 0 );
            }
            else
            {
                if((mask & QM_ID) != 0)
                    out.writeLong(getID());
                if((mask & QM_DESC) != 0)
                    out.writeUTF(getDesc());
            }

            if((mask & QM_RESPONSE) != 0)
                resp.encode(out);
            if((mask & QM_TIME_LIMIT) != 0)
            {
                out.writeLong((long)timeLimit);
                out.writeLong((long)timeLeft);
            }
            if((mask & QM_REQUEST) != 0)
                out.writeByte((byte)req);
            if((mask & QM_EXCEPTION) != 0)
                ex.encode(out, false);
            if((mask & QM_REF) != 0)
                out.writeUTF(ref);
            // The method returns true only when every section was written and the stream was
            // closed without an IOException.
            out.close();
            return true;
        }
        catch(IOException ex)
        {
            Debug.exception(this, "encode", ex, true);
            return false;
        }
    }

    public boolean hasQuiz()
    {
        return quiz != null;
    }

    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * newQuiz must not be null, because its text and id are copied at once into the cached fields.
     */
    public void setQuiz(Quiz newQuiz)
    {
        quiz = newQuiz;
        desc = quiz.getText();
        id = quiz.getID();
    }

    public boolean hasID()
    {
        // When a quiz is held, its id replaces the cached one; an id of 0 counts as absent.
        if( quiz != null )
            id = quiz.getID();
        return id != 0;
    }

    public long getID()
    {
        if(quiz != null)
        {
            id = quiz.getID();
        }
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
        // Keeps the held quiz in step, so a later getID does not restore the old value.
        if( quiz != null )
            quiz.setID( id );
    }

    public boolean hasDesc()
    {
        if( quiz != null )
            desc = quiz.getText();
        return desc != null;
    }

    public String getDesc()
    {
        if(quiz != null)
            desc = quiz.getText();
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
        // Keeps the quiz text in step, for the same reason as setID.
        if(quiz != null)
            quiz.setText(desc);
    }

    public boolean hasRef()
    {
        return ref != null;
    }

    public String getRef()
    {
        return ref;
    }

    public void setRef(String ref)
    {
        this.ref = ref;
    }

    public boolean hasResponse()
    {
        return resp != null;
    }

    public Responses getResponse()
    {
        return resp;
    }

    public void setResponse(Responses response)
    {
        resp = response;
    }

    public boolean hasRequest()
    {
        return req != 0;
    }

    public void setRequest(byte request)
    {
        req = request;
    }

    public byte getRequest()
    {
        return req;
    }

    public boolean hasException()
    {
        return ex != null;
    }

    public void setException(QuizException ex)
    {
        this.ex = ex;
    }

    public QuizException getException()
    {
        return ex;
    }

    public boolean hasTimeLimit()
    {
        // Uses the same test as filterMask, so this returns true exactly when encode writes the
        // time section.
        return timeLimit > 0;
    }

    public void setTimeLimit(long limit)
    {
        // The time left starts equal to the limit.
        setTimeLimit(limit, limit);
    }

    public void setTimeLimit(long limit, long left)
    {
        timeLimit = limit;
        timeLeft = left;
    }

    public long getTimeLimit()
    {
        return timeLimit;
    }

    public long getTimeLeft()
    {
        return timeLeft;
    }
    
    /**
     * Clears the bits of sections whose data is unset, so that the mask written matches the data
     * that follows it.
     */
    private short filterMask(short mask)
    {
        if(quiz == null)
        {
            // Without a quiz, drop all quiz parts except the id and description that are set.
            short filter = (short)~QM_QUIZ;
            // Example: with no quiz, desc set and id 0, QM_ALL 0x0FFF is masked by 0xFF82 down to
            // 0x0F82 before the checks below.
            if( desc != null )
                filter |= QM_DESC;
            if( id != 0)
                filter |= QM_ID;
            mask &= filter;
        }
        else
        {
            // With a quiz present, only its optional sub-parts are checked; the QUESTIONS, ID and
            // DESC bits stay as the caller passed them.
            if( !quiz.hasParticipants() )
                mask &= ~QM_RESPONSES;
            if( !quiz.hasMarkingGuide() )
                mask &= ~QM_MARKING_GUIDE;
            if( !quiz.hasStats() )
                mask &= ~QM_STATS;
            if( !quiz.hasDateGiven() )
                mask &= ~QM_DATE;
        }
        if( resp == null )
            mask &= ~QM_RESPONSE;
        if( timeLimit <= 0)
            mask &= ~QM_TIME_LIMIT;
        if( req == 0 )
            mask &= ~QM_REQUEST;
        if( ex == null )
            mask &= ~QM_EXCEPTION;
        if( ref == null )
            mask &= ~QM_REF;

        return mask;
    }

    public String toString()
    {
        return toString("");
    }
    
    /**
     * The prefix indents every line, and nested parts get four more spaces.
     */
    public String toString(String prefix)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix);
        buf.append("QuizMessage:\n");
        
        if(quiz != null)
            buf.append(quiz.toString(prefix+"    "));
        else
        {
            if( id != 0 )
            {
                buf.append( prefix );
                buf.append( "    id=" );
                buf.append( id );
                buf.append( "\n" );
            }
            if( desc != null )
            {
                buf.append( prefix );
                buf.append( "    desc=" );
                buf.append( desc );
                buf.append( "\n" );
            }
        }
        if(resp != null)
            buf.append(resp.toString( prefix+"    " ) );
        // The time is shown as left/limit; for example, limit 600 and 120 left give
        // "timeout=120/600".
        if(timeLimit >= 0)
        {
            buf.append(prefix);
            buf.append("    timeout=");
            buf.append(timeLeft);
            buf.append("/");
            buf.append(timeLimit);
            buf.append("\n");
        }
        if(req != 0)
            buf.append(new QuizProtocol().commandToString(req));
        if(ex != null)
            buf.append(ex.toString());
        return buf.toString();
    }
}
