package com.dormelio.groupware.notes.module;

import java.util.Comparator;

/**
 * Comparator implementation for the documents in the list model.
 */
class NotesDocumentDateComparator implements Comparator
{
   /*====== Fields =======================================================*/

   private final NotesBean.DocumentListModel listModel;

   /*====== Constructors =================================================*/

   NotesDocumentDateComparator(NotesBean.DocumentListModel listModel)
   {
      this.listModel = listModel;
   }

   /*====== Comparator Implementations ===================================*/

   public int compare(Object first, Object second)
   {
      NotesDocument doc1 = (NotesDocument)first;
      NotesDocument doc2 = (NotesDocument)second;

      // Newest session date first
      String docDate1 = doc1.getSessionDate();
      String docDate2 = doc2.getSessionDate();

      // Arguments are reversed for newest first. This relies on session date strings sorting in
      // date order as text, and dates must not be null.
      return docDate2.compareTo(docDate1);
   }

   /*====== Object Override Implementations ==============================*/

   public boolean equals(Object obj)
   {
      // Only the same instance counts as equal.
      return obj == this;
   }
}
