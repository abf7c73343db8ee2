/*
 * Lists the string resource keys for these components as enum constants; propName gives each key's
 * lookup name, using an explicit name when one was passed to the constructor and the constant's
 * own name otherwise.
 */
package com.dormelio.classroom.swing.components;

import com.dormelio.util.PropertiesEnum;

/**
 * Defines all available properties for this resource.
 * 
 */
public enum StringsProperties implements PropertiesEnum
{
   SSIDEBARTITLEBAR_CLOSETIP, 
   SSIDEBARTITLEBAR_OPTIONSMENU_NAME, 
   SSIDEBARTITLEBAR_OPTIONSMENU_DESCRIPTION, 
   SSIDEBARTITLEBAR_OPTIONSMENUTIP, 
   SSIDEBARTABBAR_AX_NAME_SELECTED, 
   SSIDEBARTABBAR_AX_NAME_NOTSELECTED, 
   SSIDEBARTABBAR_AX_DESC_SELECTED, 
   SSIDEBARTABBAR_AX_DESC_NOTSELECTED, 
   SSIDEBARTABBAR_OVERFLOW_AX_NAME, 
   SSIDEBARTITLEBAR_EXPAND_PANEL_AXNAME, 
   SSIDEBARTITLEBAR_EXPANDBUTTONTIP, 
   SSIDEBARTITLEBAR_COLLAPSEBUTTONTIP,
   ;

   /**
    * Stays null for constants built with the no-argument constructor.
    */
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
      // With no explicit name, the constant name is used as is, so SSIDEBARTITLEBAR_CLOSETIP
      // yields "SSIDEBARTITLEBAR_CLOSETIP".
      return (propertyName == null) ? name() : propertyName;
   }
}
