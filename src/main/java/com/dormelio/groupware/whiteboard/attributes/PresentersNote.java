/*
 * Holds the presenter's notes for one slide as a list of strings plus a slide name, and carries
 * them through XML elements and conference streams. Both writers join the notes into one escaped
 * string with encode, and both readers split it back with decode. When a read yields notes, a task
 * is queued on a small thread pool shared by all instances. That task joins the non-empty notes
 * with newlines and hands them to a NotesAPI found through the context.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.imps.notes.NotesAPI;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom.Attribute;

public class PresentersNote extends AbstractAttribute implements Cloneable
{

   private static final String ATTR_NAME = "notes";
   private static final String SLIDE_NAME = "slidename";
   private List<String> notes;
   private String slideName;
   /**
    * Shared by every instance. It is created once, by the first constructor call that finds a
    * controller, and stays null otherwise, so without a controller no notes are ever delivered.
    */
   private static ExecutorService noteDeliveryThreadPool = null;
   private static final int PRESENTERS_NOTE_EXEC_POOL_SIZE = 3;

   public PresentersNote(WhiteboardContext context)
   {
      super(context, "PresentersNote");
      slideName = "";
      notes = new ArrayList<String>();
      if (noteDeliveryThreadPool == null && context.getController() != null) {
         noteDeliveryThreadPool = Executors.newFixedThreadPool(PRESENTERS_NOTE_EXEC_POOL_SIZE);
      }
      setOptional(true);
   }

   /**
    * A null list is ignored, so this setter never leaves the notes field null.
    */
   public void setPresenterNotes(List<String> notes)
   {
      if (notes != null) {
         this.notes = notes;
      }
   }

   public List<String> getPresentersNotes() {
      return notes;
   }

   public void setSlideName(String slideName)
   {
      // Null becomes an empty string, so objectToElement and objectToStream always have a string
      // to write.
      this.slideName = slideName == null ? "" : slideName;
   }

   public String getSlideName() {
      return slideName;
   }

   @Override
   public void merge(AbstractAttribute newAttribute)
   {
   }

   @Override
   public RegisteredTemplate elementToObject(WBElement element,
                                             ProgressUpdate progress) throws Exception
   {
      // Any failure while reading is swallowed, which leaves whatever fields were already set
      // before the failure.
      try
      {
         slideName = element.getAttributeValue(SLIDE_NAME);
         notes = decode(element.getAttributeValue(ATTR_NAME));
         if (notes.size() > 0)
         {
            // An empty list encodes to "", which decodes to [""]. This turns that back into an
            // empty list and skips delivery.
            if (notes.size() == 1 && notes.get(0).equals(""))
            {
               notes = new ArrayList<String>();
            }
            else
            {
               submitToNotesEditor();
            }
         }

      }
      catch (Exception e)
      {
         // we'll ignore this
      }
      return null;
   }

   @Override
   public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
           throws Exception
   {
      WBElement notesElement = new WBElement(getName());
      notesElement.setAttribute(new Attribute(SLIDE_NAME, slideName));
      notesElement.setAttribute(new Attribute(ATTR_NAME, encode(notes)));
      parent.addContent(notesElement);

      return null;
   }

   @Override
   public void objectToStream(WBOutputStream ostr) throws Exception
   {
      // The two fields follow the superclass data in this order, and streamToObject reads them
      // back in the same order.
      super.objectToStream(ostr);
      ostr.writeUTF(slideName);
      ostr.writeUTF(encode(notes));
   }

   @Override
   public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
   {
      super.streamToObject(istr);
      slideName = WBUtils.readUTF(istr, "PresentersNote slideName");
      notes = decode(WBUtils.readUTF(istr, "PresentersNote note"));
      if (notes.size() > 0)
      {
         // This is the same normalisation of [""] to an empty list as in elementToObject.
         if (notes.size() == 1 && notes.get(0).equals(""))
         {
            notes = new ArrayList<String>();
         }
         else
         {
            submitToNotesEditor();
         }
      }
      // Unlike the XML path, a stream read also notifies listeners of the change.
      notifyAttributeChange();
      return null;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   /**
    * Joins the notes with "|" and then escapes them. For example, ["a","b"] becomes "a|b". A "|"
    * inside a note is written as "&#124;", so ["a|b"] becomes "a&#124;b".
    */
   private String encode(List<String> notes)
   {
      String reply = "";
      for (String note : notes)
      {
         reply += note.replace("|", "&#124;");
         if (notes.indexOf(note) != notes.size() - 1)
            reply += "|";
      }

      return XMLUtils.escapeXMLUnicode(reply);
   }

   private List<String> decode(String escapedNotes)
   {
      String[] notes;

      if (escapedNotes == null)
         return new ArrayList<String>();
      // split drops trailing empty strings: "a|b|" gives ["a","b"], while "" gives [""]. Each note
      // is unescaped after the split, so a "|" it holds does not split it.
      notes = escapedNotes.split("\\|");
      for (int i = 0; i < notes.length; i++)
         notes[i] = XMLUtils.unescapeXMLUnicode(notes[i]);
      return Arrays.asList(notes);
   }

   /**
    * Utility class for passing a runnable to the thread pool
    * that delivers notes.
    */
   private class SubmitToNotesEditorRunnable implements Runnable
   {
      SubmitToNotesEditorRunnable()
      {
      }

      public void run()
      {
         // This runs on a pool thread and reads notes and slideName when it runs, not when it was
         // queued, so any later change to those fields is what gets sent.
         NotesAPI notesAPI = getContext().getImps().findBest(NotesAPI.class);
         if (notesAPI != null)
         {
            String noteBundle = "";
            // Null and empty notes are skipped and the rest are joined with newlines, so
            // ["a","","b"] gives "a", a newline, then "b".
            for (String note : notes)
            {
               if (note != null && !note.equalsIgnoreCase(""))
                  noteBundle += noteBundle.equals("")
                          ? note : ("\n" + note);
            }

            if (!noteBundle.equals("")) // only dispatch truly non-empty notes
               notesAPI.addNote(slideName, noteBundle, null, -1L, false);
         }

      }
   }

   public void submitToNotesEditor()
   {
      // Without a pool nothing is queued, and the notes are not delivered.
      if (noteDeliveryThreadPool != null)
         noteDeliveryThreadPool.execute(new SubmitToNotesEditorRunnable());
   }
}
