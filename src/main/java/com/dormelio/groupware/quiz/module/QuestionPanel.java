/*
 * Displays one quiz question in a scrollable white panel as a stack of rows: the question text, a
 * short-answer row, one row per multiple-choice answer and a final no-answer row. Setting a
 * question moves this panel's listener to that question and rebuilds the rows. Later change events
 * from it with action code 3 rebuild them again. Rows are built lazily, kept in one list whose
 * indices match their layout rows, and grown but never shrunk. The display mode is pushed to every
 * row whenever it changes.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.groupware.quiz.Response;
import com.dormelio.groupware.quiz.Responses;
import com.dormelio.util.I18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class QuestionPanel extends JPanel implements Scrollable, QuizListener
{
	/**
	 * Passed to setFocus to focus the question row instead of an answer row.
	 */
	public static final int QUESTION_FOCUS = -1;
	static Class questionPanelClass;
	/**
	 * Looks up this class once through classForName and caches it in questionPanelClass, so that
	 * i18n, and the icons and strings below, are created for this class.
	 */
	private static I18n i18n = I18n.create(questionPanelClass == null ? (questionPanelClass = classForName("com.dormelio.groupware.quiz.module.QuestionPanel")) : questionPanelClass);

    /**
     * Row indices into lines, which are also the layout rows. Only NO_ANSWER_LINE changes: it
     * grows by one per added multiple-choice row, so those rows run from MULTIPLE_CHOICE_START to
     * NO_ANSWER_LINE minus one.
     */
    private int QUESTION_LINE = 0;
    private int SHORT_ANSWER_LINE = 1;
    private int MULTIPLE_CHOICE_START = 2;
    private int NO_ANSWER_LINE = 3;
	
	static ImageIcon questionIcon = i18n.getIcon("QuestionPanel.questionIcon");
	static ImageIcon wrongIcon = i18n.getIcon("QuestionPanel.wrongIcon");
	static ImageIcon rightIcon = i18n.getIcon("QuestionPanel.rightIcon");
	static ImageIcon unknownIcon = i18n.getIcon("QuestionPanel.unknownIcon");
	static ImageIcon selIcon = i18n.getIcon("QuestionPanel.selectedIcon");
	static ImageIcon unselIcon = i18n.getIcon("QuestionPanel.unselectedIcon");
	static ImageIcon blankIcon = i18n.getIcon("QuestionPanel.blankIcon");
	static ImageIcon upIcon = i18n.getIcon("QuestionPanel.upIcon");
	static ImageIcon downIcon = i18n.getIcon("QuestionPanel.downIcon");
	static ImageIcon deleteIcon = i18n.getIcon("QuestionPanel.deleteIcon");
	static String noAnswer = i18n.getString("QuestionPanel.noAnswer");
	static String newAnswer = i18n.getString("QuestionPanel.newAnswer");
	static String yourAnswer = i18n.getString("QuestionPanel.yourAnswer");
	static String correctAnswer = i18n.getString("QuestionPanel.correctAnswer");
	static String upTip = i18n.getString("QuestionPanel.upTip");
	static String downTip = i18n.getString("QuestionPanel.downTip");
	static String deleteTip = i18n.getString("QuestionPanel.deleteTip");
	static String statsFmt = i18n.getString("QuestionPanel.stats");

	private int mode = 0;
	private Question question = null;
	/**
	 * Row components, null until the first updateLines call.
	 */
	private ArrayList lines = null;

	public QuestionPanel()
	{
		this(0);
	}

	public QuestionPanel(int mode)
	{
		super(new GridBagLayout(), true);
		setBackground(Color.white);
		setMode(mode);
	}

	public Question getQuestion()
	{
		return(question);
	}

	public void setQuestion(Question q)
	{
		// Unhooking the old question stops its events from rebuilding rows for a question no
		// longer shown.
		if (question != null)
			question.removeQuizListener(this);
		question = q;
		if (question != null)
			question.addQuizListener(this);
		updateLines();
	}

	public void setMode(int newMode)
	{
		mode = newMode;
		// Before rows exist, storing the mode is enough, because updateLines builds rows with it.
		if (lines == null)
			return;
		for (Iterator i = lines.iterator(); i.hasNext(); )
		{
			QuizLine line = (QuizLine)i.next();
			line.setMode(newMode);
		}
	}

	public int getMode()
	{
		return(mode);
	}

	public void setFocus(int idx)
	{
		// Any other index reads the question, so a question must be set. For short-answer
		// questions the index is ignored and the single answer row gets focus.
		if (idx == QUESTION_FOCUS)
			getQuestionLine().setFocus();
		else if (question.isMultipleChoice())
			getMultipleChoiceLine(idx).setFocus();
		else
			getShortAnswerLine().setFocus();
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return(new Dimension(600, 400));
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return(false);
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return(true);
	}

	public int getScrollableUnitIncrement(Rectangle rect, int orientation,
		int dir)
	{
		return(16);
	}

	public int getScrollableBlockIncrement(Rectangle rect, int orientation,
		int dir)
	{
		// Scrolls one page minus one unit, so 16 pixels of the previous view stay visible; a
		// 400-pixel view scrolls by 384.
		return(rect.height - 16);
	}

	private void updateLines()
	{
		// Starts with one multiple-choice row, giving four rows at indices 0 to 3.
		if (lines == null)
		{
			lines = new ArrayList(10);
			lines.add(new QuestionLine(this, QUESTION_LINE, mode));
			lines.add(new ShortAnswerLine(this, SHORT_ANSWER_LINE, mode));
			lines.add(new MultipleChoiceLine(this, MULTIPLE_CHOICE_START, mode));
			lines.add(new NoAnswerLine(this, NO_ANSWER_LINE, mode));
		}

		// With no question, rows are cleared rather than removed, so they are kept for the next
		// question.
		if (question == null)
		{
			getQuestionLine().setQuestion(null);
			getNoAnswerLine().setQuestion(null);
			getShortAnswerLine().setAnswer(null);
			for (int i = 0; i < getMultipleChoiceCount(); i++)
				getMultipleChoiceLine(i).setAnswer(null);
		}
		else
		{
			boolean mc = question.isMultipleChoice();
			boolean sa = question.isShortAnswer();
			getQuestionLine().setQuestion(question);
			getNoAnswerLine().setQuestion(question);
			// Only a short-answer question fills this row, using its first answer.
			getShortAnswerLine().setAnswer(sa ? question.getAnswer((short)0)
				: null);
			// Grows the multiple-choice rows to match the answer count. For example, four answers
			// and one row adds three rows and moves NO_ANSWER_LINE from 3 to 6. Rows are never
			// removed, so a later question with fewer answers leaves surplus rows.
			while (question.getAnswerCount() > getMultipleChoiceCount())
				addMultipleChoiceLine();
			for (short i = 0; i < getMultipleChoiceCount(); i++)
			{
				// Surplus rows are cleared, and so is every row when the question is not multiple
				// choice.
				if (mc && i < question.getAnswerCount())
					getMultipleChoiceLine(i).setAnswer(question.getAnswer(i));
				else
					getMultipleChoiceLine(i).setAnswer(null);
			}
		}
		// Rows may have been added or changed, so the layout is recomputed and redrawn.
		revalidate();
		repaint();
	}

	private QuestionLine getQuestionLine()
	{
		if (lines == null)
			updateLines();
		return((QuestionLine)lines.get(QUESTION_LINE));
	}

	private ShortAnswerLine getShortAnswerLine()
	{
		if (lines == null)
			updateLines();
		return((ShortAnswerLine)lines.get(SHORT_ANSWER_LINE));
	}

	private MultipleChoiceLine getMultipleChoiceLine(int idx)
	{
		if (lines == null)
			updateLines();
		return((MultipleChoiceLine)lines.get(idx + MULTIPLE_CHOICE_START));
	}

	private int getMultipleChoiceCount()
	{
		// Derived from NO_ANSWER_LINE, so it rises as rows are added; initially 3 - 2 = 1.
		return(NO_ANSWER_LINE - MULTIPLE_CHOICE_START);
	}

	private NoAnswerLine getNoAnswerLine()
	{
		if (lines == null)
			updateLines();
		return((NoAnswerLine)lines.get(NO_ANSWER_LINE));
	}

	private void addMultipleChoiceLine()
	{
		// Inserts the new row where the no-answer row was, pushing that row one index later.
		// Incrementing NO_ANSWER_LINE and calling setRow keep its list index and layout row in
		// step.
		lines.add(NO_ANSWER_LINE, new MultipleChoiceLine(this, NO_ANSWER_LINE, mode));
		NO_ANSWER_LINE++;
		getNoAnswerLine().setRow(NO_ANSWER_LINE);
	}

	////////////////////////////////////////////////////////////////////////
	// Implementation of QuizListener interface
	////////////////////////////////////////////////////////////////////////

	public void onQuizChange(QuizEvent e)
	{
		// Only action code 3 causes a rebuild; other events are ignored.
		if (e.getAction() != 3)
			return;
		updateLines();
	}

	////////////////////////////////////////////////////////////////////////
	// Helper method
	////////////////////////////////////////////////////////////////////////

	private boolean isSelected(Responses resp, Answer answer)
	{
		if (resp == null)
			return(false);
		Response r = resp.getResponse(answer.getParent().getIndex());
		if (r == null)
			return(false);
		return(r.getSelection() == answer.getIndex());
	}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            // Turns the checked exception into an error, which is thrown during static
            // initialization.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
