package com.dormelio.groupware.whiteboard.module.presentations.macos;

import com.dormelio.util.PropertiesEnum;

/**
* An enumeration of all of the names of property keys used by the strings.
* 
* @see PropertiesEnum
*/
public enum StringsProperties implements PropertiesEnum
{

   PROGRESSWATCHER_TITLE("ProgressWatcher.title"),

   PROGRESSWATCHER_MESSAGE("ProgressWatcher.message"),

   PROGRESSWATCHER_INITIALNOTE("ProgressWatcher.initialNote"),

   PROGRESSWATCHER_PROGRESSMETADATANOTE("ProgressWatcher.progressMetaDataNote"),

   PROGRESSWATCHER_PROGRESSNOTE("ProgressWatcher.progressNote"),
   ;

   private String propertyName;

   StringsProperties()
   {
   }

   StringsProperties(String propName)
   {
      this.propertyName = propName;
   }

   public String propName()
   {
      // Falls back to the constant's own name when no key string was given, as with the
      // no-argument constructor.
      return this.propertyName == null ? this.name() : this.propertyName;
   }

}
