/*
 * Forwards the save button's action events to the dialog, which records either all sorted quizzes
 * or just the highlighted ones, then hides itself.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizSaveDialog_okBtn_actionAdapter implements ActionListener
{
    QuizSaveDialog adaptee;

    QuizSaveDialog_okBtn_actionAdapter(QuizSaveDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.okBtn_actionPerformed(e);
    }
}
