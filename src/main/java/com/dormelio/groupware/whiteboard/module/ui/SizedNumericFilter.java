/*
 * Restricts a document to at most maxSize characters and accepts only inserted text that parses as
 * an int, silently discarding any other edit; insertString goes through replace with nothing
 * deleted.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class SizedNumericFilter extends DocumentFilter
   {
   private int maxSize;

   public SizedNumericFilter()
      {
      this(Integer.MAX_VALUE);
      }

   public SizedNumericFilter(int maxSize)
      {
      this.maxSize = maxSize;
      }

   public void insertString(DocumentFilter.FilterBypass fb, int offset,
         String text, AttributeSet attrs) throws BadLocationException
      {
      replace(fb,offset,0,text,attrs);
      }

   public void replace(DocumentFilter.FilterBypass fb, int offset, int delLength,
         String text, AttributeSet attrs) throws BadLocationException
      {
      // The length after the edit is the current length minus the deleted characters plus the
      // inserted ones; with maxSize 4, typing 45 into 123 gives 5, so the whole edit is rejected.
      if (fb.getDocument().getLength()-delLength+text.length() > maxSize)
         return;

      // An empty replacement only deletes text, e.g. setText("").
      if (text.length() == 0)
         {
         super.replace(fb,offset,delLength,text,attrs);
         return;
         }

      try
         {
         // The parsed value is discarded; the parse only decides whether the edit is accepted.
         Integer.parseInt(text);
         super.replace(fb,offset,delLength,text,attrs);
         }
      catch (NumberFormatException nfe)
         {}
      }
   }
