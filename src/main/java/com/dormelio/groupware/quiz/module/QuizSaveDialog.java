package com.dormelio.groupware.quiz.module;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.swing.CList;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;
import com.dormelio.util.log.LogSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Specialized dialog for selecting which of the offered quizzes should be saved.
 */
public class QuizSaveDialog extends EasyDialog implements ItemListener
{
    /**
     * One I18n instance for the class supplies the dialog's strings.
     */
    private static I18n i18n = I18n.create(QuizSaveDialog.class);

    /** Main JPanel of dialog */
    JPanel dlgPanel = new JPanel();

    /** Layout for main Panel */
    BorderLayout dlgLayout = new BorderLayout();

    /** Allows view to scroll if lots of quizzes */
    JScrollPane quizScroller = new JScrollPane();

    /** Option buttons */
    JPanel optionPanel = new JPanel();
    /**
     * The group makes the two radio buttons exclusive.
     */
    ButtonGroup optionGrp = new ButtonGroup();
    JRadioButton allBtn = new JRadioButton();
    JRadioButton selectedBtn = new JRadioButton();
    GridLayout optionLayout = new GridLayout();

    JButton cancelBtn = new JButton();
    JButton okBtn = new JButton();

    /** Model of the list of quizzes */
    DefaultListModel model = new DefaultListModel();

    /** List of all available quizzes */
    JList quizList = new CList(model);

    /** ArrayList of incoming quizzes */
    ArrayList quizzes = new ArrayList();

    /** List of selected quizzes to save - updated on "ok" */
    ArrayList selected = null;

    /**
     * Creates the instance with optional frame parent and title.
     *
     * @param frame the optional frame parent
     * @param title the optional dialog title
     */
    public QuizSaveDialog(Frame frame, String title)
    {
        // showDialog reads getSelected right after show(), so it relies on the true flag making
        // show() wait until OK or Cancel hides the dialog.
        super(frame, title, true);
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            // A failure is logged, not rethrown, so the dialog may be only partly laid out.
            LogSupport.exception(this, "QuizSaveDialog", ex, true); // NOI18N
        }
    }

    /**
     * Creates the instance with no frame parent and an empty dialog title.
     */
    public QuizSaveDialog()
    {
        this(null, ""); // NOI18N
    }

    /**
     * Performs dialog initialization
     *
     * @throws Exception if there's a problem initializing the dialog
     */
    private void jbInit() throws Exception
    {
        dlgPanel.setLayout(dlgLayout);
        dlgLayout.setVgap(6);

        // Save All is the default, so the quiz list starts disabled below and OK starts usable.
        allBtn.setSelected(true);
        allBtn.setText(i18n.getString(StringsProperties.QUIZSAVEDIALOG_SAVEALL));
        allBtn.addItemListener(this);

        selectedBtn.setText(i18n.getString(StringsProperties.QUIZSAVEDIALOG_SAVESELECTED));
        selectedBtn.addItemListener(this);

        optionPanel.setLayout(optionLayout);
        optionLayout.setColumns(1);
        optionLayout.setRows(2);
        quizList.setEnabled(false);

        dlgPanel.add(optionPanel, BorderLayout.NORTH);
        dlgPanel.add(quizScroller, BorderLayout.CENTER);
        optionPanel.add(allBtn, null);
        optionPanel.add(selectedBtn, null);

        quizScroller.setViewportView(quizList);
        quizScroller.setPreferredSize(new Dimension(250, 150));
        quizScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        quizScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        optionGrp.add(allBtn);
        optionGrp.add(selectedBtn);

        cancelBtn.setText(i18n.getString(StringsProperties.QUIZSAVEDIALOG_CANCELBTN));
        cancelBtn.addActionListener(new QuizSaveDialog_cancelBtn_actionAdapter(this));

        okBtn.setText(i18n.getString(StringsProperties.QUIZSAVEDIALOG_SAVEBTN));
        okBtn.addActionListener(new QuizSaveDialog_okBtn_actionAdapter(this));

        setContent(dlgPanel);
        addCancelButton(cancelBtn);
        addActionButton(okBtn, true);
        setInitialFocus(allBtn);

        // Introduces a link between radioButton "selectedBtn" and the okBtn
        // such that the "okBtn" can never be enabled if no quiz is selected
        // to be saved.
        quizList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // itemStateChanged repeats this same rule when the option changes; the two must
                // agree.
                if(selectedBtn.isSelected())
                {
                    okBtn.setEnabled(quizList.getSelectedIndices() != null &&
                            quizList.getSelectedIndices().length > 0);
                }
                else
                {
                    okBtn.setEnabled(true);
                }
            }
        });
    }

    /**
     * Sets the quizzes represented by this dialog.
     *
     * @param q the list of quizzes
     */
    public void setQuizzes(ArrayList q)
    {
        // Cloned so that sorting does not reorder the caller's list.
        quizzes = (ArrayList) q.clone();

        // Sort by quiz title
        Collections.sort(quizzes, new Comparator()
        {
            // Quizzes sort on their toString text.
            private StringComparator scmp = new StringComparator();

            public int compare(Object l, Object r)
            {
                return scmp.compare(l.toString(), r.toString());
            }
        });

        // Add all entries in order of title
        for (int i = 0; i < quizzes.size(); i++)
        {
            // The model is not cleared first, so the entries add to any already present.
            model.addElement(quizzes.get(i));
        }
    }

    /**
     * The list of quizzes the user has selected to save.
     *
     * @return the list of quizzes the user has selected to save
     */
    public ArrayList getSelected()
    {
        // Null until OK is pressed; Cancel leaves it null.
        return selected;
    }

    /**
     * Sets the selections based on which button is pressed.  "Save All" uses the sorted
     * list of all quizzes, while "Save Selected" copies only the selected items.
     *
     * @param e ignored
     */
    void okBtn_actionPerformed(ActionEvent e)
    {
        if (allBtn.isSelected())
        {
            // This is the sorted copy, not the caller's list, so the order is by title.
            selected = quizzes;
        }
        else
        {
            // getSelectedValues returns items in index order, which here is the sorted title
            // order.
            Object[] sx = quizList.getSelectedValues();
            // With nothing selected, selected keeps its previous value (null on first use).
            if (sx != null && sx.length > 0)
            {
                selected = new ArrayList(sx.length);
                for (int i = 0; i < sx.length; i++)
                {
                    selected.add(sx[i]);
                }
            }
        }

        // Closing the dialog lets showDialog continue and read the result.
        hide();
    }

    /**
     * Closes the dialog without changing the selections.
     *
     * @param e ignored
     */
    void cancelBtn_actionPerformed(ActionEvent e)
    {
        hide();
    }

    /**
     * Enables or disables the quiz list based on which button is selected.
     *
     * @param e the item event
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Both radio buttons report here on each switch. Each call recomputes from current state,
        // so the order of events does not matter.
        quizList.setEnabled(selectedBtn.isSelected());
        if(selectedBtn.isSelected())
        {
            okBtn.setEnabled(quizList.getSelectedIndices() != null &&
                    quizList.getSelectedIndices().length > 0);
        }
        else
        {
            okBtn.setEnabled(true);
        }
    }

    /**
     * Launch this instance and return a list of selected quizzes.
     *
     * @param parent the dialog's parent
     * @param title the dialogs title
     * @param quizzes the list of quizzes
     *
     * @return the selected quizzes
     */
    public static ArrayList showDialog(Component parent, String title,
                                       ArrayList quizzes)
    {
        Frame top = null;

        // Falls back to the nearest Frame ancestor. The result can be null, which gives a dialog
        // with no frame parent.
        if (parent instanceof Frame)
        {
            top = (Frame) parent;
        }
        else
        {
            top = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        }

        QuizSaveDialog dlg = new QuizSaveDialog(top, title);
        dlg.setQuizzes(quizzes);

        dlg.show();

        // Null means the dialog was cancelled or closed without OK.
        return dlg.getSelected();
    }
}
