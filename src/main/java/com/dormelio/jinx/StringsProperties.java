/*
 * Maps string resource constants to the property keys used to look them up, in groups for
 * connection classes, authentication responses and VCRFile messages. Each constant passes its key
 * to the one-argument constructor, and propName hands that key back to callers of the
 * PropertiesEnum contract.
 */
package com.dormelio.jinx;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
  /**
   * Keys are dotted names whose prefix matches the group, e.g. this constant's propName() returns
   * "VCRFile.unknownModuleIndexIcon".
   */
  VCRFILE_UNKNOWNMODULEINDEXICON("VCRFile.unknownModuleIndexIcon"),

  CONNECTIONCLASS_DIALUP14_4("ConnectionClass.dialup14.4"),
  CONNECTIONCLASS_DIALUP19_2("ConnectionClass.dialup19.2"),
  CONNECTIONCLASS_DIALUP28_8("ConnectionClass.dialup28.8"),
  CONNECTIONCLASS_DIALUP33_6("ConnectionClass.dialup33.6"),
  CONNECTIONCLASS_DIALUP56("ConnectionClass.dialup56"),
  CONNECTIONCLASS_ISDN("ConnectionClass.isdn"),
  CONNECTIONCLASS_WIRELESS("ConnectionClass.wireless"),
  CONNECTIONCLASS_BROADBAND("ConnectionClass.broadband"),
  CONNECTIONCLASS_LAN("ConnectionClass.lan"),

  AUTHRESPONSE_OK("AuthResponse.ok"),
  AUTHRESPONSE_ACCESSDENIED("AuthResponse.accessDenied"),
  AUTHRESPONSE_AUTHEXCEPTION("AuthResponse.authException"),
  AUTHRESPONSE_CONNECTEXCEPTION("AuthResponse.connectException"),
  AUTHRESPONSE_UNKNOWNUSER("AuthResponse.unknownUser"),
  AUTHRESPONSE_BADPASSWORD("AuthResponse.badPassword"),
  AUTHRESPONSE_UNKNOWNSESSION("AuthResponse.unknownSession"),
  AUTHRESPONSE_NOTREGISTERED("AuthResponse.notRegistered"),
  AUTHRESPONSE_UNEXPECTEDRESPONSE("AuthResponse.unexpectedResponse"),
  AUTHRESPONSE_AUTHSERVERDOWN("AuthResponse.authServerDown"),
  AUTHRESPONSE_SERVERERROR("AuthResponse.serverError"),
  AUTHRESPONSE_AUTHFAILED("AuthResponse.authFailed"),
  AUTHRESPONSE_NOTOPEN("AuthResponse.notOpen"),
  AUTHRESPONSE_NOLICENSE("AuthResponse.noLicense"),
  AUTHRESPONSE_DUPLICATEUSER("AuthResponse.duplicateUser"),
  AUTHRESPONSE_LOCKED("AuthResponse.locked"),
  AUTHRESPONSE_UNKNOWNGROUP("AuthResponse.unknownGroup"),
  AUTHRESPONSE_NOAUTHENTICATOR("AuthResponse.noAuthenticator"),
  AUTHRESPONSE_LAUNCHFAILED("AuthResponse.launchFailed"),
  AUTHRESPONSE_SYNTAXERROR1("AuthResponse.syntaxError1"),
  AUTHRESPONSE_SYNTAXERROR2("AuthResponse.syntaxError2"),
  AUTHRESPONSE_SYNTAXERROR3("AuthResponse.syntaxError3"),
  AUTHRESPONSE_TIMEOUT("AuthResponse.timeout"),
  AUTHRESPONSE_PROTOPORT("AuthResponse.protoPort"),
  AUTHRESPONSE_NOSSL("AuthResponse.noSSL"),
  AUTHRESPONSE_OTHER("AuthResponse.other"),

  VCRFILE_UNKNOWNKINDINDEXTEXT("VCRFile.unknownKindIndexText"),
  VCRFILE_PLACEHOLDERINDEXTEXT("VCRFile.placeHolderIndexText"),
  VCRFILE_UNEXPECTEDEOFMSG("VCRFile.unexpectedEOFMsg"),
  VCRFILE_MISSINGTIMEMSG("VCRFile.missingTimeMsg"),
  VCRFILE_SHORTFILEHEADERMSG("VCRFile.shortFileHeaderMsg"),
  VCRFILE_BADFILEHEADERMSG("VCRFile.badFileHeaderMsg"),
  VCRFILE_BADCKSUMMSG("VCRFile.badChecksumMsg"),
  VCRFILE_BADJUJUMSG("VCRFile.badJujuMsg"),
  VCRFILE_BADINDEXDATAMSG("VCRFile.badIndexDataMsg");

  /**
   * Stays null only for a constant created through the no-argument constructor.
   */
  private String propertyName = null;

  /**
   * None of the constants above uses this form; one that did would report its own enum name as its
   * key.
   */
  private StringsProperties()
  {
  }

  /**
   * Stores the key as given with no check, so a null argument would also make propName fall back
   * to name().
   */
  private StringsProperties(String propName)
  {
    propertyName = propName;
  }

  public String propName()
  {
    // Falls back to name(), so a constant X with no key yields "X" rather than null, and lookups
    // never receive a null key.
    return propertyName == null ? name() : propertyName;
  }
}
