/*
 * Defines the text and icon resource keys for the GUI components in this package, one constant per
 * key, grouped by the component prefix such as DebugDialog or FileSaveDialog. Each constant stores
 * its key string when it is constructed and reports that string through propName(). Constant names
 * are upper-cased forms of the keys but do not always match them letter for letter, so the stored
 * string, not name(), is the value callers get.
 */
package com.dormelio.gui.component;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum {
/**
 * Each constant passes its exact dot-separated key, in the form Component.entry, to the
 * one-argument constructor, so editing the string changes what propName() reports without touching
 * code that refers to the constant.
 */
KEYCONFIGPANEL_KEYMENUICON ("KeyConfigPanel.keyMenuIcon"),
KEYCONFIGPANEL_KEYMENU ("KeyConfigPanel.keyMenu"),
DEBUGDIALOG_OK ("DebugDialog.ok"),
DEBUGDIALOG_CANCEL ("DebugDialog.cancel"),
DEBUGDIALOG_APPLY ("DebugDialog.apply"),
DEBUGDIALOG_ACTIONICON ("DebugDialog.actionIcon"),
DEBUGDIALOG_BROWSE ("DebugDialog.browse"),
DEBUGDIALOG_ADD ("DebugDialog.add"),
DEBUGDIALOG_REMOVE ("DebugDialog.remove"),
DEBUGDIALOG_NOTIMESTAMPS ("DebugDialog.noTimestamps"),
DEBUGDIALOG_TSTIME ("DebugDialog.tsTime"),
DEBUGDIALOG_TSDATETIME ("DebugDialog.tsDateTime"),
DEBUGDIALOG_TSMILLISECOND ("DebugDialog.tsMillisecond"),
DEBUGDIALOG_DESTINATION ("DebugDialog.destination"),
DEBUGDIALOG_FLAGBORDER ("DebugDialog.flagBorder"),
DEBUGDIALOG_CONSOLE ("DebugDialog.console"),
DEBUGDIALOG_LOGFILE ("DebugDialog.logFile"),
DEBUGDIALOG_ADDPROMPT ("DebugDialog.addPrompt"),
DEBUGDIALOG_ADDTITLE ("DebugDialog.addTitle"),
DEBUGDIALOG_BLANKMSG ("DebugDialog.blankMsg"),
DEBUGDIALOG_BLANKTITLE ("DebugDialog.blankTitle"),
DEBUGDIALOG_DUPMSG ("DebugDialog.dupMsg"),
DEBUGDIALOG_DUPTITLE ("DebugDialog.dupTitle"),
DEBUGDIALOG_UNKNOWNMSG ("DebugDialog.unknownMsg"),
DEBUGDIALOG_UNKNOWNTITLE ("DebugDialog.unknownTitle"),
DEBUGDIALOG_BLANKPATHMSG ("DebugDialog.blankPathMsg"),
DEBUGDIALOG_INVALIDPATHMSG ("DebugDialog.invalidPathMsg"),
DEBUGDIALOG_INVALIDPATHTITLE ("DebugDialog.invalidPathTitle"),
DEBUGDIALOG_ACTIONMENU ("DebugDialog.actionMenu"),
DEBUGDIALOG_ACTIONTITLE ("DebugDialog.actionTitle"),
DEBUGDIALOG_GARBAGECOLLECT ("DebugDialog.garbageCollect"),
DEBUGDIALOG_THREADDUMP ("DebugDialog.threadDump"),
DEBUGDIALOG_SHOWCONSOLEACTION ("DebugDialog.showConsoleAction"),
DEBUGDIALOG_TRACKDEADLOCKSACTION ("DebugDialog.trackDeadlocksAction"),
DEBUGDIALOG_CHECKDEADLOCKSACTION ("DebugDialog.checkDeadlocksAction"),
/**
 * Disclosure icons have three keys per state, an XP, a Vista and a Generic variant, and each
 * variant is a separate constant.
 */
DISCLOSUREBUTTON_EXPANDICONXP ("DisclosureButton.expandIconXP"),
DISCLOSUREBUTTON_EXPANDICONVISTA ("DisclosureButton.expandIconVista"),
DISCLOSUREBUTTON_EXPANDICONGENERIC ("DisclosureButton.expandIconGeneric"),
DISCLOSUREBUTTON_COLLAPSEICONXP ("DisclosureButton.collapseIconXP"),
DISCLOSUREBUTTON_COLLAPSEICONVISTA ("DisclosureButton.collapseIconVista"),
DISCLOSUREBUTTON_COLLAPSEICONGENERIC ("DisclosureButton.collapseIconGeneric"),
EASYDIALOG_CANCELBTN ("EasyDialog.cancelBtn"),
EASYDIALOG_OKBTN ("EasyDialog.okBtn"),
EASYDIALOG_YESBTN ("EasyDialog.yesBtn"),
EASYDIALOG_NOBTN ("EasyDialog.noBtn"),
EASYDIALOG_DONEBTN ("EasyDialog.doneBtn"),
FILESAVEDIALOG_NOFILEMSG ("FileSaveDialog.noFileMsg"),
/**
 * The key and the constant name differ here: this constant reports
 * "FileSaveDialog.invalidFileSaveTitle", and FILESAVEDIALOG_BADSUFFIXMSG below reports
 * "FileSaveDialog.invalidSuffixMsg".
 */
FILESAVEDIALOG_INVALIDFILETITLE ("FileSaveDialog.invalidFileSaveTitle"),
FILESAVEDIALOG_FILEEXISTSTITLE ("FileSaveDialog.fileExistsTitle"),
FILESAVEDIALOG_NOSUFFIXMSG ("FileSaveDialog.noSuffixMsg"),
FILESAVEDIALOG_BADSUFFIXMSG ("FileSaveDialog.invalidSuffixMsg"),
FILESAVEDIALOG_FILEEXISTSMSG ("FileSaveDialog.fileExistsMsg"),
FILESAVEDIALOG_FILEEXISTSOVERWRITEMSG ("FileSaveDialog.fileExistsOverwriteMsg"),
FILESAVEDIALOG_SELECTEDDIRMSG ("FileSaveDialog.selectedDirectoryMsg"),
FILESAVEDIALOG_SELECTEDNONDIRMSG ("FileSaveDialog.selectedNotDirectoryMsg"),
FILESAVEDIALOG_FILENOTWRITABLEMSG ("FileSaveDialog.fileNotWritableMsg"),
FILESAVEDIALOG_NOPARENTDIRMSG ("FileSaveDialog.noParentDirMsg"),
FILESAVEDIALOG_DIRCREATEFAILEDMSG ("FileSaveDialog.dirCreationFailedMsg"),
FILESAVEDIALOG_DIRCREATEFAILEDTITLE ("FileSaveDialog.dirCreationFailedTitle"),
FILESAVEDIALOG_PARENTNOTDIRMSG ("FileSaveDialog.parentNotDirMsg"),
FILESAVEDIALOG_PARENTNOTWRITABLEMSG ("FileSaveDialog.parentNotWritableMsg"),
FILESAVEDIALOG_PARENTNOTWRITABLETITLE ("FileSaveDialog.parentNotWritableTitle"),
HOTKEYPANE_PROMPT ("HotKeyPane.prompt"),
/**
 * The entry part of this key begins with a capital K, unlike the neighbouring KeyConfigPanel keys,
 * and propName() returns it exactly as written.
 */
KEYCONFIGPANEL_KEYMENUTIP ("KeyConfigPanel.KeyMenuTip"),
KEYCONFIGPANEL_FUNCTIONKEYMENU ("KeyConfigPanel.functionKeyMenu"),
KEYCONFIGPANEL_NUMPADKEYMENU ("KeyConfigPanel.numPadKeyMenu"),
KEYCONFIGPANEL_MODKEYMENU ("KeyConfigPanel.modKeyMenu"),
KEYCONFIGPANEL_KEYFIELDTIP ("KeyConfigPanel.keyFieldTip"),
KEYCONFIGPANEL_NOKEYNAME ("KeyConfigPanel.noKeyName"),
KEYCONFIGPANEL_METAKEYCHECKBOX ("KeyConfigPanel.metaKeyCheckbox"),
KEYCONFIGPANEL_METAKEYCHECKBOXTIP ("KeyConfigPanel.metaKeyCheckboxTip"),
KEYCONFIGPANEL_SHIFTKEYCHECKBOX ("KeyConfigPanel.shiftKeyCheckbox"),
KEYCONFIGPANEL_SHIFTKEYCHECKBOXTIP ("KeyConfigPanel.shiftKeyCheckboxTip"),
KEYCONFIGPANEL_CONTROLKEYCHECKBOX ("KeyConfigPanel.controlKeyCheckbox"),
KEYCONFIGPANEL_CONTROLKEYCHECKBOXTIP ("KeyConfigPanel.controlKeyCheckboxTip"),
KEYCONFIGPANEL_ALTKEYCHECKBOX ("KeyConfigPanel.altKeyCheckbox"),
KEYCONFIGPANEL_ALTKEYCHECKBOXTIP ("KeyConfigPanel.altKeyCheckboxTip"),
/**
 * Platform variants insert Win or Mac between the component and the entry, which gives keys such
 * as KeyConfigPanel.Mac.altKeyCheckbox alongside the generic KeyConfigPanel.altKeyCheckbox.
 */
KEYCONFIGPANEL_WIN_METAKEYCHECKBOX ("KeyConfigPanel.Win.metaKeyCheckbox"),
KEYCONFIGPANEL_WIN_METAKEYCHECKBOXTIP ("KeyConfigPanel.Win.metaKeyCheckboxTip"),
KEYCONFIGPANEL_MAC_METAKEYCHECKBOX ("KeyConfigPanel.Mac.metaKeyCheckbox"),
KEYCONFIGPANEL_MAC_METAKEYCHECKBOXTIP ("KeyConfigPanel.Mac.metaKeyCheckboxTip"),
KEYCONFIGPANEL_MAC_ALTKEYCHECKBOX ("KeyConfigPanel.Mac.altKeyCheckbox"),
KEYCONFIGPANEL_MAC_ALTKEYCHECKBOXTIP ("KeyConfigPanel.Mac.altKeyCheckboxTip"),
OPERATIONDIALOG_TITLE ("OperationDialog.title"),
OPERATIONDIALOG_CANCELBUTTON ("OperationDialog.cancelButton"),
PREFERENCESDIALOG_REVERTICON ("PreferencesDialog.revertIcon"),
PREFERENCESDIALOG_TITLE ("PreferencesDialog.title"),
PREFERENCESDIALOG_OK ("PreferencesDialog.ok"),
PREFERENCESDIALOG_CANCEL ("PreferencesDialog.cancel"),
PREFERENCESDIALOG_CLOSE ("PreferencesDialog.close"),
PREFERENCESDIALOG_APPLY ("PreferencesDialog.apply"),
PREFERENCESDIALOG_RESTORE ("PreferencesDialog.restore"),
PREFERENCESDIALOG_RESTOREPANEL ("PreferencesDialog.restorePanel"),
PREFERENCESDIALOG_RESTOREMODULE ("PreferencesDialog.restoreModule"),
PREFERENCESDIALOG_RESTOREALL ("PreferencesDialog.restoreAll"),
PREFERENCESDIALOG_CLOSECONFIRMATIONMESSAGE ("PreferencesDialog.closeConfirmationMessage"),
PREFERENCESDIALOG_INVALIDSETTINGTITLE ("PreferencesDialog.invalidSettingTitle"),
PREFERENCESDIALOG_INVALIDSETTINGMESSAGE ("PreferencesDialog.invalidSettingMessage"),
PROGRESSDIALOG_DEFAULTTITLE ("ProgressDialog.defaultTitle"),
PROGRESSDIALOG_CANCELBTN ("ProgressDialog.cancelBtn"),
PROGRESSDIALOG_ICONIMAGE ("ProgressDialog.iconImage"),
SEARCHTEXTFIELD_DEFAULTICON ("SearchTextField.defaultIcon"),
SEARCHTEXTFIELD_SEARCHCANCELICON ("SearchTextField.searchCancelIcon"),
SEARCHTEXTFIELD_SEARCHHISTORYICON ("SearchTextField.searchHistoryIcon"),
SEARCHTEXTFIELD_BACKGROUNDTEXT ("SearchTextField.backgroundText"),
SEARCHTEXTFIELD_SEARCHCANCELTIP ("SearchTextField.searchCancelTip"),
SEARCHTEXTFIELD_SEARCHHISTORYTIP ("SearchTextField.searchHistoryTip"),
NOTIFICATIONWINDOW_DISMISS ("NotificationWindow.dismiss"),
NOTIFICATIONWINDOW_DISMISSALL ("NotificationWindow.dismissAll"),
/**
 * The semicolon ends the constant list, so a new key is added as another constant before it, with
 * its string passed to the constructor.
 */
NOTIFICATIONWINDOW_NOTIFICATIONCOUNT ("NotificationWindow.notificationCount");

  /**
   * The one-argument constructor sets this once, and nothing changes it afterwards. It stays null
   * only for a constant built with the no-argument constructor, which none of the listed constants
   * use.
   */
  private String propertyName;

  /**
   * Leaves propertyName null, so propName() falls back to the constant's own identifier.
   */
  private StringsProperties()
  {}

  private StringsProperties(String propName)
  { this.propertyName = propName; }

  /**
   * Returns the stored key, or name() when no key was given. For example, DEBUGDIALOG_OK yields
   * "DebugDialog.ok", while a constant made without a key would yield its identifier.
   */
  @Override
  public String propName()
  { return propertyName == null ? name() : propertyName; }
}
