/*
 * Enumerates the dotted property keys for the profile module's strings under the PropertiesEnum
 * contract, and each constant stores its key through the one-argument constructor. propName
 * returns that stored key and falls back to the constant's own name only when none was stored. The
 * constants are grouped by key prefix: module-wide keys, editor labels, titles and messages,
 * module menu and URL keys, the profile title, and the error keys of the viewable-profiles
 * command.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Property keys for the i18n strings used by the profile module.
 */
public enum StringsProperties implements PropertiesEnum
{
   /**
    * Each constant's name is its key in upper case with the dot replaced by an underscore, so
    * "ProfileEditor.closeLabel" is reached as PROFILEEDITOR_CLOSELABEL.
    */
   PROFILE_ICON("Profile.icon"),
   PROFILEMODULE_PROFILEARG("ProfileModule.profileArg"),

   /**
    * The five address parts appear here as index keys and again further down as field keys, where
    * postalField takes the place of zip.
    */
   PROFILEEDITOR_ADDRESSINDEX_STREET("ProfileEditor.addressIndex.street"),
   PROFILEEDITOR_ADDRESSINDEX_CITY("ProfileEditor.addressIndex.city"),
   PROFILEEDITOR_ADDRESSINDEX_REGION("ProfileEditor.addressIndex.region"),
   PROFILEEDITOR_ADDRESSINDEX_ZIP("ProfileEditor.addressIndex.zip"),
   PROFILEEDITOR_ADDRESSINDEX_COUNTRY("ProfileEditor.addressIndex.country"),
   PROFILEEDITOR_NOTAVAILABLEIMAGE("ProfileEditor.notAvailableImage"),
   /**
    * Filter keys come in pairs, a description key followed by a filters key, for JPEG, GIF,
    * generic images and vCards.
    */
   PROFILEEDITOR_JPEGFILTERDESC("ProfileEditor.jpegFilterDesc"),
   PROFILEEDITOR_JPEGFILTERS("ProfileEditor.jpegFilters"),
   PROFILEEDITOR_GIFFILTERDESC("ProfileEditor.gifFilterDesc"),
   PROFILEEDITOR_GIFFILTERS("ProfileEditor.gifFilters"),
   PROFILEEDITOR_IMAGEFILTERDESC("ProfileEditor.imageFilterDesc"),
   PROFILEEDITOR_IMAGEFILTERS("ProfileEditor.imageFilters"),
   PROFILEEDITOR_VCARDFILTERDESC("ProfileEditor.vcardFilterDesc"),
   PROFILEEDITOR_VCARDFILTERS("ProfileEditor.vcardFilters"),
   PROFILEEDITOR_VIEWERTITLE("ProfileEditor.viewerTitle"),
   PROFILEEDITOR_VIEWERNAMETITLE("ProfileEditor.viewerNameTitle"),
   PROFILEEDITOR_CLOSELABEL("ProfileEditor.closeLabel"),
   PROFILEEDITOR_IMPORTLABEL("ProfileEditor.importLabel"),
   PROFILEEDITOR_EXPORTLABEL("ProfileEditor.exportLabel"),
   PROFILEEDITOR_IDENTITYLABEL("ProfileEditor.identityLabel"),
   PROFILEEDITOR_CHANGEIMAGELABEL("ProfileEditor.changeImageLabel"),
   PROFILEEDITOR_CLEARIMAGELABEL("ProfileEditor.clearImageLabel"),
   PROFILEEDITOR_CONTACTLABEL("ProfileEditor.contactLabel"),
   PROFILEEDITOR_TELEPHONETITLE("ProfileEditor.telephoneTitle"),
   PROFILEEDITOR_EMAILTITLE("ProfileEditor.emailTitle"),
   PROFILEEDITOR_WWWTITLE("ProfileEditor.wwwTitle"),
   PROFILEEDITOR_LAUNCHLABEL("ProfileEditor.launchLabel"),
   PROFILEEDITOR_ADDRESSESLABEL("ProfileEditor.addressesLabel"),
   PROFILEEDITOR_HOMETITLE("ProfileEditor.homeTitle"),
   PROFILEEDITOR_WORKTITLE("ProfileEditor.workTitle"),
   PROFILEEDITOR_STREETFIELD("ProfileEditor.streetField"),
   PROFILEEDITOR_CITYFIELD("ProfileEditor.cityField"),
   PROFILEEDITOR_REGIONFIELD("ProfileEditor.regionField"),
   PROFILEEDITOR_POSTALFIELD("ProfileEditor.postalField"),
   PROFILEEDITOR_COUNTRYFIELD("ProfileEditor.countryField"),
   /**
    * From here on, each failure or prompt has a message key followed by a title key: too large,
    * load failed, can't launch, export, import, empty profile and Outlook.
    */
   PROFILEEDITOR_TOOLARGEMSG("ProfileEditor.tooLargeMsg"),
   PROFILEEDITOR_TOOLARGETITLE("ProfileEditor.tooLargeTitle"),
   PROFILEEDITOR_LOADFAILEDMSG("ProfileEditor.loadFailedMsg"),
   PROFILEEDITOR_LOADFAILEDTITLE("ProfileEditor.loadFailedTitle"),
   PROFILEEDITOR_CANTLAUNCHMSG("ProfileEditor.cantLaunchMsg"),
   PROFILEEDITOR_CANTLAUNCHTITLE("ProfileEditor.cantLaunchTitle"),
   PROFILEEDITOR_EXPORTFAILMSG("ProfileEditor.exportFailMsg"),
   PROFILEEDITOR_EXPORTFAILTITLE("ProfileEditor.exportFailTitle"),
   PROFILEEDITOR_IMPORTFAILMSG("ProfileEditor.importFailMsg"),
   PROFILEEDITOR_IMPORTFAILTITLE("ProfileEditor.importFailTitle"),
   PROFILEEDITOR_EMPTYPROFILEMSG("ProfileEditor.emptyProfileMsg"),
   PROFILEEDITOR_EMPTYPROFILETITLE("ProfileEditor.emptyProfileTitle"),
   PROFILEEDITOR_NOTAVAILABLETEXT("ProfileEditor.notAvailableText"),
   PROFILEEDITOR_OUTLOOKMSG("ProfileEditor.outlookMsg"),
   PROFILEEDITOR_OUTLOOKTITLE("ProfileEditor.outlookTitle"),
   /**
    * The three option keys follow the Outlook message and title and have no message/title pair of
    * their own.
    */
   PROFILEEDITOR_OUTLOOKOPTION("ProfileEditor.outlookOption"),
   PROFILEEDITOR_GENERICOPTION("ProfileEditor.genericOption"),
   PROFILEEDITOR_CANCELOPTION("ProfileEditor.cancelOption"),

   PROFILEMODULE_TITLE("ProfileModule.title"),
   PROFILEMODULE_EDIT("ProfileModule.edit"),
   PROFILEMODULE_VIEW("ProfileModule.view"),
   PROFILEMODULE_SENDWORK("ProfileModule.sendWork"),
   PROFILEMODULE_SENDHOME("ProfileModule.sendHome"),
   PROFILEMODULE_DISTMENU("ProfileModule.distMenu"),
   PROFILEMODULE_DISTNONE("ProfileModule.distNone"),
   PROFILEMODULE_EDITPROFILE("ProfileModule.editProfile"),
   PROFILEMODULE_DISTMOD("ProfileModule.distMod"),
   PROFILEMODULE_DISTALL("ProfileModule.distAll"),
   PROFILEMODULE_MULTIPLEURLS("ProfileModule.multipleURLs"),
   PROFILEMODULE_BADURL("ProfileModule.badURL"),
   PROFILEMODULE_MISSINGURL("ProfileModule.missingURL"),

   MYPROFILE_TITLE("MyProfile.title"),

   /**
    * These are the error keys for the viewable-profiles command: mode parameter not set, mode
    * parameter invalid, and an error reported in the result; the semicolon after the last one ends
    * the constant list.
    */
   SETVIEWABLEPROFILESCMD_BADPARAMMODENOTSET("SetViewableProfilesCmd.badParamModeNotSet"),
   SETVIEWABLEPROFILESCMD_BADPARAMMODEINVALID("SetViewableProfilesCmd.badParamModeInvalid"),
   SETVIEWABLEPROFILESCMD_BADRESULTERROROCCURRED("SetViewableProfilesCmd.badResultErrorOccurred");

   /**
    * Only the one-argument constructor assigns this, so it stays null for a constant built with
    * the no-argument one.
    */
   private String propertyName;

   /**
    * Create a String properties item with the default property name.
    */
   private StringsProperties()
   {
   }

   /**
    * Create a String properties item with the given property name.
    *
    * @param propName the property name
    */
   private StringsProperties(String propName)
   {
      // The argument is not checked for null, so a null key leaves the same state as the
      // no-argument constructor.
      this.propertyName = propName;
   }

   /**
    * Return the property name for this item.
    *
    * @return the property name
    */
   public String propName()
   {
      // Every constant declared above passes a key, so the name() fallback is reached only when
      // that key is null; PROFILE_ICON, for example, returns "Profile.icon", whereas the fallback
      // would return "PROFILE_ICON".
      return propertyName == null ? name() : propertyName;
   }
}
