package com.dormelio.groupware.telephony.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Maps each constant to the property key text that propName() returns. The enum name is
 * independent of the key: renaming a constant leaves its key unchanged, while editing the quoted
 * string changes it.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Each key is written as a prefix, a dot, then an entry name, and the prefix groups keys by
     * area. The prefix comes only from the quoted string, so it need not match the constant's
     * position in the list.
     */
    TELEPHONYMODULE_ICON("TelephonyModule.icon"),
    TELEPHONYMODULE_BRIDGE_ICON("TelephonyModule.bridgeIcon"),
    TELEPHONYBEAN_DISCONNECTEDICON("TelephonyBean.disconnectedIcon"),
    TELEPHONYBEAN_CONNECTINGICON("TelephonyBean.connectingIcon"),
    TELEPHONYBEAN_CONNECTEDICON("TelephonyBean.connectedIcon"),
    TELEPHONYBEAN_CONNECTICON("TelephonyBean.connectIcon"),
    TELEPHONYBEAN_DISCONNECTICON("TelephonyBean.disconnectIcon"),
    TELEPHONYBEAN_CONFIGUREICON("TelephonyBean.configureIcon"),
    TELECONFERENCESETUPDIALOG_CONFIRMCHANGESETTINGSICON("TeleconferenceSetupDialog.confirmChangeSettingsIcon"),
    TELEPHONYMODULE_TITLE("TelephonyModule.title"),
    TELEPHONYMODULE_SETUPMENUITEM("TelephonyModule.setupMenuItem"),
    TELEPHONYMODULE_CONNECTMENUITEM("TelephonyModule.connectMenuItem"),
    TELEPHONYMODULE_DISCONNECTMENUITEM("TelephonyModule.disconnectMenuItem"),
    TELEPHONYMODULE_ANNOUNCEMENUITEM("TelephonyModule.announceMenuItem"),
    TELEPHONYMODULE_VOLUMEUPTOMENUITEM("TelephonyModule.volumeUpToMenuItem"),
    TELEPHONYMODULE_VOLUMEDOWNTOMENUITEM("TelephonyModule.volumeDownToMenuItem"),
    TELEPHONYMODULE_VOLUMEUPFROMMENUITEM("TelephonyModule.volumeUpFromMenuItem"),
    TELEPHONYMODULE_VOLUMEDOWNFROMMENUITEM("TelephonyModule.volumeDownFromMenuItem"),
    TELEPHONYMODULE_TIMEWARNINGTITLE("TelephonyModule.timeWarningTitle"),
    TELEPHONYMODULE_TIMEWARNINGMSG("TelephonyModule.timeWarningMsg"),
    TELEPHONYMODULE_PROGRESSTITLE("TelephonyModule.progressTitle"),
    TELEPHONYMODULE_PROGRESSMESSAGE("TelephonyModule.progressMessage"),
    TELEPHONYMODULE_PROGRESSINITIALIZING("TelephonyModule.progressInitializing"),
    TELEPHONYMODULE_PROGRESSCALLING("TelephonyModule.progressCalling"),
    TELEPHONYMODULE_PROGRESSAUTHENTICATING("TelephonyModule.progressAuthenticating"),
    TELEPHONYMODULE_PROGRESSCONNECTED("TelephonyModule.progressConnected"),
    TELEPHONYBEAN_DISCONNECTEDSTATUSTIP("TelephonyBean.disconnectedStatusTip"),
    TELEPHONYBEAN_CONNECTINGSTATUSTIP("TelephonyBean.connectingStatusTip"),
    TELEPHONYBEAN_CONNECTEDSTATUSTIP("TelephonyBean.connectedStatusTip"),
    TELEPHONYBEAN_UNCONFIGUREDSTATUSTIP("TelephonyBean.unconfiguredStatusTip"),
    TELEPHONYBEAN_CONNECTACTIONBTNTIP("TelephonyBean.connectActionBtnTip"),
    TELEPHONYBEAN_DISCONNECTACTIONBTNTIP("TelephonyBean.disconnectActionBtnTip"),
    TELEPHONYBEAN_CONFIGUREACTIONBTNTIP("TelephonyBean.configureActionBtnTip"),
    TELECONFERENCESETUPDIALOG_TITLE("TeleconferenceSetupDialog.title"),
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
    TELECONFERENCESETUPDIALOG_HELPBUTTON("TeleconferenceSetupDialog.helpButton"),
    TELECONFERENCESETUPDIALOG_HELPTIP("TeleconferenceSetupDialog.helpTip"),
    TELECONFERENCESETUPDIALOG_CONNECTIONINFORMATION("TeleconferenceSetupDialog.connectionInformation"),
    TELECONFERENCESETUPDIALOG_TELEPHONE("TeleconferenceSetupDialog.telephone"),
    TELECONFERENCESETUPDIALOG_MODERATORTELEPHONE("TeleconferenceSetupDialog.moderatorTelephone"),
    TELECONFERENCESETUPDIALOG_PARTICIPANTTELEPHONE("TeleconferenceSetupDialog.participantTelephone"),
    TELECONFERENCESETUPDIALOG_TELEPHONETOOLTIP("TeleconferenceSetupDialog.telephoneTooltip"),
    TELECONFERENCESETUPDIALOG_MODERATORPIN("TeleconferenceSetupDialog.moderatorPIN"),
    TELECONFERENCESETUPDIALOG_MODERATORPINTOOLTIP("TeleconferenceSetupDialog.moderatorPINTooltip"),
    TELECONFERENCESETUPDIALOG_PARTICIPANTPIN("TeleconferenceSetupDialog.participantPIN"),
    /**
     * The key text is kept exactly, including its casing. "participantPINToolTip" uses a capital T
     * where the neighbouring keys end in "Tooltip". Changing the case produces a different string
     * from propName().
     */
    TELECONFERENCESETUPDIALOG_PARTICIPANTPINTOOLTIP("TeleconferenceSetupDialog.participantPINToolTip"),
    TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIME("TeleconferenceSetupDialog.teleconferenceAccruedTime"),
    TELECONFERENCESETUPDIALOG_TELECONFERENCEACCRUEDTIMELIMIT("TeleconferenceSetupDialog.teleconferenceAccruedTimeLimit"),
    TELECONFERENCESETUPDIALOG_TELEPHONEFORMATERROR("TeleconferenceSetupDialog.telephoneFormatError"),
    TELECONFERENCESETUPDIALOG_TELEPHONECHARACTERERROR("TeleconferenceSetupDialog.telephoneCharacterError"),
    TELECONFERENCESETUPDIALOG_PINFORMATERROR("TeleconferenceSetupDialog.pinFormatError"),
    TELECONFERENCESETUPDIALOG_SIPURIFORMATERROR("TeleconferenceSetupDialog.sipURIFormatError"),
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
    TELECONFERENCESETUPDIALOG_SESTELERDOBTNTOOLTIP("TeleconferenceSetupDialog.sesTeleRdoBtnTooltip"),
    TELECONFERENCESETUPDIALOG_SESSIPRDOBTNTOOLTIP("TeleconferenceSetupDialog.sesSIPRdoBtnTooltip"),
    TELECONFERENCESETUPDIALOG_SESTELETXTFIELDTOOLTIP("TeleconferenceSetupDialog.sesTeleTxtFieldTooltip"),
    TELECONFERENCESETUPDIALOG_SESSIPTXTFIELDTOOLTIP("TeleconferenceSetupDialog.sesSIPTxtFieldTooltip"),
    TELECONFERENCESETUPDIALOG_SESPINTXTFIELDTOOLTIP("TeleconferenceSetupDialog.sesPINTxtFieldTooltip"),
    TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNING("TeleconferenceSetupDialog.saveConnectedWarning"),
    TELECONFERENCESETUPDIALOG_SAVECONNECTEDWARNINGTITLE("TeleconferenceSetupDialog.saveConnectedWarningTitle"),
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
    /**
     * Keys from here to the accessible-name entries are grouped by the command whose context or
     * parameter they describe. The dialog keys before them are grouped by UI element instead.
     */
    TELECONFERENCECMD_BADCONTEXTNOTCONFIGURED("TeleconferenceCmd.badContextNotConfigured"),
    /**
     * This key's prefix is ConnectTeleconferenceCmd, unlike the TeleconferenceCmd keys around it.
     * The constant name follows the key's prefix, not the prefix of the entries beside it.
     */
    CONNECTTELECONFERENCECMD_BADCONTEXTALREADYCONNECTED("ConnectTeleconferenceCmd.badContextAlreadyConnected"),
    TELECONFERENCECMD_BADCONTEXTNOTCONNECTED("TeleconferenceCmd.badContextNotConnected"),
    TELECONFERENCECMD_BADCONTEXTTELEPHONYNOTAVAILABLE("TeleconferenceCmd.badContextTelephonyNotAvailable"),
    CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTNUMBERINVALID("ConfigureTeleconferenceCmd.badParameterParticipantNumberInvalid"),
    CONFIGURETELECONFERENCECMD_BADPARAMETERPARTICIPANTPININVALID("ConfigureTeleconferenceCmd.badParameterParticipantPINInvalid"),
    CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORNUMBERINVALID("ConfigureTeleconferenceCmd.badParameterModeratorNumberInvalid"),
    CONFIGURETELECONFERENCECMD_BADPARAMETERMODERATORPININVALID("ConfigureTeleconferenceCmd.badParameterModeratorPINInvalid"),
    CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONNUMBERORSIPINVALID("ConfigureTeleconferenceCmd.badParameterSessionNumberOrSIPInvalid"),
    CONFIGURETELECONFERENCECMD_BADPARAMETERSESSIONPININVALID("ConfigureTeleconferenceCmd.badParameterSessionPINInvalid"),
    /**
     * Declaration order fixes ordinal() and the order of values(). These three were added after
     * the command keys rather than beside the other dialog entries. Inserting a constant earlier
     * in the list shifts the ordinal of every constant after it.
     */
    TELECONFERENCESETUPDIALOG_SESSIONTELACCESSIBLENAME("TeleconferenceSetupDialog.sessionTelAccessibleName"),
    TELECONFERENCESETUPDIALOG_SESSIONPINACCESSIBLENAME("TeleconferenceSetupDialog.sessionPinAccessibleName"),
    TELECONFERENCESETUPDIALOG_SESSIONSIPACCESSIBLENAME("TeleconferenceSetupDialog.sessionSipAccessibleName");

    /**
     * Assigned only by the one-argument constructor, once per constant, and never changed
     * afterwards. It stays null for any constant built with the no-argument constructor.
     */
    private String propertyName;


    /**
     * Leaves propertyName null, so propName() returns name(). No constant uses this form now. Keep
     * it if bare constants should resolve to their enum name.
     */
    StringsProperties() { }


    /**
     * Stores the key as given, without any check; a null argument behaves the same as the
     * no-argument constructor.
     */
    StringsProperties(String propName)
    {
        propertyName = propName;
    }


    /**
     * Never returns null, because name() is always non-null for an enum constant.
     */
    public String propName()
    {
        // Falls back to the constant's own name when no key string was set. For example, a
        // constant declared as TELEPHONYMODULE_TITLE with no argument would yield
        // "TELEPHONYMODULE_TITLE" instead of "TelephonyModule.title". Every constant above passes
        // a non-null string, so the fallback is reached only if one is later declared bare or
        // given null.
        return(propertyName == null ? name() : propertyName);
    }
}
