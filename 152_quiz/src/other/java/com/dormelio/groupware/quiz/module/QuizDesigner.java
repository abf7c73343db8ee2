/*
 * Swing panel for editing one quiz: a title field and a toolbar sit above a QuizPanel editor in
 * design mode. setQuiz moves the quiz-listener registration from the old quiz to the new one,
 * copies the quiz text into the title field and clears the modified flag. Toolbar actions change
 * the quiz directly through add, remove, moveQuestion and addAnswer. Quiz change events set the
 * modified flag, and both action-3 events and the editor's "question" property changes re-run
 * enableButtons. save and finish both call into the manager, so setManager must be called before
 * either is used.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.component.CToolBarButton;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Provides an interactive interface to edit a quiz.
 */
public class QuizDesigner extends JPanel
    implements QuizListener, PropertyChangeListener
{
    /**
     * Shared by all instances; every icon and tooltip below is looked up by key through it.
     */
    private static I18n i18n = new I18n(QuizDesigner.class);
    private ImageIcon newQuestionIcon = i18n.getIcon("QuizDesigner.newIcon");
    private ImageIcon delQuestionIcon = i18n.getIcon("QuizDesigner.deleteIcon");
    private ImageIcon upQuestionIcon = i18n.getIcon("QuizDesigner.upIcon");
    private ImageIcon downQuestionIcon = i18n.getIcon("QuizDesigner.downIcon");
    private ImageIcon newChoiceIcon = i18n.getIcon("QuizDesigner.newMCIcon");
    private ImageIcon newShortAnswerIcon =
        i18n.getIcon("QuizDesigner.newSAIcon");
    private ImageIcon doneIcon = i18n.getIcon("QuizDesigner.doneIcon");
    private ImageIcon cancelIcon = i18n.getIcon("QuizDesigner.cancelIcon");
    JPanel toolPanel = new JPanel();
    GridBagLayout toolLayout = new GridBagLayout();
    JToolBar toolbar = new JToolBar();
    BorderLayout designerLayout = new BorderLayout();
    CToolBarButton newQuestionBtn = new CToolBarButton();
    CToolBarButton doneBtn = new CToolBarButton();
    CToolBarButton cancelBtn = new CToolBarButton();
    JTextField title = new JTextField();
    // 1 selects the panel's design mode
    QuizPanel editor = new QuizPanel(1);
    /**
     * Set by setManager; save and finish dereference it.
     */
    private QuizManager mgr = null;
    private Quiz quiz = null;
    /**
     * Set by onQuizChange and reset by setQuiz; finish reads it to decide whether to ask before
     * releasing the quiz.
     */
    private boolean modified = false;
    CToolBarButton newShortBtn = new CToolBarButton();
    CToolBarButton newChoiceBtn = new CToolBarButton();
    CToolBarButton delQuestionBtn = new CToolBarButton();
    CToolBarButton upQuestionBtn = new CToolBarButton();
    CToolBarButton downQuestionBtn = new CToolBarButton();

/**
 * Creates a new QuizDesigner object.
 */
    public QuizDesigner()
    {
        try {
            // A failure while building the components is reported through Debug.exception instead
            // of being thrown, so the panel can end up only partly assembled.
            jbInit();
        } catch (Exception e) {
            Debug.exception(this, "QuizDesigner", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        // Each "question" property change from the editor reaches propertyChange, which recomputes
        // which buttons are enabled.
        editor.addPropertyChangeListener("question", this);
        this.setLayout(designerLayout);
        doneBtn.setIcon(doneIcon);
        doneBtn.setToolTipText(i18n.getString("QuizDesigner.doneTip"));
        doneBtn.setText("");
        doneBtn.addActionListener(new QuizDesigner_doneBtn_actionAdapter(this));
        cancelBtn.setHorizontalTextPosition(SwingConstants.LEADING);
        cancelBtn.setIcon(cancelIcon);
        cancelBtn.setToolTipText(i18n.getString("QuizDesigner.cancelTip"));
        cancelBtn.setText("");
        cancelBtn.addActionListener(new
                QuizDesigner_cancelBtn_actionAdapter(this));
        newQuestionBtn.setIcon(newQuestionIcon);
        newQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.newTip"));
        newQuestionBtn.addActionListener(new
                QuizDesigner_newQuestionBtn_actionAdapter(this));
        delQuestionBtn.setIcon(delQuestionIcon);
        delQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.deleteTip"));
        delQuestionBtn.setText("");
        delQuestionBtn.addActionListener(new
                QuizDesigner_delQuestionBtn_actionAdapter(this));
        newChoiceBtn.setIcon(newChoiceIcon);
        newChoiceBtn.setToolTipText(i18n.getString("QuizDesigner.newMCTip"));
        newChoiceBtn.setText("");
        newChoiceBtn.addActionListener(new
                QuizDesigner_newChoiceBtn_actionAdapter(this));
        newShortBtn.setIcon(newShortAnswerIcon);
        newShortBtn.setToolTipText(i18n.getString("QuizDesigner.newSATip"));
        newShortBtn.setText("");
        newShortBtn.addActionListener(new
                QuizDesigner_newShortBtn_actionAdapter(this));
        upQuestionBtn.setIcon(upQuestionIcon);
        upQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.upTip"));
        upQuestionBtn.setText("");
        upQuestionBtn.addActionListener(new
            QuizDesigner_upQuestionBtn_actionAdapter(this));
        downQuestionBtn.setIcon(downQuestionIcon);
        downQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.downTip"));
        downQuestionBtn.setText("");
        downQuestionBtn.addActionListener(new
            QuizDesigner_downQuestionBtn_actionAdapter(this));
        title.setText("");
        title.setToolTipText(i18n.getString("QuizDesigner.titleTip"));

        toolPanel.setLayout(toolLayout);
        toolPanel.setBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        add(toolPanel, BorderLayout.NORTH);

        // The same constraints object is reused for both cells, so fill HORIZONTAL and the 6-pixel
        // left inset apply to the title and the toolbar alike.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 6;

        gbc.gridy = 0;
        gbc.gridx = 0;
        // The title's weight of 100 against the toolbar's 0 gives all extra width to the title
        // field.
        gbc.weightx = 100.0;
        toolPanel.add(title, gbc);

        gbc.gridx = 1;
        gbc.weightx = 0.0;
        toolPanel.add(toolbar, gbc);

        toolbar.setFloatable(false);
        toolbar.add(doneBtn);
        toolbar.add(cancelBtn);
        toolbar.add(newQuestionBtn);
        toolbar.add(delQuestionBtn);
        toolbar.add(upQuestionBtn);
        toolbar.add(downQuestionBtn);
        toolbar.add(newChoiceBtn);
        toolbar.add(newShortBtn);

        add(editor, BorderLayout.CENTER);

        // Each time the panel is shown, focus goes to the title with its text selected, so typing
        // replaces the whole title.
        addComponentListener(new ComponentAdapter() {
                public void componentShown(ComponentEvent e)
                {
                    title.requestFocus();
                    title.selectAll();
                }
            });
    }

/**
 * Sets the quiz manager.
 *
 * @param manager the quiz manager
 */
    public void setManager(QuizManager manager)
    {
        mgr = manager;
    }

/**
 * Sets the quiz to edit.
 *
 * @param q The quiz to set
 */
    public void setQuiz(Quiz q)
    {
        // Unsubscribing from the previous quiz keeps its later changes from marking this designer
        // modified.
        if (quiz != null) {
            quiz.removeQuizListener(this);
        }
        quiz = q;
        if (quiz != null) {
            quiz.addQuizListener(this);
            title.setText(quiz.getText());
        }
        // This is reset after the listener is attached, and with a null quiz enableButtons turns
        // every button off.
        this.modified = false;
        editor.setQuiz(q);
        enableButtons();
    }

/**
 * Returns the current quiz object.
 *
 * @return the quiz object
 */
    public Quiz getQuiz()
    {
        return quiz;
    }

/**
 * Enables and disables the action buttons.
 */
    private void enableButtons()
    {
        // With no quiz loaded, all buttons stay off. With a quiz but no selected question, only
        // the new-question button turns on. Example: index 0 selected in a 3-question quiz gives
        // up false (0 > 0) and down true (0 < 2).
        Question q = editor.getSelectedQuestion();
        boolean add = false;
        boolean del = false;
        boolean addMC = false;
        boolean addSA = false;
        boolean up = false;
        boolean down = false;

        if (quiz != null) {
            if (q != null) {
                // Answers with text can be added unless the question is short answer. The empty
                // short answer is offered only while both isMultipleChoice and isShortAnswer are
                // false.
                if (!q.isShortAnswer()) {
                    addMC = true;
                }
                if (!q.isMultipleChoice() && !q.isShortAnswer()) {
                    addSA = true;
                }
                del = true;
                up = q.getIndex() > 0;
                down = (q.getIndex() < (quiz.getQuestionCount() - 1));
            }
            add = true;
        }

        newQuestionBtn.setEnabled(add);
        delQuestionBtn.setEnabled(del);
        newChoiceBtn.setEnabled(addMC);
        newShortBtn.setEnabled(addSA);
        upQuestionBtn.setEnabled(up);
        downQuestionBtn.setEnabled(down);
    }

/**
 * Returns the quiz back to the quiz manager, asking first whether to save
 * unsaved modifications.
 *
 * @return true on success, false on failure
 */
    public boolean finish()
    {
        int confirm;

        // An unmodified quiz is released without any prompt.
        if (modified) {
            confirm = ModalDialog.showConfirmDialog(mgr.getAppFrame(),
                    i18n.getString("QuizDesigner.modifiedExit"),
                    i18n.getString("QuizDesigner.confirmExit"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            // YES saves first and releases only if the save succeeds. CANCEL keeps the designer
            // open. Any other result, including NO, drops through and releases the quiz unsaved.
            switch (confirm) {
            // YES saves first and releases only if the save succeeds. CANCEL keeps the designer
            // open. Any other result, including NO, drops through and releases the quiz unsaved.
            case JOptionPane.YES_OPTION:
                if (!save()) {
                    return false;
                }
                break;

            case JOptionPane.CANCEL_OPTION:
                return false;

            default:
                break;
            }
        }

        // Reached when the quiz was unmodified, when the answer was not YES or CANCEL, or after a
        // successful save.
        mgr.release(quiz);
        return true;
    }

/**
 * Validates the quiz and updates it in the manager.
 *
 * @return true on success, false on failure
 */
    public boolean save()
    {
        // The title is copied into the quiz before validation, so the quiz text keeps the new
        // title even when validation fails.
        quiz.setText(title.getText());

        try {
            // If validate throws, the manager is never updated; the exception's toString is shown
            // in an error dialog and false is returned.
            quiz.validate();
            mgr.update(quiz);
            return true;
        } catch (QuizException ex) {
            ModalDialog.showMessageDialog(this,
                ex.toString(), i18n.getString("QuizDesigner.invalid"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    //
    // ACTION LISTENERS
    //
    void title_actionPerformed(ActionEvent e)
    {
        quiz.setText(title.getText());
    }

    void cancelBtn_actionPerformed(ActionEvent e)
    {
        // The result of finish is ignored; when it returns false the designer simply stays as it
        // is.
        finish();
    }

    void doneBtn_actionPerformed(ActionEvent e)
    {
        // Saving alone does not release the quiz, so the designer stays open for further edits.
        save();
    }

    void newQuestionBtn_actionPerformed(ActionEvent e)
    {
        // The new question is appended, so count - 1 is its index. Example: 4 questions become 5,
        // and index 4 is selected.
        quiz.add(new Question(i18n.getString("QuizDesigner.newQuestionText")));
        editor.setSelectedIndex((short) (quiz.getQuestionCount() - 1));
    }

    void delQuestionBtn_actionPerformed(ActionEvent e)
    {
        // Removes whatever the editor has selected; the delete button is enabled only when a
        // question is selected.
        quiz.remove(editor.getSelectedQuestion());
    }

    void newChoiceBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();

        // The answer is added to the selected question, which enableButtons requires before this
        // button is enabled.
        q.addAnswer(new Answer(
                i18n.getString("QuizDesigner.newAnswerText")));
    }

    void newShortBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();

        // The empty Answer is the short-answer form, offered only while the question is neither
        // multiple choice nor short answer.
        q.addAnswer(new Answer());
    }

/**
 * QuizListener interface method. Marks the quiz as modified and, on
 * action 3, enables and disables the action buttons.
 *
 * @param e the quiz event
 */
    public void onQuizChange(QuizEvent e)
    {
        modified = true;

        // Only action 3 recomputes the buttons; every other action just marks the quiz modified.
        if (e.getAction() == 3) {
            enableButtons();
        }
    }

/**
 * PropertyChangeListener interface method. Enables and disables the action
 * buttons on property change events.
 *
 * @param e the property change event
 */
    public void propertyChange(PropertyChangeEvent e)
    {
        enableButtons();
    }

    void upQuestionBtn_actionPerformed(ActionEvent e)
    {
        // Example: a question at index 2 moves to 1, and index 1 is then selected so the selection
        // follows the moved question.
        Question q = editor.getSelectedQuestion();
        short from = q.getIndex();
        short to = (short) (from - 1);

        quiz.moveQuestion(from, to);

        // At index 0 the target would be -1; the check skips selection, and the up button is
        // already disabled there.
        if (to >= 0 && to < quiz.getQuestionCount()) {
            editor.setSelectedIndex(to);
        }
    }

    void downQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        short from = q.getIndex();
        short to = (short) (from + 1);

        quiz.moveQuestion(from, to);

        // From the last index the target equals the question count, which this check rejects; the
        // down button is disabled there anyway.
        if (to >= 0 && to < quiz.getQuestionCount()) {
            editor.setSelectedIndex(to);
        }
    }
}
