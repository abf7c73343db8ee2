package com.dormelio.groupware.quiz;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Defines a single question from a set of quiz questions, together with its
 * answers.
 */
public class Question extends QuizPart
{
    /**
     * The list position is authoritative. Each answer's stored index must equal its position,
     * which validate enforces and updateIndicies restores.
     */
    private ArrayList answers = new ArrayList();

    /**
     * Create an empty question.
     */
    public Question()
    {
    }

    /**
     * Create and set the text of a question.
     *
     * @param  txt  the text of the question.
     */
    public Question(String txt)
    {
        /*
         * No need to create a changed event if we're creating the object with
         * the text that it already has.
         */
        if (txt.equals(getText())) return;

        // The change event is fired only when the given text differs from the initial text.
        setText(txt);
        fireQuizChange((byte)4, getIndex());
    }

    /**
     * Create a question from the data in the specified stream.
     *
     * @param in  the input stream to decode.
     *
     * @throws IOException if an I/O error occurs reading the input.
     */
    public Question(DataInputStream in) throws IOException
    {
        // The stream layout is UTF text, an int count, then each answer. This must match encode.
        setText(in.readUTF());
    
        final int count = in.readInt();
    
        for (int i = 0; i < count; i++) {
            Answer answer = new Answer(in);
            // The question has no quiz yet, so addAnswer fires no quiz event and adjusts no
            // correct response here.
            addAnswer(answer);
        }
    }
    
    /**
     * Retrieve the current number of answers for this question.
     *
     * @return the number of available answers.
     */
    public short getAnswerCount()
    {
        // Answer counts and indices are held as shorts, so they are assumed to stay within the
        // short range.
        return (short)answers.size();
    }

    /**
     * Retrieve the specified answer.
     *
     * @param idx  the position of the answer to retrieve in the current
     *             question.
     *
     * @return  the answer stored at that index.
     */
    public Answer getAnswer(short idx)
    {
        return (Answer)answers.get((int)idx);
    }

    /**
     * Add an answer at the specified index.  The answer is added without any
     * selectability being set in the answer.
     *
     * @param idx     the location to add the indicated answer.
     * @param answer  the answer to add to this question.
     */
    public void addAnswer(short idx, Answer answer)
    {
        final Quiz quiz = (Quiz)getParent();
        if (quiz != null) quiz.checkIndicies();

        // An answer belongs to at most one question. remove clears the parent, so an answer must
        // be removed before it is added elsewhere.
        if (answer.getParent() != null) {
            throw new RuntimeException(
                "Add answer already part of another question."
            );
        }

        answers.add((int)idx, answer);
        answer.setParent(this);
        addQuizListener(answer);
        // Renumbering runs from the new size down to idx. The first position is out of range and
        // skipped. For example, inserting at 1 into 3 answers renumbers positions 3, 2 and 1.
        updateIndicies(getAnswerCount(), idx);

        if (quiz != null) {
            final Response resp = getCorrectResponse();
            if (resp != null && resp.hasSelection()) {
                short sel = resp.getSelection();
                // A correct selection at or after the insertion point moves up by one. For
                // example, correct 2 with an insert at 1 becomes 3.
                if (sel >= idx) {
                    sel++;
                    setCorrectResponse(new Response(sel));
                }
            }
            quiz.fireQuizChange(
                (byte)3, (byte)3, getIndex(), idx
            );
        }
    }

    /**
     * Add an answer at the "end" of the current answers.  The answer is added
     * without any selectability being set in the answer.
     *
     * @param answer  the answer to add to this question.
     */
    public void addAnswer(Answer answer)
    {
        addAnswer(getAnswerCount(), answer);
    }

    /**
     * Remove the indicated answer to this question.
     *
     * @param answer  the answer to remove from this question.
     */
    public void remove(Answer answer)
    {
        final Quiz quiz = (Quiz)getParent();
        if (quiz != null) quiz.checkIndicies();

        if (answer.getParent() != this) {
            throw new RuntimeException(
                "Remove answer not part of theis question."
            );
        }

        // The position is read before removal, because it is needed to shift later answers and the
        // correct response.
        final short idx = (short)answers.indexOf(answer);

        answer.setParent(null);
        answers.remove(answer);
        removeQuizListener(answer);
        // Renumbering runs from idx up to the new size, which is skipped. For example, removing
        // position 1 of 4 renumbers 1 and 2.
        updateIndicies(idx, getAnswerCount());

        if (quiz != null) {
            final Response resp = getCorrectResponse();
            if (resp != null) {
                // Removing the correct answer clears it, and a later correct answer moves down by
                // one. A correct response without a selection is cleared on any removal.
                if (resp.hasSelection()) {
                    short sel = resp.getSelection();
                    if (sel == idx) {
                        setCorrectResponse(null);
                    } else if (sel > idx) {
                        sel--;
                        setCorrectResponse(new Response(sel));
                    }
                } else {
                    setCorrectResponse(null);
                }
            }
            quiz.fireQuizChange(
                (byte)3, (byte)4, getIndex(),
                idx
            );
        }
    }

    /**
     * Move an answer from one position to another within this question.
     *
     * @param idx  the current location of the answer to move.
     * @param to   the location to move the answer to.
     */
    public void moveAnswer(short idx, short to)
    {
        final Quiz quiz = (Quiz)getParent();
        if (quiz != null) quiz.checkIndicies();

        // Only the destination is range-checked. An out-of-range idx fails in ArrayList.remove
        // with IndexOutOfBoundsException.
        if (to < 0 || to >= answers.size()) {
            throw new RuntimeException(
                "Move answer not part of this question."
            );
        }

        final Answer moved = (Answer)answers.remove((int)idx);
        answers.add((int)to, moved);
        // Every position between idx and to shifts, so the whole span is renumbered in either
        // direction.
        updateIndicies(idx, to);

        if (quiz != null) {
            Response resp = getCorrectResponse();
            if (resp != null && resp.hasSelection()) {
                short sel = resp.getSelection();
                // For example, moving 3 to 1 makes correct 3 become 1 and correct 1 or 2 shift up.
                // Moving 1 to 3 makes correct 2 or 3 shift down.
                if (sel == idx) {
                    setCorrectResponse(new Response(to));
                } else if (to < idx && sel >= to && sel < idx) {
                    sel++;
                    setCorrectResponse(new Response(sel));
                } else if (to > idx && sel <= to && sel > idx) {
                    sel--;
                    setCorrectResponse(new Response(sel));
                }
            }
            quiz.fireQuizChange(
                (byte)3, getIndex(), idx
            );
        }
    }

    /**
     * Return an iterator that will iterate over each answer object belonging
     * to this question.
     *
     * @return an iterator over the answer instances for this question.
     */
    public Iterator iterator()
    {
        // The list is read-only so callers cannot remove answers through the iterator and bypass
        // the index and response bookkeeping.
        return Collections.unmodifiableList(answers).iterator();
    }

    /**
     * Predict whether this question is a short answer question by checking the
     * first of the possible answers for it's selectability.  If the question
     * is empty, this method will return false.
     *
     * @return  true if this appears to be a short answer question.
     */
    public boolean isShortAnswer()
    {
        // With no answers, this and isMultipleChoice are both false.
        if (answers.isEmpty()) return false;

        final Answer a = (Answer)answers.get(0);
        return !a.isSelectable();
    }

    /**
     * Predict whether this question is a multiple choice question by checking
     * the first of the possible answers for it's selectability.  If the
     * question is empty, this method will return false.
     *
     * @return  true if this appears to be a multiple choice question.
     */
    public boolean isMultipleChoice()
    {
        if (answers.isEmpty()) return false;

        final Answer a = (Answer)answers.get(0);
        return a.isSelectable();
    }

    /**
     * Return the current students response to this question.
     *
     * @return The current student response, or a null if none has been set.
     */
    public Response getResponse()
    {
        // This uses the same current-user ID as Answer.isSelected and setSelected.
        return getResponseFor("  *** ME ***  ");
    }

    /**
     * Return the specified users response to this question.
     *
     * @param respID
     *     A string that uniquely identifies the student whose response to
     *     retrieve.
     *
     * @return
     *     The specified student's response, or a null if none has been set.
     */
    public Response getResponseFor(String respID)
    {
        Quiz quiz = (Quiz)getParent();
        if (quiz != null) {
            // Responses live in the quiz, keyed by question index. A question without a quiz reads
            // null, and setResponseFor ignores writes.
            return quiz.getResponseFor(respID, getIndex());
        }
        return null;
    }

    /**
     * Set the current students response to this question.  Setting the
     * response to null clears the current students response to this question.
     *
     * @param r  the value of the new response.
     */
    public void setResponse(Response r)
    {
        setResponseFor("  *** ME ***  ", r);
    }

    /**
     * Set the specified students response to this question.  Setting the
     * response to null clears the specified students response to this
     * question.
     *
     * @param respID
     *     A string that uniquely identifies the student whose response is
     *     being set.
     * @param r
     *     The value of the new response.
     */
    public void setResponseFor(String respID, Response r)
    {
        Quiz quiz = (Quiz)getParent();
        if (quiz != null) {
            quiz.setResponseFor(respID, getIndex(), r);
        }
    }

    /**
     * Retrieves the current value for the correct response to this question.
     *
     * @return  the current correct response.
     */
    public Response getCorrectResponse()
    {
        Quiz quiz = (Quiz)getParent();
        if (quiz != null) {
            return quiz.getCorrectResponse(getIndex());
        }
        return null;
    }

    /**
     * Set the value for the correct answer to this question.  Setting the
     * response to null clears any value set for the correct answer.
     *
     * @param r  the value of the correct response.
     */
    public void setCorrectResponse(Response r)
    {
        Quiz quiz = (Quiz)getParent();
        if (quiz != null) {
            quiz.setCorrectResponse(getIndex(), r);
        }
    }

    /**
     * Get the number of students who responded to the current question.  This
     * method returns a valid value only if the question has been set to a
     * quiz; otherwise 0 is returned.
     *
     * @return the number of successful responses made by students.
     */
    public short getStatsCount()
    {
        Quiz quiz = (Quiz)getParent();
        if (quiz != null) {
            return quiz.getStatsCount(getIndex());
        }
        // 0 is returned when the question is not attached to a quiz.
        return 0;
    }

    /**
     * Get the number of students whose response to this question included
     * selecting the specified answer.  This method returns a valid value only
     * if the question has been set to a quiz; otherwise 0 is returned.
     *
     * @param answer
     *    The index of the selected answer whose statistic to retrieve.
     *
     * @return
     *    The number of student responses that included answer as one of the
     *    selected answers.
     */
    public short getStatsCount(short answer)
    {
        Quiz quiz = (Quiz)getParent();
        if (quiz != null) {
            return quiz.getStatsCount(getIndex(), answer);
        }
        return 0;
    }

    /**
     * This method throws a RuntimeException if this question has the wrong
     * parent quiz or does not have the correct index within the parent quiz.
     *
     * @param quiz  the quiz that should be this question's parent.
     * @param idx   the index this question should have within the parent quiz.
     */
    public void validate(Quiz quiz, short idx)
    {
        if (getParent() != quiz) {
            throw new RuntimeException(
                "Quiz tree structure corrupt.\n" +
                "Question " + idx + " of quiz " + quiz.getText() +
                " has wrong parent."
            );
        }
        if (getIndex() != idx) {
            throw new RuntimeException(
                "Index mismatch in question '" + getText() + "' of quiz " +
                quiz.getText() + "\n" +
                "  actual=" + idx + ", stored=" + getIndex()
            );
        }

        // Validation descends into every answer, so one call checks the whole subtree.
        for (short i = 0; i < answers.size(); i++) {
            final Answer answer = getAnswer(i);
            answer.validate(this, i);
        }
    }

    /**
     * Cause this question to change it's parent quiz.
     *
     * @param quiz   the new parent quiz.
     * @param idx    the index within the parent at which this question is to
     *               belong.
     */
    public void repair(Quiz quiz, short idx)
    {
        setParent(quiz);
        setIndex(idx);

        // Each answer is re-parented to this question and given its list position.
        for (short i = 0; i < answers.size(); i++) {
            final Answer answer = getAnswer(i);
            answer.repair(this, i);
        }
    }

    /**
     * Update the indicies for answers at positions from "from" to "to",
     * inclusive.  Each answer in range whose stored index differs from its
     * position gets its position as index and a change event is fired.
     * Positions outside the current answers are skipped.
     *
     * @param from  the index of the first answer to modify.
     * @param to    the index of the last answer to modify.
     */
    private void updateIndicies(short from, short to)
    {
        // The step points from "from" toward "to". When they are equal, the loop runs once with a
        // step of -1.
        final int delta = (from < to) ? 1 : -1;
        final int max   = getAnswerCount() - 1;

        // The loop stops one step past "to", so both ends are included.
        for (short i = from; i != to + delta; i += delta) {
            // Out-of-range positions are skipped. This lets callers pass the list size as an end.
            if (i < 0 || i > max) continue;

            Answer answer = getAnswer(i);
            short  prev   = answer.getIndex();

            if (prev != i) {
                getAnswer(i).setIndex(i);
                // The event carries the answer's previous index.
                fireQuizChange((byte)3, getIndex(), prev);
            }
        }
    }

    /**
     * Interpret a change in the parent quiz for actions that apply to all
     * questions and any sub-items in this question, or apply only to this
     * question and sub-items.  This method <b>ignores</b> all events that apply
     * to a different question, and all events with action 3.
     *
     * @param e  the quiz event to interpret.
     */
    public void onQuizChange(QuizEvent e)
    {
        // Action 3 events are never forwarded. A question index of -1 addresses every question.
        if(e.getAction() == 3) return;

        final short targetQ = e.getQuestionIndex();

        if ((targetQ == getIndex()) || (targetQ == -1)) {
            fireQuizChangeLocal(e);
        }
    }

    /**
     * Fire a text changed event to all listening respondents.
     */
    public void fireTextChanged()
    {
        fireQuizChange((byte)4, getIndex());
    }

    /**
     * Create a copy of this question.  Each answer is cloned and attached to
     * the new question.
     *
     * @return  a cloned question.
     */
    public Object clone()
    {
        Question other = (Question)super.clone();

        // The copy gets its own list of cloned answers so it shares no answer objects with the
        // original. Answers are appended directly, so no renumbering, no events and no parent
        // check happen.
        other.answers = new ArrayList();
        for (short i = 0; i < getAnswerCount(); i++) {
            Answer original = getAnswer(i);
            Answer copy     = (Answer)original.clone();
            copy.setParent(other);
            other.addQuizListener(copy);
            other.answers.add(copy);
        }

        return other;
    }

    /**
     * Append a binary representation of this question to the output.
     *
     * @param out  the stream to write this question on.
     *
     * @throws IOException if an I/O error occurs writing the output.
     */
    public void encode(DataOutputStream out) throws IOException
    {
        out.writeUTF(getText());

        // The count is written as an int even though it is held as a short, matching readInt in
        // the stream constructor.
        out.writeInt(getAnswerCount());

        for (short i = 0; i < getAnswerCount(); i++) {
            getAnswer(i).encode(out);
        }
    }

    /**
     * Return a textual representation of this question, with no indentation
     * for any of it's lines.
     *
     * @return  the textual representation of this question.
     */
    @Override()
    public String toString()
    {
        return toString("");
    }

    /**
     * Return a textual representation of this question.  Each line in this
     * question will be prefixed with the specified string.
     *
     * @param prefix  a string to call out each line in the quiz by.
     *
     * @return  the textual representation of this question.
     */
    public String toString(String prefix)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix);
        buf.append("Question ");
        buf.append(getIndex());
        buf.append(": ");
        buf.append(getText());
        buf.append("\n");

        for (Iterator i = answers.iterator(); i.hasNext();) {
            Answer a = (Answer)i.next();
            buf.append(a.toString(prefix + "    "));
            buf.append("\n");
        }

        return buf.toString();
    }

    /**
     * Write XML representing this question to the specified XML element.
     *
     * @param top  the element containing this quiz question.
     */
    public void writeXML(Element top)
    {
        // The question text goes directly in the element. readXML reads it back with getTextTrim,
        // which excludes the answer children.
        top.addContent(getText());

        for (Iterator i = answers.iterator(); i.hasNext();) {
            Answer    a     = (Answer)i.next();
            Element   child = new Element("answer");
            a.writeXML(child);
            top.addContent(child);
        }
    }

    /**
     * Read this question's text and its "answer" child elements from the
     * specified XML element.
     *
     * @param src  the identifier of the quiz that this question comes from.
     * @param top  the element containing this quiz question.
     *
     * @throws QuizException if there is a problem parsing the XML content.
     */
    public void readXML(String src, Element top) throws QuizException
    {
        setText(top.getTextTrim());

        for (Iterator i = top.getChildren("answer").iterator(); i.hasNext();) {
            Element child  = (Element)i.next();
            Answer  answer = new Answer();
            // readXML sets selectability and text before the answer is attached, so addAnswer
            // receives a fully defined answer.
            answer.readXML(src, child);
            addAnswer(answer);
        }
    }
}
