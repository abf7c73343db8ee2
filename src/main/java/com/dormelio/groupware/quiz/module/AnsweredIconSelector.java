package com.dormelio.groupware.quiz.module;

import com.dormelio.groupware.quiz.Question;
import com.dormelio.util.I18n;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Picks a list icon from whether a question has a response. Null and values that are not questions
 * get no icon.
 */
public class AnsweredIconSelector
   implements IconSelector
{
   private static I18n i18n = I18n.create(AnsweredIconSelector.class);
   
   private ImageIcon answeredIcon = i18n.getIcon("AnsweredIconSelector.answered");
   private ImageIcon unansweredIcon = i18n.getIcon("AnsweredIconSelector.unanswered");
   
   /**
    * Creates a new selector. 
    */
   public AnsweredIconSelector()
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
         // Any non-null response counts as answered, whether or not it is correct.
         if (q.getResponse() == null)
            icon = unansweredIcon;
         else
            icon = answeredIcon;
      }
      else { 
         icon = null;
      }
      
      return icon;
   }
}
