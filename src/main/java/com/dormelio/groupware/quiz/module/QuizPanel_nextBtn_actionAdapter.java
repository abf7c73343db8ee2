/*
 * Forwards the next-question button's action events to the panel, which moves the selection
 * forward one item unless nothing is selected.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizPanel_nextBtn_actionAdapter implements ActionListener
{
    QuizPanel adaptee;

    QuizPanel_nextBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.nextBtn_actionPerformed(e);
    }
}
