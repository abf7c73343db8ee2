/*
 * Holds an optional alternative-text string for a whiteboard object and converts it to and from
 * two forms. One is an XML child element that carries the text in an "AlternateText" attribute.
 * The other is a conference stream, where the text follows the superclass's data. Both forms
 * escape the text on output and unescape it on input. Reading from a stream calls
 * notifyAttributeChange, but reading from XML does not.
 */
package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.XMLUtils;

import org.jdom.Attribute;

/**
 * Attribute containing the alternative text string for the object
 * containing the attribute.
 *
 */
public class AltText extends AbstractAttribute implements Cloneable
{
   private static final String ATTR_NAME = "AlternateText";
   private String text = "";

   public AltText(WhiteboardContext context)
   {
      super(context, "altText");
      setOptional(true);
   }
   
   public void setAltText(String text)
   {
      // A null argument is ignored, so the previous value stays.
      if (text != null)
         this.text = text;
   }

   public String getAltText()
   {
      return text;
   }

   public void merge(AbstractAttribute newAttribute)
   {
      // TODO - implement this method
   }

   public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress) throws Exception
   {
      try
      {
         // If reading or unescaping throws, the exception is swallowed before the assignment, so
         // the previous text is kept.
         text = XMLUtils.unescapeXMLUnicode(element.getAttributeValue(ATTR_NAME));
      }
      catch (Exception e)
      {
      }
      return null;
   }

   public WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws Exception
   {
      WBElement notesElement = new WBElement(getName());
      notesElement.setAttribute(new Attribute(ATTR_NAME, XMLUtils.escapeXMLUnicode(text)));
      parent.addContent(notesElement);
      return null;
   }

   public void objectToStream(WBOutputStream ostr) throws Exception
   {
      // The superclass data is written first, and streamToObject reads it first too, so the two
      // orders must stay matched.
      super.objectToStream(ostr);
      ostr.writeUTF(XMLUtils.escapeXMLUnicode(text));
   }

   public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
   {
      super.streamToObject(istr);
      text = XMLUtils.unescapeXMLUnicode(WBUtils.readUTF(istr, "altText text"));
      notifyAttributeChange();
      return null;
   }

   public Object clone() throws CloneNotSupportedException
   {
      // The copy shares the text String, which is immutable, so the copies cannot affect each
      // other through it.
      AltText att = (AltText)super.clone();
      return att;
   }
}
