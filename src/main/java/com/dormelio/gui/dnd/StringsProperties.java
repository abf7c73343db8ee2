/*
 * Names the property keys for the drop listener's invalid-data dialog text, with each constant
 * carrying its key string for lookup.
 */
package com.dormelio.gui.dnd;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
   /* com.dormelio.gui.dnd.DTListener */
   DTLISTENER_INVALIDDATATYPEMESSAGE ("DTListener.invalidDataTypeMessage"),
   DTLISTENER_INVALIDDATATYPETITLE ("DTListener.invalidDataTypeTitle"),
   ;

   private String propertyName;

   private StringsProperties()
   {
   }

   private StringsProperties(String propName)
   {
      this.propertyName = propName;
   }
   
   public String propName()
   {
      // Constants built with the no-arg constructor have no key, so their own name is used
      // instead.
      return propertyName == null ? name() : propertyName;
   }
}
