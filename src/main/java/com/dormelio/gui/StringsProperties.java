package com.dormelio.gui;

import com.dormelio.util.PropertiesEnum;

/**
 * Maps each constant to the resource key that propName() returns.
 */
public enum StringsProperties implements PropertiesEnum {
MODALDIALOG_DFTCONFIRMTITLE ("ModalDialog.dftConfirmTitle"),
MODALDIALOG_DFTINPUTTITLE ("ModalDialog.dftInputTitle"),
MODALDIALOG_DFTMESSAGETITLE ("ModalDialog.dftMessageTitle"),
MODALDIALOG_PASSWORDBLANK ("ModalDialog.passwordBlank"),
MODALDIALOG_PASSWORDMISMATCH ("ModalDialog.passwordMismatch"),
PREFERENCESDIALOG_APPLY ("PreferencesDialog.apply"),
PREFERENCESDIALOG_CANCEL ("PreferencesDialog.cancel"),
PREFERENCESDIALOG_CLOSE ("PreferencesDialog.close"),
PREFERENCESDIALOG_CLOSECONFIRMATIONMESSAGE ("PreferencesDialog.closeConfirmationMessage"),
PREFERENCESDIALOG_OK ("PreferencesDialog.ok"),
PREFERENCESDIALOG_RESTORE ("PreferencesDialog.restore"),
PREFERENCESDIALOG_RESTOREALL ("PreferencesDialog.restoreAll"),
PREFERENCESDIALOG_RESTOREMODULE ("PreferencesDialog.restoreModule"),
PREFERENCESDIALOG_RESTOREPANEL ("PreferencesDialog.restorePanel"),
PREFERENCESDIALOG_TITLE ("PreferencesDialog.title"),
GUISUPPORT_MACMETAMODKEY ("GuiSupport.macMetaModKey"),
GUISUPPORT_MACCTRLMODKEY ("GuiSupport.macCtrlModKey"),
GUISUPPORT_MACALTMODKEY ("GuiSupport.macAltModKey"),
GUISUPPORT_MACSHIFTMODKEY ("GuiSupport.macShiftModKey");

  /**
   * This stays null only for a constant built with the no-argument constructor. Every constant
   * above passes a key.
   */
  private String propertyName;

  private StringsProperties()
  {}

  private StringsProperties(String propName)
  { this.propertyName = propName; }

  /**
   * Returns the explicit key, or the constant's name() when no key was given.
   */
  @Override
  public String propName()
  { return propertyName == null ? name() : propertyName; }
}
