package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *
 * The &lt;Set&gt; element; may contain a {@link #getType() type} attribute,
 * or may contain nested &lt;Enum&gt; elements.  Set elements are used to
 * construct a {@link HintTypeSet} instance to associate with a parent
 * typed element.
 */
public class SetElement extends TypedElement
{
   /** The name of this element. */
   public static final String ELEMENT_NAME = "Set";

   /** Save the parent element so that we can assign our type to it */
   private TypedElement parent;

   public SetElement()
   {
      super(ELEMENT_NAME);
   }

   /**
    * Record the parent and parse the attributes.
    *
    * @param  parent           the parent element in the XML definition.
    * @param  attrs            the attributes for this element.
    * @throws SAXException     if there are unknown attributes or the type
    *                          attribute is unknown or invalid.
    */
   @Override
   protected void enter(XmlElement parent, Attributes attrs)
      throws SAXException
   {
      // The cast requires the enclosing element to be a TypedElement. Which parents may hold a Set
      // is decided by that parent's validateChild().
      this.parent = (TypedElement) parent;
      parseType(attrs);
   }

   /**
    * We have all of the information that we need.  Construct a {@link
    * HintTypeSet} for the parent element.
    */
   @Override
   protected void leave() throws SAXException
   {
      // The member type comes from the type attribute or from a later setType() call. With
      // neither, leave() fails and the load aborts.
      if (type == null)
      {
         throw new SAXException("No member type defined for set.");
      }

      // The set type wraps the member type and replaces any type the parent already had.
      parent.setType(new HintTypeSet(type));
   }

   @Override
   public void reset()
   {
      // Clears the type so that a reused instance carries none into the next Set.
      parent = null;
      type = null;
      setType(null);
   }

   /**
    * Only {@link EnumElement Enum} elements are valid as children of this
    * Set element, and only if there is no type attribute.
    *
    * @param  child            the child to validate.
    * @throws SAXException     if the child is not an enumeration for this
    *                          set element or there is already a type
    *                          assigned to this Set element.
    */
   @Override
   public void validateChild(XmlElement child) throws SAXException
   {
      // This runs before the instanceof test, so when a type attribute is present even an Enum
      // child is refused.
      if (getType() != null)
      {
         throw new SAXException("A Set may not have both a " + TYPE_ATTR +
                                " attribute and child elements.");
      }

      if (child instanceof EnumElement)
      {
         return;
      }

      throw new SAXException("Unsupported element '" + child.getName() +
                             "' in the context of " + ELEMENT_NAME);
   }
}
