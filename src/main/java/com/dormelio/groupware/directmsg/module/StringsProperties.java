/*
 * Maps each piece of direct-messaging text, icon and accessibility data to a dotted lookup key,
 * grouped by the component prefix in the key. Each constant passes its key to the private
 * constructor. propName() returns that key, or the constant's own name() when no key was stored.
 * Callers hand a constant to I18n.getString, sometimes with an Object[] of arguments, as ToChairs
 * and ToSelected do when building their error dialogs.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.PropertiesEnum;

/**
 * <p>Enumeration of possible values to be used to load internationalized Strings.</p>
 */
public enum StringsProperties implements PropertiesEnum {

   // Direct Message Bean Pane strings
   DIRECTMSGBEAN_FONTSIZEMENU_1("DirectMsgBean.fontSizeMenu.1"), DIRECTMSGBEAN_FONTSIZEVALUE_1("DirectMsgBean.fontSizeValue.1"), DIRECTMSGBEAN_FONTSIZEMENU_2("DirectMsgBean.fontSizeMenu.2"),
   /**
    * Menu and value keys alternate in matching pairs numbered 1 to 16, so each fontSizeMenu.N
    * constant has a fontSizeValue.N constant with the same N.
    */
   DIRECTMSGBEAN_FONTSIZEVALUE_2("DirectMsgBean.fontSizeValue.2"), DIRECTMSGBEAN_FONTSIZEMENU_3("DirectMsgBean.fontSizeMenu.3"), DIRECTMSGBEAN_FONTSIZEVALUE_3("DirectMsgBean.fontSizeValue.3"),
   DIRECTMSGBEAN_FONTSIZEMENU_4("DirectMsgBean.fontSizeMenu.4"), DIRECTMSGBEAN_FONTSIZEVALUE_4("DirectMsgBean.fontSizeValue.4"), DIRECTMSGBEAN_FONTSIZEMENU_5("DirectMsgBean.fontSizeMenu.5"),
   DIRECTMSGBEAN_FONTSIZEVALUE_5("DirectMsgBean.fontSizeValue.5"), DIRECTMSGBEAN_FONTSIZEMENU_6("DirectMsgBean.fontSizeMenu.6"), DIRECTMSGBEAN_FONTSIZEVALUE_6("DirectMsgBean.fontSizeValue.6"),
   DIRECTMSGBEAN_FONTSIZEMENU_7("DirectMsgBean.fontSizeMenu.7"), DIRECTMSGBEAN_FONTSIZEVALUE_7("DirectMsgBean.fontSizeValue.7"), DIRECTMSGBEAN_FONTSIZEMENU_8("DirectMsgBean.fontSizeMenu.8"),
   DIRECTMSGBEAN_FONTSIZEVALUE_8("DirectMsgBean.fontSizeValue.8"), DIRECTMSGBEAN_FONTSIZEMENU_9("DirectMsgBean.fontSizeMenu.9"), DIRECTMSGBEAN_FONTSIZEVALUE_9("DirectMsgBean.fontSizeValue.9"),
   DIRECTMSGBEAN_FONTSIZEMENU_10("DirectMsgBean.fontSizeMenu.10"), DIRECTMSGBEAN_FONTSIZEVALUE_10("DirectMsgBean.fontSizeValue.10"), DIRECTMSGBEAN_FONTSIZEMENU_11("DirectMsgBean.fontSizeMenu.11"),
   DIRECTMSGBEAN_FONTSIZEVALUE_11("DirectMsgBean.fontSizeValue.11"), DIRECTMSGBEAN_FONTSIZEMENU_12("DirectMsgBean.fontSizeMenu.12"), DIRECTMSGBEAN_FONTSIZEVALUE_12("DirectMsgBean.fontSizeValue.12"),
   DIRECTMSGBEAN_FONTSIZEMENU_13("DirectMsgBean.fontSizeMenu.13"), DIRECTMSGBEAN_FONTSIZEVALUE_13("DirectMsgBean.fontSizeValue.13"), DIRECTMSGBEAN_FONTSIZEMENU_14("DirectMsgBean.fontSizeMenu.14"),
   DIRECTMSGBEAN_FONTSIZEVALUE_14("DirectMsgBean.fontSizeValue.14"), DIRECTMSGBEAN_FONTSIZEMENU_15("DirectMsgBean.fontSizeMenu.15"), DIRECTMSGBEAN_FONTSIZEVALUE_15("DirectMsgBean.fontSizeValue.15"),
   /**
    * Nothing in this enum ties the count key to the number of pairs above, so adding or removing a
    * pair leaves the count entry as it is.
    */
   DIRECTMSGBEAN_FONTSIZEMENU_16("DirectMsgBean.fontSizeMenu.16"), DIRECTMSGBEAN_FONTSIZEVALUE_16("DirectMsgBean.fontSizeValue.16"), DIRECTMSGBEAN_FONTSIZEMENU_COUNT("DirectMsgBean.fontSizeMenu.count"),
   /**
    * From here most keys come in pairs: a base key, and the same key with an .accessibleName
    * suffix, whose constant name adds _ACCESSIBLENAME.
    */
   DIRECTMSGBEAN_DEFAULTSIZE("DirectMsgBean.defaultSize"), DIRECTMSGBEAN_DEFAULTEDITSIZE("DirectMsgBean.defaultEditSize"), DIRECTMSGBEAN_SEPARATOR("DirectMsgBean.separator"), DIRECTMSGBEAN_SEPARATOR_ACCESSIBLENAME("DirectMsgBean.separator.accessibleName"),
   DIRECTMSGBEAN_TIMEICON("DirectMsgBean.timeIcon"), DIRECTMSGBEAN_TIMEICON_ACCESSIBLENAME("DirectMsgBean.timeIcon.accessibleName"),
   DIRECTMSGBEAN_ANNOUNCEICON("DirectMsgBean.announceIcon"), DIRECTMSGBEAN_ANNOUNCEICON_ACCESSIBLENAME("DirectMsgBean.announceIcon.accessibleName"),
   DIRECTMSGBEAN_THINCLIENTICON("DirectMsgBean.thinClientIcon"), DIRECTMSGBEAN_THINCLIENTICON_ACCESSIBLENAME("DirectMsgBean.thinClientIcon.accessibleName"),
   DIRECTMSGMODULE_HEADERICON("DirectMsgModule.headerIcon"), DIRECTMSGMODULE_HEADERICON_ACCESSIBLENAME("DirectMsgModule.headerIcon.accessibleName"),
   DIRECTMSGMODULE_ACCESSICON("DirectMsgModule.accessIcon"), DIRECTMSGMODULE_ACCESSICON_ACCESSIBLENAME("DirectMsgModule.accessIcon.accessibleName"),
   DIRECTMSGMODULE_ACTIVEICON("DirectMsgModule.activeIcon"), DIRECTMSGMODULE_ACTIVEICON_ACCESSIBLENAME("DirectMsgModule.activeIcon.accessibleName"),
   DIRECTMSGMODULE_ACTIVEOFFICON("DirectMsgModule.activeOffIcon"), DIRECTMSGMODULE_ACTIVEOFFICON_ACCESSIBLENAME("DirectMsgModule.activeOffIcon.accessibleName"),
   DIRECTMSGMODULE_TOOLICON("DirectMsgModule.toolIcon"), DIRECTMSGMODULE_TOOLICON_ACCESSIBLENAME("DirectMsgModule.toolIcon.accessibleName"),
   DIRECTMSGMODULE_BLANKICON("DirectMsgModule.blankIcon"), DIRECTMSGMODULE_BLANKICON_ACCESSIBLENAME("DirectMsgModule.blankIcon.accessibleName"),
   DIRECTMSGMODULE_CHECKICON("DirectMsgModule.checkIcon"), DIRECTMSGMODULE_CHECKICON_ACCESSIBLENAME("DirectMsgModule.checkIcon.accessibleName"),
   DIRECTMSGBEAN_EYEBALLICON("DirectMsgBean.eyeballIcon"), DIRECTMSGBEAN_EYEBALLICON_ACCESSIBLENAME("DirectMsgBean.eyeballIcon.accessibleName"),
   /**
    * The app-name key has no accessibleName partner, unlike the app-icon key that follows it.
    */
   DIRECTMSGBEAN_APPNAMEFORGROWL("DirectMsgBean.appNameForGrowl"), DIRECTMSGBEAN_APPICONFORGROWL("DirectMsgBean.appIconForGrowl"), DIRECTMSGBEAN_APPICONFORGROWL_ACCESSIBLENAME("DirectMsgBean.appIconForGrowl.accessibleName"),

   // Direct Message Bean Editor strings
   DIRECTMSGBEAN_AUXSELECTORICON("DirectMsgBean.auxSelectorIcon"), DIRECTMSGBEAN_AUXSELECTORICON_ACCESSIBLENAME("DirectMsgBean.auxSelectorIcon.accessibleName"),
   /**
    * The two aux icons follow the same base-plus-accessibleName pairing as the pane icons above.
    */
   DIRECTMSGBEAN_AUXALARMICON("DirectMsgBean.auxAlarmIcon"), DIRECTMSGBEAN_AUXALARMICON_ACCESSIBLENAME("DirectMsgBean.auxAlarmIcon.accessibleName"),
   DIRECTMSGBEAN_AUXSELECTORHIDDENTIP("DirectMsgBean.auxSelectorHiddenTip"), DIRECTMSGBEAN_AUXSELECTORSHOWNTIP("DirectMsgBean.auxSelectorShownTip"), DIRECTMSGBEAN_SEND("DirectMsgBean.send"),
   /**
    * The recipient labels on this line and the next (to, me, all, allSelected, anySelected,
    * public, private) are plain keys with no accessibleName partner.
    */
   DIRECTMSGBEAN_SENDTIP("DirectMsgBean.sendTip"), DIRECTMSGBEAN_TOLABEL("DirectMsgBean.toLabel"), DIRECTMSGBEAN_ME("DirectMsgBean.me"), DIRECTMSGBEAN_ALL("DirectMsgBean.all"), DIRECTMSGBEAN_ALLSELECTED("DirectMsgBean.allSelected"),
   DIRECTMSGBEAN_ANYSELECTED("DirectMsgBean.anySelected"), DIRECTMSGBEAN_PUBLIC("DirectMsgBean.public"), DIRECTMSGBEAN_PRIVATE("DirectMsgBean.private"),
   DIRECTMSGBEAN_MESSAGERECEIVEDALERTNAME("DirectMsgBean.messageReceivedAlertName"), DIRECTMSGBEAN_MESSAGERECEIVEDALERTSOUND("DirectMsgBean.messageReceivedAlertSound"), DIRECTMSGBEAN_FILTERLABEL("DirectMsgBean.filterLabel"),
   DIRECTMSGBEAN_FILTERWARNINGTIP("DirectMsgBean.filterWarningTip"), DIRECTMSGBEAN_CUTCONTEXTMENUITEM("DirectMsgBean.cutContextMenuItem"), DIRECTMSGBEAN_COPYCONTEXTMENUITEM("DirectMsgBean.copyContextMenuItem"),
   DIRECTMSGBEAN_PASTECONTEXTMENUITEM("DirectMsgBean.pasteContextMenuItem"), DIRECTMSGBEAN_FONTSIZE("DirectMsgBean.fontSize"), DIRECTMSGBEAN_MAKEBIGGER("DirectMsgBean.makeBigger"), DIRECTMSGBEAN_MAKESMALLER("DirectMsgBean.makeSmaller"),
   /**
    * ToSelected reports noSelection and the two keys on the next line, each with cantSendTitle as
    * the dialog title. noModerator, two lines down, is the one ToChairs formats with the chair
    * label as its single argument.
    */
   DIRECTMSGBEAN_RESTOREDEFAULT("DirectMsgBean.restoreDefault"), DIRECTMSGBEAN_CANTSENDTITLE("DirectMsgBean.cantSendTitle"), DIRECTMSGBEAN_NOSELECTION("DirectMsgBean.noSelection"),
   DIRECTMSGBEAN_CANTSELECTTELECONFERENCE("DirectMsgBean.cantSelectTeleconference"), DIRECTMSGBEAN_INACCESSIBLERECIPIENT("DirectMsgBean.inaccessibleRecipient"), DIRECTMSGBEAN_ENTERMSGTIP("DirectMsgBean.enterMsgTip"),
   DIRECTMSGBEAN_FILTERTIP("DirectMsgBean.filterTip"), DIRECTMSGBEAN_TOTIP("DirectMsgBean.toTip"), DIRECTMSGBEAN_NOMODERATOR("DirectMsgBean.noModerator"), DIRECTMSGBEAN_JOINMSG("DirectMsgBean.joinMsg"),
   /**
    * The save-dialog and save-error keys share this line with the time and announce tip keys.
    * Reordering constants changes only ordinal() and compareTo order, never the key strings.
    */
   DIRECTMSGBEAN_EXITMSG("DirectMsgBean.exitMsg"), DIRECTMSGBEAN_SAVEERRORTITLE("DirectMsgBean.saveErrorTitle"), DIRECTMSGBEAN_SAVEDIALOGTITLE("DirectMsgBean.saveDialogTitle"), DIRECTMSGBEAN_SAVETODIRERROR("DirectMsgBean.saveToDirError"), DIRECTMSGBEAN_SAVEERROR("DirectMsgBean.saveError"), DIRECTMSGBEAN_NOTWRITABLEERROR("DirectMsgBean.notWritableError"), DIRECTMSGBEAN_BADSAVEDIRERROR("DirectMsgBean.badSaveDirError"),   DIRECTMSGBEAN_TIMETIP("DirectMsgBean.timeTip"), DIRECTMSGBEAN_ANNOUNCETIP("DirectMsgBean.announceTip"), DIRECTMSGBEAN_ANNOUNCEMESSAGE("DirectMsgBean.announceMessage"),
   DIRECTMSGBEAN_EYEBALLTIP("DirectMsgBean.eyeballTip"), DIRECTMSGBEAN_EYEBALLTIPOFFLINE("DirectMsgBean.eyeballTipOffline"),

   // Direct message save File Filter stings
   DIRECTMSGFILEFILTER_DESCRIPTION("DirectMsgFileFilter.description"),

   // Direct message strings
   DIRECTMSGMODULE_TITLE("DirectMsgModule.title"), DIRECTMSGMODULE_CONVERSATION("DirectMsgModule.conversation"), DIRECTMSGMODULE_ENTERMENUITEM("DirectMsgModule.enterMenuItem"), DIRECTMSGMODULE_SHOWMENUITEM("DirectMsgModule.showMenuItem"),
   /**
    * The column title and the two text-menu keys are module keys. The column tooltip keys are
    * declared further down, after the send-to-model keys.
    */
   DIRECTMSGMODULE_COLUMNTITLE("DirectMsgModule.columnTitle"), DIRECTMSGMODULE_DISPLAYTEXTMENU("DirectMsgModule.displayTextMenu"), DIRECTMSGMODULE_CONTROLTEXTMENU("DirectMsgModule.controlTextMenu"),
   DIRECTMSGMODULE_ANNOUNCENOTIFICATION("DirectMsgModule.announceNotification"),
   /**
    * The constant prefix does not fix the key: this key begins with DirectMessagePublisher, while
    * the publisher keys at the end of the list begin with DirectMsgPublisher, so they are separate
    * key families.
    */
   DIRECTMSGPUBLISHER_DISPLAY_NAME("DirectMessagePublisher.displayName"),

   /**
    * These six DMPub keys use lowercase dot-separated segments, one key for each pairing of
    * private, public or announcement with received or sent.
    */
   DMPUB_PRIVATE_MSG_RECEIVED("DMPub.private.msg.received"),
   DMPUB_PUBLIC_MSG_RECEIVED("DMPub.public.msg.received"),
   DMPUB_PRIVATE_MSG_SENT("DMPub.private.msg.sent"),
   DMPUB_PUBLIC_MSG_SENT("DMPub.public.msg.sent"),
   DMPUB_ANNOUNCEMENT_RECEIVED("DMPub.announcement.received"),
   DMPUB_ANNOUNCEMENT_SENT("DMPub.announcement.sent"),

   // Send to model strings
   SENDTOMODEL_ALL("SendToModel.all"), SENDTOMODEL_ALLROOMS("SendToModel.allRooms"),
   /**
    * DIRECTMSGMODULE_COLUMNTOOLTIP starts on this line and its key string on the next. It belongs
    * with the module keys even though it sits under the send-to-model heading.
    */
   SENDTOMODEL_SELECTED("SendToModel.selected"), DIRECTMSGMODULE_COLUMNTOOLTIP(
   "DirectMsgModule.columnTooltip"),
   DIRECTMSGMODULE_COLUMNTOOLTIPCHAIR("DirectMsgModule.columnTooltipChair"),

   /**
    * Key segments keep their mixed case, so propName() returns exactly
    * DirectMsgModule.PublishAPI.WebProviderName.
    */
   DIRECTMSGMODULE_PUBLISHAPI_WEBPROVIDERNAME(
         "DirectMsgModule.PublishAPI.WebProviderName"),

   // For SendChatMessageCmd
   SENDCHATMESSAGECMD_BADPARAMMESSAGENOTSET("SendChatMessageCmd.badParamMessageNotSet"),
   SENDCHATMESSAGECMD_BADPARAMRECIPIENTNOTFOUND("SendChatMessageCmd.badParamRecipientNotFound"),
   SENDCHATMESSAGECMD_BADRESULTERROROCCURRED("SendChatMessageCmd.badResultErrorOccurred"),
   /**
    * New constants go before the closing semicolon, with a comma after
    * DIRECTMSGPUBLISHER_ANNOUNCEMENTMESSAGE, or the enum body will not compile.
    */
   DIRECTMSGPUBLISHER_WHO_SAYS("DirectMsgPublisher.whoSays"), DIRECTMSGPUBLISHER_TYPE_ENABLED("DirectMsgPublisher.type.enabled"), DIRECTMSGPUBLISHER_TYPE_DISABLED("DirectMsgPublisher.type.disabled"), DIRECTMSGPUBLISHER_CHAT_ENABLED_MESSAGE("DirectMsgPublisher.chat.enabledMessage"), DIRECTMSGPUBLISHER_CHAT_DISABLED_MESSAGE("DirectMsgPublisher.chat.disabledMessage"), DIRECTMSGPUBLISHER_PUBLICMESSAGE("DirectMsgPublisher.publicMessage"), DIRECTMSGPUBLISHER_PRIVATEMESSAGE("DirectMsgPublisher.privateMessage"), DIRECTMSGPUBLISHER_ANNOUNCEMENTMESSAGE("DirectMsgPublisher.announcementMessage");

   /**
    * Holds the lookup key. It is null only when a constant used the no-argument constructor or was
    * given null, and propName() then falls back to name().
    */
   private String propertyName;

   /**
    * Leaves propertyName null, so a constant declared without an argument would report its own
    * name, for example DIRECTMSGBEAN_SEND instead of DirectMsgBean.send.
    */
   private StringsProperties()
   {}

   /**
    * Stores the key from the constant's parentheses. Java runs this once per constant when the
    * enum class initialises.
    */
   private StringsProperties(String propName)
   {
      this.propertyName = propName;
   }

   @Override
   public String propName()
   {
      // Example: DIRECTMSGBEAN_SEND yields DirectMsgBean.send, because propertyName is set. The
      // name() branch applies only when it is null.
      return propertyName == null ? name() : propertyName;
   }
}
