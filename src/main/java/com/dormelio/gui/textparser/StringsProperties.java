/*
 * Enumerates the localization keys used by this package's classes; each constant carries the
 * property name it is looked up by.
 */
package com.dormelio.gui.textparser;

import com.dormelio.util.PropertiesEnum;

/**
 * Localization Strings specific to the classes in this package.
 *
 */
public enum StringsProperties implements PropertiesEnum
{
 	TEXTPARSER_SMILIES_ANGRYICON("TextParser.smilies.angryIcon"),
 	TEXTPARSER_SMILIES_CONFUSEDICON("TextParser.smilies.confusedIcon"),
 	TEXTPARSER_SMILIES_LAUGHINGICON("TextParser.smilies.laughingIcon"),
 	TEXTPARSER_SMILIES_SADICON("TextParser.smilies.sadIcon"),
 	TEXTPARSER_SMILIES_SURPRISEICON("TextParser.smilies.surpriseIcon"),
 	TEXTPARSER_SMILIES_WINKINGICON("TextParser.smilies.winkingIcon"),
 	HYPERLINKMOUSEHANDLER_CANTLAUNCHBROWSERMSG("HyperlinkMouseHandler.CantLaunchBrowserMsg"),
 	HYPERLINKMOUSEHANDLER_CANTLAUNCHBROWSERTITLE("HyperlinkMouseHandler.CantLaunchBrowserTitle"),
	HYPERLINKMOUSEHANDLER_INVALIDHOST("HyperlinkMouseHandler.invalidHost"),
	HYPERLINKMOUSEHANDLER_INVALIDHOSTTITLE("HyperlinkMouseHandler.invalidHostTitle");


   private String propertyName;

   StringsProperties() {}

   StringsProperties(String propName){
      this.propertyName = propName;
   }

   public String propName(){
      // Falls back to the constant's own name when it was built without a property name, as the
      // no-argument constructor leaves it.
      return propertyName == null ? name() : propertyName;
   }
}
