/*
 * Forwards "entry" property changes to a document list model. An event with a non-null old value
 * is reported as a removal, and otherwise a non-null new value is reported as an addition. Events
 * for any other property are ignored.
 */
package com.dormelio.groupware.notes.module;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implementation of the property change listener.
 */
class DocumentListModelPropertyListener implements PropertyChangeListener
{
   /*====== Fields =======================================================*/

   private final NotesBean.DocumentListModel listModel;

   /*====== Constructors =================================================*/

   DocumentListModelPropertyListener(NotesBean.DocumentListModel listModel)
   {
      this.listModel = listModel;
   }

   /*====== PropertyChangeListener Implementations =======================*/

   public void propertyChange(PropertyChangeEvent e)
   {
      String prop = e.getPropertyName();

      if (prop.equals("entry"))
      {
         NotesDocument ndoc = (NotesDocument)e.getOldValue();

         // When an event carries both an old and a new document, only the removal of the old one
         // is reported and the new one is not added.
         if (ndoc != null)
         {
            listModel.documentRemoved(ndoc);
         }
         else
         {
            ndoc = (NotesDocument)e.getNewValue();

            if (ndoc != null)
            {
               listModel.documentAdded(ndoc);
            }
         }
      }
   }
}
