/*
 * Shows one question of a Quiz at a time, with first, previous, next and last buttons and a combo
 * box that lists the quiz's questions, and reports changes of the shown question to "question"
 * property listeners. The combo box drives selection: the buttons and setSelectedIndex only change
 * its selected index, and itemStateChanged then copies that index into the index field, hands the
 * question to the QuestionPanel and updates the buttons. setQuiz subscribes the panel to the quiz,
 * so onQuizChange can resync the list and the current question when the quiz reports a change. The
 * mode is passed on to the question view and decides which icons the list renderer shows.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class QuizPanel extends JPanel implements QuizListener, ItemListener
{
    /**
     * Filled by loadClass on first use so the I18n below can look up this class's strings and
     * icons by key.
     */
    static Class quizPanelClass;

    private static I18n i18n = new I18n(quizPanelClass == null
        ? (quizPanelClass = loadClass("com.dormelio.groupware.quiz.module.QuizPanel")) // NOI18N
        : quizPanelClass);
        
    private ImageIcon firstIcon = i18n.getIcon("QuizPanel.firstIcon"); // NOI18N
    private ImageIcon prevIcon = i18n.getIcon("QuizPanel.prevIcon"); //NOI18N
    private ImageIcon nextIcon = i18n.getIcon("QuizPanel.nextIcon"); //NOI18N
    private ImageIcon lastIcon = i18n.getIcon("QuizPanel.lastIcon"); //NOI18N

    /**
     * Property name for the from/to events that changeQuestion fires; listeners register for it
     * through addPropertyChangeListener.
     */
    public static final String QUESTION_PROPERTY = "question"; // NOI18N
    
    BorderLayout quizLayout = new BorderLayout();
    JPanel navPanel = new JPanel();
    JComboBox selector = new JComboBox();
    JButton firstBtn = new JButton();
    JButton prevBtn = new JButton();
    JButton lastBtn = new JButton();
    JButton nextBtn = new JButton();
    GridBagLayout navLayout = new GridBagLayout();
    QuestionPanel view = new QuestionPanel();
    JScrollPane viewScroller = new JScrollPane(view);
    QuestionListCellRenderer renderer = new QuestionListCellRenderer();

    private CPropertyChangeSupport cSupport =
        new CPropertyChangeSupport(this);

    private Quiz quiz = null;
    /**
     * Display mode, forwarded to the view; in setMode, 3 and 5 pick an icon selector and any other
     * value picks none.
     */
    private int mode = 0;
    /**
     * Position of the shown question, or -1 when there is none; itemStateChanged keeps it in step
     * with the combo box, and rebuildSelector and onQuizChange clamp it into range.
     */
    private short index = 0;

    public QuizPanel()
    {
        this(0);
    }

    public QuizPanel(int mode)
    {
        // Field initializers have already run, so the view, renderer and combo box exist here;
        // with no quiz yet, the rebuildSelector inside setMode just clears the list and sets index
        // to -1.
        setMode(mode);
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            Debug.exception(this, "QuizPanel", e, true); // NOI18N
        }
    }

    private void jbInit() throws Exception
    {
        this.setLayout(quizLayout);

        firstBtn.setIcon(firstIcon);
        firstBtn.setMargin(new Insets(0, 0, 0, 0));
        firstBtn.setEnabled(false);
        firstBtn.setToolTipText(i18n.getString("QuizPanel.firstTip"));

        firstBtn.addActionListener(new QuizPanel_firstBtn_actionAdapter(this));
        firstBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(firstBtn);

        prevBtn.setIcon(prevIcon);
        prevBtn.setMargin(new Insets(0, 0, 0, 0));
        prevBtn.setEnabled(false);
        prevBtn.setToolTipText(i18n.getString("QuizPanel.prevTip"));

        prevBtn.addActionListener(new QuizPanel_prevBtn_actionAdapter(this));
        prevBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(prevBtn);

        nextBtn.setIcon(nextIcon);
        nextBtn.setMargin(new Insets(0, 0, 0, 0));
        nextBtn.setEnabled(false);
        nextBtn.setToolTipText(i18n.getString("QuizPanel.nextTip"));

        nextBtn.addActionListener(new QuizPanel_nextBtn_actionAdapter(this));
        nextBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(nextBtn);

        lastBtn.setIcon(lastIcon);
        lastBtn.setMargin(new Insets(0, 0, 0, 0));
        lastBtn.setEnabled(false);
        lastBtn.setToolTipText(i18n.getString("QuizPanel.lastTip"));

        lastBtn.addActionListener(new QuizPanel_lastBtn_actionAdapter(this));
        lastBtn.setPreferredSize(new Dimension(20, 20));
        RollOverBehavior.install(lastBtn);

        navPanel.setLayout(navLayout);
        navPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        // The panel listens to its own combo box, and this is how user picks and button moves
        // reach index and the view.
        selector.addItemListener(this);

        selector.setRenderer(renderer);
        selector.setToolTipText(i18n.getString("QuizPanel.selectTip"));

        this.add(navPanel, BorderLayout.NORTH);

		// The buttons take grid columns 0 to 3 at their natural size; the combo box in column 4
		// gets all spare width and a 6-pixel gap on its left.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy=0;
		gbc.gridx=0;
		navPanel.add(firstBtn, gbc);
		gbc.gridx=1;
		navPanel.add(prevBtn, gbc);
		gbc.gridx=2;
		navPanel.add(nextBtn, gbc);
		gbc.gridx=3;
		navPanel.add(lastBtn, gbc);
		gbc.gridx=4;
		gbc.weightx=100;
		gbc.insets.left=6;
      
		navPanel.add(selector, gbc);
        
        this.add(viewScroller, BorderLayout.CENTER);
        
        viewScroller.setBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        viewScroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            
        viewScroller.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            
        viewScroller.getViewport().setBackground(java.awt.Color.white);
    }

    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * Rebuilding once against a null quiz first empties the combo box, sets index to -1 and tells
     * listeners the question is now null. Only then is the new quiz attached and listed, and its
     * first question selected if it has one; that selection passes through itemStateChanged, which
     * sets index to 0 and fires the property change.
     */
    public void setQuiz(Quiz q)
    {
        if (quiz != null)
        {
            quiz.removeQuizListener(this);
        }
        quiz = null;
        rebuildSelector();
        selector.setSelectedItem(null);
        quiz = q;
        if (quiz != null)
        {
            quiz.addQuizListener(this);
        }
        rebuildSelector();
        if (quiz != null && quiz.getQuestionCount() > 0)
        {
            selector.setSelectedIndex(0);
        }
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int m)
    {
        this.mode = m;
        view.setMode(m);

        // Mode 3 shows icons from AnsweredIconSelector and mode 5 from CorrectIconSelector; other
        // modes show none, and the repaint makes the change visible at once.
        switch (mode)
        {
            case 3:
                renderer.setIconSelector(new AnsweredIconSelector());
                selector.repaint();
                break;

            case 5:
                renderer.setIconSelector(new CorrectIconSelector());
                selector.repaint();
                break;

            default:
                renderer.setIconSelector(null);
                selector.repaint();
        }
        rebuildSelector();

    }

    /**
     * Read from the view, so it is null whenever no question is shown.
     */
    public Question getSelectedQuestion()
    {
        return view.getQuestion();
    }

    public short getSelectedIndex()
    {
        return index;
    }

    /**
     * A missing quiz or an out-of-range value is ignored; a valid one only moves the combo box,
     * and index is updated afterwards by itemStateChanged.
     */
    public void setSelectedIndex(short idx)
    {
        if (quiz == null) return;
        
        if (idx >= 0 && idx < quiz.getQuestionCount())
        {
            selector.setSelectedIndex(idx);
        }
    }

    public void addPropertyChangeListener(String prop,
        PropertyChangeListener lst)
    {
        cSupport.addPropertyChangeListener(prop, lst);
    }

    public void removePropertyChangeListener(String prop,
        PropertyChangeListener lst)
    {
        cSupport.removePropertyChangeListener(prop, lst);
    }

    /**
     * Brings the combo box in line with the quiz without clearing it: each slot is compared by
     * identity with the quiz's question at that position and replaced only if it differs, missing
     * slots are appended and surplus ones dropped. The item listener is detached meanwhile so
     * these edits do not change index or the view, then reattached before the saved index is
     * reselected. An empty or missing quiz instead empties the list, sets index to -1 and reports
     * a null question.
     */
    private void rebuildSelector()
    {
        if (quiz == null || quiz.getQuestionCount() == 0)
        {
            selector.removeAllItems();
            index=-1;
            changeQuestion(null);
            return;
        }
        
        short count = quiz.getQuestionCount();

        selector.removeItemListener(this);

        for (short i = 0; i < count; i++)
        {
            Question item = null;
            Question q = quiz.getQuestion(i);
            if (i < selector.getItemCount())
            {
                item = (Question) selector.getItemAt(i);
                if (item != q)
                {
                    selector.removeItemAt(i);
                    selector.insertItemAt(q, i);
                }
            }
            else
            {
                selector.insertItemAt(q, i);
            }
        }

        while (selector.getItemCount() > count)
        {
            selector.removeItemAt(count);
        }
        
        selector.addItemListener(this);

        // Pulls index into the shorter list, for example 4 with 3 questions steps down to 2; -1 is
        // left alone, so the selection is cleared.
        while (index >= count)
        {
            index--;
        }

        selector.setSelectedIndex(index);
        
        enableNavigators();
    }

    private void changeQuestion(Question to)
    {
        Question from = view.getQuestion();

        view.setQuestion(to);

        cSupport.firePropertyChange(QUESTION_PROPERTY, (Object) from,
            (Object) to);
    }

    /**
     * First and previous are enabled only past the first question, next and last only before the
     * last: with 3 questions, index 0 enables next and last, and index 2 enables first and
     * previous; with no quiz the count is 0 and index -1 enables none.
     */
    private void enableNavigators()
    {
        short count = 0;
        if (quiz != null) count=quiz.getQuestionCount();
        
        boolean prev = (index > 0);
        boolean next = (index < count - 1);
        firstBtn.setEnabled(prev);
        prevBtn.setEnabled(prev);
        nextBtn.setEnabled(next);
        lastBtn.setEnabled(next);
    }

    /**
     * Only actions 3 and 4 are handled. Index is first clamped to the new size: -1 becomes 0 once
     * questions exist, and anything past the end becomes the last position, so 5 with 3 questions
     * becomes 2, while an empty quiz turns 0 into -1. The clamped question is shown before the
     * list is rebuilt; for an empty quiz rebuildSelector reports null instead.
     */
    public void onQuizChange(QuizEvent e)
    {
        if (e.getAction() == 3 ||
            e.getAction() == 4)
        {
            if (index < 0 && quiz.getQuestionCount() > 0)
            {
                index = 0;
            }
            else if (index >= quiz.getQuestionCount())
            {
                index = (short) (quiz.getQuestionCount() - 1);
            }

            Question q = null;

            if (index >= 0)
            {
                q = quiz.getQuestion(index);
                changeQuestion(q);
            }
            rebuildSelector();
            selector.repaint();
            
            // Detail 1 resets focus with -1 when a question is shown, and detail 3 focuses the
            // event's answer index; other details leave focus alone.
            switch (e.getDetail())
            {
                case 1:
                    if (q != null)
                    {
                        view.setFocus(-1);
                    }
                    break;

                case 3:
                    view.setFocus(e.getAnswerIndex());
                    break;
            }
        }
    }

    /**
     * Reads the combo box's current index rather than the event, so the deselect and select events
     * of one change end in the same state; with no selection (-1) the view keeps its question and
     * only the buttons update.
     */
    public void itemStateChanged(ItemEvent e)
    {
        index = (short) selector.getSelectedIndex();
        if (index >= 0)
        {
            changeQuestion(quiz.getQuestion(index));
        }
        
        enableNavigators();
    }

    void firstBtn_actionPerformed(ActionEvent e)
    {
        if (selector.getSelectedIndex() < 0)
        {
            return;
        }

        selector.setSelectedIndex(0);
    }

    void prevBtn_actionPerformed(ActionEvent e)
    {
        if (selector.getSelectedIndex() < 0)
        {
            return;
        }

        // enableNavigators disables this button on the first question, which keeps the new index
        // at 0 or above.
        selector.setSelectedIndex(selector.getSelectedIndex() - 1);
    }

    void nextBtn_actionPerformed(ActionEvent e)
    {
        if (selector.getSelectedIndex() < 0)
        {
            return;
        }

        // enableNavigators disables this button on the last question, which keeps the new index
        // inside the list.
        selector.setSelectedIndex(selector.getSelectedIndex() + 1);
    }

    void lastBtn_actionPerformed(ActionEvent e)
    {
        if (selector.getSelectedIndex() < 0)
        {
            return;
        }

        // Jumps to the last combo item, which is the quiz's last question once rebuildSelector has
        // run.
        selector.setSelectedIndex(selector.getItemCount() - 1);
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the lookup
     * can sit in a static field initializer.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

/**
 * Forwards first-button clicks to the panel's package-private handler; the three adapters below do
 * the same for previous, next and last.
 */
class QuizPanel_firstBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_firstBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.firstBtn_actionPerformed(e);
    }
}

class QuizPanel_prevBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_prevBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.prevBtn_actionPerformed(e);
    }
}

class QuizPanel_nextBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_nextBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.nextBtn_actionPerformed(e);
    }
}

class QuizPanel_lastBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizPanel adaptee;

    QuizPanel_lastBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.lastBtn_actionPerformed(e);
    }
}
