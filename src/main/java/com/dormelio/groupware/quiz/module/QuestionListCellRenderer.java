package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Displays a question item with an icon and with the text.
 */
public class QuestionListCellRenderer
   extends DefaultListCellRenderer
{
   /**
    * While this is null, questions are drawn without an icon.
    */
   private IconSelector iconSelector = null;

   /**
    * The renderer whose look the questions take (the list's own), or null for this one's.
    */
   private ListCellRenderer look = null;
   
   /**
    * Creates a new renderer. 
    */
   public QuestionListCellRenderer()
   {
   }

   /**
    * Creates a renderer that draws the questions with another renderer's look.
    *
    * @param look the renderer, such as the list's own, that draws each cell
    */
   public QuestionListCellRenderer(ListCellRenderer look)
   {
      this.look = look;
   }
   
   /**
    * Sets the icon selector that's used to get the appropriate
    * icon for the question list.
    * 
    * @param sel the selector to use
    */
   public void setIconSelector(IconSelector sel)
   {
      iconSelector = sel;
   }

   /* (non-Javadoc)
    * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
    */
   public Component getListCellRendererComponent(JList list, Object value,
         int index, boolean isSelected, boolean cellHasFocus)
   {
      // The superclass sets colours, font and border for the selection state. Values that are not
      // questions keep its rendering unchanged.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      JLabel label = this;
      if (look != null) {
         Component c = look.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         if (!(c instanceof JLabel))
            return c;
         label = (JLabel)c;
      }
      
      if (value instanceof Question) {
         Question q = (Question)value;
         Quiz quiz = (Quiz)q.getParent();
         StringBuffer buf = new StringBuffer();
         // A question without a quiz parent shows only its text, with no position.
         if (quiz != null) {
            // Indices are zero-based, so the third of five questions reads "3/5 - " followed by
            // its text.
            buf.append(q.getIndex() + 1);
            buf.append("/");
            buf.append(quiz.getQuestionCount());
            buf.append(" - ");
         }
         buf.append(q.getText());
         label.setText(buf.toString());
         if (iconSelector != null)
            label.setIcon(iconSelector.getIcon(list, index, value));
         else
            label.setIcon(null);
      }
      
      return label;
   }
}
