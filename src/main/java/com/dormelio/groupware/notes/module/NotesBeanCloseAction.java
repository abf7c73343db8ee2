/*
 * Closes the notes module on request: performing the action calls requestClose on the module of
 * the NotesBean it was built with, and the given name becomes its Action.NAME.
 */
package com.dormelio.groupware.notes.module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that asks the notes module to close.
 */
class NotesBeanCloseAction extends AbstractAction
{
   /*====== Fields =======================================================*/

   private final NotesBean notesBean;

   /*====== Constructors =================================================*/

   NotesBeanCloseAction(NotesBean notesBean, String name)
   {
      super(name);
      this.notesBean = notesBean;
   }

   /*====== AbstractAction Implementations ===============================*/

   public void actionPerformed(ActionEvent e)
   {
      // The module field is read only when the action fires, so it must be set by then.
      notesBean.module.requestClose();
   }
}
