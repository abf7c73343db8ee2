/*
 * Maps each constant to the property key that an I18n lookup uses, as AnnouncementDisplayDialog
 * does when it passes a constant to getString. A constant built with a string argument stores that
 * dotted key, such as ChatBean.send. A constant declared without one falls back to its own enum
 * name through propName(), so ROOM_ANNOUNCE_ACTION resolves to the key ROOM_ANNOUNCE_ACTION.
 * Renaming a constant of the first kind leaves its key unchanged, but renaming one of the second
 * kind changes the key it asks for, and that key must still exist in the strings the I18n instance
 * reads.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.util.PropertiesEnum;

/**
 * A properties file enum for use with an I18n instance.
 *
 */
public enum StringsProperties implements PropertiesEnum
{
	/**
	 * Font size entries come in numbered pairs from 1 to 16, each fontSizeMenu.N beside
	 * fontSizeValue.N, so adding another size means adding both constants with matching numbers in
	 * their keys.
	 */
	CHATBEAN_FONTSIZEMENU_1("ChatBean.fontSizeMenu.1"),
	CHATBEAN_FONTSIZEVALUE_1("ChatBean.fontSizeValue.1"),
	CHATBEAN_FONTSIZEMENU_2("ChatBean.fontSizeMenu.2"),
	CHATBEAN_FONTSIZEVALUE_2("ChatBean.fontSizeValue.2"),
	CHATBEAN_FONTSIZEMENU_3("ChatBean.fontSizeMenu.3"),
	CHATBEAN_FONTSIZEVALUE_3("ChatBean.fontSizeValue.3"),
	CHATBEAN_FONTSIZEMENU_4("ChatBean.fontSizeMenu.4"),
	CHATBEAN_FONTSIZEVALUE_4("ChatBean.fontSizeValue.4"),
	CHATBEAN_FONTSIZEMENU_5("ChatBean.fontSizeMenu.5"),
	CHATBEAN_FONTSIZEVALUE_5("ChatBean.fontSizeValue.5"),
	CHATBEAN_FONTSIZEMENU_6("ChatBean.fontSizeMenu.6"),
	CHATBEAN_FONTSIZEVALUE_6("ChatBean.fontSizeValue.6"),
	CHATBEAN_FONTSIZEMENU_7("ChatBean.fontSizeMenu.7"),
	CHATBEAN_FONTSIZEVALUE_7("ChatBean.fontSizeValue.7"),
	CHATBEAN_FONTSIZEMENU_8("ChatBean.fontSizeMenu.8"),
	CHATBEAN_FONTSIZEVALUE_8("ChatBean.fontSizeValue.8"),
	CHATBEAN_FONTSIZEMENU_9("ChatBean.fontSizeMenu.9"),
	CHATBEAN_FONTSIZEVALUE_9("ChatBean.fontSizeValue.9"),
	CHATBEAN_FONTSIZEMENU_10("ChatBean.fontSizeMenu.10"),
	CHATBEAN_FONTSIZEVALUE_10("ChatBean.fontSizeValue.10"),
	CHATBEAN_FONTSIZEMENU_11("ChatBean.fontSizeMenu.11"),
	CHATBEAN_FONTSIZEVALUE_11("ChatBean.fontSizeValue.11"),
	CHATBEAN_FONTSIZEMENU_12("ChatBean.fontSizeMenu.12"),
	CHATBEAN_FONTSIZEVALUE_12("ChatBean.fontSizeValue.12"),
	CHATBEAN_FONTSIZEMENU_13("ChatBean.fontSizeMenu.13"),
	CHATBEAN_FONTSIZEVALUE_13("ChatBean.fontSizeValue.13"),
	CHATBEAN_FONTSIZEMENU_14("ChatBean.fontSizeMenu.14"),
	CHATBEAN_FONTSIZEVALUE_14("ChatBean.fontSizeValue.14"),
	CHATBEAN_FONTSIZEMENU_15("ChatBean.fontSizeMenu.15"),
	CHATBEAN_FONTSIZEVALUE_15("ChatBean.fontSizeValue.15"),
	CHATBEAN_FONTSIZEMENU_16("ChatBean.fontSizeMenu.16"),
	CHATBEAN_FONTSIZEVALUE_16("ChatBean.fontSizeValue.16"),
	/**
	 * This count key is an ordinary entry here; nothing in this enum ties it to the sixteen pairs
	 * above, so the pairs and the value stored under this key have to be kept in step by hand.
	 */
	CHATBEAN_FONTSIZEMENU_COUNT("ChatBean.fontSizeMenu.count"),
	CHATBEAN_DEFAULTSIZE("ChatBean.defaultSize"),
	CHATBEAN_DEFAULTEDITSIZE("ChatBean.defaultEditSize"),
	CHATBEAN_SEPARATOR("ChatBean.separator"),
	CHATBEAN_SEPARATOR_ACCESSIBLENAME("ChatBean.separator.accessibleName"),
	/**
	 * Each icon key has a companion constant whose key is the icon key plus the .accessibleName
	 * suffix, and the pairs below follow the same pattern.
	 */
	CHATBEAN_TIMEICON("ChatBean.timeIcon"),
	CHATBEAN_TIMEICON_ACCESSIBLENAME("ChatBean.timeIcon.accessibleName"),
	CHATBEAN_ANNOUNCEICON("ChatBean.announceIcon"),
	CHATBEAN_ANNOUNCEICON_ACCESSIBLENAME("ChatBean.announceIcon.accessibleName"),
	CHATBEAN_THINCLIENTICON("ChatBean.thinClientIcon"),
	CHATBEAN_THINCLIENTICON_ACCESSIBLENAME("ChatBean.thinClientIcon.accessibleName"),
	/**
	 * The ChatModule icons use the same icon and accessibleName pairing as the ChatBean icons, but
	 * with the ChatModule prefix in both the constant and the key.
	 */
	CHATMODULE_HEADERICON("ChatModule.headerIcon"),
	CHATMODULE_HEADERICON_ACCESSIBLENAME("ChatModule.headerIcon.accessibleName"),
	CHATMODULE_ACCESSICON("ChatModule.accessIcon"),
	CHATMODULE_ACCESSICON_ACCESSIBLENAME("ChatModule.accessIcon.accessibleName"),
	CHATMODULE_ACTIVEICON("ChatModule.activeIcon"),
	CHATMODULE_ACTIVEICON_ACCESSIBLENAME("ChatModule.activeIcon.accessibleName"),
	CHATMODULE_ACTIVEOFFICON("ChatModule.activeOffIcon"),
	CHATMODULE_ACTIVEOFFICON_ACCESSIBLENAME("ChatModule.activeOffIcon.accessibleName"),
	CHATMODULE_TOOLICON("ChatModule.toolIcon"),
	CHATMODULE_TOOLICON_ACCESSIBLENAME("ChatModule.toolIcon.accessibleName"),
	CHATMODULE_BLANKICON("ChatModule.blankIcon"),
	CHATMODULE_BLANKICON_ACCESSIBLENAME("ChatModule.blankIcon.accessibleName"),
	CHATMODULE_CHECKICON("ChatModule.checkIcon"),
	CHATMODULE_CHECKICON_ACCESSIBLENAME("ChatModule.checkIcon.accessibleName"),
	CHATBEAN_EYEBALLICON("ChatBean.eyeballIcon"),
	CHATBEAN_EYEBALLICON_ACCESSIBLENAME("ChatBean.eyeballIcon.accessibleName"),
	CHATBEAN_AUXSELECTORICON("ChatBean.auxSelectorIcon"),
	CHATBEAN_AUXSELECTORICON_ACCESSIBLENAME("ChatBean.auxSelectorIcon.accessibleName"),
	CHATBEAN_AUXALARMICON("ChatBean.auxAlarmIcon"),
	CHATBEAN_AUXALARMICON_ACCESSIBLENAME("ChatBean.auxAlarmIcon.accessibleName"),
	CHATBEAN_AUXSELECTORHIDDENTIP("ChatBean.auxSelectorHiddenTip"),
	CHATBEAN_AUXSELECTORSHOWNTIP("ChatBean.auxSelectorShownTip"),
	CHATBEAN_SEND("ChatBean.send"),
	CHATBEAN_SENDTIP("ChatBean.sendTip"),
	CHATBEAN_TOLABEL("ChatBean.toLabel"),
	CHATBEAN_ME("ChatBean.me"),
	CHATBEAN_ALL("ChatBean.all"),
	CHATBEAN_ALLSELECTED("ChatBean.allSelected"),
	CHATBEAN_ANYSELECTED("ChatBean.anySelected"),
	CHATBEAN_PUBLIC("ChatBean.public"),
	CHATBEAN_PRIVATE("ChatBean.private"),
	CHATBEAN_MESSAGERECEIVEDALERTNAME("ChatBean.messageReceivedAlertName"),
	CHATBEAN_MESSAGERECEIVEDALERTSOUND("ChatBean.messageReceivedAlertSound"),
	CHATBEAN_FILTERLABEL("ChatBean.filterLabel"),
	CHATBEAN_FILTERWARNINGTIP("ChatBean.filterWarningTip"),
	CHATBEAN_CUTCONTEXTMENUITEM("ChatBean.cutContextMenuItem"),
	CHATBEAN_COPYCONTEXTMENUITEM("ChatBean.copyContextMenuItem"),
	CHATBEAN_PASTECONTEXTMENUITEM("ChatBean.pasteContextMenuItem"),
	CHATBEAN_FONTSIZE("ChatBean.fontSize"),
	CHATBEAN_MAKEBIGGER("ChatBean.makeBigger"),
	CHATBEAN_MAKESMALLER("ChatBean.makeSmaller"),
	CHATBEAN_RESTOREDEFAULT("ChatBean.restoreDefault"),
	CHATBEAN_CANTSENDTITLE("ChatBean.cantSendTitle"),
	CHATBEAN_NOSELECTION("ChatBean.noSelection"),
	CHATBEAN_CANTSELECTTELECONFERENCE("ChatBean.cantSelectTeleconference"),
	CHATBEAN_INACCESSIBLERECIPIENT("ChatBean.inaccessibleRecipient"),
	CHATBEAN_ENTERMSGTIP("ChatBean.enterMsgTip"),
	CHATBEAN_FILTERTIP("ChatBean.filterTip"),
	CHATBEAN_TOTIP("ChatBean.toTip"),
	CHATBEAN_NOMODERATOR("ChatBean.noModerator"),
	CHATBEAN_JOINMSG("ChatBean.joinMsg"),
	CHATBEAN_EXITMSG("ChatBean.exitMsg"),
	CHATBEAN_SAVEERRORTITLE("ChatBean.saveErrorTitle"),
	CHATBEAN_SAVEDIALOGTITLE("ChatBean.saveDialogTitle"),
	CHATBEAN_SAVETODIRERROR("ChatBean.saveToDirError"),
	CHATBEAN_SAVEERROR("ChatBean.saveError"),
	CHATBEAN_NOTWRITABLEERROR("ChatBean.notWritableError"),
	CHATBEAN_BADSAVEDIRERROR("ChatBean.badSaveDirError"),
	CHATBEAN_TIMETIP("ChatBean.timeTip"),
	CHATBEAN_ANNOUNCETIP("ChatBean.announceTip"),
	CHATBEAN_ANNOUNCEMESSAGE("ChatBean.announceMessage"),
	CHATBEAN_EYEBALLTIP("ChatBean.eyeballTip"),
	CHATBEAN_EYEBALLTIPOFFLINE("ChatBean.eyeballTipOffline"),
	CHATFILEFILTER_DESCRIPTION("ChatFileFilter.description"),
	CHATMODULE_TITLE("ChatModule.title"),
	CHATMODULE_CONVERSATION("ChatModule.conversation"),
	CHATMODULE_ENTERMENUITEM("ChatModule.enterMenuItem"),
	CHATMODULE_SHOWMENUITEM("ChatModule.showMenuItem"),
	CHATMODULE_COLUMNTITLE("ChatModule.columnTitle"),
	CHATMODULE_COLUMNTITLE_ACCESSIBLENAME("ChatModule.columnTitle.accessibleName"),
	CHATMODULE_DISPLAYTEXTMENU("ChatModule.displayTextMenu"),
	CHATMODULE_CONTROLTEXTMENU("ChatModule.controlTextMenu"),
	CHATMODULE_ANNOUNCENOTIFICATION("ChatModule.announceNotification"),
	/**
	 * This constant's prefix does not match its key: CHATPUBLISHER_DISPLAY_NAME looks up
	 * DirectMessagePublisher.displayName, so a search for the key by the constant's name will not
	 * find it.
	 */
	CHATPUBLISHER_DISPLAY_NAME("DirectMessagePublisher.displayName"),
	/**
	 * The key keeps its own mixed case and dots, for example DMPub.private.msg.received, so a
	 * lookup depends on this string and not on the upper-case constant name.
	 */
	DMPUB_PRIVATE_MSG_RECEIVED("DMPub.private.msg.received"),
	DMPUB_PUBLIC_MSG_RECEIVED("DMPub.public.msg.received"),
	DMPUB_PRIVATE_MSG_SENT("DMPub.private.msg.sent"),
	DMPUB_PUBLIC_MSG_SENT("DMPub.public.msg.sent"),
	DMPUB_ANNOUNCEMENT_RECEIVED("DMPub.announcement.received"),
	DMPUB_ANNOUNCEMENT_SENT("DMPub.announcement.sent"),
	SENDTOMODEL_ALL("SendToModel.all"),
	SENDTOMODEL_ALLROOMS("SendToModel.allRooms"),
	SENDTOMODEL_SELECTED("SendToModel.selected"),
	CHATMODULE_COLUMNTOOLTIP("ChatModule.columnTooltip"),
	CHATMODULE_COLUMNTOOLTIPCHAIR("ChatModule.columnTooltipChair"),
	/**
	 * The key keeps the mixed case PublishAPI and WebProviderName exactly, and property keys are
	 * matched as exact strings.
	 */
	CHATMODULE_PUBLISHAPI_WEBPROVIDERNAME("ChatModule.PublishAPI.WebProviderName"),
	SENDCHATMESSAGECMD_BADPARAMMESSAGENOTSET("SendChatMessageCmd.badParamMessageNotSet"),
	/**
	 * The argument is split across two lines, but it is still a single key string.
	 */
	SENDCHATMESSAGECMD_BADPARAMRECIPIENTNOTFOUND(
		"SendChatMessageCmd.badParamRecipientNotFound"),
	SENDCHATMESSAGECMD_BADRESULTERROROCCURRED(
		"SendChatMessageCmd.badResultErrorOccurred"),
	CHATPUBLISHER_WHO_SAYS("ChatPublisher.whoSays"),
	CHATPUBLISHER_TYPE_ENABLED("ChatPublisher.type.enabled"),
	CHATPUBLISHER_TYPE_DISABLED("ChatPublisher.type.disabled"),
	CHATPUBLISHER_CHAT_ENABLED_MESSAGE("ChatPublisher.chat.enabledMessage"),
	CHATPUBLISHER_CHAT_DISABLED_MESSAGE("ChatPublisher.chat.disabledMessage"),
	CHATPUBLISHER_PUBLICMESSAGE("ChatPublisher.publicMessage"),
	CHATPUBLISHER_PRIVATEMESSAGE("ChatPublisher.privateMessage"),
	/**
	 * This is the last constant that takes a key argument; the constants after it use their enum
	 * name as the key.
	 */
	CHATPUBLISHER_ANNOUNCEMENTMESSAGE("ChatPublisher.announcementMessage"),

	/** Action to announce */
	ROOM_ANNOUNCE_ACTION,

	/** Title of the announce dialog */
	ROOM_ANNOUNCE_DIALOG_TITLE,

	/** Label for the message in the announce dialog */
	ROOM_ANNOUNCE_MESSAGE_LABEL,

	/** Checkbox in the announce dialog whether to send to all rooms */
	ROOM_ANNOUNCE_ALL_ROOMS_CHECKBOX,

	/** Button to initiate announcement */
	ROOM_ANNOUNCE_SEND_BUTTON,

	/** The dialog title bar caption for the announcement display dialog */
	ANNOUNCEMENT_DISPLAY_TITLE,

	/** The text for the dismiss button on the announcement display dialog */
	ANNOUNCEMENT_DISPLAY_DISMISS_BUTTON,

	/** Whether emoticons are enabled in chat */
	CHAT_ENABLE_EMOTICONS,
	/**
	 * Java accepts the trailing comma after the last constant, so a new constant can go just above
	 * this semicolon without editing the line before it.
	 */
	;

	/** Property name override (if non-null) */
	private String propertyName;

	/** Initializes a new enum value (same name as property) */
	StringsProperties()
	{
	}


	/**
	 * Initializes a new enum value with a property name different than the
	 * enum value name.
	 * 
	 * @param propName the property name to use
	 */
	StringsProperties(String propName)
	{
		// Stores the dotted key. propertyName stays null for constants made by the no-argument
		// constructor, and propName() tests for exactly that null.
		propertyName = propName;
	}


	/**
	 * Meets the PropertiesEnum contract by giving the key string for this constant.
	 */
	@Override
	public String propName()
	{
		// For example, CHATBEAN_SEND returns ChatBean.send from propertyName, while
		// CHAT_ENABLE_EMOTICONS, whose propertyName is null, returns its name()
		// CHAT_ENABLE_EMOTICONS.
		return (propertyName == null ? name() : propertyName);
	}
}
