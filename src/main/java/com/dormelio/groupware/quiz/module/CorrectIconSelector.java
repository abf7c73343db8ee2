package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.groupware.quiz.Quiz;
import com.dormelio.groupware.quiz.Response;
import com.dormelio.util.I18n;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Picks a list icon that shows whether the user's response matches the question's correct
 * response. Null and values that are not questions get no icon.
 */
public class CorrectIconSelector
   implements IconSelector
{
   private static I18n i18n = I18n.create(CorrectIconSelector.class);
   
   private ImageIcon unknownIcon = i18n.getIcon("CorrectIconSelector.unknown");
   private ImageIcon correctIcon = i18n.getIcon("CorrectIconSelector.correct");
   private ImageIcon incorrectIcon = i18n.getIcon("CorrectIconSelector.incorrect");

   /**
    * Creates a new selector. 
    */
   public CorrectIconSelector()
   {
   }
   
   /**
    * Returns an icon appropriate for the given value in the given
    * list.
    * 
    * @param list the list from which the value is to be drawn
    * @param idx the index of the value in the list
    * @param value the value of the pointed-to item
    * @return the icon for the pointed-to item
    */
   public Icon getIcon(JList list, int idx, Object value)
   {
      Icon icon = null;
      
      if (value == null) {
         icon = null;
      }
      else if (value instanceof Question) {
         Question q = (Question)value;
         Quiz quiz = (Quiz)q.getParent();
         Response right = q.getCorrectResponse();
         Response user = q.getResponse();
         // Without a stored correct response nothing can be judged, so the unknown icon is shown
         // even if the user answered.
         if (right == null)
            icon = unknownIcon;
         else if (user == null)
            icon = incorrectIcon;
         else if (q.isMultipleChoice()) {
            // Multiple choice is judged by comparing the two selections.
            if (right.getSelection() == user.getSelection())
               icon = correctIcon;
            else
               icon = incorrectIcon;
         }
         else {
            // Free text is judged only by an exact, case-sensitive match. Text that differs is
            // shown as unknown rather than incorrect.
            if (right.getText().equals(user.getText()))
               icon = correctIcon;
            else 
               icon = unknownIcon;
         }
      }
      else { 
         icon = null;
      }
      
      return icon;
   }
}
