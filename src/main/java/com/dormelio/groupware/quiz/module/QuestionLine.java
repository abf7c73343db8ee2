package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.QuizEvent;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;

/**
 * Class that implements the line of the question panel that represents a 
 * question. The class extends the <code>QuizLine</code> by installing an
 * icon and configuring the HTML transformation so the question text is
 * shown in bold. The text is only editable in mode 1.
 * 
 * @see QuestionPanel
 */
class QuestionLine
   extends QuizLine
{
   /**
    * The markup wraps the question text so it is shown in bold.
    */
   static final String PRE = "<b>";
   static final String POST = "</b>";
   Question question = null;

   /**
    * Creates a question line in the question panel at a specified
    * layout index.
    * 
    * @param panel the panel this question line appears in
    * @param row the slot in the panel for this line
    * @param mode the initial display mode
    */
   public QuestionLine(QuestionPanel panel, int row, int mode)
   {
      super(panel, row, null);
      
      // show the question text in bold
      super.setHtmlFormatting(PRE, POST);
      
      // create the icon
      icon = new JLabel(QuestionPanel.questionIcon);
      icon.setOpaque(false);
      
      // create the text field
      addTextComponent(mode == 1);
      
      // add the components to the panel
      addComponents(10);
      setMode(mode);
   }
   
   /**
    * Disposes of this question line. It must detach itself from the hierarchy 
    * as close to garbage collection as possible. The super-class is disposed
    * first, then the part listener and the components are removed.
    */
   public void dispose()
   {
      super.dispose();
      // Remove the listener so the question no longer calls back into a disposed line.
      if (question != null)
         question.removeQuizListener(this);
      removeComponents();
   }
   
   /**
    * Sets the question for this question line and refreshes the
    * display for the current mode.
    * 
    * @param q the question part to which this line will respond
    * @see com.dormelio.groupware.quiz.QuizListener#onQuizChange
    */
   public void setQuestion(Question q)
   {
      // Detach from the old question first so only the current question drives this line.
      if (question != null)
         question.removeQuizListener(this);
      question = q;
      super.setPart(q);
      if (question != null)
         question.addQuizListener(this);
      // Reapply the mode so the icon and the text match whether a question is now set.
      setMode(mode);
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#setMode(int)
    */
   public void setMode(int newMode)
   {
      // The text is editable only in mode 1 and shown only when a question is set.
      boolean inDesigner = newMode == 1;
      boolean visible = question != null;
      mode = newMode;
      icon.setVisible(visible);
      setTextEditable(inDesigner, visible);
      readData();
   }
   
   /**
    * Reads the text from the question part and sets it in the
    * text area.
    */
   public void readData()
   {
      if (question == null)
         return;
      updateText(question.getText(), null);
   }
   
   /**
    * Saves the text in the text area into the question.
    */
   public void writeData()
   {
      // The text is written only in mode 1, and only when it differs from the stored text.
      if (mode == 1 && isDifferent(question.getText()))
         question.setText(getText());
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#onQuizChange(com.dormelio.groupware.quiz.QuizEvent)
    */
   public void onQuizChange(QuizEvent e)
   {
      // Only action 4 rereads the text; other question events leave the line unchanged.
      if (e.getAction() == 4)
         readData();
   }

   /**
    * Writes the edited text into the question.
    * 
    * @see com.dormelio.groupware.quiz.module.QuizLine#textChanged(javax.swing.event.DocumentEvent)
    */
   public void textChanged(DocumentEvent e)
   {
      // Every document change is written through at once, subject to the mode and difference
      // checks in writeData.
      writeData();
   }
}
