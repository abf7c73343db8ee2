package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Answer;
import com.dormelio.groupware.quiz.QuizEvent;

import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;

/**
 * A class that implements the part of the question panel that represents a
 * multiple choice answer. The line holds an icon label that shows the
 * correctness of the answer, a check box that shows the selection state,
 * a text field that displays the text of the answer, the answer editing
 * buttons and the statistics components.
 * 
 * <p>
 * The component reacts to the running mode of the question panel and to 
 * changes of its answer part.
 */
class MultipleChoiceLine
   extends AnswerLine
{
   /** Creates an answer line. */
   public MultipleChoiceLine(QuestionPanel panel, int row, int mode)
   {
      super(panel, row);

      // create the icon
      icon = new JLabel(QuestionPanel.blankIcon);
      icon.setOpaque(false);

      // create the box
      box = new JCheckBox();
      box.setOpaque(false);
      box.addItemListener(this);
      
      // create the text field, editable in mode 1
      addTextComponent(mode == 1);
      
      // create the editing components
      createAnswerEditor();
      
      // create the statistics
      createStatsComponents();
      
      // add the components to the panel
      addComponents(0);
      // setMode runs last because it needs every component created above. With no answer yet, it
      // hides everything.
      setMode(mode);
   }
   
   public void setAnswer(Answer a)
   {
      super.setAnswer(a);
      // Reapply the current mode so visibility and icons match the new answer, or hide the line
      // when it is null.
      setMode(mode);
   }
   
   /**
    * Disposes of this answer line. It must detach itself from
    * the hierarchy as close to garbage collection as possible.
    */
   public void dispose()
   {
      super.dispose();
      // The answer listener, the box listener and the editor button listeners are all removed, so
      // the answer no longer calls back into this line.
      if (answer != null)
         answer.removeQuizListener(this);
      box.removeItemListener(this);
      disposeAnswerEditor();
      removeComponents();
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#setMode(int)
    */
   public void setMode(int newMode)
   {
      mode = newMode;
      
      // With no answer the whole line is hidden and readData is not reached.
      if (answer == null) {
         hideAll();
         return;
      }
      
      switch (newMode) 
      {
         // Mode 1: the box marks the answer correct or wrong, and the editing buttons are shown.
         case 1:
            icon.setVisible(false);
            box.setVisible(true);
            box.setIcon(QuestionPanel.wrongIcon);
            box.setSelectedIcon(QuestionPanel.rightIcon);
            box.setEnabled(true);
            setTextEditable(true, true);
            bar.setVisible(false);
            counts.setVisible(false);
            editor.setVisible(true);
            break;
            
         // Mode 2: the correctness icon and the statistics replace the check box.
         case 2:
            icon.setVisible(true);
            box.setVisible(false);
            setTextEditable(false, true);
            bar.setVisible(true);
            counts.setVisible(true);
            editor.setVisible(false);
            break;
            
         // Mode 3: the box is the user's own selection and uses the default check box icons.
         case 3:
            icon.setVisible(false);
            box.setVisible(true);
            box.setIcon(null);
            box.setSelectedIcon(null);
            box.setEnabled(true);
            setTextEditable(false, true);
            bar.setVisible(false);
            counts.setVisible(false);
            editor.setVisible(false);
            break;
            
         // Mode 4: the selection is shown but locked. The disabled icons keep the locked box
         // looking selected or unselected.
         case 4:
            icon.setVisible(false);
            box.setVisible(true);
            box.setEnabled(false);
            box.setDisabledIcon(QuestionPanel.unselIcon);
            box.setDisabledSelectedIcon(QuestionPanel.selIcon);
            box.setIcon(QuestionPanel.unselIcon);
            box.setSelectedIcon(QuestionPanel.selIcon);
            setTextEditable(false, true);
            bar.setVisible(false);
            counts.setVisible(false);
            editor.setVisible(false);
            break;
            
         // Mode 5: the locked selection together with the correctness icon and the statistics.
         case 5:
            icon.setVisible(true);
            box.setVisible(true);
            box.setIcon(QuestionPanel.unselIcon);
            box.setSelectedIcon(QuestionPanel.selIcon);
            box.setDisabledIcon(QuestionPanel.unselIcon);
            box.setDisabledSelectedIcon(QuestionPanel.selIcon);
            box.setEnabled(false);
            setTextEditable(false, true);
            bar.setVisible(true);
            counts.setVisible(true);
            editor.setVisible(false);
            break;   
            
      }
      // Any other mode leaves the component states as they are and only rereads the data.
      readData();
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#readData()
    */
   public void readData()
   {
      if (answer == null)
         return;
      
      String txtValue = null;
      boolean boxValue = false;
      Icon iconValue = null;
      // -1 marks a mode without statistics, so updateStats is skipped below.
      int countValue = -1;
      int totalValue = -1;
      
      switch (mode) {
      case 1:
         txtValue = answer.getText();
         boxValue = answer.isCorrect();
         break;
      case 2:
         txtValue = answer.getText();
         if (answer.isCorrect()) {
            iconValue = QuestionPanel.rightIcon;
            // The bar is green for a correct answer and red for every other answer.
            bar.setForeground(GREEN);
         }
         else {
            iconValue = QuestionPanel.blankIcon;
            bar.setForeground(RED);
         }
         countValue = answer.getStatsCount(); 
         totalValue = answer.getStatsTotal();
         break;
         
      case 3:
         txtValue = answer.getText();
         boxValue = answer.isSelected();
         break;
         
      case 4:
         txtValue = answer.getText();
         boxValue = answer.isSelected();
         break;

      case 5:
         txtValue = answer.getText();
         boxValue = answer.isSelected();
         if (answer.isCorrect()) {
            iconValue = QuestionPanel.rightIcon;
            bar.setForeground(GREEN);
         }
         else if (answer.isSelected()) {
            iconValue = QuestionPanel.wrongIcon;
            bar.setForeground(RED);
         }
         else {
            iconValue = QuestionPanel.blankIcon;
            bar.setForeground(RED);
         }
         countValue = answer.getStatsCount(); 
         totalValue = answer.getStatsTotal();
         break;

      }
      
      // set the states now
      if (txtValue == null)
         txtValue = "";
      updateText(txtValue, null);
      // Set the box only when its state differs. Changing it fires itemStateChanged, which writes
      // the value back to the answer.
      if (box.isVisible() && box.isSelected() != boxValue)
         box.setSelected(boxValue);
      // Modes without an icon value keep the icon already shown.
      if (iconValue != null)
         icon.setIcon(iconValue);
      if (totalValue >= 0)
         updateStats(countValue, totalValue);
   }
   
   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#writeData()
    */
   public void writeData()
   {
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#textChanged(javax.swing.event.DocumentEvent)
    */
   public void textChanged(DocumentEvent e)
   {
      if (answer == null)
         return;

      // Text is written back only in mode 1, and only when it differs from the stored text.
      if (mode == 1) {
         String prev = answer.getText();
         if (isDifferent(prev))
            answer.setText(getText());
      }
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.QuizLine#itemStateChanged(java.awt.event.ItemEvent)
    */
   public void itemStateChanged(ItemEvent e)
   {
      if (answer == null)
         return;

      // In mode 1 the box sets correctness and in mode 3 the selection. Other modes ignore box
      // changes.
      boolean sel = e.getStateChange() == ItemEvent.SELECTED;
      switch (mode) {
      case 1:
         if (answer.isCorrect() != sel)
            answer.setCorrect(sel);
         break;
      case 3:
         if (answer.isSelected() != sel)
            answer.setSelected(sel);
         break;
      }
   }

   /* (non-Javadoc)
    * @see com.dormelio.groupware.quiz.module.AnswerLine#onQuizChange(com.dormelio.groupware.quiz.QuizEvent)
    */
   public void onQuizChange(QuizEvent e)
   {
      if (answer == null)
         return;
      
      // Action 3 updates the move buttons in the superclass. Action 2 refreshes only the
      // statistics, and every other action rereads the whole line.
      super.onQuizChange(e);
      if (e.getAction() == 2)
         updateStats(answer.getStatsCount(), answer.getStatsTotal());
      else
         readData();
   }
}
