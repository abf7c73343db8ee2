package com.dormelio.framework.feature.hints;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A "Hints" element of a Feature definition.  This element simply holds the
 * required {@link #addHints(String,Hints)} method that is used by the
 * {@link FeatureElement feature} elements to record the hints defined for
 * them.
 *
 * @see        FeatureElement
 */
public class HintsElement extends XmlElement
{
   /** The name of this element. */
   public static final String ELEMENT_NAME = "Hints";

   /** Table of constructed hints, keyed by path name. */
   private Map<String, Hints> hintMap = new HashMap<String,Hints>();

   /**
    * Construct an instance.
    */
   public HintsElement()
   {
      // true: a Hints document may start with this element.
      super(ELEMENT_NAME, true);
   }

   /**
    * No actions are required to enter these elements.
    *
    * @param  outer            unused
    * @param  attrs            unused
    * @throws SAXException     never
    */
   @Override
   protected void enter(XmlElement outer, Attributes attrs)
      throws SAXException
   {
   }

   /**
    * No actions necessary.
    *
    * @throws  SAXException  never.
    */
   @Override
   protected void leave() throws SAXException
   {
   }

   /** Empty this instance. */
   @Override
   public void reset()
   {
      // The parser calls reset() each time it meets a Hints tag, which clears collections from an
      // earlier document. A map from getHintMap() is the same object and is emptied too.
      hintMap.clear();
   }

   /**
    * Only {@link FeatureElement Feature} elements are valid children.
    *
    * @param  child            the child to validate.
    * @throws SAXException     if the child is not supported.
    */
   @Override
   public void validateChild(XmlElement child) throws SAXException
   {
      // Only Feature children are accepted; any other element aborts the load.
      if (child instanceof FeatureElement)
      {
         return;
      }

      throw new SAXException("Invalid element '" + child.getName() +
                             "' in the context of a <" + getName() + ">");
   }

   /**
    * Fetch the Hints collection that was constructed for the specified
    * path.
    *
    * @param  path             the regular path name.
    * @return                  the hint collection associated with that path
    *                          name.
    */
   public Hints getHints(String path)
   {
      // Returns null for a path that has no collection.
      return hintMap.get(path);
   }

   /**
    * Cache a hint collection for the given path.
    *
    * @param  path             A regular path name.
    * @param  hints            The hints collection to associate with the
    *                          path.
    */
   public void addHints(String path, Hints hints)
   {
      // One collection per path; adding the same path again replaces the earlier collection.
      hintMap.put(path, hints);
   }

   /**
    * Get the map of hint collections, keyed by path name.
    *
    * @return                  Access to the hint map.
    */
   public Map<String,Hints> getHintMap()
   {
      // The live map, not a copy, so changes and reset() show through it.
      return hintMap;
   }
}
