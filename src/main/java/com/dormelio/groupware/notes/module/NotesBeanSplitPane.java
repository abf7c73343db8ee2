/*
 * A split pane that accepts a remembered last divider location only when it is 50 or more. Smaller
 * values are dropped, so the earlier location is kept.
 */
package com.dormelio.groupware.notes.module;

import javax.swing.JSplitPane;

/**
 * Split pane that ignores last divider locations below 50.
 */
class NotesBeanSplitPane extends JSplitPane
{
   /*====== Fields =======================================================*/

   private final NotesBean owner;

   /*====== Constructors =================================================*/

   NotesBeanSplitPane(NotesBean owner, int orientation,
         boolean continuousLayout)
   {
      super(orientation, continuousLayout);
      this.owner = owner;
   }

   /*====== JSplitPane Implementations ===================================*/

   public void setLastDividerLocation(int location)
   {
      // E.g. after 200 was stored, passing 10 leaves the last divider location at 200.
      if (location >= 50)
      {
         super.setLastDividerLocation(location);
      }
   }
}
