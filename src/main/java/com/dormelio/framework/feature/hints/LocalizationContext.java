package com.dormelio.framework.feature.hints;

/**
 * A type safe enumeration of localization contexts supported by the
 * Feature system.  These values indicate where configurable string data
 * is kept.
 */
public enum LocalizationContext 

{
   /**
    * NONE is a literal value. CONFIG and FEATURE match the Hint attributes configRsrc and
    * featureRsrc.
    */
   NONE, CONFIG, FEATURE
}
