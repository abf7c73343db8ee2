/*
 * Answers input method queries for a component with fixed values: a 500 by 23 pixel text area at
 * the component's top-left screen corner, zero offsets and lengths, and empty text. Each method
 * prints its result to standard output.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.SwingUtilities;

public class WBInputMethodRequests  implements InputMethodRequests
{
   /**
    * Its screen origin anchors the reported text location.
    */
   private Component comp;
   
   public WBInputMethodRequests(Component comp)
   {
      this.comp = comp;
   }
   
   public Rectangle getTextLocation(TextHitInfo offset)
   {
      Point point = new Point();
      // Converts the component's origin (0, 0) to screen coordinates, so a component at screen
      // (300, 200) gets a rectangle starting there.
      SwingUtilities.convertPointToScreen(point, comp);
      Rectangle hitRectangle = new Rectangle(point.x, point.y, 500, 23);
      System.out.println("getTextLocation: "+ hitRectangle);
      return hitRectangle;
   }
   
   public TextHitInfo getLocationOffset(int x, int y)
   {
      // Every point maps to the position after character 0, whatever x and y are.
      TextHitInfo hitInfo = TextHitInfo.afterOffset(0);
      System.out.println("getLocationOffset: "+ hitInfo);
      return hitInfo;
   }
   
   public int getInsertPositionOffset()
   {
      int offset = 0;
      System.out.println("getInsertPositionOffset: "+ offset);
      return offset;
   }
   
   public AttributedCharacterIterator getCommittedText(int beginIndex,
                                                       int endIndex,
                                                       AttributedCharacterIterator.Attribute[] attributes)
   {
      AttributedString text = new AttributedString("");
      // The string is empty, so 0 to 0 is the only valid range; getIterator throws
      // IllegalArgumentException for any other.
      AttributedCharacterIterator   iter = text.getIterator(attributes, beginIndex,                                                           endIndex);
      System.out.println("getCommittedText: "+ iter);
      return iter;
   }
   
   public int getCommittedTextLength()
   {
      int len = 0;
      System.out.println("getCommittedTextLength: "+ len);
      return len;
   }
      
   public AttributedCharacterIterator cancelLatestCommittedText(
                                                        AttributedCharacterIterator.Attribute[] attributes)
   {
      AttributedString text = new AttributedString("");
      // Always empty, so no text is ever reported as cancelled.
      AttributedCharacterIterator   iter = text.getIterator(attributes);
      System.out.println("cancelLatestCommittedText: "+ iter);
      return iter;
   }
      
   public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes)
   {
      AttributedString text = new AttributedString("");
      AttributedCharacterIterator   iter = text.getIterator(attributes);
      // The selection is reported as empty text too.
      System.out.println("getSelectedText: "+ iter);
      return iter;
   }

}
