/*
 * Hands each action event this listener receives to the QuizViewer given at construction, whose
 * stopBtn_actionPerformed method does the handling.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizViewer_stopBtn_actionAdapter implements ActionListener
{
    /**
     * Receives every event passed to actionPerformed.
     */
    QuizViewer adaptee;

    QuizViewer_stopBtn_actionAdapter(QuizViewer adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.stopBtn_actionPerformed(e);
    }
}
