package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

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

/**
 * Presents a quiz's questions one at a time and with navigation controls as needed.
 */
public class QuizPanel extends JPanel implements QuizListener, ItemListener
{
    /**
     * One I18n instance for the class supplies the icons, tooltips and strings used below.
     */
    private static I18n i18n = I18n.create(QuizPanel.class);

    /**
     * Icons are loaded per panel from the class's resources when the panel is built.
     */
    private ImageIcon firstIcon = i18n.getIcon("QuizPanel.firstIcon");	// NOI18N
    private ImageIcon prevIcon = i18n.getIcon("QuizPanel.prevIcon");	// NOI18N
    private ImageIcon nextIcon = i18n.getIcon("QuizPanel.nextIcon");	// NOI18N
    private ImageIcon lastIcon = i18n.getIcon("QuizPanel.lastIcon");	// NOI18N

    /**
     * Property fired by changeQuestion. Old and new values are Question objects, and either may be
     * null.
     */
    public static final String QUESTION_PROPERTY = "question";

    /** The least height a multiple choice line takes: a line of text beside its 16 pixel icon. */
    public static final int MINIMUM_MC_HEIGHT = 24;

    /** Manages the top-level layout (navigation above, question view below). */
    BorderLayout quizLayout = new BorderLayout();

    /** Holds the navigation controls for moving between questions. */
    JPanel navPanel = new JPanel();

    /** Allows selecting any question directly from a list */
    JComboBox selector = new JComboBox();

    /** Navigates to the first question in the quiz */
    JButton firstBtn = new RollOverButton();

    /** Navigates to the previous question in the quiz */
    JButton prevBtn = new RollOverButton();

    /** Navigates to the last question in the quiz */
    JButton lastBtn = new RollOverButton();

    /** Navigates to the next question in the quiz */
    JButton nextBtn = new RollOverButton();

    /** Handles the layout of the {@link #navPanel} */
    GridBagLayout navLayout = new GridBagLayout();

    /** Displays the selected question and its answers. */
    QuestionPanel view = new QuestionPanel();

    /** Supports scrolling the {@link #view} as needed. */
    JScrollPane viewScroller = new JScrollPane(view);

    /** Renders the questions shown in the selector */
    QuestionListCellRenderer renderer =
            new QuestionListCellRenderer(selector.getRenderer());

    /** Supports adding and removing property change listeners */
    private CPropertyChangeSupport cSupport;

    /** The quiz that provides the questions and answers to this panel */
    private Quiz quiz = null;

    /** The quiz administration mode */
    private int mode = 0;

    /** The index of the question being viewed */
    private short index = 0;

    /**
     * Creates an instance.
     */
    public QuizPanel()
    {
        // Delegates with mode 0, the same value the mode field starts with.
        this(0);
    }

    /**
     * Creates an instance in the specified mode.
     *
     * @param mode the quiz administration mode
     */
    public QuizPanel(int mode)
    {
        // Make sure there's a property change support
        getPropertyChangeSupport();

        // Set the mode (also does some viewer setup)
        setMode(mode);

        // By now setMode has already run rebuildSelector with no quiz. That left index at -1 and
        // the view empty before the selector gets its listener and renderer here.
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // A failure is logged, not rethrown, so the constructor still returns a panel that may
            // be only partly laid out.
            LogSupport.exception(this, "QuizPanel", e, true); // NOI18N
        }
    }

    /**
     * Performs panel initialization
     * 
     * @throws Exception if there's a problem initializing the panel
     */    
    private void jbInit() throws Exception
    {
        setLayout(quizLayout);

        // All four navigation buttons start disabled; enableNavigators turns them on once a
        // question is selected.
        firstBtn.setIcon(firstIcon);
        firstBtn.setMargin(new Insets(0, 0, 0, 0));
        firstBtn.setEnabled(false);
        firstBtn.setToolTipText(i18n.getString(StringsProperties.QUIZPANEL_FIRSTTIP));
        firstBtn.addActionListener(new QuizPanel_firstBtn_actionAdapter(this));
        // A fixed 20x20 size with a zero margin keeps the icon buttons small and square.
        firstBtn.setPreferredSize(new Dimension(20, 20));

        prevBtn.setIcon(prevIcon);
        prevBtn.setMargin(new Insets(0, 0, 0, 0));
        prevBtn.setEnabled(false);
        prevBtn.setToolTipText(i18n.getString(StringsProperties.QUIZPANEL_PREVTIP));
        prevBtn.addActionListener(new QuizPanel_prevBtn_actionAdapter(this));
        prevBtn.setPreferredSize(new Dimension(20, 20));

        nextBtn.setIcon(nextIcon);
        nextBtn.setMargin(new Insets(0, 0, 0, 0));
        nextBtn.setEnabled(false);
        nextBtn.setToolTipText(i18n.getString(StringsProperties.QUIZPANEL_NEXTTIP));
        nextBtn.addActionListener(new QuizPanel_nextBtn_actionAdapter(this));
        nextBtn.setPreferredSize(new Dimension(20, 20));

        lastBtn.setIcon(lastIcon);
        lastBtn.setMargin(new Insets(0, 0, 0, 0));
        lastBtn.setEnabled(false);
        lastBtn.setToolTipText(i18n.getString(StringsProperties.QUIZPANEL_LASTTIP));
        lastBtn.addActionListener(new QuizPanel_lastBtn_actionAdapter(this));
        lastBtn.setPreferredSize(new Dimension(20, 20));

        navPanel.setLayout(navLayout);
        navPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        // Item events from the selector drive every index, view and button update (see
        // itemStateChanged).
        selector.addItemListener(this);
        selector.setRenderer(renderer);
        selector.setToolTipText(i18n.getString(StringsProperties.QUIZPANEL_SELECTTIP));

        add(navPanel, "North"); // NOI18N

        // One row: buttons in columns 0 to 3, selector in column 4. The same constraints object is
        // reused, so each setting carries forward to later components.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        navPanel.add(firstBtn, gbc);

        gbc.gridx = 1;
        navPanel.add(prevBtn, gbc);

        gbc.gridx = 2;
        navPanel.add(nextBtn, gbc);

        gbc.gridx = 3;
        navPanel.add(lastBtn, gbc);

        gbc.gridx = 4;
        // Only the selector has weight, so it takes all spare width. Its left inset of 6 sets a
        // gap after the last button.
        gbc.weightx = 100;
        gbc.insets.left = 6;
        navPanel.add(selector, gbc);

        add(viewScroller, "Center"); // NOI18N
        viewScroller.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        viewScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        viewScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        viewScroller.getViewport().setBackground(Color.white);
    }

    /**
     * Returns this quiz panel's quiz or <code>null</code> if none.
     *
     * @return this quiz panel's quiz
     */
    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * Sets the quiz this panel will use to provide its questions and answers. After setting the
     * quiz, the view is set to the first question in the quiz (if any).
     *
     * @param q the quiz to use
     */
    public void setQuiz(Quiz q)
    {
        // Remove the quiz listener (if any) from the current quiz
        if (quiz != null)
        {
            // Detach first so the old quiz no longer drives this panel's index or view.
            quiz.removeQuizListener(this);
        }
        // With quiz null, rebuildSelector takes its empty path: it removes all items, sets index
        // to -1 and shows no question.
        quiz = null;

        // Clear the selector while no quiz is set
        rebuildSelector();
        selector.setSelectedItem(null);

        // Set the new quiz
        quiz = q;

        // Add the quiz listener to the new quiz
        if (quiz != null)
        {
            // The new quiz's content changes now reach onQuizChange.
            quiz.addQuizListener(this);
        }

        // Rebuild again to load the new quiz's questions
        rebuildSelector();

        // Reselect - this causes the reset to index "0"
        if (quiz != null && quiz.getQuestionCount() > 0)
        {
            // The second rebuild left index at -1. Selecting 0 in the combo box fires
            // itemStateChanged, which sets the index, view and buttons.
            selector.setSelectedIndex(0);
        }
    }

    /**
     * Returns this panel's mode.
     *
     * @return the panel's mode
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * Sets the mode for this panel. This also tunes the view mode as required.
     *
     * @param m the mode
     */
    public void setMode(int m)
    {
        // Set the mode
        mode = m;

        // Update the view mode
        view.setMode(m);

        // Pick the iconography of the question list for the mode
        switch (mode)
        {
            // Each branch repaints so the list redraws with the new icon selector. Any mode other
            // than 3 or 5 shows no icon selector.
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
                break;
        }

        // Rebuild with the updated mode
        rebuildSelector();
    }

    /**
     * Provides the selected question if there is one.
     *
     * @return the selected question
     */
    public Question getSelectedQuestion()
    {
        return view.getQuestion();
    }

    /**
     * Provides the selected question index if there is one.
     *
     * @return the selected question index
     */
    public short getSelectedIndex()
    {
        return index;
    }

    /**
     * Allows external jumps to a specific index in the quiz. If <code>idx</code> is not between
     * 0 and the question count, the index is unchanged.
     *
     * @param idx the index to set the current question to
     */
    public void setSelectedIndex(short idx)
    {
        // With no quiz the call is ignored.
        if (quiz == null) return;

        // Check bounds
        if (idx >= 0 && idx < quiz.getQuestionCount())
        {
            // Selecting in the selector updates the index, view and nav buttons
            selector.setSelectedIndex(idx);
        }
    }

    /**
     * Provides this panel's change support instance. Not to be publicly used.
     *
     * @return the property change support
     */
    private CPropertyChangeSupport getPropertyChangeSupport()
    {
        // Created on first use. All access goes through here, so cSupport is never used while
        // null.
        if (cSupport == null)
        {
            cSupport = new CPropertyChangeSupport(this);
        }
        return cSupport;
    }

    /**
     * Adds a property change listener for the specified property.
     *
     * @param prop the property to listen to
     * @param lst the listener
     */
    public void addPropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        getPropertyChangeSupport().addPropertyChangeListener(prop, lst);
    }

    /**
     * Removes a property change listener for the specified property.
     *
     * @param prop the property to stop listening to
     * @param lst the listener
     */
    public void removePropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        getPropertyChangeSupport().removePropertyChangeListener(prop, lst);
    }

    /**
     * Populates the selector list with the current quiz (if any) and positions the index such
     * that navigation is supported. Navigation buttons are enabled/disabled as required.
     */
    private void rebuildSelector()
    {
        // Empty case: clears the list, sets index to -1 and shows no question in the view.
        if (quiz == null || quiz.getQuestionCount() == 0)
        {
            selector.removeAllItems();
            index = -1;
            changeQuestion(null);
            return;
        }

        // Add all items as needed
        short count = quiz.getQuestionCount();

        // Non-event handling on the selector so we don't get spurious jumps
        selector.removeItemListener(this);

        // Reconciles entries in place. An entry that is already the same Question object
        // (identity, not equals) is kept; a different one is replaced; new ones are appended. The
        // item listener is off meanwhile, so these edits do not move the index.
        for (short i = 0; i < count; i++)
        {
            Question item = null;
            Question q = quiz.getQuestion(i);
            if (i < selector.getItemCount())
            {
                // Already exists - change if not same
                item = (Question) selector.getItemAt(i);
                if (item != q)
                {
                    // Different - replace
                    selector.removeItemAt(i);
                    selector.insertItemAt(q, i);
                }
            }
            else
            {
                // Append at end
                selector.insertItemAt(q, i);
            }
        }

        // If there are more items than we should have, remove the extras
        while (selector.getItemCount() > count)
        {
            // Removing at count repeatedly trims the tail; for example, 7 items with count 5
            // removes index 5 twice.
            selector.removeItemAt(count);
        }

        // Now restore normal selection handling
        selector.addItemListener(this);

        // Reset the index based on the new count
        while (index >= count)
        {
            // Clamps index to the last question; for example, index 6 with count 4 becomes 3. An
            // index of -1 is kept, which leaves nothing selected. The listener is back by now, so
            // a changed selection below runs itemStateChanged.
            index--;
        }

        // Re-select
        selector.setSelectedIndex(index);

        // Always enable the nav buttons unless at end or beginning
        enableNavigators();
    }

    /**
     * Sets the view question and notifies any listeners.
     *
     * @param to the new question to view
     */
    private void changeQuestion(Question to)
    {
        // Set the question and notify
        Question from = view.getQuestion();
        // The old question is read before it is replaced so listeners receive both values.
        view.setQuestion(to);
        getPropertyChangeSupport().firePropertyChange(QUESTION_PROPERTY, from, to);
    }

    /**
     * Enables or disables the navigation buttons to support current index and question
     * count.
     */
    private void enableNavigators()
    {
        // Without a quiz the count stays 0, which disables every button.
        short count = 0;

        if (quiz != null)
        {
            count = quiz.getQuestionCount();
        }

        // For example, index 2 of 3 gives prev true and next false; index 0 of 1 disables all four
        // buttons.
        boolean prev = index > 0;
        boolean next = index < count - 1;

        firstBtn.setEnabled(prev);
        prevBtn.setEnabled(prev);
        nextBtn.setEnabled(next);
        lastBtn.setEnabled(next);
    }

    /**
     * Reacts to quiz content changes. Depending on the content changes, the view may
     * need to reflect different data, be moved to a different index, etc.
     *
     * @param e details as required
     */
    public void onQuizChange(QuizEvent e)
    {
        int action = e.getAction();

        // If the quiz has had content removed or added, reset the current node
        // index and the selector info
        if (action == 3 || action == 4)
        {
            // Bring the index back into range
            if (index < 0 && quiz.getQuestionCount() > 0)
            {
                // An index of -1 left by an empty quiz moves to the first question once questions
                // exist.
                index = 0;
            }
            else if (index >= quiz.getQuestionCount())
            {
                // For example, index 5 becomes 2 after the count drops to 3. If the count drops to
                // 0, this yields -1.
                index = (short)(quiz.getQuestionCount() - 1);
            }

            // Reset the view (if any) to the new question at the index
            Question q = null;
            // With index -1 the view is not touched here; rebuildSelector clears it for an empty
            // quiz.
            if (index >= 0)
            {
                q = quiz.getQuestion(index);
                // The view is set directly, because a selection that does not change in
                // rebuildSelector fires no item event.
                changeQuestion(q);
            }

            // Rebuild the quiz panel selector
            rebuildSelector();

            // Repaint in case modifications affect displayed data
            selector.repaint();

            // Scroll to the changed content
            switch (e.getDetail())
            {
                // Other detail values leave the scroll position alone.
                case 1:
                    // Scroll to the top of the question
                    if (q != null) view.setFocus(-1);
                    break;
                case 3:
                    // Focuses the answer given by the event's answer index.
                    view.setFocus(e.getAnswerIndex());
                    break;
            }
        }
    }

    /**
     * Responds when an item is selected to move the index of the selected item and properly
     * swap out the view. This can happen programmatically, so all of the logic has to be
     * here.
     *
     * @param e the item event that occurred
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Take the new index from the selector
        index = (short) selector.getSelectedIndex();

        // Swing sends a deselect and a select event for one change. Each run reads the selector's
        // current state, so the repeat is harmless. When the selector reports -1, only the buttons
        // update and the view keeps its question.
        if (index >= 0)
        {
            // Get the selected question and set the view
            changeQuestion(quiz.getQuestion(index));
        }

        enableNavigators();
    }

    /**
     * Navigation goes through the selector so that itemStateChanged does the index, view and
     * button updates.
     */
    void firstBtn_actionPerformed(ActionEvent e)
    {
        // Nothing selected, nothing to navigate from
        if (selector.getSelectedIndex() < 0) return;

        // Select the first one in the list
        selector.setSelectedIndex(0);
    }

    /**
     * enableNavigators disables this button at index 0, which keeps the request at 0 or above.
     */
    void prevBtn_actionPerformed(ActionEvent e)
    {
        // Nothing selected, nothing to navigate from
        if (selector.getSelectedIndex() < 0) return;

        // Decrement the selection
        selector.setSelectedIndex(selector.getSelectedIndex() - 1);
    }

    /**
     * enableNavigators disables this button at the last index, which keeps the request within the
     * list.
     */
    void nextBtn_actionPerformed(ActionEvent e)
    {
        // Nothing selected, nothing to navigate from
        if (selector.getSelectedIndex() < 0) return;

        // Increment the selection
        selector.setSelectedIndex(selector.getSelectedIndex() + 1);
    }

    /**
     * Uses the selector's item count, which rebuildSelector keeps equal to the question count.
     */
    void lastBtn_actionPerformed(ActionEvent e)
    {
        // Nothing selected, nothing to navigate from
        if (selector.getSelectedIndex() < 0) return;

        // Select the last one in the list
        selector.setSelectedIndex(selector.getItemCount() - 1);
    }
}
