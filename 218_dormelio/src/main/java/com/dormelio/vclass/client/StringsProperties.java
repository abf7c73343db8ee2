/*
 * Maps each constant to a fixed dotted key string of the form Prefix.key, where the prefix groups
 * keys by screen or component such as VClass, ProxySettings, HotKeys or AccessibleCLI. Each string
 * goes through the one-argument constructor into propertyName, and propName(), the method this
 * enum supplies for PropertiesEnum, hands it back. When propertyName is null, propName() falls
 * back to the constant's own identifier from name(). Every constant declared here passes a string,
 * so each one returns its explicit key. The enum holds no other state and needs no particular call
 * order.
 */
package com.dormelio.vclass.client;

import com.dormelio.util.PropertiesEnum;

/**
 * Constants carry the key text explicitly because it cannot be rebuilt from the constant name:
 * upper-casing and joining with underscores lose the original case, and several keys differ from
 * their constant in more than case. Code holding a constant should therefore read the key through
 * propName() rather than name().
 */
public enum StringsProperties
		implements PropertiesEnum
{
        /**
         * Each string is the exact key text, so editing a string changes what propName() returns
         * while code that refers to the constant still compiles unchanged. The compiler rejects a
         * repeated constant name but not a repeated string, so two constants could share a key
         * without any error.
         */
        VCLASS_TRACEARG("VClass.traceArg"),
        VCLASS_LOGARG("VClass.logArg"),
        VCLASS_LOADARG("VClass.loadArg"),
        VCLASS_SESSIONARG("VClass.sessionArg"),
        VCLASS_UNLOADARG("VClass.unloadArg"),
        VCLASS_EXTRAOFFARG("VClass.extraOffArg"),
        VCLASS_EXTRAURLARG("VClass.extraURLArg"),
        VCLASS_STATUSURLARG("VClass.statusURLArg"),
        /**
         * VCLASS_YES and VCLASS_TRUE, like VCLASS_NO and VCLASS_FALSE, are distinct keys rather
         * than aliases; nothing in this enum links them, so each returns only its own string from
         * propName().
         */
        VCLASS_YES("VClass.yes"),
        VCLASS_NO("VClass.no"),
        VCLASS_TRUE("VClass.true"),
        VCLASS_FALSE("VClass.false"),
        VCLASS_PLAYBACKMODULECULLLIST("VClass.playbackModuleCullList"),
        /**
         * The part after the prefix may itself contain dots, as in VClass.required.java.version,
         * so a caller must not assume that a key splits into exactly two parts at the first dot.
         */
        VCLASS_REQUIRED_JAVA_VERSION("VClass.required.java.version"),
        VCLASS_NEWICON("VClass.newIcon"),
        VCLASS_OPENICON("VClass.openIcon"),
        VCLASS_SAVEICON("VClass.saveIcon"),
        VCLASS_PRINTICON("VClass.printIcon"),
        VCLASS_PAGESETUPICON("VClass.pageSetupIcon"),
        VCLASS_MENUDROPICON("VClass.menuDropIcon"),
        /**
         * Entries are not kept together by prefix: this VClassAbout key, then the
         * AuxiliaryController and HotKeys keys, sit between VClass entries, and VClass keys resume
         * after them. The position of a constant in the list has no effect on the key propName()
         * returns.
         */
        VCLASSABOUT_INFOICON("VClassAbout.infoIcon"),
        VCLASS_RESTOREMAINICON("VClass.restoreMainIcon"),
        AUXILIARYCONTROLLER_OPENDRAWERICON("AuxiliaryController.openDrawerIcon"),
        AUXILIARYCONTROLLER_CLOSEDRAWERICON("AuxiliaryController.closeDrawerIcon"),
        AUXILIARYCONTROLLER_KNOBTEXTUREICON("AuxiliaryController.knobTextureIcon"),
        AUXILIARYCONTROLLER_KNOBTOPICON("AuxiliaryController.knobTopIcon"),
        AUXILIARYCONTROLLER_KNOBBOTTOMICON("AuxiliaryController.knobBottomIcon"),
        HOTKEYS_OKICON("HotKeys.okIcon"),
        HOTKEYS_FAILICON("HotKeys.failIcon"),
        ABSTRACTMODULEAPP_MODULENOTALLOWEDWHILEPRESENTINGMSG("AbstractModuleApp.moduleNotAllowedWhilePresentingMsg"),
        ABSTRACTMODULEAPP_MODULENOTALLOWEDWHILEPRESENTINGTITLE("AbstractModuleApp.moduleNotAllowedWhilePresentingTitle"),
        VCLASS_APPNAMEFORGROWL("VClass.appNameForGrowl"),
        VCLASS_DFTSTARTUPERRORTITLE("VClass.dftStartupErrorTitle"),
        VCLASS_STATUSLOADINGPREFS("VClass.statusLoadingPrefs"),
        VCLASS_STATUSLOADINGIMAGES("VClass.statusLoadingImages"),
        VCLASS_STATUSLOADINGMENUS("VClass.statusLoadingMenus"),
        VCLASS_STATUSLOADINGTOOLBAR("VClass.statusLoadingToolbar"),
        VCLASS_STATUSLAYOUT("VClass.statusLayout"),
        VCLASS_STATUSLOADINGMODULES("VClass.statusLoadingModules"),
        VCLASS_STATUSINSTALLINGMODULE("VClass.statusInstallingModule"),
        VCLASS_FILEMENU("VClass.fileMenu"),
        VCLASS_NEWITEM("VClass.newItem"),
        VCLASS_NEWMENU("VClass.newMenu"),
        VCLASS_OPENITEM("VClass.openItem"),
        VCLASS_OPENMENU("VClass.openMenu"),
        VCLASS_SAVEITEM("VClass.saveItem"),
        VCLASS_SAVEMENU("VClass.saveMenu"),
        VCLASS_PAGESETUPMENU("VClass.pageSetupMenu"),
        VCLASS_PRINTITEM("VClass.printItem"),
        VCLASS_PRINTMENU("VClass.printMenu"),
        VCLASS_EXITMENU("VClass.exitMenu"),
        VCLASS_EXITMENUMAC("VClass.exitMenuMac"),
        VCLASS_SESSIONMENU("VClass.sessionMenu"),
        VCLASS_VIEWMENU("VClass.viewMenu"),
        VCLASS_THEMEMENU("VClass.themeMenu"),
        VCLASS_COMMONTHEME("VClass.commonTheme"),
        VCLASS_PLATFORMTHEME("VClass.platformTheme"),
        VCLASS_LOCKEDMENU("VClass.lockedMenu"),
        VCLASS_LAYOUTS("VClass.layouts"),
        VCLASS_SHOWAUXCONITEM("VClass.showAuxConItem"),
        VCLASS_TOOLSMENU("VClass.toolsMenu"),
        VCLASS_WINDOWMENU("VClass.windowMenu"),
        VCLASS_ZOOMITEM("VClass.zoomItem"),
        VCLASS_MINIMIZEITEM("VClass.minimizeItem"),
        VCLASS_PREFERENCESMENU("VClass.preferencesMenu"),
        VCLASS_HELPMENU("VClass.helpMenu"),
        VCLASS_CHAIRMENU("VClass.chairMenu"),
        VCLASS_PARTICIPANTMENU("VClass.participantMenu"),
        VCLASS_SUPPORTMENU("VClass.supportMenu"),
        VCLASS_SHORTCUTSMENU("VClass.shortcutsMenu"),
        /**
         * This constant splits the words with underscores while its key is written in camel case,
         * one of the places where the constant name is not a mechanical copy of the key;
         * propName() returns VClass.keyboardShortcutsTitle.
         */
        VCLASS_KEYBOARD_SHORTCUTS_TITLE("VClass.keyboardShortcutsTitle"),
        VCLASS_DEBUGMESSAGESMENU("VClass.debugMessagesMenu"),
        VCLASS_AUXSHOWMAINBTNTIP("VClass.auxShowMainBtnTip"),
        VCLASS_AUXCONHOTKEYDESC("VClass.auxConHotKeyDesc"),
        VCLASS_AUXHIDECONTENTTIP("VClass.auxHideContentTip"),
        VCLASS_AUXRETURNMENU("VClass.auxReturnMenu"),
        VCLASS_AUXHIDEMENU("VClass.auxHideMenu"),
        VCLASS_NEWDIALOGTITLE("VClass.newDialogTitle"),
        VCLASS_NEWDIALOGBUTTONTEXT("VClass.newDialogButtonText"),
        VCLASS_OPENDIALOGTITLE("VClass.openDialogTitle"),
        VCLASS_OPENDIALOGBUTTONTEXT("VClass.openDialogButtonText"),
        VCLASS_SAVEDIALOGTITLE("VClass.saveDialogTitle"),
        VCLASS_SAVEDIALOGBUTTONTEXT("VClass.saveDialogButtonText"),
        VCLASS_PRINTDIALOGTITLE("VClass.printDialogTitle"),
        VCLASS_PRINTDIALOGBUTTONTEXT("VClass.printDialogButtonText"),
        AUXILIARYCONTROLLER_KNOBOPENTIP("AuxiliaryController.knobOpenTip"),
        AUXILIARYCONTROLLER_KNOBCLOSEDTIP("AuxiliaryController.knobClosedTip"),
        AUXILIARYCONTROLLER_AUXLOCATIONMENU("AuxiliaryController.auxLocationMenu"),
        AUXILIARYCONTROLLER_AUXTLCORNERMENU("AuxiliaryController.auxTLCornerMenu"),
        AUXILIARYCONTROLLER_AUXTRCORNERMENU("AuxiliaryController.auxTRCornerMenu"),
        AUXILIARYCONTROLLER_AUXBLCORNERMENU("AuxiliaryController.auxBLCornerMenu"),
        AUXILIARYCONTROLLER_AUXBRCORNERMENU("AuxiliaryController.auxBRCornerMenu"),
        VCLASS_LOADTIP("VClass.loadTip"),
        VCLASS_SAVETIP("VClass.saveTip"),
        VCLASS_PRINTTIP("VClass.printTip"),
        VCLASS_PAGESETUPTIP("VClass.pageSetupTip"),
        VCLASS_LAYOUTMENUTIP("VClass.layoutMenuTip"),
        VCLASS_LAYOUTBTNTIP("VClass.layoutBtnTip"),
        VCLASS_BADSESSIONMGR("VClass.badSessionMgr"),
        VCLASS_BADSESSIONMGRTITLE("VClass.badSessionMgrTitle"),
        VCLASS_CANTSAVEPREFSTITLE("VClass.cantSavePrefsTitle"),
        VCLASS_CANTSAVEPREFS("VClass.cantSavePrefs"),
        VCLASS_BADPROXYSPEC("VClass.badProxySpec"),
        VCLASS_BADPROXYTITLE("VClass.badProxyTitle"),
        VCLASS_INITERRORTITLE("VClass.initErrorTitle"),
        VCLASS_CANTLOADMODULE("VClass.cantLoadModule"),
        VCLASS_CANTINSTANTIATEMODULE("VClass.cantInstantiateModule"),
        VCLASS_CANTCONFIGUREMODULE("VClass.cantConfigureModule"),
        VCLASS_MULTREQUIREDMODULE("VClass.multRequiredModule"),
        VCLASS_NOREQUIREDMODULE("VClass.noRequiredModule"),
        VCLASS_PRESENTEDANNOTATION("VClass.presentedAnnotation"),
        VCLASS_MEMORYDISPLAY("VClass.memoryDisplay"),
        VCLASS_DEBUGDIALOGTITLE("VClass.debugDialogTitle"),
        VCLASS_PROXYDIALOGTITLE("VClass.proxyDialogTitle"),
        VCLASS_MODFRAMEWORK("VClass.modFramework"),
        VCLASS_MODNORMAL("VClass.modNormal"),
        VCLASS_MODPARTICIPANT("VClass.modParticipant"),
        VCLASS_MODSESSION("VClass.modSession"),
        VCLASS_TRYINGTRACEFLAG("VClass.tryingTraceFlag"),
        VCLASS_TRYINGLOGFILE("VClass.tryingLogFile"),
        VCLASS_TRYINGMODULENAME("VClass.tryingModuleName"),
        VCLASS_TRYINGSESSIONNAME("VClass.tryingSessionName"),
        VCLASS_TRYINGEXTRAURL("VClass.tryingExtraURL"),
        VCLASS_TRYINGSTATUSURL("VClass.tryingStatusURL"),
        VCLASS_BADARGTITLE("VClass.badArgTitle"),
        VCLASS_UNKNOWNARG("VClass.unknownArg"),
        VCLASS_MISSINGARGUMENT("VClass.missingArgument"),
        VCLASS_INVALIDARGUMENT("VClass.invalidArgument"),
        VCLASS_DUPMODULEMSG("VClass.dupModuleMsg"),
        VCLASS_DUPMODULETITLE("VClass.dupModuleTitle"),
        VCLASS_LICENSETITLE("VClass.licenseTitle"),
        VCLASS_BADCLOCKTITLE("VClass.badClockTitle"),
        VCLASS_BADCLOCKMSG("VClass.badClockMsg"),
        VCLASS_BADCLOCKCONTINUE("VClass.badClockContinue"),
        VCLASS_BADCLOCKEXIT("VClass.badClockExit"),
        VCLASS_NEWBUTTONTIP("VClass.newButtonTip"),
        VCLASS_OPENBUTTONTIP("VClass.openButtonTip"),
        VCLASS_SAVEBUTTONTIP("VClass.saveButtonTip"),
        VCLASS_PRINTBUTTONTIP("VClass.printButtonTip"),
        /**
         * VClassAbout, VClassLicense, VClassReleaseData and VClassSplash are prefixes distinct
         * from VClass; the text before the first dot is part of the key and must match exactly,
         * including case.
         */
        VCLASSABOUT_ABOUTTAB("VClassAbout.aboutTab"),
        VCLASSABOUT_VERSION("VClassAbout.version"),
        VCLASSABOUT_INFOTAB("VClassAbout.infoTab"),
        VCLASSABOUT_COMPONENTHDR("VClassAbout.componentHdr"),
        VCLASSABOUT_LIBRARYHDR("VClassAbout.libraryHdr"),
        VCLASSABOUT_OS("VClassAbout.os"),
        VCLASSABOUT_JVM("VClassAbout.jvm"),
        VCLASSABOUT_SERVER_VERSION_HEADER("VClassAbout.serverVersionHeader"),
        VCLASSABOUT_CANTLAUNCHBROWSER("VClassAbout.cantLaunchBrowser"),
        VCLASSABOUT_CANTLAUNCHTITLE("VClassAbout.cantLaunchTitle"),
        VCLASSLICENSE_AGREE("VClassLicense.agree"),
        VCLASSLICENSE_DISAGREE("VClassLicense.disagree"),
        VCLASSRELEASEDATA_FULLVERSION("VClassReleaseData.fullVersion"),
        VCLASSRELEASEDATA_FULLVERSIONSP("VClassReleaseData.fullVersionSP"),
        VCLASSSPLASH_INITIALIZING("VClassSplash.initializing"),
        VCLASSSPLASH_VERSION("VClassSplash.version"),
        VCLASS_FRAMEWORKMODULETITLE("VClass.frameworkModuleTitle"),
        VCLASS_HOTKEYSPREFSPANEL("VClass.hotKeysPrefsPanel"),
        /**
         * The ProxySettings keys stay contiguous from here through the error messages. Moving or
         * inserting constants changes ordinal() values and the order of values(), but never the
         * key string any constant returns.
         */
        PROXYSETTINGS_TITLE("ProxySettings.title"),
        PROXYSETTINGS_NOPROXY("ProxySettings.noProxy"),
        PROXYSETTINGS_INHERIT("ProxySettings.inherit"),
        PROXYSETTINGS_DIRECT("ProxySettings.direct"),
        PROXYSETTINGS_SOCKSPROXY("ProxySettings.socksProxy"),
        PROXYSETTINGS_HTTPSPROXY("ProxySettings.httpsProxy"),
        PROXYSETTINGS_HTTPPROXY("ProxySettings.httpProxy"),
        PROXYSETTINGS_HALFHTTPPROXY("ProxySettings.halfHttpProxy"),
        PROXYSETTINGS_DIRECTHTTPPROXY("ProxySettings.directHttpProxy"),
        PROXYSETTINGS_DIRECTHALFHTTPPROXY("ProxySettings.directHalfHttpProxy"),
        PROXYSETTINGS_METHODLABEL("ProxySettings.methodLabel"),
        PROXYSETTINGS_SERVERLABEL("ProxySettings.serverLabel"),
        PROXYSETTINGS_PORTLABEL("ProxySettings.portLabel"),
        PROXYSETTINGS_PORTBLANKERROR("ProxySettings.portBlankError"),
        PROXYSETTINGS_PORTRANGEERROR("ProxySettings.portRangeError"),
        PROXYSETTINGS_SERVERBLANKERROR("ProxySettings.serverBlankError"),
        PROXYSETTINGS_SERVERINVALIDERROR("ProxySettings.serverInvalidError"),
        /**
         * The constant prefix AUDIOALERTSPREFS has an S that the key prefix AudioAlertPrefs lacks.
         * For example, propName() on AUDIOALERTSPREFS_TITLE returns AudioAlertPrefs.title, a
         * string that cannot be derived from the constant name.
         */
        AUDIOALERTSPREFS_TITLE("AudioAlertPrefs.title"),
        AUDIOALERTSPREFS_EXPOSITORYTEXT("AudioAlertPrefs.expositoryText"),
        AUDIOALERTSPREFS_ALLBUTTON("AudioAlertPrefs.allButton"),
        AUDIOALERTSPREFS_STANDARDBUTTON("AudioAlertPrefs.standardButton"),
        AUDIOALERTSPREFS_NAMECOLUMN("AudioAlertPrefs.nameColumn"),
        AUDIOALERTSPREFS_ENABLEDCOLUMN("AudioAlertPrefs.enabledColumn"),
        AUDIOALERTSPREFS_PREVIEWCOLUMN("AudioAlertPrefs.previewColumn"),
        AUDIOALERTSPREFS_PLAYICON("AudioAlertPrefs.playIcon"),
        AUDIOALERTSPREFS_PLAYBTNTIP("AudioAlertPrefs.playBtnTip"),
        AUDIOALERTSPREFS_PLAYBTNNAME("AudioAlertPrefs.playBtnName"),
        AUDIOALERTSPREFS_CHECKBOXTIP("AudioAlertPrefs.checkBoxTip"),
        VISUALNOTIFICATIONSPREFS_TITLE("VisualNotificationsPrefs.title"),
        VISUALNOTIFICATIONSPREFS_EXPLANATION("VisualNotificationsPrefs.explanation"),
        VISUALNOTIFICATIONSPREFS_NOTIFICATIONCOLUMN("VisualNotificationsPrefs.notificationColumn"),
        VISUALNOTIFICATIONSPREFS_ENABLEDCOLUMN("VisualNotificationsPrefs.enabledColumn"),
        HOTKEYS_TITLE("HotKeys.title"),
        HOTKEYS_EXPOSITORYTEXT("HotKeys.expositoryText"),
        HOTKEYS_DESCCOLUMN("HotKeys.descColumn"),
        HOTKEYS_KEYSEQCOLUMN("HotKeys.keySeqColumn"),
        HOTKEYS_VALIDCOLUMN("HotKeys.validColumn"),
        HOTKEYS_CHANGEBTN("HotKeys.changeBtn"),
        HOTKEYS_CHANGEBTNTIP("HotKeys.changeBtnTip"),
        HOTKEYS_EDITDIALOGTITLE("HotKeys.editDialogTitle"),
        HOTKEYS_USEANYWAY("HotKeys.useAnyway"),
        HOTKEYS_USEANYWAYTITLE("HotKeys.useAnywayTitle"),
        LAYOUTCONTROLLERMANAGER_PREPARETOPRESENTREASON("LayoutControllerManager.prepareToPresentReason"),
        /**
         * Like VClass.required.java.version earlier, these keys carry extra dotted segments;
         * VCLASS_JAVA_VERSION_ERROR_TITLE returns VClass.java.version.error.title, with four
         * segments after the prefix.
         */
        VCLASS_JAVA_VERSION_ERROR("VClass.java.version.error"),
        VCLASS_JAVA_VERSION_ERROR_TITLE("VClass.java.version.error.title"),
        /**
         * The AccessibleCLI keys come in command and parameter sets by suffix, such as handCommand
         * with handUpParameter and handDownParameter. Nothing in this enum ties a command constant
         * to its parameter constants; each is an independent key returned by propName().
         */
        ACCESSIBLECLI_HANDCOMMAND("AccessibleCLI.handCommand"),
        ACCESSIBLECLI_HANDUPPARAMETER("AccessibleCLI.handUpParameter"),
        ACCESSIBLECLI_HANDDOWNPARAMETER("AccessibleCLI.handDownParameter"),
        ACCESSIBLECLI_STATUSCOMMAND("AccessibleCLI.statusCommand"),
        ACCESSIBLECLI_STATUSAWAYPARAMETER("AccessibleCLI.statusAwayParameter"),
        ACCESSIBLECLI_STATUSBACKPARAMETER("AccessibleCLI.statusBackParameter"),
        ACCESSIBLECLI_REACTCOMMAND("AccessibleCLI.reactCommand"),
        ACCESSIBLECLI_REACTLAUGHTERPARAMETER("AccessibleCLI.reactLaughterParameter"),
        ACCESSIBLECLI_REACTAPPLAUSEPARAMETER("AccessibleCLI.reactApplauseParameter"),
        ACCESSIBLECLI_REACTCONFUSIONPARAMETER("AccessibleCLI.reactConfusionParameter"),
        ACCESSIBLECLI_REACTDISAPPROVALPARAMETER("AccessibleCLI.reactDisapprovalParameter"),
        ACCESSIBLECLI_ANSWERCOMMAND("AccessibleCLI.answerCommand"),
        ACCESSIBLECLI_ANSWERYESPARAMETER("AccessibleCLI.answerYesParameter"),
        ACCESSIBLECLI_ANSWERNOPARAMETER("AccessibleCLI.answerNoParameter"),
        ACCESSIBLECLI_ANSWERAPARAMETER("AccessibleCLI.answerAParameter"),
        ACCESSIBLECLI_ANSWERBPARAMETER("AccessibleCLI.answerBParameter"),
        ACCESSIBLECLI_ANSWERCPARAMETER("AccessibleCLI.answerCParameter"),
        ACCESSIBLECLI_ANSWERDPARAMETER("AccessibleCLI.answerDParameter"),
        ACCESSIBLECLI_ANSWEREPARAMETER("AccessibleCLI.answerEParameter"),
        ACCESSIBLECLI_ANSWERFASTERPARAMETER("AccessibleCLI.answerFasterParameter"),
        ACCESSIBLECLI_ANSWERSLOWERPARAMETER("AccessibleCLI.answerSlowerParameter"),
        ACCESSIBLECLI_ANSWERNONEPARAMETER("AccessibleCLI.answerNoneParameter"),
        ACCESSIBLECLI_TALKCOMMAND("AccessibleCLI.talkCommand"),
        ACCESSIBLECLI_TALKONPARAMETER("AccessibleCLI.talkOnParameter"),
        ACCESSIBLECLI_TALKOFFPARAMETER("AccessibleCLI.talkOffParameter"),
        ACCESSIBLECLI_VIDEOCOMMAND("AccessibleCLI.videoCommand"),
        ACCESSIBLECLI_VIDEOONPARAMETER("AccessibleCLI.videoOnParameter"),
        ACCESSIBLECLI_VIDEOPREVIEWPARAMETER("AccessibleCLI.videoPreviewParameter"),
        ACCESSIBLECLI_VIDEOOFFPARAMETER("AccessibleCLI.videoOffParameter"),
        ACCESSIBLECLI_CHATCOMMAND("AccessibleCLI.chatCommand"),
        ACCESSIBLECLI_CHATRECIPIENTPARAMETER("AccessibleCLI.chatRecipientParameter"),
        ACCESSIBLECLI_CHATMESSAGEPARAMETER("AccessibleCLI.chatMessageParameter"),
        ACCESSIBLECLI_CHATORCONNECTOR("AccessibleCLI.chatOrConnnector"),
        ACCESSIBLECLI_CHATAMBIGUOUSRECIPIENTS("AccessibleCLI.chatAmbiguousRecipients"),
        ACCESSIBLECLI_AUDIOCOMMAND("AccessibleCLI.audioCommand"),
        ACCESSIBLECLI_AUDIOPHONEPARAMETER("AccessibleCLI.audioPhoneParameter"),
        ACCESSIBLECLI_AUDIOCOMPUTERPARAMETER("AccessibleCLI.audioComputerParameter"),
        ACCESSIBLECLI_PLAYBACKCOMMAND("AccessibleCLI.playbackCommand"),
        ACCESSIBLECLI_PLAYBACKSTARTPARAMETER("AccessibleCLI.playbackStartParameter"),
        ACCESSIBLECLI_PLAYBACKPAUSEPARAMETER("AccessibleCLI.playbackPauseParameter"),
        ACCESSIBLECLI_PLAYBACKSTOPPARAMETER("AccessibleCLI.playbackStopParameter"),
        /**
         * These message keys share the AccessibleCLI prefix with the command and parameter keys
         * above but end in Message; they are plain entries like the rest and get no different
         * treatment from propName().
         */
        ACCESSIBLECLI_COMMANDUSAGEMESSAGE("AccessibleCLI.commandUsageMessage"),
        ACCESSIBLECLI_COMMANDNOTONLINEMESSAGE("AccessibleCLI.commandNotOnlineMessage"),
        ACCESSIBLECLI_COMMANDNOTCHAIRMESSAGE("AccessibleCLI.commandNotChairMessage"),
        ACCESSIBLECLI_COMMANDNOTPLAYBACKMESSAGE("AccessibleCLI.commandNotPlaybackMessage"),
        ACCESSIBLECLI_COMMANDPARAMETERMESSAGE("AccessibleCLI.commandParameterMessage"),
        ACCESSIBLECLI_COMMANDCONTEXTMESSAGE("AccessibleCLI.commandContextMessage"),
        /**
         * The BadCache keys run through the final group. Only the string inside the parentheses
         * matters to propName(); the constant name is simply how code refers to the key.
         */
        BADCACHE_DIALOGTITLE("BadCache.dialogTitle"),
        BADCACHE_MOREINFOBTN("BadCache.moreInfoBtn"),
        BADCACHE_MOREINFOTIP("BadCache.moreInfoTip"),
        BADCACHE_MOREINFOURL("BadCache.moreInfoURL"),
        BADCACHE_QUITBTN("BadCache.quitBtn"),
        BADCACHE_QUITTIP("BadCache.quitTip"),
        BADCACHE_IGNOREBTN("BadCache.ignoreBtn"),
        BADCACHE_IGNORETIP("BadCache.ignoreTip"),
        /**
         * BADCACHE_DFTAPPNAME returns BadCache.defaultAppName: the constant abbreviates a word
         * that the key spells out, so searching for the constant name will not find the key text.
         */
        BADCACHE_DFTAPPNAME("BadCache.defaultAppName"),
        BADCACHE_CONTENTMSG("BadCache.contentMsg"),
        /**
         * The semicolon after this last constant is required because the enum body goes on to
         * declare a field, constructors and a method. To append a constant, change this semicolon
         * to a comma and end the new entry with the semicolon.
         */
        FRAMEWORKMODULE_SHORTCUTSHTML("FrameworkModule.shortcutsHTML");

    //=================================================================================================================================================================================================================
    // END OF ENUM VALUES / START OF CODE
    
	/**
	 * Property name.
	 */
	private String propertyName;

	/**
	 * Enum constructor.
	 */
    StringsProperties()
    {
    }

	/**
	 * Constructor which takes the property name.
	 * 
	 * @param propName Property name.
	 */
    StringsProperties( String propName )
	{
		// There is no null check here, so a null argument leaves propertyName null, the same state
		// the no-argument constructor leaves. propName() then answers with name(). Nothing shown
		// assigns the field after construction, so each constant's key is fixed once the enum
		// class is initialized.
		this.propertyName = propName;
	}

	/**
	 * Returns the property name, defaulting to the enum name if there is no
	 * explicitly assigned property name.
	 * 
	 * @return The property name.
	 */
	@Override
	public String propName()
	{
		// For example, VCLASS_TRACEARG holds VClass.traceArg and returns that string. A constant
		// whose field were null would instead return its identifier exactly as declared, in upper
		// case with underscores, which differs from the dotted form used by every key above.
		return this.propertyName == null ? this.name() : this.propertyName;
	}
}
