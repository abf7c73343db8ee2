package com.dormelio.groupware.quiz;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Defines an answer for a question belonging to a set of quiz questions.  This
 * includes answers that can be selected by an attendee as multiple-choice
 * answers.  The methods in this class that apply to selectable answers from
 * an attendee throw an {@link java.lang.UnsupportedOperationException} if the
 * answer is a short-answer type.
 */
public class Answer extends QuizPart implements Cloneable
{
    /** Internal indicator of whether this answer is selectable **/
    private boolean selectable;

    /**
     * Create a new short answer object.  The text of the answer will have an
     * assumed value of null.
     */
    public Answer()
    {
        // Short answers keep no text of their own. getText and setText go through the parent
        // question's response for the current user.
        this.selectable = false;
    }

    /**
     * Create a new answer with the answers text set to the specified string.
     * This constructor also sets the selectable state of this answer to
     * 'true'.
     *
     * @param  desc  the text of the answer
     */
    public Answer(String desc)
    {
        // This must be set before setText, because setText stores the text on this answer only
        // when selectable is true.
        this.selectable = true;
        setText(desc);
    }

    /**
     * Create a new answer from the specified input stream.
     *
     * @param in  the input stream to decode.
     *
     * @throws IOException if an I/O error occurs reading the input.
     */
    public Answer(DataInputStream in) throws IOException
    {
        // The stream layout is a boolean, then a UTF string only for selectable answers. This must
        // match the order written by encode.
        this.selectable = in.readBoolean();

        if (selectable) {
            setText(in.readUTF());
        }
    }

    /**
     * Get the number of students who have selected this answer.  This method
     * returns a valid value only if the answer is a member of a question that
     * has been set to a quiz.
     *
     * @return the number of responses where the respondent selected this
     *         answer.
     */
    public short getStatsCount()
    {
        // This requires a parent question. There is no null check before the call.
        Question question = (Question)getParent();
        return question.getStatsCount(getIndex());
    }

    /**
     * Get the text of this answer.  If this answer is selectable, the text
     * retrieved is the value of this answer.  For a short answer question, the
     * text of the response is returned.  This method returns a value only if
     * the answer is a member of a question that has been set to a quiz.
     *
     * @return  the text value of this answer.
     */
    public String getText()
    {
        if (selectable) {
            return super.getText();

        } else {
            // For a short answer, the text is the current user's response to the parent question.
            // It is null when no response exists. A parent question is required.
            Question q = (Question)getParent();

            Response r = q.getResponse();
            return r == null ? null : r.getText();
        }
    }

    /**
     * Set the text of this answer.  If this answer is selectable, the text is
     * assigned to this answer's value.  Otherwise, it is considered to be part
     * of a short answer response and is assigned as the student response for
     * the parent question.  This method will also have no meaningful effect if
     * the answer is a member of a question that has not yet been set to a
     * quiz.
     *
     * @param txt  the text to assign to the answer.
     */
    public void setText(String txt)
    {
        if (selectable) {
            super.setText(txt);
        } else {
            // With no parent question, this silently does nothing after clearHtml, so short-answer
            // text set before attaching is not kept.
            clearHtml();

            final Question q = (Question)getParent();
            if (q == null) {
                return;
            }

            // Null and the empty string both clear the response rather than storing an empty one.
            if (txt == null || txt.equals("")) {
                q.setResponse(null);
            } else {
                q.setResponse(new Response(txt));
            }
        }
    }

    /**
     * Predict whether this answer is selectable, in that a student responds to
     * a question by selecting this answer.
     *
     * @return  true if this answer is selectable; false if it is not.
     */
    public boolean isSelectable()
    {
        return selectable;
    }

    /**
     * Determine whether the response from the current student selected this
     * answer.  This method will also throw an
     * UnsupportedOperationException if this answer is a short-answer type.
     *
     * @return
     *     <code>true</code> if the current student has selected this answer;
     *     <code>false</code> if they did not.
     */
    public boolean isSelected()
    {
        // This literal is the respondent ID for the current user. Question.getResponse and
        // setResponse use the same string, so all of them must stay identical.
        return isSelectedBy("  *** ME ***  ");
    }

    /**
     * Determine whether the response from the specified respondent selected
     * this answer.  This method will throw an UnsupportedOperationException if
     * this answer is a short-answer type.  This method returns the correct
     * value only if the answer is a member of a question that has been set to
     * a quiz.
     *
     * @param respID The identifier of the student that selected this answer.
     *
     * @return
     *     <code>true</code> if the specified student selected this answer;
     *     <code>false</code> if they did not.
     */
    public boolean isSelectedBy(String respID)
    {
        if (!selectable) {
            throw new UnsupportedOperationException(
                "This answer is not selectable."
                );
        }

        Question question = (Question)getParent();
        if (question == null) {
            throw new IllegalStateException(
                "Unable to determine selection of an answer not part of a quiz."
                );
        }

        // A respondent with no response has selected nothing, so the result is false rather than
        // an exception.
        Response response = question.getResponseFor(respID);
        if (response == null) {
            return false;
        }

        // The selection is matched by position. A stored response therefore follows whatever
        // answer later sits at that index.
        return response.getSelection() == getIndex();
    }

    /**
     * Set whether the current user's response selected this answer.  Setting
     * this value to true will also cause all other answers to be deselected,
     * as there is one and only one current answer to every question.  This
     * method will throw an UnsupportedOperationException if this answer is a
     * short-answer.  This method will also have no meaningful effect if the
     * answer is a member of a question that has not yet been set to a quiz.
     *
     * @param select
     *     Set to <code>true</code> if the current respondent selected this
     *     answer; set to <code>false</code> otherwise.
     */
    public void setSelected(boolean select)
    {
        setSelectedBy("  *** ME ***  ", select);
    }

    /**
     * Set whether the specified respondent selected this answer.  Setting this
     * value to true will also cause all other answers to be deselected, as
     * there is one and only one current answer to every question.  This method
     * will throw an UnsupportedOperationException if this answer is a
     * short-answer.  This method will also have no meaningful effect if the
     * answer is a member of a question that has not yet been set to a quiz.
     *
     * @param respID
     *     The identifier of the respondent who made his selection.
     * @param select
     *     Set to <code>true</code> if the specified respondent selected this
     *     answer; set to <code>false</code> otherwise.
     */
    public void setSelectedBy(String respID, boolean select)
    {
        if (!selectable) {
            throw new UnsupportedOperationException(
                "This answer is not selectable."
                );
        }

        final Question question = (Question)getParent();
        if (question == null) {
            throw new IllegalStateException(
                "Unable to set selection of an answer not part of a quiz."
                );
        }

        // A respondent has one response per question, so storing this index replaces and thereby
        // deselects any other answer.
        if (select) {
            question.setResponseFor(respID, new Response(getIndex()));
        } else if (isSelectedBy(respID)) {
            question.setResponseFor(respID, null);
        }
    }

    /**
     * Determine whether this answer is regarded as the question's correct
     * answer.  This method will throw an UnsupportedOperationException
     * if this answer is a short-answer.
     *
     * @return
     *     <code>true</code> if this answer is correct;
     *     <code>false</code> if it is not.
     */
    public boolean isCorrect()
    {
        if (!selectable) {
            throw new UnsupportedOperationException(
                "This answer is not selectable."
                );
        }

        // This requires a parent question. A null parent fails when the correct response is read.
        Question question = (Question)getParent();

        Response response = question.getCorrectResponse();
        if (response == null) {
            return false;
        }

        return response.getSelection() == getIndex();
    }

    /**
     * Set whether this answer is regarded as a correct answer.  Setting this
     * value to true will also cause all other answers to be deselected, as
     * there is one and only one correct answer to every question.  This method
     * will throw an UnsupportedOperationException if this answer is a
     * short-answer.
     *
     * @param select
     *     Set to <code>true</code> if this answer is correct;
     *     <code>false</code> if it is not.
     */
    public void setCorrect(boolean select)
    {
        if (!selectable) {
            throw new UnsupportedOperationException(
                "This answer is not selectable."
                );
        }

        Question question = (Question)getParent();
        // This follows the same rule as setSelectedBy: true replaces the single correct response,
        // and false clears it only when this answer is the correct one.
        if (select) {
            question.setCorrectResponse(new Response(getIndex()));
        } else if (isCorrect()) {
            question.setCorrectResponse(null);
        }
    }

    /**
     * Specify the action to take on a quiz change event.  Events with action
     * 3 are ignored; any other event is passed on to this answer's listeners
     * if its answer index is this answer's index or -1.
     *
     * @param e  the event to interpret
     */
    public void onQuizChange(QuizEvent e)
    {
        // Action 3 events are dropped here, as in Question.onQuizChange.
        if (e.getAction() == 3) {
            return;
        }

        final short targetA = e.getAnswerIndex();

        // An answer index of -1 addresses every answer.
        if ((targetA == getIndex()) || (targetA == -1)) {
            fireQuizChangeLocal(e);
        }
    }

    /**
     * Fire a text changed event to all listening respondents.
     */
    public void fireTextChanged()
    {
        QuizPart parent = getParent();
        // -2 is used when there is no parent question. -1 would be taken by Question.onQuizChange
        // as addressing every question.
        short    px     = parent != null ? parent.getIndex() : -2;

        fireQuizChange((byte)4, px, getIndex());
    }

    /**
     * Create a copy of this answer.
     *
     * @return  a cloned answer.
     */
    @Override
    public Object clone()
    {
        // Question.clone sets the copy's parent and listener registration after calling this.
        return super.clone();
    }

    /**
     * Append a binary representation of this answer to the output.
     *
     * @param out  the stream to write this answer on.
     *
     * @throws IOException if an I/O error occurs writing the output.
     */
    public void encode(DataOutputStream out) throws IOException
    {
        // The field order must mirror the stream constructor: the flag first, then the text only
        // when selectable.
        out.writeBoolean(selectable);
        if (selectable) {
            out.writeUTF(getText());
        }
    }

    /**
     * Return the textual representation of this answer.
     *
     * @return  the textual representation of this answer.
     */
    @Override()
    public String toString()
    {
        return toString("");
    }

    /**
     * Return a textual representation of this answer that has each line
     * prefixed with the specified string.
     *
     * @return  the textual representation of this answer.
     */
    public String toString(String prefix)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(prefix);

        if (selectable) {
            // Delimiters are returned as tokens, so the prefix can be added after each newline.
            // For example, prefix "  " and text "a\nb" give "  a\n  b". A trailing newline leaves
            // a trailing prefix.
            StringTokenizer parser =
                new StringTokenizer(getText(), "\n", true);

            while (parser.hasMoreTokens()) {
                final String line = parser.nextToken();
                buf.append(line);
                if (line.equals("\n")) {
                    buf.append(prefix);
                }
            }
        } else {
            // Short answers are rendered as "[]" because their text belongs to a response, not to
            // the answer.
            buf.append("[]");
        }

        return buf.toString();
    }

    /**
     * This method throws a RuntimeException if this answer has the wrong
     * parent question or does not have the correct index within the parent
     * question.
     *
     * @param q    the question that should be this answer's parent.
     * @param idx  the index this answer should have within the parent question.
     */
    public void validate(Question q, short idx)
    {
        // Parents are compared by identity, not by equals.
        if (getParent() != q) {
            throw new RuntimeException(
                "Quiz tree structure corrupt.\nAnswer " + idx +
                " of question " + q.getText() +
                " has wrong parent."
            );
        }
        // hasText is checked first because getText on a short answer would read the parent's
        // response instead.
        if (getIndex() != idx) {
            throw new RuntimeException(
                "Index mismatch in answer '" +
                (hasText() ? getText() : "<short answer>") +
                "' of question " + q.getText() + "\n" +
                "  actual=" + idx + ", stored=" + getIndex()
            );
        }
    }

    /**
     * Cause this answer to change it's parent question.
     *
     * @param q   the new parent question.
     * @param idx the index within the parent at which this answer is to
     *            belong.
     */
    public void repair(Question q, short idx)
    {
        // This sets the parent and index directly, with no ownership check and no change event.
        setParent(q);
        setIndex(idx);
    }

    /**
     * Write XML representing this answer to the specified XML element.
     *
     * @param top  the element containing this quiz answer.
     */
    public void writeXML(Element top)
    {
        // Short answers write no content. The empty element is read back by readXML as a short
        // answer.
        if (isSelectable()) {
            top.addContent(getText());
        }
    }

    /**
     * Read this answer from the specified XML element.  Non-empty text makes
     * this a selectable answer with that text; otherwise it becomes a short
     * answer.
     *
     * @param src  the identifier of the quiz that this answer token comes from.
     * @param top  the element containing this quiz answer.
     */
    public void readXML(String src, Element top)
    {
        // The text is trimmed, so whitespace-only content also becomes a short answer.
        final String txt = top.getTextTrim();

        if (txt == null || txt.equals("")) {
            this.selectable = false;
        } else {
            // The flag is set before setText so the text is stored on the answer rather than
            // routed to a response.
            this.selectable = true;
            setText(txt);
        }
    }
}
