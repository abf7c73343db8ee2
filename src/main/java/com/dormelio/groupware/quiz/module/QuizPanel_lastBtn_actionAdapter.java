/*
 * Forwards the last-question button's action events to the panel, which then selects the
 * selector's final item unless nothing is currently selected.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizPanel_lastBtn_actionAdapter implements ActionListener
{
    QuizPanel adaptee;

    QuizPanel_lastBtn_actionAdapter(QuizPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        adaptee.lastBtn_actionPerformed(e);
    }
}
