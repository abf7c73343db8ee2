package com.dormelio.groupware.directmsg.module;

import com.dormelio.gui.textparser.TextParserStyledDocument;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Helpers for saving chat documents.
 */
public class DirectMsgUtils
{
   /**
    * Writes the document text line by line to the writer and closes it.
    *
    * @param writer OutputStreamWriter
    * @param doc Document
    * @return true if saved, false on error
    */
   public static boolean saveToStream(OutputStreamWriter writer, Document doc)
   {
      boolean  bSaved = true;          
      // Closing this in finally also closes the caller's writer, whether or not the save succeeds.
      PrintWriter out = new PrintWriter(new BufferedWriter(writer));
      try
      {
         String text = extractText(doc);
         // Splitting on "\n" drops trailing empty lines, and println writes the platform line
         // separator. For example, "a\nb\n\n" is written as two lines.
         String[] split = text.split("\n");
         for (String s : split)
         {
            out.println(s);
         }
         out.flush();
         if (out.checkError())
         {
            bSaved = false;
         }
      }
      catch (Exception ex)
      {
         // This catches failures while reading the document text. PrintWriter does not throw on
         // write errors; it reports them through checkError instead.
         bSaved = false;
      }
      finally
      {
         if (out != null)
         {
            out.close();
            out = null;
         }
      }

      return bSaved;
   }

   /**
    * Returns the raw text of the document.
    *
    * @param doc Document
    * @return String
    * @throws BadLocationException
    */
   private static String extractText(Document doc) throws BadLocationException
   {
      String text = null;
      // For this document type, getRawText is used for the whole length instead of getText.
      if (doc instanceof TextParserStyledDocument)
      {
         TextParserStyledDocument sDoc =
            (TextParserStyledDocument) doc;
         text = sDoc.getRawText(0, doc.getLength());
      }
      else
      {
         text = doc.getText(0, doc.getLength());
      }

      return text;
   }
}
