package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The {@link FeatureElement Feature} element sub-element that provides values
 * for hints.
 * <p>
 * Hint values and the hint set of a Feature are not simple lists.  Since it is
 * possible for a child to inherit hints from its parent, child hints must be
 * treated as overrides.  This class is used as a place holder during the
 * Feature definition load process.  Its values identify how the targeted
 * {@link HintDef hint} will be set.
 *
 * @see        HintsElement
 */
public class HintElement extends XmlElement
{
   /** Element name */
   public static final String ELEMENT_NAME = "Hint";

   /** Attribute name for the hint name */
   public static final String NAME_ATTR = "name";

   /** Attribute name for the hint value */
   public static final String VALUE_ATTR = "value";

   /** Attribute name for a configuration resource value */
   public static final String CONFIG_RSRC_ATTR = "configRsrc";

   /** Attribute name for a feature resource value */
   public static final String FEATURE_RSRC_ATTR = "featureRsrc";

   /** Feature hint definition registry */
   private HintDefRegistry registry;

   /** An interface for getting content for feature resource hint values. */
   private HintLocalizer localizer;

   /** The parent feature. */
   private FeatureElement parent = null;

   /** Save the hint name */
   private String name = null;

   /** The hint's value */
   private Object value = null;

   /**
    * Cache a long lived reference to a hint registry and a content loader that
    * is provided when this XmlElement is constructed.
    *
    * @param  reg              the hint definition registry.
    * @param  loc              an interface for accessing hint contents.
    */
   public HintElement(HintDefRegistry reg, HintLocalizer loc)
   {
      // false: a Hint element can never be the document root.
      super(ELEMENT_NAME, false);
      registry = reg;
      localizer = loc;
   }

   /**
    * Initialize variables from the attributes.
    *
    * @param  outer            the parent XmlElement being parsed.
    * @param  attrs            the attributes for this instance.
    * @throws SAXException     if this instance is configured incorrectly.
    */
   @Override
   protected void enter(XmlElement outer, Attributes attrs)
      throws SAXException
   {
      String valueString = null;
      String configResource = null;
      String packageResource = null;

      // Counts value, configRsrc and featureRsrc. The localization checks below use this count to
      // require exactly one of them where the type calls for it.
      int nValues = 0;
      // Stays NONE when only value is given; the second switch relies on that to keep valueString
      // unchanged.
      LocalizationContext lContext = LocalizationContext.NONE;

      // The parent feature receives this hint when the element is left.
      parent = (FeatureElement) outer;

      for (int i = 0; i < attrs.getLength(); i++)
      {
         String nm = attrs.getLocalName(i);
         String val = attrs.getValue(i);

         if (NAME_ATTR.equals(nm))
         {
            // The name attribute does not count toward nValues.
            name = val;
         }
         else if (VALUE_ATTR.equals(nm))
         {
            valueString = val;
            lContext = LocalizationContext.NONE;
            nValues++;
         }
         else if (CONFIG_RSRC_ATTR.equals(nm))
         {
            configResource = val;
            lContext = LocalizationContext.CONFIG;
            nValues++;
         }
         else if (FEATURE_RSRC_ATTR.equals(nm))
         {
            packageResource = val;
            lContext = LocalizationContext.FEATURE;
            nValues++;
         }
         else
         {
            throw new SAXException("Unknown attribute '" + nm +
                                   "' in " + ELEMENT_NAME);
         }
      }

      // Order matters: the name must be known before the definition lookup and the duplicate test
      // against the parent feature.
      if (name == null)
      {
         throw new SAXException("One of " + NAME_ATTR +
                                " attribute on " + ELEMENT_NAME + " element.");
      }

      // An unregistered hint name aborts the load, so every hint used by a feature must already be
      // defined in the registry.
      HintDef hint = registry.getHintDefinition(name);

      if (hint == null)
      {
         throw new SAXException("Undefined hint '" + name + "'");
      }

      // A hint the parent feature already holds under this name is an error, not an override.
      if (parent.getHint(name) != null)
      {
         throw new SAXException("Duplicate hint '" + name +
                                "' for feature '" + parent.getPath() + "'");
      }

      // Rules by the type's localization. NONE needs value and forbids both resources. ALLOWED
      // takes exactly one of the three. REQUIRED takes exactly one resource and no value.
      switch (hint.getType().getLocalization())
      {
         case NONE:
            // A value together with a resource still fails at the next test, so nValues is 1
            // whenever this case passes.
            if (valueString == null)
            {
               throw new SAXException("Missing " + VALUE_ATTR + " attribute on " +
                                      ELEMENT_NAME + " element.");
            }

            if ((configResource != null)
                || (packageResource != null))
            {
               throw new SAXException("Localization is not supported for hint " +
                                      name + " of type " +
                                      hint.getType());
            }

            break;
         case ALLOWED:
            if (nValues == 0)
            {
               throw new SAXException("One of " + VALUE_ATTR +
                                      ", " + CONFIG_RSRC_ATTR +
                                      ", or " + FEATURE_RSRC_ATTR +
                                      " attributes is required for hint " +
                                      name);
            }

            if (nValues > 1)
            {
               throw new SAXException("Only one of " + VALUE_ATTR +
                                      ", " + CONFIG_RSRC_ATTR +
                                      ", or " + FEATURE_RSRC_ATTR +
                                      " attributes is allowed for hint " +
                                      name);
            }

            break;
         case REQUIRED:
            // This is tested before the count, so a plain value gets the more specific message
            // even when a resource is also present.
            if (valueString != null)
            {
               throw new SAXException("Localization is required for hint " +
                                      name +
                                      ".  Use " + CONFIG_RSRC_ATTR +
                                      " or " + FEATURE_RSRC_ATTR +
                                      " instead of " + VALUE_ATTR);
            }

            if (nValues == 0)
            {
               throw new SAXException("One of " + CONFIG_RSRC_ATTR +
                                      " or " + FEATURE_RSRC_ATTR +
                                      " attributes is required for hint " +
                                      name);
            }

            if (nValues > 1)
            {
               throw new SAXException("Only one of " + CONFIG_RSRC_ATTR +
                                      " or " + FEATURE_RSRC_ATTR +
                                      " attributes is allowed for hint " + name);
            }

            break;
         default:
            break;
      }

      // Once the checks above pass, only one source is present, so lContext names it. Example:
      // featureRsrc="x" alone gives lContext FEATURE, and valueString becomes "x".
      switch (lContext)
      {
         case FEATURE:
            valueString = packageResource;
            break;
         case CONFIG:
            valueString = configResource;
            break;
         case NONE:
         default:

            // No action required for this context.
            break;
      }

      // A null result means the value was rejected. The message then shows valueString, which for
      // resources is the attribute text.
      value = hint.checkValue(valueString, lContext, localizer);

      if (value == null)
      {
         throw new SAXException("The value '" + valueString +
                                "' is not valid for hint '" + name + "'");
      }
   }

   /**
    * Add the hint to the parent feature.
    *
    * @throws  SAXException  never
    */
   @Override
   protected void leave() throws SAXException
   {
      // The hint reaches the feature only on leave, after every check in enter() has passed.
      parent.addHint(new Hint(name, value));
   }

   /** Insure that the instance is reused properly. */
   @Override
   public void reset()
   {
      // registry and localizer are kept because they are supplied once at construction and serve
      // every use of this instance.
      parent = null;
      name = null;
      value = null;
   }
}
