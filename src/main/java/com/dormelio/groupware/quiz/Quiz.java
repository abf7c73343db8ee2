package com.dormelio.groupware.quiz;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Class to model a Quiz
 */
public class Quiz extends QuizPart implements Cloneable {
    //i18n
    private static I18n i18n = new I18n(Quiz.class);

    /** Our display name */
    private String me = null;

    /** the quiz ID # */
    private long id = 0;

    /** List of Questions */
    private ArrayList questions = new ArrayList();

    /** Marking guide, recording the correct <code>Responses</code> */
    private Responses markingGuide = null;

    /** Map of participants in the quiz (names -> <code>Responses</code>) */
    private HashMap participants = new HashMap();

    /** bank of quiz statistics */
    private QuizStats stats = null;

    /** the date/time this quiz was given */
    private Date dateGiven = null;

    /** whether the quiz stands as it was last written to or read from a file */
    private boolean saved = false;

    /**
     * Create a blank <code>Quiz</code>
     */
    public Quiz() {
        this(i18n.getString("Quiz.defaultTitle"));
    }

    /**
     * Create a minimal <code>Quiz</code> with a title
     * @param title the quiz title
     */
    public Quiz(String title) {
        setText(title);
    }

    /**
     * Create a new <code>Quiz</code>, decoding it from an incoming stream.
     * @param in the input stream to read from
     * @param hasMarkingGuide whether to decode the marking guide
     * @param hasParticipants whether to read in the participant responses
     * @param hasStats whether to read in the quiz statistics
     * @param hasDate whether to read in the date given
     */
    public Quiz(DataInputStream in, boolean hasMarkingGuide,
                boolean hasParticipants, boolean hasStats, boolean hasDate) throws
        IOException {
        // Fields are read in a fixed order: id, title, questions, then the optional guide,
        // participants, stats and date. The flags must match what the sender passed to encode,
        // since nothing in the stream marks which optional parts are present.
        this.id = in.readLong();
        setText(in.readUTF());
        int count = in.readInt();
        // Question indices are shorts throughout, so a count above Short.MAX_VALUE could not be
        // addressed.
        if (count < 0 || count > Short.MAX_VALUE)
            throw new IOException("Invalid question count: " + count);
        this.questions = new ArrayList(count);
        for (short index = 0; index < count; index++) {
            Question q = new Question(in);
            questions.add(index, q);
            // Questions are wired up here directly rather than through add(), so decoding does no
            // renumbering and fires no change events.
            addQuizListener(q);
            q.setParent(this);
            q.setIndex(index);
        }

        if (hasMarkingGuide)
            this.markingGuide = new Responses(in);
        if (hasParticipants) {
            // This count has no range check. A repeated owner name replaces the earlier entry, so
            // the map can end up smaller than the count.
            count = in.readInt();
            for (int i = 0; i < count; i++) {
                Responses resp = new Responses(in);
                participants.put(resp.getResponseOwner(), resp);
            }
        }
        if (hasStats)
            this.stats = new QuizStats(in);
        if (hasDate)
            this.dateGiven = new Date(in.readLong());
    }

    /**
     * Encode this quiz to a stream
     * @param out the output stream to write to
     * @param hasMarkingGuide whether to encode the marking guide
     * @param hasParticipants whether to write out the participant responses
     * @param hasStats whether to write out the quiz statistics
     * @param hasDate whether to write out the date given
     */
    public void encode(DataOutputStream out, boolean hasMarkingGuide,
                       boolean hasParticipants, boolean hasStats,
                       boolean hasDate) throws IOException {
        // Writes in the same order the stream constructor reads.
        out.writeLong(id);
        out.writeUTF(getText());
        out.writeInt(questions.size());
        for (Iterator iter = questions.iterator(); iter.hasNext(); ) {
            Question q = (Question)iter.next();
            q.encode(out);
        }
        if (hasMarkingGuide)
            markingGuide.encode(out);
        if (hasParticipants) {
            // A name mapped to null still gets an empty Responses record, so the number of records
            // written equals the count written here.
            out.writeInt(getParticipantCount());
            for (Iterator iter = participants.keySet().iterator();
                 iter.hasNext(); ) {
                String who = (String)iter.next();
                Responses r = getResponsesFor(who);
                if (r == null)
                    (new Responses(who)).encode(out);
                else
                    r.encode(out);
            }
        }
        // Stats and date are skipped when absent, even if their flag is set.
        if (hasStats && stats != null)
            stats.encode(out);
        if (hasDate && dateGiven != null)
            out.writeLong(dateGiven.getTime());
    }

    /**
     * Set the name of the "me" identity
     * @param me the name representing me
     */
    public void setMyName(String me) {
        this.me = me;
        fireQuizChange((byte) 1);
    }

    /** @return the current "me" name */
    public String getMyName() { return me; }

    /**
     * Set the quiz ID number
     * @param id the new unique ID
     */
    public void setID(long id) { this.id = id; }

    /** @return the quiz ID */
    public long getID() { return id; }

    /** @return whether the quiz was changed, or made, since it was last written or read */
    public boolean needsSaving() { return !saved; }

    /**
     * A change of the quiz's questions or text means it needs saving again.
     */
    protected void fireQuizChangeLocal(QuizEvent e) {
        if (e.getAction() == QuizEvent.QUIZ_STRUCTURE_CHANGED
            || e.getAction() == QuizEvent.QUIZ_TEXT_CHANGED)
            saved = false;
        super.fireQuizChangeLocal(e);
    }

    /** @return whether any date given is stored */
    public boolean hasDateGiven() { return dateGiven != null; }

    /** @return the date/time that the quiz got given */
    public Date getDateGiven() { return dateGiven; }

    /**
     * Set the date given field
     * @param date the quiz date
     */
    public void setDateGiven(Date date) { dateGiven = date; }

    /** @return whether statistics have been computed for this quiz */
    public boolean hasStats() { return stats != null; }

    /**
     * Compute statistics for this quiz
     */
    public void computeStats() {
        stats = new QuizStats(this);
        fireQuizChange((byte) 2);
    }

    /**
     * Copy the statistics from another quiz
     * @param quiz the quiz to copy from
     */
    public void mergeStats(Quiz quiz) {
        if (quiz.stats != null) {
            // The stats object is shared with the other quiz, not copied.
            stats = quiz.stats;
            fireQuizChange((byte) 2);
        }
    }

    public short getStatsTotal() {
        return stats == null ? 0 : stats.getTotal();
    }

    /**
     * Counts only non-null entries, the same as getResponseCount.
     */
    public short getStatsCount() {
        short count = 0;
        for (Iterator iter = participants.keySet().iterator(); iter.hasNext();)
            if (participants.get(iter.next()) != null)
                count++;
        return count;
    }

    public short getStatsCount(short question) {
        return stats == null ? 0 : stats.getCount(question);
    }

    public short getStatsCount(short question, short answer) {
        return stats == null ? 0 : stats.getCount(question, answer);
    }

    public short getQuestionCount() {
        return (short)questions.size();
    }

    public Iterator questionIterator() { return questions.iterator(); }

    public Question getQuestion(short idx) {
        return (Question) questions.get(idx);
    }

    /**
     * Appends after the last question.
     */
    public void add(Question sub) { add(sub, getQuestionCount()); }

    /**
     * Add a question to this quiz
     * @param sub the question to add
     * @param idx the position to add it at
     */
    public void add(Question sub, short idx) {
        // Index problems are repaired before the list is changed, so renumbering starts from a
        // consistent state.
        checkIndicies();

        // A question can belong to only one quiz at a time.
        if (sub.getParent() != null)
            throw new RuntimeException("Add question already part of another quiz.");
        questions.add(idx, sub);
        sub.setParent(this);
        addQuizListener(sub);
        // Walks down from the old end to idx, shifting each later question up by one. Example:
        // with 3 questions, adding at 1 walks 3, 2, 1, so the question that was at 2 becomes 3 and
        // takes its correct response with it.
        updateIndicies(getQuestionCount(), idx); // add == inverse remove
        fireQuizChange((byte) 3, (byte) 1, idx, (short) -1);
    }

    public void remove(Question sub) {
        checkIndicies();

        if (sub.getParent() != this)
            throw new RuntimeException("Remove question not part of this quiz.");
        short idx = (short)questions.indexOf(sub);
        remove(idx);
    }

    /**
     * Remove a question from this quiz
     * @param idx the index in the question list to remove
     */
    public void remove(short idx) {
        checkIndicies();

        // An idx outside the list fails in the list lookup before any state changes.
        Question sub = (Question) questions.get(idx);
        if (sub.getParent() != this)
            throw new RuntimeException("Remove question not part of this quiz.");
        sub.setParent(null);
        questions.remove(idx);
        removeQuizListener(sub);
        // Walks up from idx to the new size. The last step is past the end and is skipped.
        updateIndicies(idx, getQuestionCount());
        fireQuizChange((byte) 3, (byte) 2, idx, (short) -1);
    }

    /**
     * Move a question by removing it from one position and re-adding it at another
     * @param from question number to move from
     * @param to question number to move to
     */
    public void moveQuestion(short from, short to) {
        checkIndicies();

        // Only the destination is range-checked here. A bad source fails in the list lookup.
        if (to < 0 || to >= questions.size())
            throw new RuntimeException("Destination index of question move(" +
                                       to + ") out of range (0.." +
                                       (questions.size()-1) + ")");

        if (from == to)
            return;

        Question q = (Question) questions.get(from);
        if (q.getParent() != this)
            throw new RuntimeException("Move question not part of this quiz.");
        questions.remove(from);
        questions.add(to, q);
        // Renumbers every question between the two positions, in the direction of the move.
        updateIndicies(from, to);
        fireQuizChange((byte) 3, from);
    }

    /** @return whether any collected participants exist in this quiz */
    public boolean hasParticipants() {
        return getParticipantCount() > 0;
    }

    public int getParticipantCount() { return participants.size(); }

    /** @return collection of all participants */
    public Iterator participantIterator() {
        // Callers get a read-only view of the names and cannot change the participant map through
        // it.
        return Collections.unmodifiableSet(participants.keySet()).iterator();
    }

    /** @return true if the master quiz has correct responses defined */
    public boolean hasMarkingGuide() { return markingGuide != null; }

    /** Copy the correct responses from another quiz */
    public void mergeCorrectResponses(Quiz other) {
        // The other quiz's guide object is shared. setCorrectResponse on either quiz changes both
        // until a renumbering replaces it with a copy.
        markingGuide = other.markingGuide;
        fireQuizChange((byte) 1);
    }

    /** @return the number of questions with correct responses for ME */
    public short getCorrectCount() {
        // "  *** ME ***  " is a sentinel name that getResponsesFor maps to the name set by
        // setMyName.
        short nCorrect = 0;
        for (short index = 0; index < getQuestionCount(); index++) {
            Response correct = getCorrectResponse(index);
            if (correct == null)
                continue;
            Response mine = getResponseFor("  *** ME ***  ", index);
            // Selection questions compare the chosen selection. Other questions need an exact text
            // match.
            if (correct.hasSelection()) {
                if (mine != null && mine.getSelection() == correct.getSelection())
                    nCorrect++;
            } else {
                if (mine != null && mine.getText().equals(correct.getText()))
                    nCorrect++;
            }
        }
        return nCorrect;
    }

    /** @return number of questions with incorrect responses for ME */
    public short getIncorrectCount() {
        short nWrong = 0;
        for (short index = 0; index < getQuestionCount(); index++) {
            Response correct = getCorrectResponse(index);
            Response mine = getResponseFor("  *** ME ***  ", index);
            if (correct == null)
                continue;
            // A missing response counts as wrong for either kind of question. A text answer that
            // differs from the guide is not counted here; getUnmarkedCount counts it.
            if (correct.hasSelection()) {
                if (mine == null || mine.getSelection() != correct.getSelection())
                    nWrong++;
            } else {
                if (mine == null)
                    nWrong++;
            }
        }
        return nWrong;
    }

    /**
     * @return number of non-selection questions where ME has a response
     * that doesn't match the correct text
     */
    public short getUnmarkedCount() {
        short nUnmarked = 0;
        for (short index = 0; index < getQuestionCount(); index++) {
            Response correct = getCorrectResponse(index);
            // Questions with no correct response are included, so any answer to them counts as
            // unmarked.
            if (correct != null && correct.hasSelection())
                continue;
            Response mine = getResponseFor("  *** ME ***  ", index);
            if (mine != null && (correct == null || !mine.getText().equals(correct.getText())))
                nUnmarked++;
        }
        return nUnmarked;
    }

    /**
     * Gets the correct response for this question
     * @param question the index of the question
     * @return the correct response for this question or null if none exists
     */
    public Response getCorrectResponse(short question) {
        return (markingGuide == null) ?
            null : markingGuide.getResponse(question);
    }

    /**
     * Define a question's correct response in the special marking guide
     * <code>Responses</code>
     * @param question the index of the question
     * @param response the correct answer
     */
    public void setCorrectResponse(short question, Response response) {
        // The guide is created on first use under its own sentinel owner name.
        if (markingGuide == null)
            markingGuide = new Responses("  *** MARKING GUIDE ***  ");
        markingGuide.setResponse(question, response);
        fireQuizChange((byte) 1, question);
    }

    /** @return whether any collected responses exist in this quiz */
    public boolean hasResponses() {
        return getResponseCount() > 0;
    }

    /** @return the number of participants with responses */
    public short getResponseCount() {
        short count = 0;
        for (Iterator iter = participants.keySet().iterator(); iter.hasNext();)
            if (participants.get(iter.next()) != null)
                count++;
        return count;
    }

    /** @return whether all participants are complete */
    public boolean isComplete() {
        // With no participants, 0 == 0, so an empty quiz reports complete. A participant mapped to
        // null counts as incomplete.
        return getCompleteCount() == getParticipantCount();
    }

    /** @return the number of participants who completed the quiz */
    public short getCompleteCount() {
        short count = 0;
        for (Iterator iter = participants.keySet().iterator(); iter.hasNext();) {
            Responses resp = (Responses) participants.get(iter.next());
            if (resp != null && resp.isComplete())
                count++;
        }
        return count;
    }

    /**
     * Return the recorded response for a participant by name and question
     * @param question the question index to get a response for
     * @param author the name of the participant
     */
    public Response getResponseFor(String author, short question) {
        Responses resp = getResponsesFor(author);
        return resp == null ? null : resp.getResponse(question);
    }

    /**
     * Record a response for a participant
     * @param question the index of the question
     * @param author the participant name
     * @param response the response from the participant
     */
    public void setResponseFor(String author, short question,
                               Response response) {
        // Responses for the sentinel are stored under the real name. This keeps one entry per
        // person and lets the change event below fire.
        if (author.equals("  *** ME ***  ")) {
            if (me == null)
                throw new IllegalStateException("Cant save quiz responses for ME " +
                                                "without setting the user name for ME");
            author = me;
        }
        Responses resp = (Responses) participants.get(author);
        if (resp == null) {
            resp = new Responses(author);
            participants.put(author, resp);
        }
        resp.setResponse(question, response);
        // Only changes to the local user's answers fire an event.
        if (author.equals(me))
            fireQuizChange((byte) 1, question);
    }

    /**
     * Retrieve the collected responses for a participant
     * @param participant the participant name
     * @return the responses for the participant name
     */
    public Responses getResponsesFor(String participant) {
        // If no name has been set for ME, this looks up null and finds nothing.
        if (participant.equals("  *** ME ***  "))
            participant = me;
        return (Responses) participants.get(participant);
    }

    public void setResponsesFor(String author, Responses resp) {
        // The value may be null. Loops over participants treat null entries as a person with no
        // responses.
        participants.put(author, resp);
        fireQuizChange((byte) 1);
    }

    public Object clone() { return clone(true); }

    public Object clone(boolean full) {
        // Questions are cloned one by one and re-parented, so the copy never shares Question
        // objects with this quiz.
        Quiz other = (Quiz)super.clone();
        other.questions = new ArrayList();
	    for(int i = 0; i < questions.size(); i++) {
            Question q = (Question) questions.get(i);
            Question c = (Question) q.clone();
            c.setParent(other);
            other.addQuizListener(c);
            other.questions.add(c);
        }
        if (markingGuide != null)
            other.markingGuide = (Responses)markingGuide.clone();
        // Participants are dropped in both modes and copied back only for a full clone.
        other.participants = new HashMap();
        if (full) {
            for (Iterator iter = participants.keySet().iterator();
                 iter.hasNext(); ) {
                String name = (String)iter.next();
                Responses resp = (Responses)participants.get(name);
                if (resp == null)
                    other.participants.put(name, resp);
                else
                    other.participants.put(name, resp.clone());
            }
            // Statistics are rebuilt from the copy rather than shared with the original.
            if (stats != null)
                other.stats = new QuizStats(other);
        } else {
            // A partial clone is a blank master: no id, stats, date or participants, but it keeps
            // the questions and marking guide.
            other.id = 0;
            other.stats = null;
            other.dateGiven = null;
        }
        return other;
    }

    /** @return a description of this quiz */
    public String toString() {
        String desc = getText();
        if (dateGiven == null)
            desc += " [" + i18n.getString("Quiz.master") + "]";
        else
            desc += " [" + i18n.getString("Quiz.written", dateGiven) + "]";
        return desc;
    }

    /**
     * Checks (and fix) the list position indicies for this quiz,
     * ensuring that everything still lines up correctly.
     */
    public void checkIndicies() {
        try {
            for (short index = 0; index < questions.size(); index++) {
                Question q = getQuestion(index);
                // Any failure, not just a bad index, triggers a full repair.
                q.validate(this, index);
            }
        } catch (Exception ex) {
            Debug.exception(this, "checkIndicies", ex, true);
            repair();
        }
    }

    private void repair() {
        for (short index = 0; index < questions.size(); index++) {
            Question q = getQuestion(index);
            q.repair(this, index);
        }
        try {
            // A null guide also throws here, so it too is replaced by an empty guide.
            markingGuide.validate(this);
        } catch (Exception ex){
            Debug.message(this, "checkIndicies", "Marking guide corrupted - " +
                          ex.toString() + "\nmarking guide discarded.");
            markingGuide = new Responses("  *** MARKING GUIDE ***  ");
        }
    }

    private void updateIndicies(short from, short to) {
        // delta is +1 when walking up (remove) and -1 when walking down (add). The loop stops at
        // to+delta, so both ends are visited.
        int delta = from > to ? -1 : 1;
        int max = getQuestionCount()-1;
        Responses newMG = null;
        // Correct responses are read from the old guide and written into a trimmed copy. Moved
        // entries therefore cannot overwrite ones not yet read.
        if (markingGuide != null) {
            newMG = (Responses)markingGuide.clone();
            newMG.trim(getQuestionCount());
        }
        for (short index = from; index != to+delta; index += delta) {
            // One end of the range can be the question count, which is past the last question, so
            // it is skipped.
            if (index < 0 || index > max)
                continue;
            Question q = getQuestion(index);
            short old = q.getIndex();
            // Questions whose index already matches are left alone and fire no event.
            if (old != index) {
                if (markingGuide != null) {
                    Response resp = getCorrectResponse(old);
                    newMG.setResponse(index, resp);
                }
                q.setIndex(index);
                fireQuizChange((byte) 3, index);
            }
        }
        // If there was no guide, newMG is null and the field stays null.
        markingGuide = newMG;
    }

    public String toString(String prefix) {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix);
        buf.append("Quiz ");
        buf.append(id);
        buf.append(", nm='");
        buf.append(getText());
        buf.append("', me=");
        buf.append(getMyName());
        if (dateGiven != null) {
            buf.append(", date=");
            buf.append(dateGiven);
        }
        buf.append(":\n");
        for (Iterator iter = questions.iterator(); iter.hasNext(); ) {
            Question q = (Question)iter.next();
            String newpref = prefix + "    ";
            buf.append(q.toString(newpref));
            buf.append("\n");
        }
        if (markingGuide != null) {
            buf.append(prefix);
            buf.append("  Marking Guide:\n");
            buf.append(markingGuide.toString(prefix + "    "));
        }
        if (participants != null && !participants.isEmpty()) {
            buf.append(prefix);
            buf.append("  Participants:\n");
            for (Iterator iter = participants.keySet().iterator();
                 iter.hasNext(); ) {
                String nm = (String)iter.next();
                Responses resp = (Responses)participants.get(nm);
                if (resp == null) {
                    buf.append(prefix);
                    buf.append("    No responses for '");
                    buf.append(nm);
                    buf.append("'\n");
                } else {
                    buf.append(resp.toString(prefix + "    "));
                }
            }
        }
        if (stats != null) {
            buf.append(prefix);
            buf.append("  Statistics:\n");
            buf.append(stats.toString(prefix + "    "));
        }
        return buf.toString();
    }

    /**
     * Decide if this quiz's settings are valid.  This means:
     * <ul>
     * <li>It must have a name, and
     * <li>It must have at least one question &amp; there must be no blank questions
     * <li>For each question there must be at least one selection OR
     * exactly one short answer, not both &amp; there must be no blank selections.
     * <li>For each question there must be a "correct" answer
     * </ul>
     * Any violation results in an Exception; if everything is ok no exception &amp;
     * the method just returns.
     */
    public void validate()  throws QuizException {
        String nm = getText();
        if (nm == null || nm.equals(""))
            throw new QuizInvalidException("nullTitle", null);
        if (getQuestionCount() == 0)
            throw new QuizInvalidException("noQuestions", null);
        for (Iterator q = questionIterator(); q.hasNext(); ) {
            Question question = (Question)q.next();
            boolean hasMC = false;
            boolean hasSA = false;
            String quesTxt = question.getText();
            if (quesTxt == null || quesTxt.equals(""))
                throw new QuizInvalidException("nullQuestion", null);
            for (Iterator answers = question.iterator(); answers.hasNext(); ) {
                Answer answer = (Answer)answers.next();
                if (answer.isSelectable()) {
                    String ansTxt = answer.getText();
                    if (ansTxt == null || ansTxt.equals(""))
                        throw new QuizInvalidException("nullAnswer", null);
                    hasMC = true;
                } else {
                    if (hasSA)
                        throw new QuizInvalidException("oneShortAnswer", quesTxt);
                    hasSA = true;
                }
            }
            if (hasSA && hasMC)
                throw new QuizInvalidException("mixedResponses", quesTxt);
            if (!hasSA && !hasMC)
                throw new QuizInvalidException("noResponses", quesTxt);
            if (getCorrectResponse(question.getIndex()) == null)
                throw new QuizInvalidException("noCorrectResponse", quesTxt);
        }
        // Getting here means every question had a correct response, so the guide is non-null.
        markingGuide.validate(this);

        for (Iterator iter = participants.keySet().iterator(); iter.hasNext();){
            String name = (String)iter.next();
            Responses resp = (Responses)participants.get(name);
            resp.validate(this);
        }
    }

    /**
     * Construct a node or tree  which can be used to represent
     * this <code>Part</code> in an XML document.
     * @param top the parent <code>Element</code>.  A new <code>Element</code>
     * will be added to this enclosing <code>Element</code> for each of
     * the sub-<code>Part</code>s of this <code>Part</code>.
     */
    public void writeXML(Element top) {
        // This pattern must match the one readXML parses with.
        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        top.setAttribute("title", getText());
        if (dateGiven != null)
            top.setAttribute("dateGiven", fmt.format(dateGiven));
        for (Iterator iter = questions.iterator(); iter.hasNext(); ) {
            Question q = (Question)iter.next();
            Element e = new Element("question");
            q.writeXML(e);
            top.addContent(e);
        }
        if (markingGuide != null) {
            Element e = new Element("markingGuide");
            markingGuide.writeXML(e);
            top.addContent(e);
        }
        for (Iterator iter = participants.keySet().iterator(); iter.hasNext();){
            String who = (String)iter.next();
            Responses resp = (Responses)participants.get(who);
            Element e = new Element("response");
            if (resp == null)
                resp = new Responses(who);
            resp.writeXML(e);
            top.addContent(e);
        }
        saved = true;
    }

    public void readXML(String src, Element top) throws QuizException {
        DateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Attribute attr = top.getAttribute("title");
        if (attr == null || attr.getValue().equals(""))
            throw new QuizReadException(src, "noTitle");
        setText(attr.getValue());
        attr = top.getAttribute("dateGiven");
        if (attr != null) {
            try {
                dateGiven = fmt.parse(attr.getValue());
            } catch (ParseException ex) {
                throw new QuizReadException(src, "invalidDate", attr.getValue());
            }
        }
        // Questions go through add(), so each one gets its parent, index and change event as it is
        // appended after any existing questions.
        for (Iterator iter = top.getChildren("question").iterator(); iter.hasNext(); ) {
            Element e = (Element)iter.next();
            Question q = new Question();
            q.readXML(src, e);
            add(q);
        }
        // A file without a marking guide is rejected, because validate requires a correct response
        // for every question.
        Element mg = top.getChild("markingGuide");
        if (mg == null)
            throw new QuizReadException(src, "noMarkingGuide", getText());
        Responses guide = new Responses("  *** MARKING GUIDE ***  ");
        guide.readXML(src, mg);
        markingGuide = guide;
        for (Iterator iter = top.getChildren("response").iterator(); iter.hasNext();){
            Element e = (Element)iter.next();
            // The owner name comes from the element. A repeated owner replaces the earlier entry.
            Responses resp = new Responses("");
            resp.readXML(src, e);
            participants.put(resp.getResponseOwner(), resp);
        }
        saved = true;
    }
}
