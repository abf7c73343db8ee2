package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * A class that implements the part of the question panel that shows how
 * many participants gave no answer to a question. Its components are only
 * visible in modes 2 and 5.
 */
class NoAnswerLine
   extends QuizLine
{
   Question question;
   
   public NoAnswerLine(QuestionPanel panel, int row, int mode)
   {
      super(panel, row, null);
      
      // create the box
      box = new JCheckBox();
      box.setOpaque(false);
      // The box stays hidden in every mode, because setMode never shows it.
      box.setVisible(false);
      
      // create the icon
      icon = new JLabel(QuestionPanel.blankIcon);
      icon.setOpaque(false); 

      // create the non-editing text field
      addTextComponent(false);
      updateText(QuestionPanel.noAnswer, null);
      
      // create the statistics
      createStatsComponents();
      
      // set up the color
      bar.setForeground(RED);
      
      // add the components to the panel
      addComponents(0);
      
      setMode(mode);
   }
   
   /**
    * Disposes of this line. It must detach itself from
    * the hierarchy as close to garbage collection as possible.
    */
   public void dispose()
   {
      if (question != null)
         question.removeQuizListener(this);
      removeComponents();
   }
   
   public void setQuestion(Question q)
   {
      if (question != null)
         question.removeQuizListener(this);
      question = q;
      super.setPart(q);
      if (question != null)
         question.addQuizListener(this);
      setMode(mode);
   }
   
   public void setMode(int newMode)
   {
      mode = newMode;
      
      // The line is visible only in modes 2 and 5, and only once a question is set.
      boolean enable = (mode == 5 || mode == 2);
      enable &= question != null;

      icon.setVisible(enable);
      setTextEditable(false, enable);
      bar.setVisible(enable);
      counts.setVisible(enable);
      
      readData();
   }

   public void readData()
   {
      if (question == null)
         return;

      if (mode == 5) {
         // In mode 5 the wrong icon flags that this user gave no response.
         if (question.getResponse() == null)
            icon.setIcon(QuestionPanel.wrongIcon);
         else
            icon.setIcon(QuestionPanel.blankIcon);
         // Participants without an answer are the total minus the count. For example, 10 total and
         // 7 answered shows 3 of 10.
         int t = question.getStatsTotal();
         int c = question.getStatsCount();
         updateStats(t-c, t);
      }
      else {
         icon.setIcon(QuestionPanel.blankIcon);
         int t = question.getStatsTotal();
         int c = question.getStatsCount();
         updateStats(t-c, t);
      }
   }

   public void writeData()
   {
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#onQuizChange(com.dormelio.groupware.quiz.QuizEvent)
    */
   public void onQuizChange(QuizEvent e)
   {
      // Actions 1 and 2 reread the line; other actions are ignored.
      if (e.getAction() == 2)
         readData();
      else if (e.getAction() == 1)
         readData();
   } 

}
