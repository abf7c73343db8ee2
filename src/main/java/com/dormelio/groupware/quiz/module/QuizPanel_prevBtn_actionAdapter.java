/*
 * Forwards the previous-question button's action events to the panel, which moves the selection
 * back one item unless nothing is selected.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizPanel_prevBtn_actionAdapter implements ActionListener
{
    QuizPanel adaptee;

    QuizPanel_prevBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.prevBtn_actionPerformed(e);
    }
}
