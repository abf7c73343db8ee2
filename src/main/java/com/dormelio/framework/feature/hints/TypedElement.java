package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Provides access to common operations required by Feature elements that
 * allow or require setting of the {@link #getType() type} for a {@link
 * HintType type definition}.
 */
public abstract class TypedElement extends XmlElement
{
   /** Attribute name for type specification */
   public static final String TYPE_ATTR = "type";

   /** Attribute value for a string type definition */
   public static final String TYPE_STRING = "string";

   /** Attribute value for a boolean type definition */
   public static final String TYPE_BOOLEAN = "boolean";

   /** Attribute value for an integer type definition */
   public static final String TYPE_INTEGER = "integer";

   /** Attribute value for a floating point type definition */
   public static final String TYPE_FLOAT = "float";

   /** Attribute value for a file based image type definition */
   public static final String TYPE_IMAGE = "image";

   /** Attribute value for a resource reference type definition */
   public static final String TYPE_RESOURCE = "resource";

   /** The type defined by this element, may be null. */
   protected HintType type = null;

   /**
    * Construct an instance, just call the super constructor specifying that
    * this is not a root element.
    *
    * @param  name             the name of this element, should come from
    *                          the subclass ELEMENT_NAME value.
    */
   protected TypedElement(String name)
   {
      // false: typed elements are never document roots.
      super(name, false);
   }

   /**
    * Access the type definition for this element.
    *
    * @return                  Type of this element.
    */
   public HintType getType()
   {
      return type;
   }

   /**
    * Assign a type definition for this element.
    *
    * @param  type             the type of this element.
    */
   public void setType(HintType type)
   {
      this.type = type;
   }

   /**
    * Parse the {@link TypedElement#TYPE_ATTR type attribute}, construct a
    * {@link HintType} and assign it.  The other attributes are passed to
    * the type, or to {@link #nonTypeAttr(String,String)}.
    *
    * @param  attrs            the attributes for this element.
    * @throws SAXException     if the type attribute value is invalid
    */
   protected void parseType(Attributes attrs) throws SAXException
   {
      // Looked up with an empty namespace URI, since only unprefixed attributes are expected.
      String tName = attrs.getValue("", TYPE_ATTR);

      // Without a type attribute, type stays null and every other attribute goes to nonTypeAttr().
      if (tName != null)
      {
         if (TYPE_STRING.equals(tName))
         {
            type = new HintTypeString();
         }
         else if (TYPE_BOOLEAN.equals(tName))
         {
            type = new HintTypeBoolean();
         }
         else if (TYPE_INTEGER.equals(tName))
         {
            type = new HintTypeInteger();
         }
         else if (TYPE_FLOAT.equals(tName))
         {
            type = new HintTypeFloat();
         }
         else if (TYPE_IMAGE.equals(tName))
         {
            type = new HintTypeImage();
         }
         else if (TYPE_RESOURCE.equals(tName))
         {
            type = new HintTypeResource();
         }
         else
         {
            // Names are matched exactly and case matters, so "String" is rejected.
            throw new SAXException("Invalid type attribute '" + tName + "'");
         }
      }

      // Process the other, non-type, attributes
      for (int i = 0;i < attrs.getLength() ;i++)
      {
         // The type is built before this loop, so every argument can reach processTypeArg()
         // whatever its position. Only attributes the type declines fall through to nonTypeAttr(),
         // so subclass attribute names must not clash with type arguments.
         String nm = attrs.getLocalName(i);
         String val = attrs.getValue(i);

         if (TYPE_ATTR.equals(nm))
         {
            // We processed this attribute above.
            continue;
         }

         // Give the attribute to the type
         if ((type == null) || !type.processTypeArg(nm, val))
         {
            // The subclass may process other element specific attributes.
            nonTypeAttr(nm, val);
         }
      }
   }

   /**
    * The default handling of non-type attributes.  Any attribute that is
    * not a type selection attribute or a type argument attribute is an
    * error.  Just throw an exception.
    *
    * @param  nm               the attribute's name
    * @param  val              the attribute's value
    * @throws SAXException     if the attribute is not an expected element
    *                          attribute.
    */
   protected void nonTypeAttr(String nm, String val) throws SAXException
   {
      // The default refuses everything; subclasses override this to accept their own element
      // attributes.
      throw new SAXException("Unknown attribute '" + nm + "' on " + getName() +
                             " element");
   }
}
