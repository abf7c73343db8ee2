/*
 * Dialog that asks whether to save every quiz or only some picked from a sorted list, and hands
 * back that choice. showDialog finds an owning Frame, fills the list through setQuizzes, calls
 * show, and returns getSelected once OK or Cancel has hidden the dialog. The radio buttons and the
 * list's selection listener keep the list enabled only in "selected" mode, and in that mode enable
 * OK only when at least one quiz is picked.
 */
package com.dormelio.groupware.quiz.module;

import com.dormelio.gui.component.EasyDialog;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.StringComparator;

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

import javax.swing.BorderFactory;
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

public class QuizSaveDialog extends EasyDialog implements ItemListener
{
    /**
     * Classes cached by loadClass: the first keys the I18n lookups below, the second is the Frame
     * type that showDialog searches for.
     */
    static Class quizSaveDialogClass;
    static Class frameClass;

    private static I18n i18n = new I18n(quizSaveDialogClass == null
        ? (quizSaveDialogClass = loadClass("com.dormelio.groupware.quiz.module.QuizSaveDialog")) // NOI18N
        : quizSaveDialogClass);
        
    JPanel dlgPanel = new JPanel();
    BorderLayout dlgLayout = new BorderLayout();
    JScrollPane quizScroller = new JScrollPane();
    JPanel optionPanel = new JPanel();
    ButtonGroup optionGrp = new ButtonGroup();
    JRadioButton allBtn = new JRadioButton();
    JRadioButton selectedBtn = new JRadioButton();
    GridLayout optionLayout = new GridLayout();
    JButton cancelBtn = new JButton();
    JButton okBtn = new JButton();
    DefaultListModel model = new DefaultListModel();
    JList quizList = new JList(model);
    
    /**
     * Sorted copy of the list given to setQuizzes; returned as it is when all quizzes are chosen.
     */
    ArrayList quizzes = new ArrayList();
    /**
     * Stays null until OK stores a choice, so a cancelled dialog yields null.
     */
    ArrayList selected = null;
    
    public QuizSaveDialog(Frame frame, String title)
    {
        super(frame, title, true);
        
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            Debug.exception(this, "QuizSaveDialog", ex, true); // NOI18N
        }
    }

    public QuizSaveDialog()
    {
        this(null, ""); // NOI18N
    }

    private void jbInit() throws Exception
    {
        dlgPanel.setLayout(dlgLayout);
        dlgLayout.setVgap(6);

        allBtn.setSelected(true);
        allBtn.setText(i18n.getString("QuizSaveDialog.saveAll")); //NOI18N
        allBtn.addItemListener(this);

        selectedBtn.setText(i18n.getString("QuizSaveDialog.saveSelected")); //NOI18N
        selectedBtn.addItemListener(this);

        optionPanel.setLayout(optionLayout);
        optionLayout.setColumns(1);
        optionLayout.setRows(2);

        // Disabled at the start because the "save all" option is preselected.
        quizList.setEnabled(false);

        dlgPanel.add(optionPanel, BorderLayout.NORTH);
        dlgPanel.add(quizScroller, BorderLayout.CENTER);
        optionPanel.add(allBtn, null);
        optionPanel.add(selectedBtn, null);
        quizScroller.setViewportView(quizList);

        quizScroller.setPreferredSize(new Dimension(250, 150));
        quizScroller.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        quizScroller.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            
        // For LAF value 502 the scroller drops its own background so its parent's shows through,
        // and gets a 2-pixel empty margin outside its current border.
        if (Platform.getLAF() == 502)
        {
            quizScroller.setBackground(null);
            quizScroller.setBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(2, 2, 2, 2), 
                    quizScroller.getBorder()));
        }

        optionGrp.add(allBtn);
        optionGrp.add(selectedBtn);

        cancelBtn.setText(i18n.getString("QuizSaveDialog.cancelBtn")); //NOI18N
        cancelBtn.addActionListener(
            new QuizSaveDialog_cancelBtn_actionAdapter(this));

        okBtn.setText(i18n.getString("QuizSaveDialog.savebtn")); //NOI18N
        okBtn.addActionListener(
            new QuizSaveDialog_okBtn_actionAdapter(this));

        setContent(dlgPanel);
        addCancelButton(cancelBtn);
        addActionButton(okBtn, true);

        setInitialFocus(allBtn);
        
        // Applies the rule from itemStateChanged on every list selection change: in "selected"
        // mode OK needs at least one picked quiz, otherwise OK stays enabled.
        quizList.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (selectedBtn.isSelected())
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
     * Clones the caller's list so sorting leaves the caller's order untouched, sorts the copy by
     * each quiz's toString text using StringComparator, then appends the quizzes to the list model
     * in that order.
     */
    public void setQuizzes(ArrayList q)
    {
        quizzes = (ArrayList)q.clone();
        Collections.sort(quizzes, new Comparator()
        {
           private StringComparator scmp = new StringComparator();
           public int compare(Object l, Object r)
           {
               return scmp.compare(l.toString(), r.toString());
           }
        });
        
        for (int i = 0; i < quizzes.size(); i++)
        {
           model.addElement(quizzes.get(i));
        }
    }

    public ArrayList getSelected()
    {
        return selected;
    }

    /**
     * With "all" chosen the result is the sorted copy itself; otherwise it is a new list of the
     * picked quizzes in list order, built only when at least one is picked.
     */
    void okBtn_actionPerformed(ActionEvent e)
    {
        if (allBtn.isSelected())
        {
            selected = quizzes;
        }
        else
        {
            Object[] sx = quizList.getSelectedValues();
            
            if (sx != null && sx.length > 0)
            {
                selected = new ArrayList(sx.length);
                for(int i = 0; i < sx.length; i++)
                {
                    selected.add(sx[i]);
                }
            }
        }
        hide();
    }

    /**
     * Hides without setting selected, so showDialog returns null.
     */
    void cancelBtn_actionPerformed(ActionEvent e)
    {
        hide();
    }

    /**
     * Both radio buttons report here, on deselection as well as selection, so the code reads the
     * current button state: "selected" enables the list and enables OK only if something in it is
     * already picked, while "all" disables the list and enables OK.
     */
    public void itemStateChanged(ItemEvent e)
    {
        quizList.setEnabled(selectedBtn.isSelected());
        if (selectedBtn.isSelected())
        {
            okBtn.setEnabled(
                quizList.getSelectedIndices() != null && 
                quizList.getSelectedIndices().length > 0);
        }
        else
        {
            okBtn.setEnabled(true);
        }
    }
    
    /**
     * The owner is the parent itself when it is a Frame, otherwise its nearest Frame ancestor,
     * which getAncestorOfClass gives as null when there is none.
     */
    public static ArrayList showDialog(Component parent, String title, ArrayList quizzes)
    {
        Frame top=null;
        if (parent instanceof Frame)
        {
            top = (Frame)parent;
        }
        else
        {
            top = (Frame)SwingUtilities.getAncestorOfClass(frameClass == null
                ? (frameClass = loadClass("java.awt.Frame")) // NOI18N
                : frameClass, parent);
        }
        
        QuizSaveDialog dlg = new QuizSaveDialog(top, title);
        dlg.setQuizzes(quizzes);
        dlg.show();
        
        return dlg.getSelected();
    }
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError so the lookup can be used in static
     * initializers and inline expressions.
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
 * Routes Cancel clicks to the dialog's handler; the OK adapter below does the same for okBtn.
 */
class QuizSaveDialog_cancelBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizSaveDialog adaptee;

    QuizSaveDialog_cancelBtn_actionAdapter(QuizSaveDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelBtn_actionPerformed(e);
    }
}

class QuizSaveDialog_okBtn_actionAdapter implements java.awt.event.ActionListener
{
    QuizSaveDialog adaptee;

    QuizSaveDialog_okBtn_actionAdapter(QuizSaveDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.okBtn_actionPerformed(e);
    }
}
