/*
 * Localized string keys for this package; each constant carries the property name used to look it
 * up.
 */
package com.dormelio.classroom.client.app;

import com.dormelio.util.PropertiesEnum;

/**
 * Keys of the localized strings used in this package.
 */

public enum StringsProperties implements PropertiesEnum
{
  MENUS_FILE_EXIT("Menus.fileExit"),
  MENUS_FILE_EXIT_DESC("Menus.fileExitDesc"),
  GEMINI_APP_SOME_NEW_PROPERTY("some.new.property"),

  //Java Web Start Bad Cache exception dialog
  BADCACHE_DIALOGTITLE("BadCache.dialogTitle"),
  BADCACHE_MOREINFOBTN("BadCache.moreInfoBtn"),
  BADCACHE_MOREINFOTIP("BadCache.moreInfoTip"),
  BADCACHE_MOREINFOURL("BadCache.moreInfoURL"),
  BADCACHE_QUITBTN("BadCache.quitBtn"),
  BADCACHE_QUITTIP("BadCache.quitTip"),
  BADCACHE_IGNOREBTN("BadCache.ignoreBtn"),
  BADCACHE_IGNORETIP("BadCache.ignoreTip"),
  BADCACHE_DFTAPPNAME("BadCache.defaultAppName"),
  BADCACHE_CONTENTMSG("BadCache.contentMsg"),

  // Extra prefs panel
  EXTRAPREFS_TITLE("ExTRAPrefs.title"),
  EXTRAPREFS_EMAILLABEL("ExTRAPrefs.emailLabel"),
  EXTRAPREFS_POLICYLABEL("ExTRAPrefs.policyLabel"),
  EXTRAPREFS_POLICYBLANK("ExTRAPrefs.policyBlank"),
  EXTRAPREFS_POLICYALWAYS("ExTRAPrefs.policyAlways"),
  EXTRAPREFS_POLICYQUERY("ExTRAPrefs.policyQuery"),
  EXTRAPREFS_POLICYNEVER("ExTRAPrefs.policyNever");

  /**
   * Null only for constants made with the no-argument constructor; every constant listed here
   * passes a name.
   */
  private String propertyName;

  private StringsProperties()
  {}

  private StringsProperties(String propName)
  {
    this.propertyName = propName;
  }

  @Override
  public String propName()
  {
    // Falls back to the constant's own name when no property name was given; for example,
    // BADCACHE_QUITBTN yields "BadCache.quitBtn".
    return (propertyName == null ? name() : propertyName);
  }
}
