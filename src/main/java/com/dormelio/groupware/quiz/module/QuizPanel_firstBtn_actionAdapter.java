/*
 * Forwards the first-question button's action events to the panel, which then selects the first
 * question unless nothing is currently selected.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizPanel_firstBtn_actionAdapter implements ActionListener
{
    QuizPanel adaptee;

    QuizPanel_firstBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.firstBtn_actionPerformed(e);
    }
}
