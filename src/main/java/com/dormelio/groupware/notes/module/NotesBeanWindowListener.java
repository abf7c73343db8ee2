package com.dormelio.groupware.notes.module;

import com.dormelio.util.Debug;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

/**
 * Window listener that focuses the current document when the window is
 * activated, and saves or deletes a modified document when it is deactivated.
 */
class NotesBeanWindowListener extends WindowAdapter
{
   /*====== Fields =======================================================*/

   private final NotesBean notesBean;

   /*====== Constructors =================================================*/

   NotesBeanWindowListener(NotesBean notesBean)
   {
      this.notesBean = notesBean;
   }

   /*====== WindowAdapter Implementations ================================*/

   public void windowActivated(WindowEvent e)
   {
      // Focus is only requested when a document is open.
      if (notesBean.notesEditor.getDocument() != null)
      {
         notesBean.notesEditor.requestFocusInDocument();
      }
   }

   public void windowDeactivated(WindowEvent e)
   {
      NotesDocument ndoc = notesBean.notesEditor.getDocument();
      if ((ndoc != null) && ndoc.isModified())
      {
         // A modified document that is now empty and was saved before is deleted. Any other
         // modified document, including a new empty one, is saved.
         if (ndoc.isEmpty() && !ndoc.isNew())
         {
            ndoc.delete();
         }
         else
         {
            try
            {
               ndoc.save();
            }
            catch (IOException ex)
            {
               // A failed save is only logged.
               Debug.error(this, "propertyChange", ex.toString());
            }
         }
      }
   }
}
