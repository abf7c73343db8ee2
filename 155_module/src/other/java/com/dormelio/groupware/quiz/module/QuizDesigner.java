/*
 * Builds a Swing editor for one quiz, with a title field and a row of icon buttons above a
 * QuizPanel that shows the questions. setQuiz registers the designer as the quiz's listener, so
 * any quiz event sets the modified flag. Button handlers change the quiz directly, and the
 * editor's "question" property changes and some quiz events refresh which buttons are enabled.
 * Done validates the quiz and hands it to the manager. Cancel goes through finish, which may ask
 * to save before releasing the quiz to the manager. setManager and setQuiz must be called before
 * save, finish or the edit buttons are used, since those dereference mgr and quiz.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class QuizDesigner
    extends JPanel
    implements QuizListener, PropertyChangeListener
{
    // i18n resources:
    private static I18n i18n = new I18n(QuizDesigner.quizDesignerClass == null ?
            (QuizDesigner.quizDesignerClass =
                    loadClass("com.dormelio.groupware.quiz.module.QuizDesigner")) :
            QuizDesigner.quizDesignerClass);

    // button icons:
    private ImageIcon newQuestionIcon = i18n.getIcon("QuizDesigner.newIcon");
    private ImageIcon delQuestionIcon = i18n.getIcon("QuizDesigner.deleteIcon");
    private ImageIcon upQuestionIcon = i18n.getIcon("QuizDesigner.upIcon");
    private ImageIcon downQuestionIcon = i18n.getIcon("QuizDesigner.downIcon");
    private ImageIcon newChoiceIcon = i18n.getIcon("QuizDesigner.newMCIcon");
    private ImageIcon newShortAnswerIcon = i18n.getIcon("QuizDesigner.newSAIcon");
    private ImageIcon doneIcon = i18n.getIcon("QuizDesigner.doneIcon");
    private ImageIcon cancelIcon = i18n.getIcon("QuizDesigner.cancelIcon");

    JPanel toolPanel = new JPanel();
    GridBagLayout toolLayout = new GridBagLayout();
    JPanel toolbar = new JPanel();
    BorderLayout designerLayout = new BorderLayout();
    JButton newQuestionBtn = new JButton();
    JButton doneBtn = new JButton();
    JButton cancelBtn = new JButton();
    JTextField title = new JTextField();
    /**
     * The editor's selected question drives the button states and is the target of delete, move
     * and add-answer actions.
     */
    QuizPanel editor = new QuizPanel(1);

    private QuizManager mgr = null;
    private Quiz quiz = null;
    /**
     * Set by every quiz event and cleared only by setQuiz. finish reads it to decide whether to
     * ask about saving.
     */
    private boolean modified = false;

    JButton newShortBtn = new JButton();
    JButton newChoiceBtn = new JButton();
    JButton delQuestionBtn = new JButton();
    JButton upQuestionBtn = new JButton();
    JButton downQuestionBtn = new JButton();

    public QuizDesigner()
    {
        try
        {
            // Any exception from building the components goes to Debug.exception instead of the
            // caller, so construction always completes.
            jbInit();
        }
        catch (Exception e)
        {
            Debug.exception(this, "QuizDesigner", e, true);
        }
    }

    private void jbInit() throws Exception
    {
        // A change of the editor's "question" property calls propertyChange, which recomputes the
        // button states for the new selection.
        editor.addPropertyChangeListener("question", this);

        designerLayout.setVgap(6);
        this.setLayout(designerLayout);

        doneBtn.setIcon(doneIcon);
        doneBtn.setToolTipText(i18n.getString("QuizDesigner.doneTip"));
        doneBtn.setPreferredSize(new Dimension(28, 28));
        // The text is emptied so the 28 by 28 button shows only its icon.
        doneBtn.setText("");
        doneBtn.addActionListener(new QuizDesigner_doneBtn_actionAdapter(this));
        RollOverBehavior.install(doneBtn);

        cancelBtn.setHorizontalTextPosition(SwingConstants.TRAILING);
        cancelBtn.setIcon(cancelIcon);
        cancelBtn.setToolTipText(i18n.getString("QuizDesigner.cancelTip"));
        cancelBtn.setPreferredSize(new Dimension(28, 28));
        cancelBtn.setText("");
        cancelBtn.addActionListener(new QuizDesigner_cancelBtn_actionAdapter(this));
        RollOverBehavior.install(cancelBtn);

        newQuestionBtn.setIcon(newQuestionIcon);
        newQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.newTip"));
        newQuestionBtn.setPreferredSize(new Dimension(28, 28));
        newQuestionBtn.addActionListener(new QuizDesigner_newQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(newQuestionBtn);

        delQuestionBtn.setIcon(delQuestionIcon);
        delQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.deleteTip"));
        delQuestionBtn.setPreferredSize(new Dimension(28, 28));
        delQuestionBtn.setText("");
        delQuestionBtn.addActionListener(new QuizDesigner_delQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(delQuestionBtn);

        newChoiceBtn.setIcon(newChoiceIcon);
        newChoiceBtn.setToolTipText(i18n.getString("QuizDesigner.newMCTip"));
        newChoiceBtn.setPreferredSize(new Dimension(28, 28));
        newChoiceBtn.setText("");
        newChoiceBtn.addActionListener(new QuizDesigner_newChoiceBtn_actionAdapter(this));
        RollOverBehavior.install(newChoiceBtn);

        newShortBtn.setIcon(newShortAnswerIcon);
        newShortBtn.setToolTipText(i18n.getString("QuizDesigner.newSATip"));
        newShortBtn.setPreferredSize(new Dimension(28, 28));
        newShortBtn.setText("");
        newShortBtn.addActionListener(new QuizDesigner_newShortBtn_actionAdapter(this));
        RollOverBehavior.install(newShortBtn);

        upQuestionBtn.setIcon(upQuestionIcon);
        upQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.upTip"));
        upQuestionBtn.setPreferredSize(new Dimension(28, 28));
        upQuestionBtn.setText("");
        upQuestionBtn.addActionListener(new QuizDesigner_upQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(upQuestionBtn);

        downQuestionBtn.setIcon(downQuestionIcon);
        downQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.downTip"));
        downQuestionBtn.setPreferredSize(new Dimension(28, 28));
        downQuestionBtn.setText("");
        downQuestionBtn.addActionListener(new QuizDesigner_downQuestionBtn_actionAdapter(this));
        RollOverBehavior.install(downQuestionBtn);

        title.setText("");
        title.setToolTipText(i18n.getString("QuizDesigner.titleTip"));
        toolPanel.setLayout(toolLayout);
        this.add(toolPanel, BorderLayout.NORTH);

        // One constraints object is reused for both cells; GridBagLayout keeps its own copy on
        // add, so later changes don't affect cells already added.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // The title takes all extra width. The toolbar, with weight 0, stays at its preferred
        // width, 6 pixels to the right of the title.
        gbc.weightx = 100;
        toolPanel.add(title, gbc);
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.insets.left = 6;
        toolPanel.add(toolbar, gbc);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));
        toolbar.add(doneBtn, null);
        toolbar.add(cancelBtn, null);
        toolbar.add(newQuestionBtn, null);
        toolbar.add(delQuestionBtn, null);
        toolbar.add(upQuestionBtn, null);
        toolbar.add(downQuestionBtn, null);
        toolbar.add(newChoiceBtn, null);
        toolbar.add(newShortBtn, null);
        this.add(editor, BorderLayout.CENTER);

        // Each time the panel is shown, focus moves to the title so the user can type it at once.
        addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                title.requestFocusInWindow();
            }
        });
    }

    public void setManager(QuizManager manager)
    {
        mgr = manager;
    }

    public void setQuiz(Quiz q)
    {
        // The previous quiz is detached first, so its events no longer set modified on this
        // designer.
        if (quiz != null)
            quiz.removeQuizListener(this);

        quiz = q;

        if (quiz != null)
        {
            quiz.addQuizListener(this);
            title.setText(quiz.getText());
        }

        // Cleared after the listener swap and title copy, so a newly loaded quiz starts
        // unmodified. Passing null detaches the current quiz without loading another.
        modified = false;
        editor.setQuiz(q);
        enableButtons();
    }

    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * Without a quiz, every button is disabled. With a quiz but no selection, only New Question is
     * enabled.
     */
    private void enableButtons()
    {
        Question q = editor.getSelectedQuestion();
        boolean add = false;
        boolean del = false;
        boolean addMC = false;
        boolean addSA = false;
        boolean up = false;
        boolean down = false;

        if (quiz != null)
        {
            if (q != null)
            {
                // A short-answer question takes no more choices. A multiple-choice question takes
                // more choices but no short answer. A question with neither allows both.
                if (!q.isShortAnswer())
                    addMC = true;

                if (!q.isMultipleChoice() && !q.isShortAnswer())
                    addSA = true;

                del = true;
                // With 3 questions and index 2 selected, up is true and down is 2 < 2, which is
                // false, so the last question can't move down.
                up = q.getIndex() > 0;
                down = q.getIndex() < quiz.getQuestionCount() - 1;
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
     * Returns false only when the user cancels or the save fails. Answering No, or closing the
     * dialog (CLOSED_OPTION matches no case), drops the edits and releases the quiz. Yes releases
     * it only after a successful save.
     */
    public boolean finish()
    {
        // An unmodified quiz skips the dialog and is released at once.
        if (modified)
        {
            int confirm = ModalDialog.showConfirmDialog(
                    mgr.getAppFrame(),
                    i18n.getString("QuizDesigner.modifiedExit"),
                    i18n.getString("QuizDesigner.confirmExit"),
                    JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            switch (confirm)
            {
                case JOptionPane.CANCEL_OPTION:
                    return false;

                case JOptionPane.YES_OPTION:
                    // Reached only for Yes, and this is the last case, so a successful save falls
                    // out of the switch to the release below.
                    if (!save())
                    {
                        return false;
                    }
            }
        }

        mgr.release(quiz);
        return true;
    }

    public boolean save()
    {
        // The title is copied into the quiz before validation so the check sees the current text.
        // It stays on the quiz even if validation then fails.
        quiz.setText(title.getText());

        try
        {
            // On a validation or update failure, the error is shown and false is returned. The
            // modified flag is never cleared here, so a later finish still asks about saving.
            quiz.validate();
            mgr.update(quiz);
            return (true);
        }
        catch (QuizException ex)
        {
            ModalDialog.showMessageDialog(this, ex.toString(),
                    i18n.getString("QuizDesigner.invalid"),
                    JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    void title_actionPerformed(ActionEvent e)
    {
        quiz.setText(title.getText());
    }

    void cancelBtn_actionPerformed(ActionEvent e)
    {
        // The result of finish is ignored, so a cancelled dialog or a failed save leaves the
        // designer as it was.
        finish();
    }

    void doneBtn_actionPerformed(ActionEvent e)
    {
        // Save errors are already reported by a dialog inside save, so the result is ignored.
        save();
    }

    void newQuestionBtn_actionPerformed(ActionEvent e)
    {
        // The new question goes at the end. With 4 questions after the add, index 3 is selected.
        quiz.add(new Question(i18n.getString("QuizDesigner.newQuestionText")));
        editor.setSelectedIndex((short)(quiz.getQuestionCount() - 1));
    }

    void delQuestionBtn_actionPerformed(ActionEvent e)
    {
        // The button is enabled only when a question is selected, so the argument is not null when
        // clicked.
        quiz.remove(editor.getSelectedQuestion());
    }

    void newChoiceBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        // Enabled only when the selected question is not short answer. The new choice starts with
        // the localized placeholder text.
        q.addAnswer(new Answer(i18n.getString("QuizDesigner.newAnswerText")));
    }

    void newShortBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        // The answer is created empty. The button is enabled only while the selected question is
        // neither multiple choice nor short answer.
        q.addAnswer(new Answer());
    }

    public void onQuizChange(QuizEvent e)
    {
        modified = true;

        // Events with action code 3 also refresh the buttons; all other events only mark the quiz
        // as modified.
        if (e.getAction() == 3)
            enableButtons();
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        enableButtons();
    }

    void upQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        short from = q.getIndex();
        // From index 2 this calls moveQuestion(2, 1) and selects index 1. At index 0 the button is
        // disabled, and the range check would skip the selection of -1.
        short to = (short) (from - 1);

        quiz.moveQuestion(from, to);

        // The selection follows the moved question so that repeated clicks keep moving the same
        // one.
        if (to >= 0 && to < quiz.getQuestionCount())
            editor.setSelectedIndex(to);
    }

    void downQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();
        short from = q.getIndex();
        // From index n-1 the target would be n. The range check skips that selection, and the
        // button is disabled there anyway.
        short to = (short) (from + 1);

        quiz.moveQuestion(from, to);

        if (to >= 0 && to < quiz.getQuestionCount())
            editor.setSelectedIndex(to);
    }

    /**
     * Holds the class object that the i18n initializer stores. It is null until that initializer
     * runs.
     */
    static Class quizDesignerClass;

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The checked ClassNotFoundException becomes an Error, so it can be thrown from the
            // static field initializer that calls this method.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
