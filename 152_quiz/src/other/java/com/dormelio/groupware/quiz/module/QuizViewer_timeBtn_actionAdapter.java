/*
 * Relays each action event it receives, unchanged, to the time handler of the QuizViewer given at
 * construction, so the viewer itself holds the logic.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizViewer_timeBtn_actionAdapter implements ActionListener
{
   QuizViewer adaptee;

   QuizViewer_timeBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.timeBtn_actionPerformed(e);
   }
}
