package com.dormelio.framework.feature.hints;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An XML {@link ContentHandler handler} class for use with a generic SAX
 * parser.  This is a minimal calling layer around the {@link XmlElement}
 * class.
 * <p>
 * The handler is invoked for the start and end of each element.
 * <code>Attributes</code> are supplied, as are Unicode formatted
 * <code>char</code> arrays for all PCDATA.
 * <p>
 * When something arrives for a recognized element type the corresponding
 * class instance is found in the {@link #known} map, and its enter method
 * is invoked.  That instance is cached in the {@link #stack}, and
 * sub-elements are processed.  The instance is removed from the stack and
 * its leave method is invoked for the end-tag.
 *
 * @see        ContentHandler
 */
public class XmlParser implements ContentHandler
{
   /**
    * A stack of currently active feature nodes.  It is used to give the
    * correct parent XmlElement reference for any nested child elements.  It
    * is also use to validate the pairing of elements during recursive
    * processing.
    */
   LinkedList<XmlElement> stack = new LinkedList<XmlElement>();

   /**
    * Table of XmlElement classes that may be encountered by this
    * parser, keyed by simple element name.
    */
   Map<String,XmlElement> known = new HashMap<String,XmlElement>();

   /**
    * A document locator that is supplied by the parser.  It is used to
    * identify the location when an error is found.
    */
   private Locator locator = null;

   /**
    * Add an element to the table of known XmlElement classes.
    *
    * @param  e                An actual XmlElement instance.  Since this
    *                          should never be active, it can be reused for
    *                          all uses of its type.
    */
   public void addElementType(XmlElement e)
   {
      // Keyed by element name, so one instance serves every occurrence of that name. Registering
      // another with the same name replaces the first.
      known.put(e.getName(), e);
   }

   /**
    * Take the XML input stream and parse it.
    * Errors during the parsing should be reported back with as much detail
    * as possible.  The {@link #locator} member field is used to identify
    * the location of an error.
    *
    * @param  input            the input stream to process.
    * @throws SAXException     if there has been an error in the source XML.
    */
   public void parse(Reader input)
      throws SAXException
   {
      try
      {
         // XMLReaderFactory selects the SAX driver from system configuration, falling back to the
         // platform default.
         XMLReader reader = XMLReaderFactory.createXMLReader();
         InputSource source = new InputSource(input);

         // External entities are never loaded.
         reader.setEntityResolver(new EntityResolver()
         {
            @Override
            public InputSource resolveEntity(String publicId, String systemId)
            {
               // Every external entity, including an external DTD, resolves to empty input, so
               // nothing outside the document is read.
               return new InputSource(new StringReader(""));
            }
         });
         // This handler receives every event; any exception it throws stops the parse and
         // propagates out of parse().
         reader.setContentHandler(this);
         reader.parse(source);
      }
      catch (IOException iox)
      {
         // Wraps I/O failures with the current locator, which is still null if the failure occurs
         // before setDocumentLocator().
         throw new SAXParseException("While reading hint definitions - " + iox,
                                     locator);
      }
   }

   /**
    * A document locator that may be used to identify the location of
    * parsing events.
    *
    * @param  locator          the locator in use for this document.
    */
   @Override
   public void setDocumentLocator(Locator locator)
   {
      // Positions reported through this locator are meaningful only while parsing is in progress.
      this.locator = locator;
   }

   /**
    * Document initialization is emtpy for this type of processing.
    * This method is part of the SAX ContentHandler interface.
    *
    * @throws  SAXException  never
    */
   @Override
   public void startDocument() throws SAXException
   {
   }

   /**
    * Document wrap-up for this type of processing is not needed.
    * This method is part of the SAX ContentHandler interface.
    *
    * @throws  SAXException  never
    */
   @Override
   public void endDocument() throws SAXException
   {
   }

   /**
    * Namespace processing is not supported.  The very first prefix
    * mapping will raise an exception.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  prefix           The Namespace prefix being declared.
    * @param  uri              The Namespace URI the prefix is mapped
    *                          to.
    * @throws  SAXException    unconditionally; arriving here indicates
    *                          something unexpected.
    */
   @Override
   public void startPrefixMapping(String prefix, String uri) throws SAXException
   {
      // Reached when the driver reports namespace declarations, so any xmlns attribute aborts the
      // load.
      throw new SAXParseException("Prefix mapping '" + prefix + "'->" + uri +
                                  " is not supported.", locator);
   }

   /**
    * Namespace processing is not supported.  The very first prefix
    * mapping will raise an exception.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  prefix           The prefix that was being mapping.
    * @throws  SAXException    unconditionally; arriving here indicates
    *                          something unexpected.
    */
   @Override
   public void endPrefixMapping(String prefix) throws SAXException
   {
      throw new SAXParseException("Prefix mapping '" + prefix +
                                  "' is not supported.", locator);
   }

   /**
    * Begin processing of an XML node.  The name of the node is
    * identified by the <i>localname</i> string value.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  uri              The Namespace URI.
    * @param  localName        The local name (without prefix), or the
    *                          empty string if Namespace processing is
    *                          not being performed.
    * @param  qName            The qualified name (with prefix), or the
    *                          empty string if qualified names are not
    *                          available.
    * @param  atts             The attributes attached to the element.
    *                          If there are no attributes, it shall be
    *                          an empty Attributes object.
    * @throws  SAXException    if an attribute error is found.
    */
   @Override
   public void startElement(final String uri, final String localName,
                            final String qName, final Attributes atts)
      throws SAXException
   {
      // Lookup is by localName, which the reader fills in under its default namespace processing.
      XmlElement child = known.get(localName);

      if (child == null)
      {
         throw new SAXException("Unknown element '" + localName + "'");
      }

      // peek() returns null on an empty stack, which marks this element as the document root.
      XmlElement parent = stack.peek();

      if (parent == null)
      {
         // This must be a root element
         if (!child.isRoot())
         {
            throw new SAXParseException("'" + localName + "' may not be used as a root element",
                                        locator);
         }
      }
      else
      {
         // The parent decides which children it accepts before the child sees its attributes.
         parent.validateChild(child);
      }

      // Instances must not re-appear while they are active.
      if (child.isActive())
      {
         throw new SAXParseException("Recursive use of <" + localName + "> element.",
                                     locator);
      }

      // Reset the instance before it is used.
      child.reset();
      // reset() runs first so that state from an earlier use of this shared instance does not
      // leak. A root element receives null as outer.
      child.enter(parent, atts);

      // Pushed only after enter() succeeds, so a failed element never becomes a parent.
      stack.addFirst(child);
   }

   /**
    * End processing of an XML node.  The name of the node is
    * reported as <i>localname</i>.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  uri              The Namespace URI.
    * @param  localName        The local name (without prefix), or the
    *                          empty string if Namespace processing is
    *                          not being performed.
    * @param  qName            The qualified name (with prefix), or the
    *                          empty string if qualified names are not
    *                          available.
    * @throws SAXException     if the end element does not match the element
    *                          being processed, or if the element's
    *                          processing fails.
    */
   @Override
   public void endElement(final String uri, final String localName,
                          final String qName)
      throws SAXException
   {
      try
      {
         // removeFirst() throws NoSuchElementException on an empty stack; the catch below turns
         // that into a located parse error.
         XmlElement top = stack.removeFirst();

         // Compared by name, so the popped instance must be the one registered for this end tag.
         if (!localName.equals(top.getName()))
         {
            throw new SAXParseException("End element '" + localName + "' while '" +
                                        top.getName() + "' is being processed.",
                                        locator);
         }

         // The element is popped before leave() runs, so during leave() the stack top is already
         // its parent.
         top.leave();
      }
      catch (NoSuchElementException nsx)
      {
         // There is no element being processed to match this end element.
         throw new SAXParseException("End element '" + localName +
                                     "' while processing stack is empty.", locator);
      }
   }

   /**
    * Pass character data to the element being processed.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  ch               The characters from the XML document.
    * @param  start            The start position in the array.
    * @param  length           The number of characters to read from
    *                          the array.
    * @throws  SAXException    if the text is not allowed at this point.
    */
   @Override
   public void characters(final char[] ch, final int start, final int length)
      throws SAXException
   {
      XmlElement current = stack.peek();

      // Text before or after the root element has no element to receive it, and any non-blank text
      // there is an error.
      if ((current == null) && (new String(ch,start,length).trim().length() > 0))
      {
         throw new SAXParseException("Text found outside of the document. '" +
                                     new String(ch, start, length) + "'", locator);
      }

      try
      {
         // Text inside an element goes to that element; the default processText() accepts only
         // whitespace.
         current.processText(ch, start, length);
      }
      catch (SAXException sx)
      {
         // Add location information, since the exception messages from
         // processText() will not have that information.
         throw new SAXParseException(sx.getMessage(), locator);
      }
   }

   /**
    * White space events are simply ignored.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  ch               The characters from the XML document.
    * @param  start            The start position in the array.
    * @param  length           The number of characters to read from
    *                          the array.
    * @throws  SAXException    never
    */
   @Override
   public void ignorableWhitespace(final char[] ch, final int start,
                                   final int length)
      throws SAXException
   {
   }

   /**
    * Processing instructions are not supported.  Raise an exception.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  target           The processing instruction target.
    * @param  data             The processing instruction data, or null
    *                          if none was supplied.
    * @throws  SAXException    unconditionally.
    */
   @Override
   public void processingInstruction(String target, String data)
      throws SAXException
   {
      // Any processing instruction aborts the load, wherever it appears.
      throw new SAXParseException("Processing instruction " + target +
                                  "->" + data +
                                  " is not supported.", locator);
   }

   /**
    * Skipped entities are simply ignored.
    * This method is part of the SAX ContentHandler interface.
    *
    * @param  name             The name of the skipped entity.  If it is
    *                          a parameter entity, the name will begin
    *                          with '%', and if it is the external DTD
    *                          subset, it will be the string
    *                          "[dtd]".
    * @throws  SAXException    never
    */
   @Override
   public void skippedEntity(final String name)
      throws SAXException
   {
   }
}
