/*
 * Builds a Swing panel for editing one quiz, with a title field and toolbar across the top and a
 * QuizPanel editor filling the centre. setQuiz registers the panel as the quiz's listener, so
 * every quiz event sets the modified flag, while some quiz events and every "question" property
 * change from the editor re-run enableButtons to match the toolbar to the current selection. Each
 * toolbar button reaches its *_actionPerformed handler through a small adapter class, and those
 * handlers change the quiz or the selected question directly. save copies the title in, validates
 * the quiz and hands it to the manager; finish may ask to save first and then releases the quiz to
 * the manager. setManager and setQuiz must have been called before save, finish or any question
 * action, since these use mgr and quiz without checking for null.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.groupware.quiz.QuizException;
import com.dormelio.groupware.quiz.QuizListener;
import com.dormelio.gui.ModalDialog;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class QuizDesigner
    extends JPanel
    implements QuizListener, PropertyChangeListener
{
    /**
     * Static, so all designers share one lookup for the "QuizDesigner.*" strings and icons.
     */
    private static I18n          i18n                 =
        I18n.create(QuizDesigner.class);
    private ImageIcon            newQuestionIcon      = i18n.getIcon(
            "QuizDesigner.newIcon");
    private ImageIcon            delQuestionIcon      = i18n.getIcon(
            "QuizDesigner.deleteIcon");
    private ImageIcon            upQuestionIcon       = i18n.getIcon(
            "QuizDesigner.upIcon");
    private ImageIcon            downQuestionIcon     = i18n.getIcon(
            "QuizDesigner.downIcon");
    private ImageIcon            newChoiceIcon        = i18n.getIcon(
            "QuizDesigner.newMCIcon");
    private ImageIcon            newShortAnswerIcon   = i18n.getIcon(
            "QuizDesigner.newSAIcon");
    private ImageIcon            doneIcon             = i18n.getIcon(
            "QuizDesigner.doneIcon");
    private ImageIcon            cancelIcon           = i18n.getIcon(
            "QuizDesigner.cancelIcon");

    JPanel                       toolPanel            = new JPanel();
    GridBagLayout                toolLayout           = new GridBagLayout();
    JToolBar                     toolbar              = new JToolBar();
    BorderLayout                 designerLayout       = new BorderLayout();
    JButton                      newQuestionBtn       = new JButton();
    JButton                      doneBtn              = new JButton();
    JButton                      cancelBtn            = new JButton();
    JTextField                   title                = new JTextField();
    /**
     * Its selected question drives enableButtons and is the target of the delete, move and
     * add-answer actions.
     */
    QuizPanel                    editor               =
        new QuizPanel(1);
    private QuizManager          mgr                  = null;
    private Quiz                 quiz                 = null;
    /**
     * Set by every quiz event in onQuizChange and reset to false only in setQuiz.
     */
    private boolean              modified             = false;
    JButton                      newShortBtn          = new JButton();
    JButton                      newChoiceBtn         = new JButton();
    JButton                      delQuestionBtn       = new JButton();
    JButton                      upQuestionBtn        = new JButton();
    JButton                      downQuestionBtn      = new JButton();

    /**
     * Any exception from building the UI is passed to Debug.exception and not rethrown, so the
     * constructor always returns a panel.
     */
    public QuizDesigner()
    {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            Debug.exception(this, "QuizDesigner", e, true);
        }
    }

    private void jbInit()
        throws Exception
    {
        // Listening on the editor's "question" property lets propertyChange refresh the buttons
        // whenever the selection changes.
        editor.addPropertyChangeListener("question", this);
        this.setLayout(designerLayout);

        doneBtn.setIcon(doneIcon);
        doneBtn.setToolTipText(i18n.getString("QuizDesigner.doneTip"));
        // Labels start empty; the resize listener below sets or clears them from the panel height.
        doneBtn.setText("");
        doneBtn.addActionListener(new QuizDesigner_doneBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(doneBtn);

        cancelBtn.setHorizontalTextPosition(SwingConstants.TRAILING);
        cancelBtn.setIcon(cancelIcon);
        cancelBtn.setToolTipText(i18n.getString("QuizDesigner.cancelTip"));
        cancelBtn.setText("");
        cancelBtn.addActionListener(new QuizDesigner_cancelBtn_actionAdapter(
                this));
        com.dormelio.gui.RollOverBehavior.install(cancelBtn);

        newQuestionBtn.setIcon(newQuestionIcon);
        newQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.newTip"));
        newQuestionBtn.addActionListener(new QuizDesigner_newQuestionBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(newQuestionBtn);

        delQuestionBtn.setIcon(delQuestionIcon);
        delQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.deleteTip"));
        delQuestionBtn.setText("");
        delQuestionBtn.addActionListener(new QuizDesigner_delQuestionBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(delQuestionBtn);

        newChoiceBtn.setIcon(newChoiceIcon);
        newChoiceBtn.setToolTipText(i18n.getString("QuizDesigner.newMCTip"));
        newChoiceBtn.setText("");
        newChoiceBtn.addActionListener(new QuizDesigner_newChoiceBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(newChoiceBtn);

        newShortBtn.setIcon(newShortAnswerIcon);
        newShortBtn.setToolTipText(i18n.getString("QuizDesigner.newSATip"));
        newShortBtn.setText("");
        newShortBtn.addActionListener(new QuizDesigner_newShortBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(newShortBtn);

        upQuestionBtn.setIcon(upQuestionIcon);
        upQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.upTip"));
        upQuestionBtn.setText("");
        upQuestionBtn.addActionListener(new QuizDesigner_upQuestionBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(upQuestionBtn);

        downQuestionBtn.setIcon(downQuestionIcon);
        downQuestionBtn.setToolTipText(i18n.getString("QuizDesigner.downTip"));
        downQuestionBtn.setText("");
        downQuestionBtn.addActionListener(new QuizDesigner_downQuestionBtn_actionAdapter(this));
        com.dormelio.gui.RollOverBehavior.install(downQuestionBtn);

        title.setText("");
        title.setToolTipText(i18n.getString("QuizDesigner.titleTip"));

        toolPanel.setLayout(toolLayout);
        toolPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        this.add(toolPanel, BorderLayout.NORTH);

        // One constraints object is reused for both cells, so both get the horizontal fill and the
        // 6-pixel left inset.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill        = GridBagConstraints.HORIZONTAL;
        gbc.insets.left = 6;

        gbc.gridy       = 0;
        gbc.gridx       = 0;
        // Weights of 100 and 0 give all extra width to the title field, while the toolbar keeps
        // its preferred width.
        gbc.weightx     = 100.0;
        toolPanel.add(title, gbc);
        gbc.gridx       = 1;
        gbc.weightx     = 0.0;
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
        this.add(editor, BorderLayout.CENTER);

        // Shows icon-only buttons when the panel is shorter than five times
        // QuizPanel.MINIMUM_MC_HEIGHT and labelled buttons otherwise; for a constant of 40, a
        // height of 199 clears the labels and a height of 200 shows them.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                // This is the size of the whole designer, not of the editor, and only its height
                // is tested.
                Dimension size = getSize();
                if (size.height < QuizPanel.MINIMUM_MC_HEIGHT * 5) {
                    cancelBtn.setText("");
                    doneBtn.setText("");
                    newShortBtn.setText("");
                    newChoiceBtn.setText("");
                    newQuestionBtn.setText("");
                    delQuestionBtn.setText("");
                    upQuestionBtn.setText("");
                    downQuestionBtn.setText("");
                }
                else {
                    cancelBtn.setText(i18n.getString("QuizDesigner.cancelText"));
                    doneBtn.setText(i18n.getString("QuizDesigner.doneText"));
                    newShortBtn.setText(i18n.getString("QuizDesigner.newSAText"));
                    newChoiceBtn.setText(i18n.getString("QuizDesigner.newMCText"));
                    newQuestionBtn.setText(i18n.getString("QuizDesigner.newText"));
                    delQuestionBtn.setText(i18n.getString("QuizDesigner.deleteText"));
                    upQuestionBtn.setText(i18n.getString("QuizDesigner.upText"));
                    downQuestionBtn.setText(i18n.getString("QuizDesigner.downText"));
                }
            }
        });
    }

    /**
     * Must be called before finish or save, since both dereference mgr.
     */
    public void setManager(QuizManager manager)
    {
        mgr = manager;
    }

    /**
     * The old quiz is detached first so that its later events no longer mark this designer
     * modified. With a null quiz, the title field keeps its previous text, but the editor is still
     * cleared and every button is disabled.
     */
    public void setQuiz(Quiz q)
    {
        if (quiz != null) {
            quiz.removeQuizListener(this);
        }
        quiz = q;
        if (quiz != null) {
            quiz.addQuizListener(this);
            title.setText(quiz.getText());
        }
        modified = false;
        editor.setQuiz(q);
        enableButtons();
    }

    public Quiz getQuiz()
    {
        return quiz;
    }

    /**
     * Works out each button's state from the quiz and the editor's selection. With no quiz, all
     * are off; with a quiz and no selection, only "new question" is on. For a selected question,
     * "add choice" needs it not to be short answer, and "add short answer" needs it to be neither
     * multiple choice nor short answer.
     */
    private void enableButtons()
    {
        Question q = editor.getSelectedQuestion();
        boolean  add = false;
        boolean  del = false;
        boolean  addMC = false;
        boolean  addSA = false;
        boolean  up = false;
        boolean  down = false;

        if (quiz != null) {
            if (q != null) {
                if (!q.isShortAnswer()) {
                    addMC = true;
                }

                if (!q.isMultipleChoice() && !q.isShortAnswer()) {
                    addSA = true;
                }

                del = true;
                // Example with 3 questions: index 0 gives up=false and down=true, and index 2
                // gives up=true and down=false because 2 < 2 fails.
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
     * @return whether the quiz has edits that are not saved
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Returns false when the user cancels or the save fails, and true otherwise. On Yes a successful
     * save is followed by release(). Without confirm, edits are dropped unasked.
     */
    public boolean finish(boolean confirm)
    {
        if (confirm && modified) {
            switch (ModalDialog.showConfirmDialog(mgr.getAppFrame(),
                        i18n.getString("QuizDesigner.modifiedExit"),
                        i18n.getString("QuizDesigner.confirmExit"),
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE))
            {
            case JOptionPane.YES_OPTION:
                // save has already shown its own error dialog, so this only returns false without
                // releasing the quiz.
                if (!save()) {
                    return false;
                }
                break;

            case JOptionPane.CANCEL_OPTION:
                return false;
            }
        }

        // Reached after a successful save, on No, on a closed dialog, or when nothing was modified.
        mgr.release(quiz);

        return true;
    }

    /**
     * The title is copied in first so that validation and the stored quiz see the current text.
     * validate throws before mgr.update, so a quiz that fails validation never reaches the
     * manager; the exception text is shown in an error dialog and false is returned. The modified
     * flag is left as it is.
     */
    public boolean save()
    {
        quiz.setText(title.getText());
        try {
            quiz.validate();
            mgr.update(quiz);
            return true;
        }
        catch (QuizException ex) {
            ModalDialog.showMessageDialog(this, ex.toString(),
                i18n.getString("QuizDesigner.invalid"),
                JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    /**
     * Copies the title field into the quiz without validating it; like save, it needs a non-null
     * quiz.
     */
    void title_actionPerformed(ActionEvent e)
    {
        quiz.setText(title.getText());
    }

    /**
     * Asks before dropping unsaved edits; the result of finish is ignored here.
     */
    void cancelBtn_actionPerformed(ActionEvent e)
    {
        finish(true);
    }

    /**
     * Saves without releasing the quiz, and the boolean result is ignored because save reports its
     * own failures.
     */
    void doneBtn_actionPerformed(ActionEvent e)
    {
        save();
    }

    /**
     * The new question gets a localized placeholder text, and the selection moves to index count-1
     * (for example 4 when there are now 5 questions), cast to short for setSelectedIndex.
     */
    void newQuestionBtn_actionPerformed(ActionEvent e)
    {
        quiz.add(new Question(i18n.getString("QuizDesigner.newQuestionText")));
        editor.setSelectedIndex((short)(quiz.getQuestionCount() - 1));
    }

    void delQuestionBtn_actionPerformed(ActionEvent e)
    {
        // enableButtons enables this button only when a question is selected, so the argument is
        // normally non-null.
        quiz.remove(editor.getSelectedQuestion());
    }

    /**
     * Adds a placeholder answer with localized text; the button is enabled only when the selected
     * question is not short answer.
     */
    void newChoiceBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();

        q.addAnswer(new Answer(i18n.getString("QuizDesigner.newAnswerText")));
    }

    /**
     * Adds an answer made with the no-argument constructor; the button is enabled only when the
     * question is neither multiple choice nor short answer.
     */
    void newShortBtn_actionPerformed(ActionEvent e)
    {
        Question q = editor.getSelectedQuestion();

        q.addAnswer(new Answer());
    }

    /**
     * Any event marks the quiz modified, but only action value 3 also recomputes the buttons.
     */
    public void onQuizChange(QuizEvent e)
    {
        modified = true;
        if (e.getAction() == 3) {
            enableButtons();
        }
    }

    /**
     * Only the editor's "question" property is registered, so this runs when the selection
     * changes.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        enableButtons();
    }

    /**
     * The button is enabled only from index 1 upward, so "to" is normally at least 0. moveQuestion
     * runs before the range test, which guards only the re-selection; for example, moving from 2
     * to 1 then selects index 1 so the moved question stays selected.
     */
    void upQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q     = editor.getSelectedQuestion();
        short    from  = q.getIndex();
        short    to    = (short)(from - 1);
        quiz.moveQuestion(from, to);
        if (to >= 0 && to < quiz.getQuestionCount()) {
            editor.setSelectedIndex(to);
        }
    }

    /**
     * Mirrors the up action; with 4 questions, moving from 2 gives to=3, which is below 4, so
     * index 3 is selected.
     */
    void downQuestionBtn_actionPerformed(ActionEvent e)
    {
        Question q     = editor.getSelectedQuestion();
        short    from  = q.getIndex();
        short    to    = (short)(from + 1);
        quiz.moveQuestion(from, to);
        if (to >= 0 && to < quiz.getQuestionCount()) {
            editor.setSelectedIndex(to);
        }
    }

}

/**
 * Forwards button events to one package-private handler on the designer, kept in adaptee; the
 * seven adapters below follow the same pattern.
 */
class QuizDesigner_cancelBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_cancelBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelBtn_actionPerformed(e);
    }
}

/**
 * Forwards to doneBtn_actionPerformed, which saves without releasing.
 */
class QuizDesigner_doneBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_doneBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.doneBtn_actionPerformed(e);
    }
}

/**
 * Forwards to newQuestionBtn_actionPerformed, which appends a question and selects it.
 */
class QuizDesigner_newQuestionBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_newQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.newQuestionBtn_actionPerformed(e);
    }
}

/**
 * Forwards to delQuestionBtn_actionPerformed for the editor's selected question.
 */
class QuizDesigner_delQuestionBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_delQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.delQuestionBtn_actionPerformed(e);
    }
}

/**
 * Forwards to newChoiceBtn_actionPerformed, which adds a text answer.
 */
class QuizDesigner_newChoiceBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_newChoiceBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.newChoiceBtn_actionPerformed(e);
    }
}

/**
 * Forwards to newShortBtn_actionPerformed, which adds an empty answer.
 */
class QuizDesigner_newShortBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_newShortBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.newShortBtn_actionPerformed(e);
    }
}

/**
 * Forwards to upQuestionBtn_actionPerformed, which moves the question one place earlier.
 */
class QuizDesigner_upQuestionBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_upQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.upQuestionBtn_actionPerformed(e);
    }
}

/**
 * Forwards to downQuestionBtn_actionPerformed, which moves the question one place later.
 */
class QuizDesigner_downQuestionBtn_actionAdapter
    implements ActionListener
{
    private QuizDesigner adaptee;
    QuizDesigner_downQuestionBtn_actionAdapter(QuizDesigner adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.downQuestionBtn_actionPerformed(e);
    }
}
