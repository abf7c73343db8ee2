package com.dormelio.gui.textparser;

import com.dormelio.gui.textparser.attributeset.HyperlinkAttributeSet;
import com.dormelio.gui.textparser.attributeset.ParsedTextAttributeSet;
import com.dormelio.gui.textparser.attributeset.SmileyAttributeSet;
import com.dormelio.gui.textparser.helper.ParseEvent;
import com.dormelio.gui.textparser.helper.ParseListener;
import com.dormelio.gui.textparser.helper.SmileyPosition;
import com.dormelio.gui.textparser.helper.SmileyPositionComparator;
import com.dormelio.util.net.VClassURI;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;

/**
 * Document class that parses all content.
 * 
 * @see ParseListener
 */
public class TextParserStyledDocument
      extends DefaultStyledDocument
      implements ParseListener, TextParserAppender
{
   private TextParser textParser = null;
   private boolean parseSmileys = true;
   
   /**
    * This limit applies only in appendString; processSmileys does not count smileys.
    */
   final static int maximumSmileysInAMessage = 25;

   /**
    * Create a document to be parsed automatically as it is being typed in.  This version of
    * the document will parse smileys.
    */
   public TextParserStyledDocument()
   {
      this(true);
   }

   /**
    * Create a document to be parsed automatically as it is being typed in.
    */
   public TextParserStyledDocument(boolean parseSmileys)
   {
      super();

      // create the text parser
      textParser = new TextParser(this);

      // parsed pattern types will notify us when their pattern has changed
      textParser.addParseListener(this);
      this.parseSmileys = parseSmileys;
   }

   /**
    * See superclass definition.
    * <P>In this class, if a removal results in any new hyperlinks being formed, those new 
    * hyperlinks will be recognized and marked as hyperlinks.  If a removal results in any
    * existing hyperlinks being destroyed or changed, the appropriate change will be made.
    * <P>If, before the removal, there is one large chunk of text in the document, and the removal
    * of text results in the breaking of that chunk into two chunks, then hyperlink information
    * on the remaining chunks of text will be assigned.
    */
   public void remove(int offset, int length)
      throws BadLocationException
   {
      super.remove(offset, length);
      writeLock();
      try
      {
         // first make sure all the text is correctly marked as either URL or not
         textParser.normalizeAfterDelete(getText(0, getLength()), offset);

         // Get the words around the removal point so that the joined word can be reparsed.
         String existingText = getText(0, getLength());
         String wordBefore = textParser.getWordBeforeOffset(existingText, offset);
         String wordAfter = textParser.getWordAfterOffset(existingText, offset);

         // then, parse the newly formed string to look for any potential URLs
         textParser.processMultipleCharacters(offset - wordBefore.length(), 
                                      wordBefore + wordAfter,
                                      getText(0, getLength()));
      }
      finally
      {
         writeUnlock();
      }
   }

   /**
    * See superclass definition.
    */
   public void superRemove(int offset, int length)
      throws BadLocationException
   {
      super.remove(offset, length);
   }

   /**
    * See superclass definition.
    *
    * <P>In this class, if an insertion results in any new hyperlinks being formed, those new 
    * hyperlinks will be recognized and marked as hyperlinks.  If an insertion results in any
    * existing hyperlinks being destroyed or changed, the appropriate change will be made.
    */
   public void insertString(int offset, String str, AttributeSet a)
      throws BadLocationException
   {
      insertString(offset, str, a, true);
   }
   
   public void insertString(int offset, String str, AttributeSet a, boolean doNormalization)
   throws BadLocationException
      {
         // A single typed character causes the whole word it lands in to be reparsed. Longer
         // strings are parsed as given, without the surrounding words.
         if (str.length() != 1)
         {
            // make sure the AttributeSet doesn't have the type info in it already -- if so it gets cached
            // instead of determined by the TextPattern.  Thus, if someone has copied a clump
            // of attributed text that has a type name set and pasted it, or if someone changes
            // the way the type is determined at run-time, these type names should be removed
            // before they create a problem
            writeLock();
            try
            {
               textParser.normalizeAttributeSet(a);
            }
            finally
            {
               writeUnlock();
            }

            super.insertString(offset, str, a);
   
            writeLock();
            try
            {
               // now work on the text and set all the hyperlink information as needed
               textParser.processMultipleCharacters(offset, 
                                                    str, 
                                                    getText(0, getLength()),
                                                    false,
                                                    doNormalization); // never strike out existing hyperlinks when a msg is added
            }
            finally
            {
               writeUnlock();
            }
         }
         else
         {
            // make sure the AttributeSet doesn't have the type info in it already -- if so it gets cached
            // instead of determined by the TextPattern.  Thus, if someone has copied a clump
            // of attributed text that has a type name set and pasted it, or if someone changes
            // the way the type is determined at run-time, these type names should be removed
            // before they create a problem
            writeLock();
            try
            {
               textParser.normalizeAttributeSet(a);
            }
            finally
            {
               writeUnlock();
            }
            
            super.insertString(offset, str, a);
            
            writeLock();
            try
            {
               String existingText = getText(0, getLength());
               
               // Get the word that will be affected, since processMultipleCharacters(...)
               // modifies the hyperlink status of text in a word when it is inserted inside
               // an existing hyperlink.
               String wordBefore = textParser.getWordBeforeOffset(existingText, offset);
               // str is already in the text, so the following word starts after it.
               String wordAfter = textParser.getWordAfterOffset(existingText, offset + str.length());
               
               // then, parse the newly formed string to look for any potential URLs
               textParser.processMultipleCharacters(offset - wordBefore.length(), 
                                              wordBefore + str + wordAfter,
                                              getText(0, getLength()),
                                              false,
                                              doNormalization); // never strike out existing hyperlinks when a msg is added
            }
            finally
            {
               writeUnlock();
            }
         }
         
         // Smileys are handled after the write lock is released. processSmileys edits through the
         // superclass methods, which take their own write lock.
         if (this.parseSmileys)
         {
            processSmileys(getText(0, getLength()), offset, str);
         }
      }
   
   public void appendString(String str, AttributeSet a)
      throws BadLocationException
   {
      // This document acts as its own appender, so the pieces bypass reparsing through
      // superInsertString.
      appendString(str, a, this);
   }

   /**
    * Simply append the str to the doc.
    */
   void appendString(String str, AttributeSet a, TextParserAppender appender)
      throws BadLocationException
   {
      // Delimiters come back as tokens, so tokenOffset counts every character of str and always
      // indexes str directly.
      StringTokenizer st = new StringTokenizer(str, " \n", true);
      
      // Keep track of the current token & offset.
      int tokenIndex = 0;
      int tokenOffset = 0;
      
      // This variable holds the offset of the start of the text not yet inserted.
      int startOfText = 0;
      
      List smileys = textParser.getAllSmileys(str);
      // Sorting by start position lets sPos advance in step with the tokens.
      Collections.sort(smileys, new SmileyPositionComparator());
      SmileyPosition sPos = null;
      int smileyIndex = 0;
      
      // Keep track of the attributes to set to the insertString( ) call.
      ParsedTextAttributeSet LINK_ATTRIBUTES = new HyperlinkAttributeSet(null);
   
      // Sets a limit on the number of smileys that we will allow.
      int numberOfSmileys = 0;
      // sPos is the next smiley not yet consumed, or null once the list is used up.
      sPos = getSmileyAtPosition(smileys, smileyIndex++);

      // Check each token whether or not it's a URL, then insert it with the appropriate
      // attributes.
      while (st.hasMoreTokens())
      {
         String token = st.nextToken();
         if (isURI(token))
         {
            // If a chunk of text immediately precedes this URL, it's not a URL.
            if (tokenOffset != startOfText)
            {
               String insertString = str.substring(startOfText, tokenOffset);
               appender.superInsertString(appender.getLength(), insertString, a);
            }
            // Insert the (possible) URL with the correct attribute set.
            HyperlinkAttributeSet hyperAttr = (HyperlinkAttributeSet)LINK_ATTRIBUTES.copy(a);
            // Every piece goes in at appender.getLength(), so pieces are appended strictly in
            // order. superInsertString skips this class's reparsing.
            appender.superInsertString(appender.getLength(), token, hyperAttr);
            
            // Keep track of the current token & offset.
            tokenOffset += token.length();
            tokenIndex++;
            startOfText = tokenOffset;
            // Smileys that begin inside the URI are skipped, so the URI is kept as typed.
            while (sPos != null && sPos.smileyStartPosition < tokenOffset)
            {
               sPos = getSmileyAtPosition(smileys, smileyIndex++);
            }
            continue;
         }
         else
         {
            // A smiley starts within this token. The text up to it is flushed, and the pattern is
            // replaced unless it belongs to a URI.
            if (sPos != null && sPos.smileyStartPosition < tokenOffset + token.length())
            {
               String previousPart = str.substring(tokenOffset, sPos.smileyStartPosition);
               
               // If the token's text before the smiley parses as a URI, the smiley is treated as
               // part of it and left as plain text.
               if (!isURI(previousPart))
               {
                  String insertString = str.substring(startOfText, sPos.smileyStartPosition);

                  if ((insertString != null) && (!insertString.equals("")))
                  {
                     appender.superInsertString(appender.getLength(), insertString, a);
                  }
                  
                  startOfText = sPos.smileyStartPosition;
                  
                  while (sPos != null && sPos.smileyStartPosition < tokenOffset + token.length())
                  {
                     // Cleanse the attrs so they only have the ones necessary.
                     SmileyAttributeSet smileyAttr = (SmileyAttributeSet)sPos.attr.copy(a);
                     String smileyPattern = smileyAttr.getTextPattern();
                 
                     // The counter keeps rising past the limit. From the 26th smiley on nothing is
                     // inserted, yet startOfText still jumps past the pattern, so those patterns
                     // are left out of the appended text.
                     if (numberOfSmileys++ < maximumSmileysInAMessage)
                     {
                        // Insert the graphical smiley followed by a padding space.
                        appender.superInsertString(appender.getLength(), " ", smileyAttr);
                        appender.superInsertString(appender.getLength(), " ", a);
                     }
                     
                     // Skip past the typed-in smiley pattern.
                     int smileyLength = smileyPattern.length();
                     // startOfText moves past the pattern, so the typed pattern itself is never
                     // inserted.
                     startOfText = sPos.smileyStartPosition + smileyLength;

                     // Handle a successive run of smileys.
                     sPos = getSmileyAtPosition(smileys, smileyIndex++);
                  }
               }
               else
               {
                  while (sPos != null && sPos.smileyStartPosition < tokenOffset + token.length())
                  {
                     // Handle a successive run of smileys.
                     sPos = getSmileyAtPosition(smileys, smileyIndex++);
                  }
               }
            }
         }
         // Add the token length to the tokenOffset and inc. the token
         // index.
         tokenOffset += token.length();
         tokenIndex++;
      }
      // Whatever follows the last URI or smiley is appended with the caller's attributes. Nothing
      // is added when str ends exactly there.
      String insertString = str.substring(startOfText);
      if ((insertString != null) && (!insertString.equals("")))
      {
         appender.superInsertString(appender.getLength(), insertString, a);
      }
   }
   
   private boolean isURI(String element)
   {
      try
      {
         // Any exception from VClassURI, not only a parse failure, makes the token count as
         // non-URI.
         new VClassURI(element);
      }
      
      catch (Exception ex)
      {
         return false;
      }
      return true;
   }
   
   private SmileyPosition getSmileyAtPosition(List smileys, int smileyIndex)
   {
      SmileyPosition sPos = null;
      // Past the end of the list this returns null, which ends the callers' loops on sPos != null.
      if (smileys.size() > smileyIndex)
      {
         sPos = (SmileyPosition)smileys.get(smileyIndex++);
      }
      return sPos;
   }

   /**
    * Simply append the str to the doc.
    */
   public void superInsertString(int offset, String str, AttributeSet a)
      throws BadLocationException
   {
      super.insertString(offset, str, a);
   }
   

   /**
    * Causes the parser to parse the whole document in one single pass.  If you have malformed
    * URL's and/or want to parse text that you paste in to the document in one pass, you must
    * call this method.
    */
   public void parse()
      throws BadLocationException
   {
      if (getLength() > 0)
      {
         // Parsing uses the raw text, so graphical smileys are turned back into their patterns
         // first.
         String rawText = getRawText();

         writeLock();
         try
         {
            textParser.processMultipleCharacters(0, 
                                                 rawText, 
                                                 rawText,
                                                 true); // this will strike out existing hyperlinks
         }
         finally
         {
            writeUnlock();
         }
         if (this.parseSmileys)
         {
            processSmileys(rawText, 0, rawText);
         }
      }
   }

   /**
    * This should be called whenever a hyperlink is selected or deselected -- the link selection
    * for the clicked link is toggled.
    */
   public void setHyperlinkSelected(boolean isSelected, int offset, String existingText)
   {
      writeLock();
      try
      {
         AttributeSet attr = getCharacterElement(offset).getAttributes();
         textParser.setHyperlinkSelected(isSelected, offset, existingText, attr);
      }
      finally
      {
         writeUnlock();
      }
   }
   
   /**
    * Process the inserted str to look for any smileys.
    * @param str the full doc string in its current state.
    * @param insertOffset the start of the new insertion.
    * @param insertString the string that was inserted.
    */
   private void processSmileys(String str, int insertOffset, String insertString)
   throws BadLocationException
   {
      // Support word boundaries like "end-of-sentence."  That is, if we are inserting
      // ":)" in a doc that contains "end-of-sentence.", the "." will break of the smiley
      // so that it resides in its own word.  So, to figure out a smiley, I'm getting the
      // words before and after the insertOffset.
      String wordBefore = textParser.getWordBeforeOffset(str, insertOffset);
      // insertString is already in str, so the following word starts after it.
      String wordAfter = textParser.getWordAfterOffset(str, insertOffset + insertString.length());
      String smileyCheckWord = wordBefore + insertString + wordAfter;
      
      List smileys = textParser.getAllSmileys(smileyCheckWord);
      Collections.sort(smileys, new SmileyPositionComparator());
      
      // Since I'm going to make replacement of the typed-in smileys with the graphical ones
      // in the doc, I have to make sure that I deal with the WORD that the smiley was typed into
      // rather than the doc offset since that's what the smiley positions are relative to.
      insertOffset -= wordBefore.length();
         
      // Handle the smileys in reverse so that we keep them in the correct location.  If I 
      // don't do this, then any modification I make to the word will throw off the position 
      // of the next smiley in the list.
      for (int i = smileys.size() - 1; i >= 0; i--)
      {
         SmileyPosition sPos = (SmileyPosition)smileys.get(i);
         int smileyIndexInWord = sPos.smileyStartPosition;
         String preceedingWord = textParser.getWordBeforeOffset(smileyCheckWord, smileyIndexInWord);
         
         // Don't handle any smileys that are part of a URL.
         if (!textParser.isPotentialHyperlink(preceedingWord))
         {
            // Replace the typed-in pattern with the graphical smiley and its padding.
            int smileyOffset = insertOffset + smileyIndexInWord;
            // This maps a word-relative index back into the document: a word starting at 10 with
            // the smiley at index 3 gives 13. Padding takes the style of the pattern's first
            // character.
            AttributeSet defaultAttr = getCharacterElement(smileyOffset).getAttributes();
            SmileyAttributeSet smileyAttr = (SmileyAttributeSet)sPos.attr.copy(defaultAttr);
            String smileyPattern = smileyAttr.getTextPattern();
            
            // Remove the pattern that was typed in BEFORE inserting the padding spaces.
            super.remove(smileyOffset, smileyPattern.length());
            
            int totalSpacePadding = getSmileySpacePadding(smileyPattern);
            // The padding is split with the smaller half before: 1 gives 0 before and 1 after, 3
            // gives 1 and 2. getRawText splits it the same way.
            int spacesBefore = totalSpacePadding / 2;

            if (spacesBefore > 0)
            {
               super.insertString(smileyOffset, createSpacesString(spacesBefore), defaultAttr);
               smileyOffset += spacesBefore;
            }
            // The graphical smiley is a single space carrying the SmileyAttributeSet.
            // getSmileyPositions finds it by that set's pattern attribute, and getRawText counts
            // it as one character.
            super.insertString(smileyOffset, " ", smileyAttr);

            writeLock();
            try
            {
               // Cached type info is stripped from defaultAttr before the trailing spaces are
               // inserted with it, for the same reason as in insertString.
               textParser.normalizeAttributeSet(defaultAttr);
            }
            finally
            {
               writeUnlock();
            }
            
            int spacesAfter = totalSpacePadding / 2 + (totalSpacePadding % 2);
            if (spacesAfter < 1)
            {
               // Always leave at least one space after the smiley.
               spacesAfter = 1;
            }
            
            super.insertString(smileyOffset + 1, createSpacesString(spacesAfter), defaultAttr);
         }
      }
   }
   
   /**
    * Helper method for processing smileys.
    * @param numberOfSpaces the number of spaces to include in the returned String.
    * @return a String consisting of numberOfSpaces number of spaces.
    */
   private String createSpacesString(int numberOfSpaces)
   {
      // A count of zero or less gives "".
      String s = "";
      for (int i = 0; i < numberOfSpaces; i++)
      {
         s += " ";
      }
      return s;
   }
   
   /**
    * Helper method for processing smileys.  The padding is the number of spaces inserted around
    * the graphical smiley when it replaces the typed-in smiley.
    * @param smileyPattern the smiley pattern that was removed.
    * @return the number of spaces to insert into the doc as padding around the smiley.
    */
   protected int getSmileySpacePadding(String smileyPattern) { return 1; }

   /**
    * Finds any hyperlinks in the document at the given offset.
    */
   public String getHyperlinkAtOffset(int offset)
   {
      try
      {
         String existingText = getText(0, getLength()); 
         int linkStartOffset = -1;
         int linkEndOffset = -1;
         AttributeSet attr = null;
         Element element = getCharacterElement(offset);
   
         attr = element.getAttributes();
         
         // See if the clicked position is actually on a hyperlink
         if (! textParser.isHyperlinkAttribute(attr))
         {
            return null;
         }
   
         // Find the start, and make sure attributes are hyperlinks.
         while (attr!=null && textParser.isHyperlinkAttribute(attr))
         {
            attr = null;
            linkStartOffset = element.getStartOffset();
         
            if (linkStartOffset > 0)
            {
               element = getCharacterElement(linkStartOffset - 1);
               attr = element.getAttributes();
            }
         }
   
         // Find the end, and make sure attributes are hyperlinks.
         element = getCharacterElement(offset);
         attr = element.getAttributes();
         
         // The same walk goes rightward and stops once an element ends at or beyond the text
         // length.
         while (attr!=null && textParser.isHyperlinkAttribute(attr))
         {
            attr = null;
            linkEndOffset = element.getEndOffset();
         
            if (linkEndOffset < existingText.length())
            {
               element = getCharacterElement(linkEndOffset);
               attr = element.getAttributes();
            }
         }
         
         return existingText.substring(linkStartOffset, linkEndOffset);
      }
      
      catch (Exception excp)
      {
         // Any failure, such as a bad offset, yields null, the same as a position with no link.
         return null;
      }
   }
   
   /**
    * Returns the raw (unparsed) Text content of this document.  If the user had opted to parse
    * smileys, we do the reverse of the insertion of the graphical smileys here.
    */
   public String getRawText()
   {
      return getRawText(0, getLength());
   }
   
   /**
    * Returns the raw (unparsed) Text content of this document in a specific interval.  If the user had opted 
    * to parse smileys, we do the reverse of the insertion of the graphical smileys here.
    * The following is just like getRawText(), except it only gets a specific range.
    */
   public String getRawText(int startPos, int length)
   {
      String existingText = "";
      
      try
      {
         // Since a user can copy text portions across multiple lines, we need to allow for just
         // part of the document's contents to be returned.
         existingText = getText(startPos, length);
         List smileyPositions = getSmileyPositions(startPos, length, existingText);
         if ((smileyPositions != null) && (smileyPositions.size() > 0))
         {
            // Smileys are restored from last to first so that swapping one for its pattern does
            // not move the positions still to be handled. getSmileyPositions lists them in
            // document order.
            for (int i = smileyPositions.size() - 1; i >= 0; i--)
            {
               SmileyPosition sp = (SmileyPosition)smileyPositions.get(i);
               // Put back the pattern to replace the smiley
               String pattern = sp.smileyPattern;
               
               int totalSpaceFiller = getSmileySpacePadding(pattern);
               int spacesBefore = totalSpaceFiller / 2;
               int spacesAfter = (totalSpaceFiller / 2) + (totalSpaceFiller % 2);
               if (spacesAfter < 0)
               {
                  spacesAfter = 1;
               }

               // This splice must mirror what processSmileys inserted: spacesBefore spaces, one
               // smiley character, then spacesAfter spaces. With the default padding of 1 that is
               // 0, 1 and 1, so a ":)" shown as two characters comes back as ":)".
               String textBefore = existingText.substring(0, sp.smileyStartPosition - startPos - spacesBefore);
               String textAfter = existingText.substring(sp.smileyStartPosition - startPos + 1 + spacesAfter);
               existingText = textBefore + pattern + textAfter;
            }
         }
         return existingText;
      }
      
      catch (Exception ex)
      {
         // Any failure gives an empty string, never partial text.
         return "";
      }
   }

   /**
    * Helper method to return all SmileyPositions in a given piece of text.
    */
   public List getSmileyPositions(int startPos, int length, String text)
   {
      List smileyPositions = new LinkedList();
      int startOffset = startPos;
      int endOffset = startPos;
      // Find all smileys
      while (endOffset < startPos + length - 1)
      {
         Element element = getCharacterElement(startOffset);
         startOffset = element.getStartOffset();
         endOffset = element.getEndOffset();
         MutableAttributeSet attr = (MutableAttributeSet)element.getAttributes();
         if (attr.getAttribute("SmileyAttributeSet_Pattern") != null)
         {
            String pattern = (String)attr.getAttribute("SmileyAttributeSet_Pattern");
            SmileyPosition sp = new SmileyPosition(startOffset, pattern, null, text);
            smileyPositions.add(sp);
         }
         startOffset = endOffset;
      }

      return smileyPositions;
   }
   
   
   /**
    * See definition in ParseListener.
    */
   public void textTypeChanged(ParseEvent event)
   {
      AttributeSet attr = event.getAttributeSet();
      
      if (attr != null)
      {
         // replace is false, so the event's attributes are merged over the existing ones for the
         // length of the original text.
         setCharacterAttributes(event.getStartPosition(), event.getOrigText().length(), attr, false);
      }
   }
}
