/*
 * Maps each platform-related string constant to the key that identifies its text in a properties
 * file, through the PropertiesEnum contract. Every constant below is given an explicit dotted key
 * grouped under a WinPlatform or GenericPlatform prefix, so propName returns that key. The
 * no-argument constructor would leave the key null and make propName fall back to the enum name.
 */
package com.dormelio.platform;

import com.dormelio.util.PropertiesEnum;

/**
 * Strings information (static strings).
 * 
 */
public enum StringsProperties implements PropertiesEnum {

  // WinPlatform
  WINPLATFORM_WINNTPREFIX("WinPlatform.winNTPrefix"), WINPLATFORM_WIN95KEY(
      "WinPlatform.win95Key"), WINPLATFORM_WIN98KEY("WinPlatform.win98Key"), WINPLATFORM_WINMEKEY(
      "WinPlatform.winMEKey"), WINPLATFORM_WIN2KKEY("WinPlatform.win2KKey"), WINPLATFORM_WINXPKEY(
      "WinPlatform.winXPKey"), WINPLATFORM_WIN2003KEY("WinPlatform.win2003Key"), WINPLATFORM_WINVISTAKEY(
      "WinPlatform.winVistaKey"), WINPLATFORM_WIN7KEY("WinPlatform.win7Key"), WINPLATFORM_SERVICEPREFIX(
      "WinPlatform.servicePrefix"),

      // GenericPlatform
      GENERICPLATFORM_WINPLATFORMNAME("GenericPlatform.winPlatformName"), GENERICPLATFORM_MACPLATFORMNAME(
          "GenericPlatform.macPlatformName"), GENERICPLATFORM_UNIXPLATFORMNAME(
          "GenericPlatform.unixPlatformName"), GENERICPLATFORM_GENERICPLATFORMNAME(
          "GenericPlatform.genericPlatformName"), GENERICPLATFORM_PPCARCHNAME(
          "GenericPlatform.ppcArchName"), GENERICPLATFORM_X86ARCHNAME("GenericPlatform.x86ArchName"), GENERICPLATFORM_SPARCARCHNAME(
          "GenericPlatform.sparcArchName"), GENERICPLATFORM_GENERICARCHNAME(
          "GenericPlatform.genericArchName"),

      /**
       * Operating-system names follow, then the two memory display strings; the semicolon after
       * the last constant is required before the field and constructors below.
       */
      GENERICPLATFORM_MACXOS("GenericPlatform.macXOS"), GENERICPLATFORM_WIN95OS(
          "GenericPlatform.win95OS"), GENERICPLATFORM_WIN98OS("GenericPlatform.win98OS"), GENERICPLATFORM_WINMEOS(
          "GenericPlatform.winMEOS"), GENERICPLATFORM_WINNTOS("GenericPlatform.winNTOS"), GENERICPLATFORM_WIN2KOS(
          "GenericPlatform.win2KOS"), GENERICPLATFORM_WINXPOS("GenericPlatform.winXPOS"), GENERICPLATFORM_WINVISTAOS(
          "GenericPlatform.winVistaOS"), GENERICPLATFORM_WIN7OS("GenericPlatform.win7OS"), GENERICPLATFORM_SOLARISOS(
          "GenericPlatform.solarisOS"), GENERICPLATFORM_LINUXOS("GenericPlatform.linuxOS"), GENERICPLATFORM_GENERICOS(
          "GenericPlatform.genericOS"), GENERICPLATFORM_MEMORYDISPLAY("GenericPlatform.memoryDisplay"), GENERICPLATFORM_EXTENDEDMEMORYDISPLAY(
          "GenericPlatform.extendedMemoryDisplay");

  /** An optional property name override */
  private String propertyName;

  /**
   * Create an instance of strings for a particular property.
   */
  private StringsProperties() {
  }

  /**
   * Create an instance of strings for a particular property.
   * 
   * @param key
   *          the property name as found in the properties file
   */
  private StringsProperties(String key) {
    // The key is stored exactly as given. A null here would make propName return name(), for
    // example GENERICPLATFORM_LINUXOS instead of GenericPlatform.linuxOS.
    propertyName = key;
  }

  /*
   * (non-Javadoc)
   * @see com.dormelio.util.PropertiesEnum#propName()
   */
  @Override
  public String propName() {
    // For WINPLATFORM_WIN7KEY this yields WinPlatform.win7Key. Only a constant built with the
    // no-argument constructor would yield its declared name, and every constant here is given a
    // key.
    return (propertyName == null) ? name() : propertyName;
  }
}
