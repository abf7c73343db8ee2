/*
 * Relays each action event it receives, unchanged, to the stop handler of the QuizViewer given at
 * construction, so the viewer itself holds the logic.
 */
package com.dormelio.groupware.quiz.module;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuizViewer_stopBtn_actionAdapter implements ActionListener
{
   QuizViewer adaptee;

   QuizViewer_stopBtn_actionAdapter(QuizViewer adaptee)
   {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e)
   {
      adaptee.stopBtn_actionPerformed(e);
   }
}
