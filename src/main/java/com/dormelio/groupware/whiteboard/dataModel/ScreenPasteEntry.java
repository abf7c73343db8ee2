/*
 * Pairs a screen with a target index, and the index can be advanced as it is used.
 */
package com.dormelio.groupware.whiteboard.dataModel;

public class ScreenPasteEntry {
   public ScreenModel screen;
   public int index;
   
   public ScreenPasteEntry(ScreenModel screen, int index) {
      this.screen = screen;
      this.index = index;
   }
   
   public ScreenModel getScreen() {
      return this.screen;
   }
   
   public int getIndex() {
      return this.index;
   }
   
   /**
    * Returns the index, then advances it: an index of 3 yields 3 and leaves 4 for the next call.
    */
   public int getIndexIncrement() {
      int current = this.index;
      ++this.index;
      return current;
   }
   
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(this.screen.toString());
      buf.append("\n   at index: " + this.index);
      return buf.toString();
   }
}
