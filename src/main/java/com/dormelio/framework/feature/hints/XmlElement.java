package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class describes a generic XML node.  It is used in conjunction with
 * the {@link XmlParser}.
 * <p>
 * The {@link #enter(XmlElement,Attributes) enter} method can do parameter
 * checking and pre-processing, while the {@link #leave() leave} method can
 * do object creation.
 * <p>
 * Subclass instances should do as much parameter checking as possible.
 * Any problems <b>must</b> be reported using a <code>SAXException</code> with
 * a meaningful message.  It is OK to reuse instances of an XmlElement class.
 * The {@link #reset() reset} method is called each time the parser
 * encounters an element with a particular name, immediately before the
 * enter method is called.
 * <p>
 * Loading of the file is aborted when the first parser error or validation
 * exception occurs.
 */
public abstract class XmlElement
{
   /** The name of this element. */
   private String name;

   /** Whether or not this element is a legal root element */
   private boolean isRoot;

   /** Whether or not this element is currently being processed */
   private boolean inUse;

   /**
    * Construct this XmlElement instance using the specified name.
    *
    * @param  name             the name of this element.
    * @param  root             <code>true</code> if this type of element can
    *                          be a root element.
    */
   protected XmlElement(String name, boolean root)
   {
      // root is fixed per element type and is checked by XmlParser only when the element appears
      // with no enclosing element.
      this.name = name;
      isRoot = root;
   }

   /**
    * Get the name of this element.  This is the element name as it
    * appears in the XML.
    *
    * @return                  This element's name.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Whether or not this element is a legal root element.
    *
    * @return                  <code>true</code> if this is a root element
    *                          type.
    */
   public boolean isRoot()
   {
      return isRoot;
   }

   /**
    * Whether or not this element is currently being processed.
    *
    * @return                  <code>true</code> if the instance is active.
    */
   public final boolean isActive()
   {
      return inUse;
   }

   /**
    * Mark this element active and process the element's attributes.
    *
    * @param  outer            the XmlElement being built/parsed.
    * @param  attrs            the attributes for this instance.
    * @throws SAXException     if this instance is configured incorrectly.
    */
   public final void doEnter(XmlElement outer, Attributes attrs)
                     throws SAXException
   {
      // Set before enter(), so the flag stays set if enter() throws.
      inUse = true;
      enter(outer, attrs);
   }

   /**
    * Finish parsing and validation, then mark this element inactive.
    *
    * @throws SAXException     if this instance contains invalid content.
    */
   public final void doLeave() throws SAXException
   {
      try
      {
         leave();
      }
      finally
      {
         // The finally block clears the flag even when leave() throws.
         inUse = false;
      }
   }

   /**
    * Do any necessary processing prior to parsing the contents of this
    * element.  Any errors in the attribute values should be reported
    * from here.
    *
    * @param  outer            the XmlElement being built/parsed.
    * @param  attrs            the attributes for this instance.
    * @throws SAXException     if this instance is configured incorrectly.
    */
   protected abstract void enter(XmlElement outer, Attributes attrs)
                           throws SAXException;

   /**
    * Finish parsing and validation. This is where any cross-node
    * constraints should be applied.  This should normally result in the
    * creation of constructed objects and registration for later retrieval.
    *
    * @throws SAXException     if this instance contains invalid content.
    */
   protected abstract void leave() throws SAXException;

   /**
    * Reset the instance state to empty so that it may be reused during the
    * processing of a single document.
    */
   public abstract void reset();

   /**
    * Subclasses may override this to control what elements are allowed to
    * be sub-elements of this element type.  The base class implementation
    * does not allow any elements to be subordinate.
    *
    * @param  child            the child to validate.
    * @throws SAXException     if the child is invalid or unsupported.
    */
   public void validateChild(XmlElement child) throws SAXException
   {
      // By default the element is a leaf, and any child aborts the load. Elements that take
      // children override this.
      throw new SAXException("The " + getName() +
                             " element may not have child elements.");
   }

   /**
    * A default text processing method.  If the supplied text covers
    * something other than whitespace a SAXException is thrown.
    *
    * @param  chars            The character array containing the text data.
    * @param  off              The starting index of the text in the array.
    * @param  len              The number of characters of text in the array.
    * @throws SAXException     if the array contains unexpected text (i.e. any
    *                          text other than whitespace).
    */
   public void processText(char[] chars, int off, int len) throws SAXException
   {
      // Whitespace between tags arrives here too; trim() discards it so only real text fails.
      // Example: "\n   " passes, while " x " fails and reports 'x'.
      String txt = new String(chars, off, len);
      txt = txt.trim();

      if (txt.length() > 0)
      {
         throw new SAXException("Text is not supported in this " +
                                "context. '" + txt + "'");
      }
   }
}
