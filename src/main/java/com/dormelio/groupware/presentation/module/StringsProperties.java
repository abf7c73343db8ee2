/*
 * Maps each constant to a dotted key string through the PropertiesEnum interface, with constants
 * grouped by key prefix: PresentationModule, PresentModuleDialog, PresentCmd and
 * StopPresentingCmd. The one-argument constructor stores an explicit key, and propName returns it.
 * When no key is stored, propName falls back to the constant's own name.
 */
package com.dormelio.groupware.presentation.module;

import com.dormelio.util.PropertiesEnum;

/**
 * PresentationModule Strings PropertiesEnum implementation.
 *
 */
public enum StringsProperties implements PropertiesEnum
{
	// enum values

	PRESENTATIONMODULE_TITLE("PresentationModule.title"),
    /**
     * Each constant name is its key uppercased with dots turned into underscores, so
     * PRESENTATIONMODULE_TITLE pairs with "PresentationModule.title". Only the quoted argument is
     * returned, so renaming a constant leaves its key unchanged.
     */
    PRESENTATIONMODULE_SHOWPRESENTATIONITEM("PresentationModule.showPresentationItem"),
    PRESENTATIONMODULE_SHOWPRESENTATIONITEMTIP("PresentationModule.showPresentationItemTip"),
    PRESENTATIONMODULE_PRESENTMODULEITEM("PresentationModule.presentModuleItem"),
    PRESENTATIONMODULE_PRESENTMODULEITEMTIP("PresentationModule.presentModuleItemTip"),
    PRESENTATIONMODULE_STOPPRESENTATIONITEM("PresentationModule.stopPresentationItem"),
    PRESENTATIONMODULE_STOPPRESENTATIONITEMTIP("PresentationModule.stopPresentationItemTip"),
    PRESENTATIONMODULE_PRESENTATIONTOOLTIP("PresentationModule.presentationToolTip"),
    PRESENTATIONMODULE_PRESENTATIONTOOLONTIP("PresentationModule.presentationToolOnTip"),
    PRESENTATIONMODULE_OPTINTOOLTIP("PresentationModule.optInToolTip"),
    PRESENTATIONMODULE_PREPFAILEDMSG("PresentationModule.prepFailedMsg"),
    PRESENTATIONMODULE_PREPFAILEDTITLE("PresentationModule.prepFailedTitle"),
    PRESENTATIONMODULE_PRESENTATIONAUXBTNTIP("PresentationModule.presentationAuxBtnTip"),
    PRESENTATIONMODULE_PRESENTATIONAUXBTNONTIP("PresentationModule.presentationAuxBtnOnTip"),
    PRESENTATIONMODULE_AUXPRESENTITEM("PresentationModule.auxPresentItem"),
    PRESENTATIONMODULE_AUXPRESENTITEMTIP("PresentationModule.auxPresentItemTip"),
    PRESENTATIONMODULE_AUXSTOPITEM("PresentationModule.auxStopItem"),
    PRESENTATIONMODULE_AUXSTOPITEMTIP("PresentationModule.auxStopItemTip"),
    PRESENTATIONMODULE_AUXPRESENTMODULEITEM("PresentationModule.auxPresentModuleItem"),
    PRESENTATIONMODULE_AUXPRESENTMODULEITEMTIP("PresentationModule.auxPresentModuleItemTip"),
    PRESENTATIONMODULE_STATUSLINETEXT("PresentationModule.statusLineText"),
    PRESENTMODULEDIALOG_TITLE("PresentModuleDialog.title"),
    PRESENTMODULEDIALOG_LISTLABEL("PresentModuleDialog.listLabel"),
    PRESENTMODULEDIALOG_LISTTIP("PresentModuleDialog.listTip"),
    PRESENTMODULEDIALOG_LISTENTRYTIP("PresentModuleDialog.listEntryTip"),
    PRESENTMODULEDIALOG_APPLYTOSELFBTN("PresentModuleDialog.applyToSelfBtn"),
    PRESENTMODULEDIALOG_APPLYTOSELFTIP("PresentModuleDialog.applyToSelfTip"),
    PRESENTMODULEDIALOG_PRESENTBTN("PresentModuleDialog.presentBtn"),
    PRESENTMODULEDIALOG_PRESENTTIP("PresentModuleDialog.presentTip"),
    PRESENTMODULEDIALOG_DONETIP("PresentModuleDialog.doneTip"),
    /**
     * These icon keys follow the text keys, but declaration order has no effect on propName, which
     * reads only the stored string.
     */
    PRESENTATIONMODULE_PRESENTATIONICON("PresentationModule.presentationIcon"),
    PRESENTATIONMODULE_PRESENTATIONTOOLICON("PresentationModule.presentationToolIcon"),
    PRESENTATIONMODULE_OPTINTOOLICON("PresentationModule.optInToolIcon"),
    PRESENTATIONMODULE_PRESENTATIONAUXICON("PresentationModule.presentationAuxIcon"),
    PRESENTMODULEDIALOG_PRESENTINGICON("PresentModuleDialog.presentingIcon"),
    PRESENTATIONMODULE_STATUSLINEICON("PresentationModule.statusLineIcon"),
    /**
     * This key has three dotted segments rather than two. propName returns it verbatim, so the
     * spelling must match the key exactly as it is looked up.
     */
    PRESENTATIONMODULE_PRESENTATIONMODEAPI_PROVIDERPRESETATIONMODULE("PresentationModule.PresentationModeAPI.ProviderPresetationModule"),
    PRESENTCMD_BADPARAMCONTENTNOTSET("PresentCmd.badParamContentNotSet"),
    PRESENTCMD_BADPARAMCONTENTINVALID("PresentCmd.badParamContentInvalid"),
    PRESENTCMD_BADCONTEXTALREADYPRESENTING("PresentCmd.badContextAlreadyPresenting"),
    PRESENTCMD_BADRESULTERROROCCURRED("PresentCmd.badResultErrorOccurred"),
    STOPPRESENTINGCMD_BADCONTEXTNOTPRESENTING("StopPresentingCmd.badContextNotPresenting"),
    /**
     * As the last constant before the semicolon, this one has no trailing comma, so a constant
     * added below it needs a comma here.
     */
    STOPPRESENTINGCMD_BADRESULTERROROCCURRED("StopPresentingCmd.badResultErrorOccurred")
	;

	// implementation

	/**
	 * Set the property name by supplying the name.
	 *
	 * @param propName the name
	 */
	private StringsProperties(String propName)
	{
		// Every constant listed above passes an argument, so each of them gets a non-null
		// propertyName through this constructor.
		propertyName = propName;
	}

	/**
	 * Default constructor leaves the property name unset, so the enum name is used as the property name.
	 */
	private StringsProperties()
	{
	}

	/**
	 * For example, PRESENTCMD_BADPARAMCONTENTNOTSET.propName() yields
	 * "PresentCmd.badParamContentNotSet".
	 */
	public String propName()
	{
		// A constant declared without an argument uses the no-arg constructor and leaves this
		// field null. Here it falls back to name(), so a constant written FOO would yield "FOO".
		return propertyName == null ? name() : propertyName;
	}

	/**
	 * Name of the property - if not set, this defaults to the enum name
	 */
	private String propertyName;
}
