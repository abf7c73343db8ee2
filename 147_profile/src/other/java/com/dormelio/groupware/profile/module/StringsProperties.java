/*
 * Enumerates dotted property keys for the profile module, grouped by prefix into icon, editor,
 * module, my-profile and viewable-profiles-command entries. Each constant stores its key when it
 * is constructed, and propName() hands that key back through the PropertiesEnum contract, falling
 * back to the constant's own name when no key was stored.
 */
package com.dormelio.groupware.profile.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Each constant name is its key uppercased with the dot turned into an underscore; for example,
 * "ProfileEditor.closeLabel" becomes PROFILEEDITOR_CLOSELABEL. Keep that pattern when adding
 * entries so that names and keys stay easy to match.
 */
public enum StringsProperties implements PropertiesEnum
{
	PROFILE_ICON("Profile.icon"),
	PROFILEMODULE_PROFILEARG("ProfileModule.profileArg"),
	PROFILEEDITOR_ADDRESSINDEX_STREET("ProfileEditor.addressIndex.street"),
	PROFILEEDITOR_ADDRESSINDEX_CITY("ProfileEditor.addressIndex.city"),
	PROFILEEDITOR_ADDRESSINDEX_REGION("ProfileEditor.addressIndex.region"),
	PROFILEEDITOR_ADDRESSINDEX_ZIP("ProfileEditor.addressIndex.zip"),
	PROFILEEDITOR_ADDRESSINDEX_COUNTRY("ProfileEditor.addressIndex.country"),
	PROFILEEDITOR_NOTAVAILABLEIMAGE("ProfileEditor.notAvailableImage"),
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
	/**
	 * Each editor message key is paired with a title key, such as emptyProfileMsg with
	 * emptyProfileTitle, so a new message normally needs both entries.
	 */
	PROFILEEDITOR_EMPTYPROFILEMSG("ProfileEditor.emptyProfileMsg"),
	PROFILEEDITOR_EMPTYPROFILETITLE("ProfileEditor.emptyProfileTitle"),
	PROFILEEDITOR_NOTAVAILABLETEXT("ProfileEditor.notAvailableText"),
	PROFILEEDITOR_OUTLOOKMSG("ProfileEditor.outlookMsg"),
	PROFILEEDITOR_OUTLOOKTITLE("ProfileEditor.outlookTitle"),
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
	PROFILEMODULE_DISTMOD("ProfileModule.distMod"),
	PROFILEMODULE_DISTALL("ProfileModule.distAll"),
	PROFILEMODULE_MULTIPLEURLS("ProfileModule.multipleURLs"),
	PROFILEMODULE_BADURL("ProfileModule.badURL"),
	PROFILEMODULE_MISSINGURL("ProfileModule.missingURL"),
	MYPROFILE_TITLE("MyProfile.title"),
	/**
	 * These three keys describe command outcomes: a mode that was not set, a mode that was
	 * invalid, and an error in the result.
	 */
	SETVIEWABLEPROFILESCMD_BADPARAMMODENOTSET("SetViewableProfilesCmd.badParamModeNotSet"),
	SETVIEWABLEPROFILESCMD_BADPARAMMODEINVALID("SetViewableProfilesCmd.badParamModeInvalid"),
    /**
     * The semicolon after this constant closes the constant list, so any new constant must go
     * before it and the line above must end with a comma.
     */
    SETVIEWABLEPROFILESCMD_BADRESULTERROROCCURRED("SetViewableProfilesCmd.badResultErrorOccurred");
	/**
	 * This field stays null only when the no-argument constructor runs or a null key is passed;
	 * each constant listed here supplies a key.
	 */
	private String propertyName = null;

	/**
	 * This constructor leaves propertyName null, so a constant built with it would report its enum
	 * name from propName().
	 */
	private StringsProperties()
	{
	}

	/**
	 * The key is stored exactly as given, with no checks or changes.
	 */
	private StringsProperties(String propName)
	{
		this.propertyName = propName;
	}

	/**
	 * This method returns the stored key; for example, PROFILE_ICON yields "Profile.icon". If the
	 * key is null, it returns name() instead, so a constant declared as FOO with no argument would
	 * yield "FOO".
	 */
	public String propName()
	{
		return propertyName == null ? name() : propertyName;
	}
}
