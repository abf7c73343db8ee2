/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in quizzes (QuizProtocol), as the quiz module's client (QuizBean) expects it.
 * The moderators share one quiz library, kept here in the project's own QuizLib:
 * adding (1), locking for an edit (2, answered OK with the request), releasing
 * (3), updating (4), deleting (5) and loading a library from an address (6) go
 * to every moderator. Giving a quiz (HAND_OUT) makes a dated copy of it in the
 * library for the participants of the moderator's room, hands it out (the
 * moderators get it whole, the participants without the marking guide), starts
 * it (START, with the time limit) once they acknowledged it or after
 * START_TIME_LIMIT, passes each participant's responses on to the moderators,
 * stops it (STOP) when the moderator stops it or the time runs out, asking the
 * participants to hand in (HAND_IN) and waiting STOP_TIME_LIMIT for them, and
 * hands the statistics and correct answers out for review (REVIEW) and closes it
 * (CLOSE) at the moderator's word. A refused request is answered with its
 * failure code and a QuizException. The protocol's own responder (the
 * recorder's part, in the server's member) sees the room's messages.
 */
package com.dormelio.stub.server;

import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizInvalidException;
import com.dormelio.groupware.quiz.QuizLib;
import com.dormelio.groupware.quiz.QuizMessage;
import com.dormelio.groupware.quiz.QuizProtocol;
import com.dormelio.groupware.quiz.QuizRequestException;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.MessageEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * The quizzes of one conference. Called with the conference's lock held; its
 * timers take that lock.
 */
class QuizService
{
    static final String CHANNEL = QuizProtocol.CHANNEL;
    private static final byte PRIORITY = 1;

    private final Conference conference;
    private final Timer timer = new Timer("QuizService", true);

    /** The quiz channel's id, and the members with it up. */
    private byte channel;
    private final List<Member> up = new ArrayList<Member>();

    /** The moderators who have the library. */
    private final Set<Member> moderators = new HashSet<Member>();

    /** The moderators' library; given quizzes stay in it, dated. */
    private final QuizLib lib = new QuizLib(1L);

    /** The quiz being given, its room and state (QuizProtocol.TS_*). */
    private Quiz test = null;
    private short room;
    private short state = QuizProtocol.TS_IDLE;
    private long timeLimit = -1L;
    private long startedAt;

    /** The participants given the quiz, and those still to acknowledge it or hand it in. */
    private final Set<Member> takers = new HashSet<Member>();
    private final Set<Member> waiting = new HashSet<Member>();
    private TimerTask pending = null;

    QuizService(Conference conference)
    {
        this.conference = conference;
    }

    /**
     * Handles quiz channel data sent to the server.
     */
    void receive(Member from, MessageEvent msg) throws IOException
    {
        byte cmd = msg.getCommand();
        DataInputStream in = msg.read();
        QuizMessage qm = new QuizMessage(cmd, in);
        in.close();
        try
        {
            if (cmd == QuizProtocol.OK)
                acknowledged(from, qm);
            else if (cmd == QuizProtocol.RESPONSE)
                response(from, qm);
            else if (!conference.isChair(from))
                throw new QuizRequestException(QuizProtocol.FAIL_NO_ACCESS, qm.getID());
            else
                request(from, cmd, qm);
        }
        catch (QuizException ex)
        {
            ex.setRequest(cmd);
            QuizMessage reply = new QuizMessage();
            reply.setID(qm.getID());
            reply.setException(ex);
            send(from, ex.getReason(), reply, QuizMessage.QM_ALL);
        }
    }

    /**
     * A moderator's request: the library, or the quiz given.
     */
    private void request(Member from, byte cmd, QuizMessage qm) throws QuizException, IOException
    {
        switch (cmd)
        {
            case QuizProtocol.LIB_ADD:
                added(lib.add(qm.getQuiz()));
                break;
            case QuizProtocol.LIB_ACQUIRE:
            {
                lib.acquire(qm.getID(), from.address);
                QuizMessage ok = new QuizMessage();
                ok.setID(qm.getID());
                ok.setRequest(cmd);
                send(from, QuizProtocol.OK, ok, QuizMessage.QM_ALL);
                break;
            }
            case QuizProtocol.LIB_RELEASE:
                if (lib.contains(qm.getID()))
                    lib.release(qm.getID(), from.address);
                break;
            case QuizProtocol.LIB_UPDATE:
                lib.update(qm.getID(), from.address, qm.getQuiz());
                toModerators(QuizProtocol.LIB_UPDATE, qm);
                break;
            case QuizProtocol.LIB_DELETE:
                if (test != null && test.getID() == qm.getID())
                    throw new QuizRequestException(QuizProtocol.FAIL_BAD_STATE, qm.getID(), state);
                lib.remove(qm.getID(), from.address);
                QuizMessage gone = new QuizMessage();
                gone.setID(qm.getID());
                toModerators(QuizProtocol.LIB_DELETE, gone);
                break;
            case QuizProtocol.LIB_LOAD:
                load(qm.getFileURL());
                break;
            case QuizProtocol.HAND_OUT:
                handOut(from, qm);
                break;
            case QuizProtocol.STOP:
                if (state != QuizProtocol.TS_TESTING || qm.getID() != test.getID())
                    throw new QuizRequestException(QuizProtocol.FAIL_BAD_STATE, qm.getID(), state);
                stop();
                break;
            case QuizProtocol.REVIEW:
                if ((state != QuizProtocol.TS_DONE && state != QuizProtocol.TS_REVIEW) || qm.getID() != test.getID())
                    throw new QuizRequestException(QuizProtocol.FAIL_BAD_STATE, qm.getID(), state);
                state = QuizProtocol.TS_REVIEW;
                test.computeStats();
                toRoom(QuizProtocol.REVIEW, test, QuizMessage.QM_REVIEW, QuizMessage.QM_REVIEW);
                break;
            case QuizProtocol.CLOSE:
                if (test != null && qm.getID() == test.getID())
                    close();
                break;
            default:
                break;
        }
    }

    /** A quiz is in the library: every moderator gets it. */
    private void added(long id) throws QuizException, IOException
    {
        QuizMessage msg = new QuizMessage();
        msg.setQuiz(lib.get(id));
        toModerators(QuizProtocol.LIB_ADD, msg);
    }

    /**
     * Adds the quizzes of a library file (the root "quizzes", a "quiz" element each).
     */
    private void load(String address) throws QuizException, IOException
    {
        List<Quiz> read = new ArrayList<Quiz>();
        try
        {
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc;
            try (InputStream in = new URL(address).openStream())
            {
                doc = builder.build(in);
            }
            Element root = doc.getRootElement();
            if (!root.getName().equals("quizzes"))
                throw new QuizInvalidException("unknownContainer", root.getName());
            for (Iterator i = root.getChildren("quiz").iterator(); i.hasNext();)
            {
                Quiz q = new Quiz();
                q.readXML(address, (Element) i.next());
                q.validate();
                read.add(q);
            }
        }
        catch (QuizInvalidException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new QuizRequestException(QuizProtocol.FAIL_NOT_FOUND, String.valueOf(ex.getMessage()));
        }
        for (Quiz q : read)
            added(lib.add(q));
    }

    /**
     * Gives a quiz to the participants of the moderator's room: a dated copy
     * goes in the library, and out to the room.
     */
    private void handOut(Member from, QuizMessage qm) throws QuizException, IOException
    {
        if (state != QuizProtocol.TS_IDLE)
            throw new QuizRequestException(QuizProtocol.FAIL_BAD_STATE, qm.getID(), state);
        takers.clear();
        for (Member m : conference.inGroup(from.group))
        {
            if (m instanceof NetworkMember && up.contains(m) && !conference.isChair(m))
                takers.add(m);
        }
        if (takers.isEmpty())
            throw new QuizRequestException(QuizProtocol.FAIL_NO_PARTICIPANTS, qm.getID());
        test = (Quiz) qm.getQuiz().clone(false);
        test.setDateGiven(new Date());
        for (Member m : takers)
            test.setResponsesFor(m.name, new Responses(m.name));
        lib.add(test);
        added(test.getID());
        room = from.group;
        timeLimit = qm.hasTimeLimit() ? qm.getTimeLimit() : -1L;
        state = QuizProtocol.TS_SETUP;
        toRoom(QuizProtocol.HAND_OUT, test, QuizMessage.QM_QUIZ, QuizMessage.QM_STUDENT);
        waiting.clear();
        waiting.addAll(takers);
        later(QuizProtocol.START_TIME_LIMIT);
    }

    /** A participant acknowledged the quiz handed out. */
    private void acknowledged(Member from, QuizMessage qm) throws IOException
    {
        if (state == QuizProtocol.TS_SETUP && qm.getRequest() == QuizProtocol.HAND_OUT && waiting.remove(from)
            && waiting.isEmpty())
            start();
    }

    private void start() throws IOException
    {
        state = QuizProtocol.TS_TESTING;
        startedAt = System.currentTimeMillis();
        toRoom(QuizProtocol.START, started(), QuizMessage.QM_ALL, QuizMessage.QM_ALL);
        if (timeLimit > 0L)
            later(timeLimit);
        else
            cancel();
    }

    /** The start as a participant joining now sees it: the quiz and the time left. */
    private QuizMessage started()
    {
        QuizMessage msg = new QuizMessage();
        msg.setID(test.getID());
        msg.setDesc(test.getText());
        if (timeLimit > 0L)
            msg.setTimeLimit(timeLimit, Math.max(0L, timeLimit - (System.currentTimeMillis() - startedAt)));
        return msg;
    }

    /**
     * A participant's responses: kept, and passed on to the moderators. When
     * everyone has handed in, the quiz stops.
     */
    private void response(Member from, QuizMessage qm) throws IOException
    {
        Responses resp = qm.getResponse();
        if (test == null || qm.getID() != test.getID() || resp == null || !takers.contains(from)
            || !from.name.equals(resp.getResponseOwner())
            || (state != QuizProtocol.TS_TESTING && state != QuizProtocol.TS_CLEANUP))
            return;
        Responses had = test.getResponsesFor(from.name);
        if (had != null && had.isComplete())
            return;
        test.setResponsesFor(from.name, resp);
        QuizMessage msg = new QuizMessage();
        msg.setID(test.getID());
        msg.setResponse(resp);
        toModerators(QuizProtocol.RESPONSE, msg);
        if (!resp.isComplete())
            return;
        waiting.remove(from);
        if (test.isComplete())
            finish();
    }

    /** The moderator or the time stops the quiz: the participants hand in. */
    private void stop() throws IOException
    {
        state = QuizProtocol.TS_CLEANUP;
        waiting.clear();
        QuizMessage msg = new QuizMessage();
        msg.setID(test.getID());
        for (Member m : takers)
        {
            Responses r = test.getResponsesFor(m.name);
            if (up.contains(m) && (r == null || !r.isComplete()))
            {
                waiting.add(m);
                send(m, QuizProtocol.HAND_IN, msg, QuizMessage.QM_ALL);
            }
        }
        if (waiting.isEmpty())
            finish();
        else
            later(QuizProtocol.STOP_TIME_LIMIT);
    }

    private void finish() throws IOException
    {
        cancel();
        state = QuizProtocol.TS_DONE;
        QuizMessage msg = new QuizMessage();
        msg.setID(test.getID());
        toRoom(QuizProtocol.STOP, msg, QuizMessage.QM_ALL, QuizMessage.QM_ALL);
    }

    private void close() throws IOException
    {
        cancel();
        QuizMessage msg = new QuizMessage();
        msg.setID(test.getID());
        toRoom(QuizProtocol.CLOSE, msg, QuizMessage.QM_ALL, QuizMessage.QM_ALL);
        test = null;
        takers.clear();
        waiting.clear();
        state = QuizProtocol.TS_IDLE;
    }

    /** Moves the quiz on after a delay: starts it, stops it, or ends its hand-in. */
    private void later(long millis)
    {
        cancel();
        pending = new TimerTask()
        {
            public void run()
            {
                synchronized (conference)
                {
                    if (pending != this)
                        return;
                    pending = null;
                    try
                    {
                        if (state == QuizProtocol.TS_SETUP)
                            start();
                        else if (state == QuizProtocol.TS_TESTING)
                            stop();
                        else if (state == QuizProtocol.TS_CLEANUP)
                            finish();
                    }
                    catch (IOException ex)
                    {
                        com.dormelio.util.Debug.exception(this, "run", ex, true);
                    }
                }
            }
        };
        timer.schedule(pending, millis);
    }

    private void cancel()
    {
        if (pending != null)
            pending.cancel();
        pending = null;
    }

    /**
     * A member's quiz channel is up: a moderator gets the library; a
     * participant coming into the room of a quiz being taken gets it, with its
     * responses so far and the time left.
     */
    void channelUp(Member m, byte id) throws IOException
    {
        channel = id;
        up.add(m);
        if (conference.isChair(m))
            chairChanged();
        else if (state == QuizProtocol.TS_TESTING && m.group == room && m instanceof NetworkMember)
        {
            takers.add(m);
            QuizMessage msg = new QuizMessage();
            msg.setQuiz(test);
            msg.setResponse(test.getResponsesFor(m.name));
            send(m, QuizProtocol.HAND_OUT, msg, QuizMessage.QM_STUDENT);
            send(m, QuizProtocol.START, started(), QuizMessage.QM_ALL);
        }
    }

    /**
     * The moderators have changed: a new one gets the library.
     */
    void chairChanged()
    {
        for (Member m : up)
        {
            if (!conference.isChair(m))
                moderators.remove(m);
            else if (moderators.add(m))
            {
                for (Object q : lib.getQuizzes())
                {
                    QuizMessage msg = new QuizMessage();
                    msg.setQuiz((Quiz) q);
                    send(m, QuizProtocol.LIB_ADD, msg, QuizMessage.QM_ALL);
                }
            }
        }
    }

    /**
     * A member has left: its locks go, and the quiz waits for it no longer.
     */
    void left(Member m) throws IOException
    {
        up.remove(m);
        moderators.remove(m);
        lib.releaseLockedBy(m.address);
        if (!waiting.remove(m) || !waiting.isEmpty())
            return;
        if (state == QuizProtocol.TS_SETUP)
            start();
        else if (state == QuizProtocol.TS_CLEANUP)
            finish();
    }

    private void toModerators(byte cmd, QuizMessage msg)
    {
        for (Member m : up)
        {
            if (conference.isChair(m))
                send(m, cmd, msg, QuizMessage.QM_ALL);
        }
    }

    /**
     * Sends to the members of the quiz's room: the moderators with one mask,
     * the others with another.
     */
    private void toRoom(byte cmd, Object what, short moderators, short others)
    {
        QuizMessage msg;
        if (what instanceof Quiz)
        {
            msg = new QuizMessage();
            msg.setQuiz((Quiz) what);
        }
        else
            msg = (QuizMessage) what;
        for (Member m : up)
        {
            if (m.group == room)
                send(m, cmd, msg, conference.isChair(m) ? moderators : others);
        }
    }

    private void send(Member to, byte cmd, QuizMessage msg, short mask)
    {
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, to.address, cmd);
        if (msg.encode(e, mask))
            to.send(MessageEvent.getInstance(this, Conference.SERVER, to.address, to.group, PRIORITY, channel, cmd,
                e.getContents()));
        e.dispose();
    }
}
