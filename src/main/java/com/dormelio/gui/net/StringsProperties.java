package com.dormelio.gui.net;

import com.dormelio.util.PropertiesEnum;

/**
 * This class lists the enumerations for the <code>Strings.properties</code>
 * file that can also be translated to generate the locale specific strings.
 * For each enumeration a system property name can be defined.
 */
public enum StringsProperties implements PropertiesEnum
{
   /**
    * The prefix used when prompting for the realm name.
    */
   DLGPROXYAUTHDATAPROVIDER_REALMPROMPT("DlgProxyAuthDataProvider.realmPrompt"),

   /**
    * The prefix used in prompting for the user name.
    */
   DLGPROXYAUTHDATAPROVIDER_USERPROMPT("DlgProxyAuthDataProvider.userPrompt"),

   /**
    * The prefix used in prompting for the user password.
    */
   DLGPROXYAUTHDATAPROVIDER_PASSPROMPT("DlgProxyAuthDataProvider.passPrompt"),

   /**
    * The title of the proxy authorization data collection dialog box.
    */
   DLGPROXYAUTHDATAPROVIDER_TITLE("DlgProxyAuthDataProvider.title"),

   /**
    * The title for the ssl name mismatch resolution dialog box.
    */
   SSLTARGETQUERYDLG_TITLE("SSLTargetQueryDlg.title"),

   /**
    * The message used to describe missing certificate names.
    */
   SSLTARGETQUERYDLG_NOCERTNAME("SSLTargetQueryDlg.noCertName"),

   /**
    * The message used to describe mismatched certificate names.
    */
   SSLTARGETQUERYDLG_TARGETMISMATCH("SSLTargetQueryDlg.targetMismatch");

   /**
    * The name of the system property or <code>null</code>.
    */
   private String propertyName;

   /**
    * Default constructor.
    */
   StringsProperties()
   {
   }

   /**
    * Constructor that assign a non-default property name.
    *
    * @param propName the name of the property
    */
   StringsProperties(String propName)
   {
      // Every constant above passes a key here, so propertyName is non-null for all of them and
      // propName() returns these keys rather than the constant names.
      this.propertyName = propName;
   }

   /**
    * Returns this enumeration member's property name. This name is used to
    * obtain string overrides via system properties. If no name has been
    * explicitly created for this enumeration member, <code>name()</code> is
    * returned.
    *
    * @return this enumeration member's property name.
    */
   public String propName()
   {
      // A constant built with the no-argument constructor has no key and falls back to its enum
      // name.
      return(propertyName == null ? name() : propertyName);
   }
}
