/*
 * Builds a Swing styled-text transcript of direct messages, join/leave events and separators by
 * appending runs to an injected document, each run using one of a family of shared attribute sets.
 * setFont must run before anything is appended, because it fills those attribute sets and records
 * their font sizes; adjustFontSize later shifts every recorded size and writes it back. Each
 * message goes through style selection, header and recipient composition, then insertion at the
 * current end of the document, followed by a left indent applied to its paragraphs.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.Address;
import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.directmsg.DirectMsgProtocol;
import com.dormelio.gui.textparser.TextParserStyledDocument;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Iterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class VisibleMsgsDoc {
   private static final I18n i18n = I18n.create(VisibleMsgsDoc.class);
   /**
    * Short time format for the default locale, used for message timestamps when the caller asks
    * for them.
    */
   private DateFormat       msgTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
   private TextParserStyledDocument doc;
   /**
    * These attribute sets stay empty until initStyles fills them, and the same instances are
    * reused for every insertion.
    */
   private MutableAttributeSet      normalStyle  = new SimpleAttributeSet();
   private MutableAttributeSet      announceStyle = new SimpleAttributeSet();   
   private MutableAttributeSet      timeStyle  = new SimpleAttributeSet();
   private MutableAttributeSet      eventStyle  = new SimpleAttributeSet();
   private MutableAttributeSet      chairStyle = new SimpleAttributeSet();
   private MutableAttributeSet      selfStyle  = new SimpleAttributeSet();

   /**
    * The p-prefixed sets are chosen for private messages, and initStyles colours them differently
    * from their public counterparts.
    */
   private MutableAttributeSet      pNormalStyle = new SimpleAttributeSet();   
   private MutableAttributeSet      pChairStyle = new SimpleAttributeSet();
   private MutableAttributeSet      pSelfStyle  = new SimpleAttributeSet();
   private MutableAttributeSet      pMonitorStyle = new SimpleAttributeSet();

   private MutableAttributeSet      sepStyle     = new SimpleAttributeSet();
   /**
    * Holds only a left indent, applied as a paragraph attribute after text is inserted.
    */
   private MutableAttributeSet      indentStyle = new SimpleAttributeSet();

   /**
    * Tracked font sizes, one per style, stay 0 until initStyles reads them back; adjustFontSize
    * works from these values rather than from the attribute sets.
    */
   private int                      normalStyleSize;
   private int                      announceStyleSize;
   private int                      timeStyleSize;
   private int                      eventStyleSize;
   private int                      chairStyleSize;
   private int                      selfStyleSize;
   private int                      pNormalStyleSize;
   private int                      pChairStyleSize;
   private int                      pSelfStyleSize;
   private int                      pMonitorStyleSize;
   private int                      sepStyleSize;

   // -----------------------------------------------------------------------

   @Inject
   public VisibleMsgsDoc(TextParserStyledDocument doc) {
      this.doc = doc;
   }

   // -----------------------------------------------------------------------

   public void setFont(Font font) {
      initStyles(font);
   }

   public void appendSeparator() throws BadLocationException {
      // Two line breaks in the small separator style leave a thin gap before the next message.
      doc.superInsertString(doc.getLength(), "\n\n", sepStyle);
   }

   public void appendEvent(String txt) throws BadLocationException {
      int st = doc.getLength();
      doc.superInsertString(doc.getLength(), txt, eventStyle);
      // The indent is merged into the existing paragraph attributes (replace is false) over every
      // paragraph the new text touches.
      doc.setParagraphAttributes(st, doc.getLength() - st, indentStyle, false);
   }

   public void appendTimestamp(String timestamp) throws BadLocationException {
      doc.superInsertString(doc.getLength(), timestamp, timeStyle);
   }

   public int getLength() {
      return doc.getLength();
   }

   public int getNormalFontSize() {
      return normalStyleSize;
   }

   public String debugNormalStyle() {
      return normalStyle + " #" + normalStyleSize;
   }

   public Document getDocument() {
      return doc;
   }

   // -----------------------------------------------------------------------

   public void append(DirectMessage msg, boolean showTimes, boolean multiChairs) throws BadLocationException {
      // Styles and header text are worked out before anything is inserted.
      MutableAttributeSet hStyle = selectHeaderStyle(msg);

      // Compose the header
      StringBuffer hdr = new StringBuffer();
      hdr.append(composeHeader(msg.getOriginator(), multiChairs));
      hdr.append(composeRecipients(msg));
      hdr.append(": ");

      MutableAttributeSet tStyle = selectTextStyle(msg);

      // Add text of the message
      appendSeparator();

      // The start is taken after the separator, so the separator's paragraphs are not indented but
      // the timestamp, header and text are.
      int st = doc.getLength();
      
      if (showTimes) {
         appendTimestamp(msgTimeFormat.format(msg.getTimestamp()) + "\n");
      }

      doc.superInsertString(doc.getLength(), hdr.toString(), hStyle);

      // The header goes in through superInsertString, while the message text goes through
      // appendString.
      doc.appendString(msg.getText() + "\n", tStyle);

      int en = doc.getLength();

      // For example, with an empty document and times on, st is 2 after the separator, and the
      // indent covers everything from there to the new end.
      doc.setParagraphAttributes(st, en - st, indentStyle, false);
   }

   public void clear() throws BadLocationException {
      // Only the content is removed; styles and tracked sizes remain as they were.
      doc.remove(0, doc.getLength());
   }

   public void appendJoinOrLeaveEvent(MsgInfo mi) throws BadLocationException {
      // The leading line break is skipped when the document is empty, so an opening event starts
      // on the first line. Only one break is used here, against two in appendSeparator.
      if (doc.getLength() != 0) {
         doc.superInsertString(doc.getLength(), "\n", sepStyle);
      }
      int st = doc.getLength();

      doc.superInsertString(doc.getLength(), mi.getTxt(), eventStyle);
      int en = doc.getLength();

      doc.setParagraphAttributes(st, en - st, indentStyle, false);
   }

   // -----------------------------------------------------------------------

   public void adjustFontSize(int fontDelta) {
      // For example, after setFont on a fresh instance normal is 12 and time is 10; a delta of 2
      // makes them 14 and 12.
      normalStyleSize += fontDelta;
      announceStyleSize += fontDelta;
      timeStyleSize  += fontDelta;
      eventStyleSize += fontDelta;
      chairStyleSize += fontDelta;
      selfStyleSize  += fontDelta;
      pNormalStyleSize += fontDelta;      
      pChairStyleSize += fontDelta;
      pSelfStyleSize  += fontDelta;
      pMonitorStyleSize += fontDelta;
      sepStyleSize += fontDelta;

      StyleConstants.setFontSize(normalStyle, normalStyleSize);
      StyleConstants.setFontSize(announceStyle, announceStyleSize);
      StyleConstants.setFontSize(timeStyle, timeStyleSize);
      StyleConstants.setFontSize(eventStyle, eventStyleSize);
      StyleConstants.setFontSize(chairStyle, chairStyleSize);
      StyleConstants.setFontSize(selfStyle, selfStyleSize);
      StyleConstants.setFontSize(pNormalStyle, pNormalStyleSize);
      StyleConstants.setFontSize(pChairStyle, pChairStyleSize);
      StyleConstants.setFontSize(pSelfStyle, pSelfStyleSize);
      StyleConstants.setFontSize(pMonitorStyle, pMonitorStyleSize);
      StyleConstants.setFontSize(sepStyle, sepStyleSize);
   }

   private MutableAttributeSet selectTextStyle(DirectMessage msg) {
      // The checks run in order, so an announcement that is also private or a monitor message
      // still gets the announcement style. Monitor comes before private.
      if(msg.isAnnouncement()) {
         return announceStyle;
      } if (msg.isMonitor()) {
         return pMonitorStyle;
      } else if (msg.isPrivate()) {
         return pNormalStyle;
      } else {
         return normalStyle;
      }
   }

   private String composeRecipients(DirectMessage msg) {
      // Public messages never name recipients.
      if (!msg.isPrivate()) {
         return "";
      }

      StringBuffer recipients = new StringBuffer("");
      Iterator i = msg.getRecipients().iterator();
      int count = 0;
      while (i.hasNext()) {
         Address addr = (Address) i.next();
         // Only HDR_TO addresses are named; other recipients are skipped and are not counted.
         if (addr.getType() == DirectMsgProtocol.HDR_TO) {
            count++;
            if (count > 1) {
               recipients.append(", ");
            }
            recipients.append(addr.getName());
         }
      }
      // Names are shown when more than one recipient is named, for monitor messages, or when
      // getMyRecipient is null. A private message with one named recipient and a non-null
      // getMyRecipient gets no suffix. If no recipient is named but the condition holds, the
      // result is just " to ".
      if (count > 1 || msg.isMonitor() || msg.getMyRecipient() == null) {
         return (" to " + recipients.toString());
      }

      return "";
   }

   private String composeHeader(Address from, boolean multiChair) {
      // A chair shows its role instead of its name. With several chairs the name is added, giving
      // "role (name)". The chair check runs before the self check.
      if (from.isChair()) {
         String header = from.getRole();
         if (multiChair) {
            header = header + " (" + from.getName() + ")";
         }
         return header;
      }
      
      if (from.isMe()) {
         // The local user is shown with a localized label rather than an address name.
         return i18n.getString(StringsProperties.DIRECTMSGBEAN_ME);
      }
      
     return from.getName();
   }

   private MutableAttributeSet selectHeaderStyle(DirectMessage msg) {
      // The sender kind (chair, self, anyone else) picks the family, and privacy picks the variant
      // within it.
      if (msg.getOriginator().isChair()) {
         return msg.isPrivate() ? pChairStyle : chairStyle;
      } else if (msg.getOriginator().isMe()) {
         return msg.isPrivate() ? pSelfStyle : selfStyle;
      } else {
         return msg.isPrivate() ? pNormalStyle : normalStyle;
      }
   }

   // -----------------------------------------------------------------------

   private void initStyles(Font font) {

      // Change the font and font size used for the various styles...
      String fontName = font.getName();

      StyleConstants.setFontFamily(normalStyle, fontName);
      //spacing between normal messages
      StyleConstants.setSpaceBelow(normalStyle, 1.0f);

      // normalStyle never has an explicit size set here, so on a fresh instance getFontSize
      // returns the Swing default of 12. That makes the time and event styles 10. After
      // adjustFontSize, a later setFont reads the adjusted size instead.
      int defaultSize = StyleConstants.getFontSize(normalStyle);

      StyleConstants.setFontFamily(announceStyle, fontName);
      //spacing between announcements
      StyleConstants.setSpaceBelow(announceStyle, 1.0f);
      StyleConstants.setBold(announceStyle, true);      

      StyleConstants.setFontFamily(timeStyle, fontName);
      StyleConstants.setFontSize(timeStyle, defaultSize - 2);
      StyleConstants.setForeground(timeStyle, Color.gray);

      StyleConstants.setFontFamily(eventStyle, fontName);
      StyleConstants.setFontSize(eventStyle, defaultSize - 2);
      StyleConstants.setBold(eventStyle, true);
        
      StyleConstants.setFontFamily(chairStyle, fontName);
      StyleConstants.setBold(chairStyle, true);

      StyleConstants.setFontFamily(selfStyle, fontName);
      StyleConstants.setItalic(selfStyle, true);

      StyleConstants.setFontFamily(pNormalStyle, fontName);
      //spacing between normal messages
      StyleConstants.setSpaceBelow(pNormalStyle, 1.0f);
      StyleConstants.setForeground(pNormalStyle, Color.blue);

      StyleConstants.setFontFamily(pChairStyle, fontName);
      StyleConstants.setBold(pChairStyle, true);
      StyleConstants.setForeground(pChairStyle, Color.blue);

      StyleConstants.setFontFamily(pSelfStyle, fontName);
      StyleConstants.setItalic(pSelfStyle, true);
      StyleConstants.setForeground(pSelfStyle, Color.blue);

      StyleConstants.setFontFamily(pMonitorStyle, fontName);
		StyleConstants.setForeground(pMonitorStyle, Color.red);
      
      // The separator has a fixed tiny font so its line breaks take little height.
      StyleConstants.setSpaceAbove(sepStyle, 1.0f);
      StyleConstants.setSpaceBelow(sepStyle, 1.0f);
      StyleConstants.setFontSize(sepStyle, 2);
        
      StyleConstants.setLeftIndent(indentStyle, 3.0f);

      // Sizes are read back from the sets so that styles without an explicit size record the Swing
      // default.
      normalStyleSize   = StyleConstants.getFontSize(normalStyle);
      announceStyleSize = StyleConstants.getFontSize(announceStyle);      
      timeStyleSize     = StyleConstants.getFontSize(timeStyle);
      eventStyleSize    = StyleConstants.getFontSize(eventStyle);
      chairStyleSize    = StyleConstants.getFontSize(chairStyle);
      selfStyleSize     = StyleConstants.getFontSize(selfStyle);
      pNormalStyleSize  = StyleConstants.getFontSize(pNormalStyle);
      pChairStyleSize   = StyleConstants.getFontSize(pChairStyle);
      pSelfStyleSize    = StyleConstants.getFontSize(pSelfStyle);
      pMonitorStyleSize    = StyleConstants.getFontSize(pMonitorStyle);
      sepStyleSize      = 5;
   }

}
