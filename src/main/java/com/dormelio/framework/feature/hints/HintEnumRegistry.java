package com.dormelio.framework.feature.hints;

/**
 * An interface for classes that provide access to enumerated attribute sets.
 * The functionality of this interface is extracted here to emphasize the
 * differences between this registry and the
 * {@link HintDefRegistry registry of hint definitions}.
 * <p>
 * Enumerated attribute sets can be built up incrementally.  For registries
 * built entirely using {@link HintsElement configuration resource} files, as
 * the XML is parsed the enumeration definition may be stored in a temporary
 * registry until it is fully populated with value definitions.  For this
 * reason, implementors of this interface must allow instances of
 * {@link HintEnumSet enumerated attribute sets} to be added after they are
 * first registered.
 * <p>
 * Enumerated attribute sets are only referenced from hint definitions.  The
 * primary method in this interface is the
 * {@link #getEnum(String) getEnum()} method.  It is used to retrieve a
 * named enumerated attribute set as needed during processing of hint
 * definitions and client assignment of attribute values.
 */
public interface HintEnumRegistry
{
   /**
    * Get the specified enumeration.
    *
    * @param  name             The name of the enumeration set to get.
    * @return                  The enumeration, if defined by this registry.
    *                          <code>null</code> if there is no such
    *                          enumeration.
    */
   public HintEnumSet getEnum(String name);

   /**
    * Add an enumerated attribute set to this registry.
    *
    * @param  enm              the enumerated attribute set to add.
    */
   public void addEnum(HintEnumSet enm);
}
