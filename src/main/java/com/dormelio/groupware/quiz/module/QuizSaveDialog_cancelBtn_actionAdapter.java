/*
 * Forwards the cancel button's action events to the save dialog, which hides itself and leaves its
 * list of selected quizzes unchanged.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizSaveDialog_cancelBtn_actionAdapter implements ActionListener
{
    QuizSaveDialog adaptee;

    QuizSaveDialog_cancelBtn_actionAdapter(QuizSaveDialog adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.cancelBtn_actionPerformed(e);
    }
}
