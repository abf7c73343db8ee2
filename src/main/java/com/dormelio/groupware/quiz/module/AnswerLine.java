package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;
import com.dormelio.gui.RollOverBehavior;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Abstract base class for the lines of the question panel that show an
 * answer. It provides the buttons used to delete the answer or move it
 * up and down within its question.
 */
abstract class AnswerLine
   extends QuizLine
{
   protected Answer answer;
   protected JButton up;
   protected JButton down;
   protected JButton delete;
      
   /**
    * Creates a line in the given panel having the given layout index.
    * 
    * @param panel the panel this answer line appears in
    * @param row the slot in the panel for this line
    */
   public AnswerLine(QuestionPanel panel, int row)
   {
      super(panel, row, null);
   }
   
   /**
    * Sets the answer part this line represents and updates the move
    * buttons for its position.
    * 
    * @param newAnswer the answer part to which this line will respond
    */
   public void setAnswer(Answer newAnswer)
   {
      // Detach from the old answer first so a replaced answer no longer drives this line. A null
      // answer leaves the line with no listener at all.
      if (answer != null)
         answer.removeQuizListener(this);
      answer = newAnswer;
      setPart(newAnswer);
      if (answer != null)
         answer.addQuizListener(this);
      // Refresh the move buttons now, because the new answer may sit at a different index.
      updated();
   }
   
   protected void createAnswerEditor()
   {
      editor = new JPanel(new GridLayout(1, 3));
      editor.setOpaque(false);
      
      // create button components
      up = new JButton(QuestionPanel.upIcon);
      up.setToolTipText(QuestionPanel.upTip);
      down = new JButton(QuestionPanel.downIcon);
      down.setToolTipText(QuestionPanel.downTip);
      delete = new JButton(QuestionPanel.deleteIcon);
      delete.setToolTipText(QuestionPanel.deleteTip);
      // Buttons are added to the one-row grid in this order, so delete is leftmost, then up, then
      // down.
      JButton[] eBtn = { delete, up, down };
      for (int i = 0; i < eBtn.length; i++) {
         eBtn[i].setPreferredSize(new Dimension(20, 20));
         eBtn[i].addActionListener(this);
         RollOverBehavior.install(eBtn[i]);
         editor.add(eBtn[i]);
      }
   }
   
   protected void disposeAnswerEditor()
   {
      JButton[] eBtn = { up, down, delete };
      for (int i = 0; i < eBtn.length; i++)
         eBtn[i].removeActionListener(this);
   }

   /**
    * Alters the visible status of the move buttons based on the index
    * of the answer. Also called when the answer reports a change of
    * action 3.
    */
   public void updated()
   {
      // up is null until createAnswerEditor runs, so a line without an editor skips this.
      if (up != null && answer != null) {
         Question question = (Question)answer.getParent();
         int nAnswers = question.getAnswerCount();
         int idx = answer.getIndex();
         // The first answer cannot move up and the last cannot move down. With three answers,
         // index 2 shows only up; with one answer both are hidden.
         up.setVisible(idx > 0);
         down.setVisible(idx < (nAnswers-1));
      }
   }
   
   /**
    * Responds to button press events from child components.
    */
   public void actionPerformed(ActionEvent e)
   {
      // The cast assumes the event comes from one of the editor buttons.
      JButton src = (JButton)e.getSource();
      Answer selected = (Answer)getPart();
      Question q = (Question)selected.getParent();
      // Indices are shorts. The target is the neighbouring index, and the hidden buttons keep it
      // within 0 to count-1.
      short idx = selected.getIndex();
      if (src == delete)
         q.remove(selected);
      else if (src == up)
         q.moveAnswer(idx, (short)(idx-1));
      else if (src == down)
         q.moveAnswer(idx, (short)(idx+1));
   }

   /**
    * Responds to events fired by the encapsulated answer; events of
    * action 3 update the move buttons.
    * 
    * @param e the event fired by the quiz part responded to
    */
   public void onQuizChange(QuizEvent e)
   {
      if (e.getAction() == 3)
         updated();
   }
}
