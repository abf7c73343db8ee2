/*
 * Maps symbolic constants to string property keys for the telephony module. Each constant carries
 * one key of the form Prefix.name, and propName() returns that key, or the constant's own name
 * when no key was given. The constants are grouped by key prefix under comment headings: icons,
 * module menu items, progress text, bean tips, the setup dialog and its panes, connection dialogs
 * and commands. Each constant is created once when the enum class initializes, and in the shown
 * code its key never changes after that.
 */
package com.dormelio.groupware.telephony.module;

import com.dormelio.util.PropertiesEnum;

/**
 * PropertiesEnum interface definition for Strings module.
 */
public enum StringsProperties implements PropertiesEnum {
   /**
    * Constant names mirror their keys in upper case with the dot turned into an underscore, so
    * TELEPHONYMODULE_ICON carries "TelephonyModule.icon". Keep that pattern when adding a constant
    * so the key can be read straight from its name.
    */
   TELEPHONYMODULE_ICON("TelephonyModule.icon"),
   /** bean phone disconnected icon*/
   TELEPHONYBEAN_DISCONNECTEDICON("TelephonyBean.disconnectedIcon"),
   /** bean phone connecting icon*/
   TELEPHONYBEAN_CONNECTINGICON("TelephonyBean.connectingIcon"),
   /** bean phone connected icon*/
   TELEPHONYBEAN_CONNECTEDICON("TelephonyBean.connectedIcon"),
   /** bean connect icon */
   TELEPHONYBEAN_CONNECTICON("TelephonyBean.connectIcon"),
   /** bean disconnect icon*/
   TELEPHONYBEAN_DISCONNECTICON("TelephonyBean.disconnectIcon"),
   /** bean configuring icon*/
   TELEPHONYBEAN_CONFIGUREICON("TelephonyBean.configureIcon"),
   /**
    * This key has the TeleconferenceSetupDialog prefix but sits among the icon keys, not with the
    * confirm-change-settings keys further down. A search by group heading alone would miss it.
    */
   TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSICON("TeleconferenceSetupDialog.confirmChangeSettingsIcon"),
   // module
   TELEPHONYMODULE_TITLE("TelephonyModule.title"),
   /**
    * Menu entries come in pairs: a label key, then a key with the same stem plus Tip, as in
    * setupMenuItem and setupMenuItemTip.
    */
   TELEPHONYMODULE_SETUPMENUITEM("TelephonyModule.setupMenuItem"),
   TELEPHONYMODULE_SETUPMENUITEMTIP("TelephonyModule.setupMenuItemTip"),
   TELEPHONYMODULE_CONNECTMENUITEM("TelephonyModule.connectMenuItem"),
   TELEPHONYMODULE_CONNECTMENUITEMTIP("TelephonyModule.connectMenuItemTip"),
   TELEPHONYMODULE_DISCONNECTMENUITEM("TelephonyModule.disconnectMenuItem"),
   TELEPHONYMODULE_DISCONNECTMENUITEMTIP("TelephonyModule.disconnectMenuItemTip"),
   TELEPHONYMODULE_ANNOUNCEMENUITEM("TelephonyModule.announceMenuItem"),
   TELEPHONYMODULE_ANNOUNCEMENUITEMTIP("TelephonyModule.announceMenuItemTip"),
   TELEPHONYMODULE_VOLUMEUPMENUITEM("TelephonyModule.volumeUpMenuItem"),
   TELEPHONYMODULE_VOLUMEUPMENUITEMTIP("TelephonyModule.volumeUpMenuItemTip"),
   TELEPHONYMODULE_VOLUMEDOWNMENUITEM("TelephonyModule.volumeDownMenuItem"),
   TELEPHONYMODULE_VOLUMEDOWNMENUITEMTIP("TelephonyModule.volumeDownMenuItemTip"),
   /**
    * A title key and a message key under the same timeWarning stem, kept next to each other.
    */
   TELEPHONYMODULE_TIMEWARNINGTITLE("TelephonyModule.timeWarningTitle"),
   TELEPHONYMODULE_TIMEWARNINGMSG("TelephonyModule.timeWarningMsg"),
   // progressDisplay
   TELEPHONYMODULE_PROGRESSTITLE("TelephonyModule.progressTitle"),
   TELEPHONYMODULE_PROGRESSMESSAGE("TelephonyModule.progressMessage"),
   /**
    * The progress keys after progressTitle and progressMessage are named after stages:
    * initializing, calling, authenticating and connected.
    */
   TELEPHONYMODULE_PROGRESSINITIALIZING("TelephonyModule.progressInitializing"),
   TELEPHONYMODULE_PROGRESSCALLING("TelephonyModule.progressCalling"),
   TELEPHONYMODULE_PROGRESSAUTHENTICATING("TelephonyModule.progressAuthenticating"),
   TELEPHONYMODULE_PROGRESSCONNECTED("TelephonyModule.progressConnected"),
   // bean
   TELEPHONYBEAN_DISCONNECTEDSTATUSTIP("TelephonyBean.disconnectedStatusTip"),
   TELEPHONYBEAN_CONNECTINGSTATUSTIP("TelephonyBean.connectingStatusTip"),
   TELEPHONYBEAN_CONNECTEDSTATUSTIP("TelephonyBean.connectedStatusTip"),
   TELEPHONYBEAN_UNCONFIGUREDSTATUSTIP("TelephonyBean.unconfiguredStatusTip"),
   TELEPHONYBEAN_CONNECTACTIONBTNTIP("TelephonyBean.connectActionBtnTip"),
   TELEPHONYBEAN_DISCONNECTACTIONBTNTIP("TelephonyBean.disconnectActionBtnTip"),
   TELEPHONYBEAN_CONFIGUREACTIONBTNTIP("TelephonyBean.configureActionBtnTip"),
   // setup dialog
   TELECONFERENCESETUPDIALOG_SIMPLETITLE("TeleconferenceSetupDialog.simpleTitle"),
   TELECONFERENCESETUPDIALOG_CONFIGLABEL("TeleconferenceSetupDialog.configLabel"),
   TELECONFERENCESETUPDIALOG_STATUSLABEL("TeleconferenceSetupDialog.statusLabel"),
   TELECONFERENCESETUPDIALOG_SAVEBUTTON("TeleconferenceSetupDialog.saveButton"),
   TELECONFERENCESETUPDIALOG_SAVETIP("TeleconferenceSetupDialog.saveTip"),
   TELECONFERENCESETUPDIALOG_CANCELBUTTON("TeleconferenceSetupDialog.cancelButton"),
   TELECONFERENCESETUPDIALOG_CANCELTIP("TeleconferenceSetupDialog.cancelTip"),
   TELECONFERENCESETUPDIALOG_CONNECTBUTTON("TeleconferenceSetupDialog.connectButton"),
   TELECONFERENCESETUPDIALOG_CONNECTTIP("TeleconferenceSetupDialog.connectTip"),
   TELECONFERENCESETUPDIALOG_SAVEANDCONNECTBUTTON("TeleconferenceSetupDialog.saveAndConnectButton"),
   TELECONFERENCESETUPDIALOG_SAVEANDCONNECTTIP("TeleconferenceSetupDialog.saveAndConnectTip"),
   TELECONFERENCESETUPDIALOG_DISCONNECTBUTTON("TeleconferenceSetupDialog.disconnectButton"),
   TELECONFERENCESETUPDIALOG_DISCONNECTTIP("TeleconferenceSetupDialog.disconnectTip"),
   TELECONFERENCESETUPDIALOG_ADVANCEDBUTTON("TeleconferenceSetupDialog.advancedButton"),
   TELECONFERENCESETUPDIALOG_ADVANCEDTIP("TeleconferenceSetupDialog.advancedTip"),
   TELECONFERENCESETUPDIALOG_SIMPLEBUTTON("TeleconferenceSetupDialog.simpleButton"),
   TELECONFERENCESETUPDIALOG_SIMPLETIP("TeleconferenceSetupDialog.simpleTip"),
   TELECONFERENCESETUPDIALOG_HELPBUTTON("TeleconferenceSetupDialog.helpButton"),
   TELECONFERENCESETUPDIALOG_HELPTIP("TeleconferenceSetupDialog.helpTip"),
   TELECONFERENCESETUPDIALOG_CONNECTIONINFORMATION("TeleconferenceSetupDialog.connectionInformation"),
   TELECONFERENCESETUPDIALOG_TELEPHONE("TeleconferenceSetupDialog.telephone"),
   TELECONFERENCESETUPDIALOG_TELEPHONETOOLTIP("TeleconferenceSetupDialog.telephoneTooltip"),
   TELECONFERENCESETUPDIALOG_MODERATORPIN("TeleconferenceSetupDialog.moderatorPIN"),
   TELECONFERENCESETUPDIALOG_MODERATORPINTOOLTIP("TeleconferenceSetupDialog.moderatorPINTooltip"),
   TELECONFERENCESETUPDIALOG_PARTICIPANTPIN("TeleconferenceSetupDialog.participantPIN"),
   TELECONFERENCESETUPDIALOG_PARTICIPANTPINTOOLTIP("TeleconferenceSetupDialog.participantPINToolTip"),
   TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIME("TeleconferenceSetupDialog.teleconferenceAccruedTime"),
   TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIMELIMIT("TeleconferenceSetupDialog.teleconferenceAccruedTimeLimit"),
   /**
    * These are validation message keys for telephone, PIN and SIP URI formats. The commands group
    * at the end holds separate parameter keys under ConfigureTeleconferenceCmd.
    */
   TELECONFERENCESETUPDIALOG_TELEPHONEFORMATERROR("TeleconferenceSetupDialog.telephoneFormatError"),
   TELECONFERENCESETUPDIALOG_TELEPHONECHARACTERERROR("TeleconferenceSetupDialog.telephoneCharacterError"),
   TELECONFERENCESETUPDIALOG_PINFORMATERROR("TeleconferenceSetupDialog.pinFormatError"),
   TELECONFERENCESETUPDIALOG_SIPURIFORMATERROR("TeleconferenceSetupDialog.sipURIFormatError"),
   /**
    * Keys for the advanced view: a title, then labels for the participant, moderator and session
    * sections.
    */
   TELECONFERENCESETUPDIALOG_ADVANCEDTITLE("TeleconferenceSetupDialog.advancedTitle"),
   TELECONFERENCESETUPDIALOG_PARTICIPANTADVANCEDLABEL("TeleconferenceSetupDialog.participantAdvancedLabel"),
   TELECONFERENCESETUPDIALOG_ADVANCEDTELEPHONELABEL("TeleconferenceSetupDialog.advancedTelephoneLabel"),
   TELECONFERENCESETUPDIALOG_ADVANCEDPINLABEL("TeleconferenceSetupDialog.advancedPINLabel"),
   TELECONFERENCESETUPDIALOG_MODERATORADVANCEDLABEL("TeleconferenceSetupDialog.moderatorAdvancedLabel"),
   TELECONFERENCESETUPDIALOG_SESSIONADVANCEDLABEL("TeleconferenceSetupDialog.sessionAdvancedLabel"),
   TELECONFERENCESETUPDIALOG_SESSIONADVANCEDSIPLABEL("TeleconferenceSetupDialog.sessionAdvancedSIPLabel"),
   TELECONFERENCESETUPDIALOG_CANCELMODIFIEDMSG("TeleconferenceSetupDialog.cancelModifiedMsg"),
   TELECONFERENCESETUPDIALOG_CANCELMODIFIEDTITLE("TeleconferenceSetupDialog.cancelModifiedTitle"),
   TELECONFERENCESETUPDIALOG_PARTTELEPHONETOOLTIP("TeleconferenceSetupDialog.partTelephoneTooltip"),
   TELECONFERENCESETUPDIALOG_MODTELEPHONETOOLTIP("TeleconferenceSetupDialog.modTelephoneTooltip"),
   TELECONFERENCESETUPDIALOG_PARTPINTOOLTIP("TeleconferenceSetupDialog.partPINTooltip"),
   TELECONFERENCESETUPDIALOG_MODPINTOOLTIP("TeleconferenceSetupDialog.modPINTooltip"),
   // setup dialog, session pane
   TELECONFERENCESETUPDIALOG_SESTELERDOBTNTOOLTIP("TeleconferenceSetupDialog.sesTeleRdoBtnTooltip"),
   TELECONFERENCESETUPDIALOG_SESSIPRDOBTNTOOLTIP("TeleconferenceSetupDialog.sesSIPRdoBtnTooltip"),
   TELECONFERENCESETUPDIALOG_SESTELETXTFIELDTOOLTIP("TeleconferenceSetupDialog.sesTeleTxtFieldTooltip"),
   TELECONFERENCESETUPDIALOG_SESSIPTXTFIELDTOOLTIP("TeleconferenceSetupDialog.sesSIPTxtFieldTooltip"),
   TELECONFERENCESETUPDIALOG_SESPINTXTFIELDTOOLTIP("TeleconferenceSetupDialog.sesPINTxtFieldTooltip"),

   // save connected leader warning
   TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNING("TeleconferenceSetupDialog.saveConnectedWarning"),
   TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNINGTITLE("TeleconferenceSetupDialog.saveConnectedWarningTitle"),
   // confirm change settings dialog
   TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSTITLE("TeleconferenceSetupDialog.confirmChangeSettingsTitle"),
   TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSCLOSEBTN("TeleconferenceSetupDialog.confirmChangeSettingsCloseBtn"),
   TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSACCEPTBTN("TeleconferenceSetupDialog.confirmChangeSettingsAcceptBtn"),
   TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSREJECTBTN("TeleconferenceSetupDialog.confirmChangeSettingsRejectBtn"),
   TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSMSG("TeleconferenceSetupDialog.confirmChangeSettingsMsg"),
   TELECONFERENCESETUPDIALOG_CONFIRMNAMECOLUMNTITLE("TeleconferenceSetupDialog.confirmNameColumnTitle"),
   TELECONFERENCESETUPDIALOG_CONFIRMORIGCOLUMNTITLE("TeleconferenceSetupDialog.confirmOrigColumnTitle"),
   TELECONFERENCESETUPDIALOG_CONFIRMNEWCOLUMNTITLE("TeleconferenceSetupDialog.confirmNewColumnTitle"),
   TELECONFERENCESETUPDIALOG_CONFIRMCURCOLUMNTITLE("TeleconferenceSetupDialog.confirmCurColumnTitle"),
   TELECONFERENCESETUPDIALOG_CONFIRMCELLUNCHANGED("TeleconferenceSetupDialog.confirmCellUnchanged"),
   TELECONFERENCESETUPDIALOG_CONFIRMLABELPHONE("TeleconferenceSetupDialog.confirmLabelPhone"),
   TELECONFERENCESETUPDIALOG_CONFIRMLABELPIN("TeleconferenceSetupDialog.confirmLabelPin"),
   TELECONFERENCESETUPDIALOG_CONFIRMLABELSIP("TeleconferenceSetupDialog.confirmLabelSip"),


   // connectionDialogs
   CONNECTIONDIALOGS_DIALOGTELEPHONEICON("ConnectionDialogs.dialogTelephoneIcon"),
   CONNECTIONDIALOGS_CONFIRMCONNECTTITLE("ConnectionDialogs.confirmConnectTitle"),
   CONNECTIONDIALOGS_CONFIRMCONNECTYES("ConnectionDialogs.confirmConnectYes"),
   CONNECTIONDIALOGS_CONFIRMCONNECTNO("ConnectionDialogs.confirmConnectNo"),
   CONNECTIONDIALOGS_CONFIRMCONNECTREANNOUNCE("ConnectionDialogs.confirmConnectReannounce"),
   CONNECTIONDIALOGS_CONFIRMCONNECTMSG("ConnectionDialogs.confirmConnectMsg"),
   CONNECTIONDIALOGS_CONNECTIONFAILEDNO("ConnectionDialogs.connectionFailedNo"),
   CONNECTIONDIALOGS_CONNECTIONFAILEDYES("ConnectionDialogs.connectionFailedYes"),
   CONNECTIONDIALOGS_CONNECTIONFAILEDTITLE("ConnectionDialogs.connectionFailedTitle"),
   CONNECTIONDIALOGS_CONNECTIONFAILEDMSG("ConnectionDialogs.connectionFailedMsg"),
   CONNECTIONDIALOGS_SESSIONDISCONNECTYES("ConnectionDialogs.sessionDisconnectYes"),
   CONNECTIONDIALOGS_SESSIONDISCONNECTNO("ConnectionDialogs.sessionDisconnectNo"),
   CONNECTIONDIALOGS_SESSIONDISCONNECTTITLE("ConnectionDialogs.sessionDisconnectTitle"),
   CONNECTIONDIALOGS_SESSIONDISCONNECTMSG("ConnectionDialogs.sessionDisconnectMsg"),
   CONNECTIONDIALOGS_CONFIRMDISCONNECTTITLE("ConnectionDialogs.confirmDisconnectTitle"),
   CONNECTIONDIALOGS_CONFIRMDISCONNECTNO("ConnectionDialogs.confirmDisconnectNo"),
   CONNECTIONDIALOGS_CONFIRMDISCONNECTYES("ConnectionDialogs.confirmDisconnectYes"),
   CONNECTIONDIALOGS_CONFIRMDISCONNECTMSG("ConnectionDialogs.confirmDisconnectMsg"),
   // commands
   TELECONFERENCECMD_BADCONTEXTNOTCONFIGURED("TeleconferenceCmd.badContextNotConfigured"),
   CONNECTTELECONFERENCECMD_BADCONTEXTALREADYCONNECTED("ConnectTeleconferenceCmd.badContextAlreadyConnected"),
   TELECONFERENCECMD_BADCONTEXTNOTCONNECTED("TeleconferenceCmd.badContextNotConnected"),
   TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE("TeleconferenceCmd.badContextTelephonyNotAvailable"),
   /**
    * Parameter error keys come in number and PIN pairs for participant and moderator. For the
    * session, the number key also covers SIP.
    */
   CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTNUMBERINVALID("ConfigureTeleconferenceCmd.badParameterParticipantNumberInvalid"),
   CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTPININVALID("ConfigureTeleconferenceCmd.badParameterParticipantPINInvalid"),
   CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORNUMBERINVALID("ConfigureTeleconferenceCmd.badParameterModeratorNumberInvalid"),
   CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORPININVALID("ConfigureTeleconferenceCmd.badParameterModeratorPINInvalid"),
   CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONNUMBERORSIPINVALID("ConfigureTeleconferenceCmd.badParameterSessionNumberOrSIPInvalid"),
   CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONPININVALID("ConfigureTeleconferenceCmd.badParameterSessionPINInvalid"),
   /**
    * The lone semicolon closes the constant list; Java requires it because fields and constructors
    * follow. New constants go above it, and reordering constants changes ordinal() values and the
    * order of values().
    */
   ;

   /**
    * Holds the key given to the constructor. It is null only when the no-argument constructor
    * runs, a case propName() covers by falling back to name().
    */
   private String propertyName;

   /**
    * A constant declared without an argument, such as FOO, would come through here with no key, so
    * its propName() would return "FOO".
    */
   StringsProperties() {
   }

   /**
    * Stores the key as passed. Passing null gives the same result as the no-argument constructor,
    * since propName() then uses name().
    */
   StringsProperties(String propName) {
      this.propertyName = propName;
   }

   public String propName() {
      // Example: TELEPHONYMODULE_TITLE returns "TelephonyModule.title". A constant with a null key
      // returns its declared name, so the result is never null.
      return (propertyName == null ? name() : propertyName);
   }

}
