package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.Response;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;

/**
 * Special subclass for short answer questions.
 */
class ShortAnswerLine extends AnswerLine {
    /**
     * Recursion indicator.
     */
    boolean recursive = false;

    /**
     * Create a non-multiline (short) answer line.
     * 
     * @param panel
     *        parent panel
     * @param row
     *        row number
     * @param mode
     *        initial display mode
     */
    public ShortAnswerLine(QuestionPanel panel, int row, int mode) {
        // Exactly one of the two text components below gets a true flag: the first unless the
        // initial mode is 1 or 3, the second only in modes 1 and 3.
        super(panel, row);

        icon = new JLabel(QuestionPanel.blankIcon);
        icon.setOpaque(false);

        box = new JCheckBox();
        box.setOpaque(false);
        box.setVisible(false);

        setTextColors(LTYELLOW, LTYELLOW);

        addTextComponent(mode != 1 && mode != 3);
        addTextComponent(mode == 1 || mode == 3);

        createAnswerEditor();
        createStatsComponents();
        addComponents(0);

        // Mode is applied last because it toggles icon, bar, counts and editor, so those must
        // already exist; it also loads the data through readData.
        setMode(mode);
    }

    /**
     * Release listeners and components.
     */
    @Override
    public void dispose() {
        super.dispose();
        if (answer != null) answer.removeQuizListener(this);
        disposeAnswerEditor();
        removeComponents();
    }

    /**
     * Set the answer that this line will display.
     * 
     * @param a
     *        answer object
     */
    @Override
    public void setAnswer(Answer a) {
        super.setAnswer(a);
        // Reapplying the current mode refreshes visibility and text for the new answer; a null
        // answer hides everything.
        setMode(mode);
    }

    /**
     * Get the correct response text or <code>""</code> for none.
     * 
     * @return correct response text
     */
    private String getCorrect() {
        // The correct text lives on the parent Question, not on the answer. Any null along the way
        // yields "" so callers can use equals directly.
        if (answer == null) return ("");

        Question q = (Question) answer.getParent();
        Response r = q.getCorrectResponse();
        if (r == null) return ("");

        String resp = r.getText();
        if (resp == null) return ("");

        return (resp);
    }

    /**
     * Get the user response text or <code>""</code> for none.
     * 
     * @return response text
     */
    private String getResponse() {
        if (answer == null) return ("");

        String resp = answer.getText();
        if (resp == null) return ("");

        return (resp);
    }

    /**
     * Establish the display mode for this line.
     * 
     * @param mode
     *        display mode
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (answer == null) {
            hideAll();
            return;
        }

        // A mode outside 1 to 5 changes no visibility, but readData still runs.
        switch (mode) {
        case 1:
            icon.setVisible(false);
            setTextEditable(true, true);
            bar.setVisible(false);
            counts.setVisible(false);
            editor.setVisible(true);
            break;

        case 2:
            icon.setVisible(false);
            setTextEditable(false, true);
            bar.setVisible(true);
            counts.setVisible(true);
            editor.setVisible(false);
            break;

        case 3:
            icon.setVisible(false);
            setTextEditable(true, true);
            bar.setVisible(false);
            counts.setVisible(false);
            editor.setVisible(false);
            break;

        case 4:
            icon.setVisible(false);
            setTextEditable(false, true);
            bar.setVisible(false);
            counts.setVisible(false);
            editor.setVisible(false);
            break;

        case 5:
            icon.setVisible(true);
            setTextEditable(false, true);
            box.setVisible(false);
            bar.setVisible(true);
            counts.setVisible(true);
            editor.setVisible(false);
            break;
        }
        readData();
    }

    /**
     * Check if two strings are different.
     * 
     * @param prev
     *        first string
     * @param curr
     *        second string
     * 
     * @return <code>true</code> if strings are different
     */
    private boolean needsUpdate(String prev, String curr) {
        // Null and "" count as equal, so a cleared field never counts as a change.
        if (prev == null) prev = "";
        if (curr == null) curr = "";
        return (!prev.equals(curr));
    }

    /**
     * Update components with current data.
     */
    public void readData() {
        if (answer == null) return;

        // Modes 1 and 2 show the correct response, modes 3 and 4 the user's response, and mode 5
        // shows both.
        switch (mode) {
        case 1:
        case 2:
            updateText(getCorrect(), null);
            break;

        case 3:
        case 4:
            updateText(getResponse(), null);
            break;

        case 5:
            String resp = getResponse();
            String cor = getCorrect();
            updateText(resp, cor);

            // An empty response gets the blank icon even when the correct text is also empty. A
            // match is exact and case sensitive, and a mismatch shows the unknown icon.
            if (resp.equals("")) {
                icon.setIcon(QuestionPanel.blankIcon);
            } else if (cor.equals(resp)) {
                icon.setIcon(QuestionPanel.rightIcon);
            } else {
                icon.setIcon(QuestionPanel.unknownIcon);
            }
            break;
        }

        // Statistics are refreshed only in modes 2 and 5, the only modes that make bar and counts
        // visible.
        if (this.mode == 2 || this.mode == 5) {
            updateStats(answer.getStatsCount(), answer.getStatsTotal());
        }
    }

    /**
     * Save component data back to quiz data.
     */
    public void writeData() {
    }

    /**
     * Store edited text as the user response or the correct response.
     * 
     * @param e
     *        disregarded document event
     */
    public void textChanged(DocumentEvent e) {
        if (answer == null) return;

        // The same flag makes onQuizChange ignore events raised while this method writes back.
        // Every exit below must reset it.
        if (recursive) return;
        recursive = true;

        String txt = getText();

        String prev;
        if (mode == 3) {
            prev = answer.getText();
        } else {
            prev = getCorrect();
        }

        // A null txt never counts as unchanged, so it falls through and clears the stored value.
        if (txt != null && txt.equals(prev)) {
            recursive = false;
            return;
        }

        // Empty text is stored as null, so a response or correct answer is either absent or
        // non-empty. Only modes 1 and 3 write anything.
        if (mode == 3) {
            if (txt != null && !txt.equals("")) {
                answer.setText(txt);
            } else {
                answer.setText(null);
            }
        } else if (mode == 1) {
            Question q = (Question) answer.getParent();

            if (txt != null && !txt.equals("")) {
                q.setCorrectResponse(new Response(txt));
            } else {
                q.setCorrectResponse(null);
            }
        }
        recursive = false;
    }

    /**
     * Implement <code>QuizListener</code> interface.
     * 
     * @param e
     *        event being sent
     */
    @Override
    public void onQuizChange(QuizEvent e) {
        if (answer == null) return;

        if (recursive) return;
        recursive = true;
        super.onQuizChange(e);

        // Action 2 refreshes only the statistics; every other action rereads the full line data.
        if (e.getAction() == 2) {
            updateStats(answer.getStatsCount(), answer.getStatsTotal());
        } else {
            readData();
        }
        recursive = false;
    }
}
