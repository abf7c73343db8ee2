/*
 * Lists the resource keys for this module's localized strings and icons; each constant carries the
 * key string that propName returns for lookup through I18n. Constants are grouped by user: the
 * module and its bean, the tour commands, the popup suppression page, and the publisher messages.
 */
package com.dormelio.groupware.web.module;

import com.dormelio.util.PropertiesEnum;

/**
 * A PropertiesEnum for the properties owned by the Web module. This encapsulation ensures that the 
 * names of Strings properties used by this module are used correctly.
 * 
 */
public enum StringsProperties implements PropertiesEnum {
	// Web module strings
	WEBMODULE_ICON("WebModule.icon"),
	/**
	 * Holds the same key that WebModule passes as a literal for its tool button's starting icon.
	 */
	WEBMODULE_HIDEICON("WebModule.hideIcon"),
	WEBBEAN_BACKICON("WebBean.backIcon"),
	WEBBEAN_FWDICON("WebBean.fwdIcon"),
	WEBBEAN_PUBLISHURLICON("WebBean.publishURLIcon"),
	WEBMODULE_SENDTOURL("WebModule.sendToURL"),
	WEBMODULE_SENDTOURLTIP("WebModule.sendToURLTip"),
	WEBMODULE_STARTTOUR("WebModule.startTour"),
	WEBMODULE_STARTTOURTIP("WebModule.startTourTip"),
	WEBMODULE_ENDTOUR("WebModule.endTour"),
	WEBMODULE_ENDTOURTIP("WebModule.endTourTip"),
	WEBMODULE_TITLE("WebModule.title"),
	WEBMODULE_MENUTITLE("WebModule.menuTitle"),
	WEBMODULE_MENUTITLE_ACCESSIBLENAME("WebModule.menuTitle.accessibleName"),
	WEBBEAN_BACKICON_ROLLOVER("WebBean.backIcon.rollover"),
	WEBBEAN_BACKICON_PRESSED("WebBean.backIcon.pressed"),
	WEBBEAN_BACKICON_DISABLED("WebBean.backIcon.disabled"),
	WEBBEAN_FWDICON_ROLLOVER("WebBean.fwdIcon.rollover"),
	WEBBEAN_FWDICON_PRESSED("WebBean.fwdIcon.pressed"),
	WEBBEAN_FWDICON_DISABLED("WebBean.fwdIcon.disabled"),
	WEBBEAN_ADDRESSBARTIP("WebBean.addressBarTip"),
	WEBBEAN_ADDRESSBARNAME("WebBean.addressBarName"),
	WEBBEAN_PUBLISHURL("WebBean.publishURL"),
	WEBBEAN_STARTTOUR("WebBean.startTour"),
	WEBBEAN_STARTTOURTIP("WebBean.startTourTip"),
	WEBBEAN_SENDTOURL("WebBean.sendToURL"),
	WEBBEAN_SENDTOURLTIP("WebBean.sendToURLTip"),
	WEBBEAN_WAITMSG("WebBean.waitMsg"),
	WEBBEAN_WAITMSG_TOURGUIDE("WebBean.waitMsg.tourGuide"),
	WEBBEAN_NOTWHILEPRESENTINGTITLE("WebBean.notWhilePresentingTitle"),
	WEBBEAN_NOTWHILEPRESENTINGMSG("WebBean.notWhilePresentingMsg"),
	WEBBEAN_NOTMODERATORTITLE("WebBean.notModeratorTitle"),
	WEBBEAN_NOTMODERATORMESSAGE("WebBean.notModeratorMessage"),
	WEBBEAN_ENTERURLPLEASE("WebBean.EnterURLPlease"),
	WEBBEAN_ENTERGOTOURLTITLE("WebBean.EnterGoToURLTitle"),
	WEBBEAN_ENTERSTARTWEBTOURURLTITLE("WebBean.EnterStartWebTourURLTitle"),
	WEBBEAN_CANTLAUNCHBROWSERMSG("WebBean.CantLaunchBrowserMsg"),
	WEBBEAN_CANTLAUNCHBROWSERTITLE("WebBean.CantLaunchBrowserTitle"),
	WEBBEAN_INVALIDPROTOCOL("WebBean.invalidProtocol"),
	WEBBEAN_BADURLMSG("WebBean.badURLMsg"),
	WEBBEAN_BADURLTITLE("WebBean.badURLTitle"),
	WEBBEAN_BACKTIP("WebBean.backTip"),
	WEBBEAN_FWDTIP("WebBean.fwdTip"),
	WEBBEAN_TOURGUIDE("WebBean.tourGuide"),
	WEBBEAN_PUBLISHURLTIP("WebBean.publishURLTip"),
	/**
	 * The context error is raised by the publish and stop commands. The not-set error is raised by
	 * start and push, and the invalid error by start alone.
	 */
	WEBTOURCMD_BADCONTEXTNOWEBTOUR("WebTourCmd.badContextNoWebTour"),
	WEBTOURCMD_BADPARAMURLNOTSET("WebTourCmd.badParamURLNotSet"),
	WEBTOURCMD_BADPARAMURLINVALID("WebTourCmd.badParamURLInvalid"),
	
	//PopupSuppressionPrefsPanel strings
	POPUPSUPPRESSPREFS_TITLE("PopupSuppressionPrefsPanel.title"),
	POPUPSUPPRESSPREFS_EXPOSITION("PopupSuppressionPrefsPanel.exposition"),
	/**
	 * Keys need not match constant names (CHKBOXTITLE maps to checkBoxTitle), so keys should come
	 * from propName rather than from name().
	 */
	POPUPSUPPRESSPREFS_CHKBOXTITLE("PopupSuppressionPrefsPanel.checkBoxTitle"),
	POPUPSUPPRESSPREFS_CHKBOXTIP("PopupSuppressionPrefsPanel.checkBoxTip"),
	
	// WebPublisher module strings
	WEBPUBLISHER_DISPLAYNAME("WebPublisher.displayName"), 
	WEBPUBLISHER_TYPE_STARTWEBTOUR("WebPublisher.type.startWebTour"), 
	WEBPUBLISHER_TYPE_STOPWEBTOUR("WebPublisher.type.stopWebTour"), 
	WEBPUBLISHER_TYPE_STARTWEBPUSH("WebPublisher.type.startWebPush"), 
	WEBPUBLISHER_STARTWEBTOURMESSAGE("WebPublisher.startWebTourMessage"),
	WEBPUBLISHER_STOPWEBTOURMESSAGE("WebPublisher.stopWebTourMessage"),
	WEBPUBLISHER_TYPE_ENABLED("WebPublisher.type.enabled"),
	WEBPUBLISHER_TYPE_DISABLED("WebPublisher.type.disabled"),
	WEBPUBLISHER_WEBTOUR_ENABLED_MESSAGE("WebPublisher.webTour.enabledMessage"),
	WEBPUBLISHER_WEBTOUR_DISABLED_MESSAGE("WebPublisher.webTour.disabledMessage"),
	/**
	 * Every constant listed supplies a key, so each one is built by the one-argument constructor.
	 */
	WEBPUBLISHER_LAUNCHWEBSITEMESSAGE("WebPublisher.LaunchWebSiteMessage");

	/**
	 * Null only for a constant built with the no-argument constructor.
	 */
	private String propertyName;
	
	private StringsProperties() {}
	
	private StringsProperties(String propName) {
		propertyName = propName;
	}
	
	/* (non-Javadoc)
	 * @see com.dormelio.util.PropertiesEnum#propName()
	 */
	public String propName() {
		// For example, WEBMODULE_TITLE returns "WebModule.title"; with a null propertyName it
		// would return "WEBMODULE_TITLE".
		return propertyName == null ? name() : propertyName;
	}
}
