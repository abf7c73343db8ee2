/*
 * Maps each constant to a dotted resource-bundle key that names a user-visible string or icon of
 * the online module, grouped by the key prefix before the first dot. Each constant passes its key
 * to the one-argument constructor, which stores it in propertyName. Callers read the key through
 * propName, which falls back to the constant's own enum name when no key was stored.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Declaration order carries no meaning for lookups: every constant's identity for resource
 * purposes is the key string it passes in, not its ordinal.
 */
public enum StringsProperties implements PropertiesEnum
{
	/**
	 * The "Arg" keys under OnlineModule pair with server, URL, user and caller choices, and the
	 * caller variants cover direct, HTTP, HTTPS and SOCKS paths.
	 */
	ONLINEMODULE_SERVERARG("OnlineModule.serverArg"),
	ONLINEMODULE_URLARG("OnlineModule.urlArg"),
	ONLINEMODULE_USERARG("OnlineModule.userArg"),
	ONLINEMODULE_CALLERARG("OnlineModule.callerArg"),
	ONLINEMODULE_DIRECTCALLERARG("OnlineModule.directCallerArg"),
	ONLINEMODULE_HTTPCALLERARG("OnlineModule.httpCallerArg"),
	ONLINEMODULE_HTTPSCALLERARG("OnlineModule.httpsCallerArg"),
	ONLINEMODULE_SOCKSCALLERARG("OnlineModule.socksCallerArg"),
	/**
	 * The constant name and its key use different words, so code searching resources must go by
	 * the key string "OnlineModule.dormelioIcon", not by the constant name.
	 */
	ONLINEMODULE_ELLUMINATEICON("OnlineModule.dormelioIcon"),
	ONLINEMODULE_ICON("OnlineModule.icon"),
	ONLINEMODULE_JOINICON("OnlineModule.joinIcon"),
	ONLINEMODULE_LEAVEICON("OnlineModule.leaveIcon"),
	ONLINEMODULE_NONSECUREICON("OnlineModule.nonSecureIcon"),
	ONLINEMODULE_SECUREICON("OnlineModule.secureIcon"),
	/**
	 * Icon keys are split by prefix: CallStatus holds active, ok and fail, while CallerStatus adds
	 * three numbered work icons alongside ok and fail.
	 */
	CALLSTATUS_ACTIVEICON("CallStatus.activeIcon"),
	CALLSTATUS_OKICON("CallStatus.okIcon"),
	CALLSTATUS_FAILICON("CallStatus.failIcon"),
	CALLERSTATUS_OKICON("CallerStatus.okIcon"),
	CALLERSTATUS_FAILICON("CallerStatus.failIcon"),
	CALLERSTATUS_WORK1ICON("CallerStatus.work1Icon"),
	CALLERSTATUS_WORK2ICON("CallerStatus.work2Icon"),
	CALLERSTATUS_WORK3ICON("CallerStatus.work3Icon"),
	/**
	 * From here the OnlineModule keys name text such as titles, tooltips, menu labels, prompts and
	 * error or confirmation messages rather than icons.
	 */
	ONLINEMODULE_TITLE("OnlineModule.title"),
	ONLINEMODULE_DEFAULTSESSIONDESC("OnlineModule.defaultSessionDesc"),
	ONLINEMODULE_DEFAULTMODERATORDESC("OnlineModule.defaultModeratorDesc"),
	ONLINEMODULE_JOINBTNTIP("OnlineModule.joinBtnTip"),
	ONLINEMODULE_LEAVEBTNTIP("OnlineModule.leaveBtnTip"),
	ONLINEMODULE_JOINMENU("OnlineModule.joinMenu"),
	ONLINEMODULE_LEAVEMENU("OnlineModule.leaveMenu"),
	ONLINEMODULE_REMOVEDMSG("OnlineModule.removedMsg"),
	ONLINEMODULE_REMOVEDTITLE("OnlineModule.removedTitle"),
	ONLINEMODULE_CONNECTIONLOSTMSG("OnlineModule.connectionLostMsg"),
	ONLINEMODULE_CONNECTIONLOSTTITLE("OnlineModule.connectionLostTitle"),
	ONLINEMODULE_USERPROMPT("OnlineModule.userPrompt"),
	ONLINEMODULE_LOGINTITLE("OnlineModule.loginTitle"),
	ONLINEMODULE_LOGINWELCOME("OnlineModule.loginWelcome"),
	ONLINEMODULE_JOINBUTTON("OnlineModule.joinButton"),
	ONLINEMODULE_BADUSERNAMETITLE("OnlineModule.badUserNameTitle"),
	ONLINEMODULE_BLANKUSERNAME("OnlineModule.blankUserName"),
	ONLINEMODULE_PASSWORDPROMPT("OnlineModule.passwordPrompt"),
	ONLINEMODULE_BADPASSWORDTITLE("OnlineModule.badPasswordTitle"),
	ONLINEMODULE_BLANKPASSWORD("OnlineModule.blankPassword"),
	ONLINEMODULE_CONNECTIONFAILEDQUERY("OnlineModule.connectionFailedQuery"),
	ONLINEMODULE_CONNECTIONFAILEDTITLE("OnlineModule.connectionFailedTitle"),
	ONLINEMODULE_RECONNECTIONFAILEDTITLE("OnlineModule.reconnectionFailedTitle"),
	ONLINEMODULE_LEAVECONFIRMQUERY("OnlineModule.leaveConfirmQuery"),
	ONLINEMODULE_DONTASKMETHISAGAIN("OnlineModule.dontAskMeThisAgain"),
	ONLINEMODULE_LEAVECONFIRMTITLE("OnlineModule.leaveConfirmTitle"),
	ONLINEMODULE_PARTIALSERVERSPEC("OnlineModule.partialServerSpec"),
	ONLINEMODULE_BADPORTSPEC("OnlineModule.badPortSpec"),
	ONLINEMODULE_BADSERVERSPEC("OnlineModule.badServerSpec"),
	ONLINEMODULE_BADSERVERURL("OnlineModule.badServerURL"),
	ONLINEMODULE_PARTIALUSERARG("OnlineModule.partialUserArg"),
	ONLINEMODULE_MULTIPLESERVERS("OnlineModule.multipleServers"),
	ONLINEMODULE_SPDPROMPTTITLE("OnlineModule.spdPromptTitle"),
	ONLINEMODULE_SPEEDPROMPT("OnlineModule.speedPrompt"),
	ONLINEMODULE_DONTASK("OnlineModule.dontAsk"),
	ONLINEMODULE_STATUSTOOLTIP("OnlineModule.statusTooltip"),
	ONLINEMODULE_CONNECTTITLE("OnlineModule.connectTitle"),
	ONLINEMODULE_RECONNECTTITLE("OnlineModule.reconnectTitle"),
	ONLINEMODULE_DETAILS("OnlineModule.details"),
	ONLINEMODULE_HIDE("OnlineModule.hide"),
	ONLINEMODULE_INDIRECTRESPONSEBADURLWARN("OnlineModule.indirectResponseBadUrlWarn"),
	ONLINEMODULE_INDIRECTRESPONSEBADURLFAIL("OnlineModule.indirectResponseBadUrlFail"),
	ONLINEMODULE_INDIRECTGETFAILEDWARN("OnlineModule.indirectGetFailedWarn"),
	ONLINEMODULE_INDIRECTGETFAILEDFAIL("OnlineModule.indirectGetFailedFail"),
	ONLINEMODULE_INDIRECTERRORTITLE("OnlineModule.indirectErrorTitle"),
	ONLINEMODULE_INDIRECTFALLBACKTITLE("OnlineModule.indirectFallbackTitle"),
	ONLINEMODULE_CONNECTIONTYPE("OnlineModule.connectionType"),
	ONLINEMODULE_SECURE("OnlineModule.secure"),
	ONLINEMODULE_NOTSECURE("OnlineModule.notSecure"),
	ONLINEMODULE_SIGNALEXCELLENT("OnlineModule.signalExcellent"),
	ONLINEMODULE_SIGNALGOOD("OnlineModule.signalGood"),
	ONLINEMODULE_SIGNALFAIR("OnlineModule.signalFair"),
	ONLINEMODULE_SIGNALLOW("OnlineModule.signalLow"),
	ONLINEMODULE_SIGNALDISCONNECTED("OnlineModule.signalDisconnected"),
	/**
	 * Keys may have more than two dot-separated segments, as here with a nested BandwidthPanel
	 * group, so consumers must not assume a single prefix and name.
	 */
	ONLINEMODULE_BANDWIDTHPANEL_OKBUTTON("OnlineModule.BandwidthPanel.okButton"),
	ONLINEMODULE_BANDWIDTHPANEL_CANCELBUTTON("OnlineModule.BandwidthPanel.cancelButton"),

	/**
	 * These CallStatus keys are text labels for connection stages, separate from the CallStatus
	 * icon keys declared earlier.
	 */
	CALLSTATUS_CONNECT("CallStatus.connect"),
	CALLSTATUS_SECURE("CallStatus.secure"),
	CALLSTATUS_AUTHENTICATE("CallStatus.authenticate"),

	/**
	 * Keys for the connection preferences panel, covering the speed label and the prompt options.
	 */
	CONNECTIONPREFSPANEL_TITLE("ConnectionPrefsPanel.title"),
	CONNECTIONPREFSPANEL_SPEEDLABEL("ConnectionPrefsPanel.speedLabel"),
	CONNECTIONPREFSPANEL_PROMPTLABEL("ConnectionPrefsPanel.promptLabel"),
	CONNECTIONPREFSPANEL_PROMPTALWAYS("ConnectionPrefsPanel.promptAlways"),
	CONNECTIONPREFSPANEL_PROMPTNEVER("ConnectionPrefsPanel.promptNever"),
	CONNECTIONPREFSPANEL_PROMPTIP("ConnectionPrefsPanel.promptIP"),

	/**
	 * Keys for the leaving preferences panel, its title and the confirm-leaving option.
	 */
	LEAVINGPREFSPANEL_TITLE("LeavingPrefsPanel.title"),
	LEAVINGPREFSPANEL_CONFIRMLEAVING("LeavingPrefsPanel.confirmLeaving"),

	/**
	 * ProxySettings keys cover the method choices, the server and port labels, and the validation
	 * messages for blank or invalid input.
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
	 * Messages keyed by the command that reports them, one per missing or invalid parameter or
	 * wrong connection state.
	 */
	CONNECTTOSESSIONCMD_BADPARAMSESSIONURLNOTSET("ConnectToSessionCmd.badParamSessionURLNotSet"),
	CONNECTTOSESSIONCMD_BADPARAMUSERNAMENOTSET("ConnectToSessionCmd.badParamUserNameNotSet"),
	CONNECTTOSESSIONCMD_BADPARAMPASSWORDNOTSET("ConnectToSessionCmd.badParamPasswordNotSet"),
	CONNECTTOSESSIONCMD_BADPARAMCONNECTIONSPEEDNOTSET("ConnectToSessionCmd.badParamConnectionSpeedNotSet"),
	CONNECTTOSESSIONCMD_BADPARAMINVALIDSESSIONURL("ConnectToSessionCmd.badParamInvalidSessionURL"),
	CONNECTTOSESSIONCMD_BADCONTEXTALREADYCONNECTED("ConnectToSessionCmd.badContextAlreadyConnected"),

	/**
	 * The semicolon ends the constant list, so any new constant must be added before it.
	 */
	DISCONNECTFROMSESSIONCMD_BADCONTEXTNOTCONNECTED("DisconnectFromSessionCmd.badContextNotConnected");

	/**
	 * Holds the key passed to the constructor; it stays null only when a constant is built without
	 * an argument or with a null one.
	 */
	private String propertyName;

	/**
	 * Leaves propertyName null, so propName would return the constant's name().
	 */
	private StringsProperties()
	{
	}

	/**
	 * Stores the key exactly as given, with no check for null or blank.
	 */
	private StringsProperties(String propName)
	{
		this.propertyName = propName;
	}

	/**
	 * Returns the key string used to look up the resource for this constant.
	 */
	public String propName()
	{
		// For example, ONLINEMODULE_TITLE returns "OnlineModule.title". A constant with a null key
		// would instead return its own identifier, such as "ONLINEMODULE_TITLE", so a lookup still
		// gets a non-null string.
		return (this.propertyName == null ? name() : this.propertyName);
	}
}
