package com.dormelio.framework.feature.hints;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This is the root element of a Hint definition file.  Its only valid
 * sub-elements are {@link EnumDefElement EnumDef} and {@link HintDefElement
 * HintDef}.
 * <p>
 * &lt;HintDefs&gt; is a hint registry that holds definitions of client
 * configurable hints and named enumerated value sets.
 */
public class HintDefsElement extends XmlElement
   implements HintEnumRegistry
{
   /** The name of this element */
   public static final String ELEMENT_NAME = "HintDefs";

   /** The name of this element's required attribute */
   public static final String CONFIG_NAME_ATTR = "configurationName";

   /**
    * This application's UserConfiguration name, given by the CONFIG_NAME_ATTR
    * attribute.
    */
   private String cfgName = null;

   /** Enumerations defined by this registry, keyed by name. */
   private Map<String,HintEnumSet> enums = new HashMap<String,HintEnumSet>();

   /**
    * Hint definitions defined by this registry, keyed by (dot separated)
    * name.
    */
   private Map<String,HintDef> defs = new HashMap<String,HintDef>();

   /** Construct an instance. */
   public HintDefsElement()
   {
      // Passing true lets HintDefs start a document; XmlParser rejects a first element whose
      // isRoot() is false.
      super(ELEMENT_NAME, true);
   }

   /**
    * Look for, and save, the configuration name attribute.
    *
    * @param  outer            unused
    * @param  attrs            the XML attributes for this element.
    * @throws SAXException     if there are unknown or invalid attributes, or
    *                          if the configuration name attribute is absent.
    */
   @Override
   protected void enter(XmlElement outer, Attributes attrs)
      throws SAXException
   {
      // Every attribute is checked, so any name other than configurationName aborts the load. A
      // new attribute needs its own branch here.
      for (int i = 0; i < attrs.getLength(); i++)
      {
         String nm = attrs.getLocalName(i);
         String val = attrs.getValue(i);

         if (CONFIG_NAME_ATTR.equals(nm))
         {
            cfgName = val;
         }
         else
         {
            throw new SAXException("Unknown attribute '" + nm + "' on " +
                                   ELEMENT_NAME);
         }
      }

      // This is tested after the loop because the attribute may appear at any position. A root
      // without it fails before any child element is read.
      if (cfgName == null)
      {
         throw new SAXException("Missing " + CONFIG_NAME_ATTR +
                                " attribute on " + ELEMENT_NAME +
                                " element.");
      }
   }

   /**
    * @throws  SAXException  never
    */
   @Override
   protected void leave() throws SAXException
   {
   }

   /** Empties this element. */
   @Override
   public void reset()
   {
      // The parser calls reset() just before enter(), so a reused instance starts each document
      // with no name and empty maps. A map returned earlier by getDefinitions() is the same object
      // and is emptied as well.
      cfgName = null;
      enums.clear();
      defs.clear();
   }

   /**
    * Only {@link EnumDefElement EnumDef} and {@link HintDefElement HintDef}
    * elements are valid children.
    *
    * @param  child            the child to validate.
    * @throws SAXException     if the child is not supported.
    */
   @Override
   public void validateChild(XmlElement child) throws SAXException
   {
      // Any other known element, including a nested HintDefs, is refused here before its enter()
      // runs.
      if (child instanceof EnumDefElement)
      {
         return;
      }

      if (child instanceof HintDefElement)
      {
         return;
      }

      throw new SAXException("Invalid element '" + child.getName() +
                             "' in the context of " + "a <" + getName() +
                             ">");
   }

   /**
    * Get the specified enumeration.
    *
    * @param  name             The name of the enumeration set to get.
    * @return                  The enumeration, if defined by this registry.
    *                          <code>null</code> if there is no such
    *                          enumeration.
    */
   @Override
   public HintEnumSet getEnum(String name)
   {
      return enums.get(name);
   }

   /**
    * Add an enumerated attribute set to this registry.
    *
    * @param  enm              the enumerated attribute set to add.
    */
   @Override
   public void addEnum(HintEnumSet enm)
   {
      // Keyed by the set's own name, so a second set with the same name replaces the first.
      enums.put(enm.getName(), enm);
   }

   /**
    * Add a hint definition to this registry.
    *
    * @param  def              the definition to add.
    */
   public void addHintDef(HintDef def)
   {
      // Keyed by the definition's own name, so a later definition with the same name silently
      // replaces the earlier one.
      defs.put(def.getName(), def);
   }

   /**
    * Get the value of the required configuration name attribute.
    *
    * @return                  The required configuration name attribute.
    */
   public String getConfigurationName()
   {
      return cfgName;
   }

   /**
    * Get the hint definitions in this registry.
    *
    * @return                  The hint definitions.
    */
   public Map<String,HintDef> getDefinitions()
   {
      // This is the live map, not a copy: callers see later additions, and reset() empties it.
      return defs;
   }
}
