/*
 * Maps each text string the transfer module shows to its key in this package's Strings.properties.
 * Callers pass a constant to I18n.getString, with any message arguments, instead of writing the
 * key as a literal. The constant's name is only a Java handle. The quoted key is what the lookup
 * uses, through propName().
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.util.PropertiesEnum;

/**
 * The definition of text string property keys, the default values for
 * which are stored in the <i>Strings.properties</i> of this package.
 */
public enum StringsProperties implements PropertiesEnum {
    /**
     * Lookups go through propName(), so the quoted key must match an entry in Strings.properties.
     * Renaming a constant leaves its key unchanged.
     */
    TRANSFERBEAN_SAVECOL("TransferBean.saveCol"),
    TRANSFERBEAN_SAVECOL_ACCESSIBLENAME("TransferBean.saveCol.accessibleName"),
    /**
     * TransferBean also loads the saving and saved icons with getIcon using the literal keys
     * "TransferBean.savingIcon" and "TransferBean.savedIcon", so these two keys must stay equal to
     * those literals.
     */
    TRANSFERBEAN_SAVINGICON("TransferBean.savingIcon"),
    TRANSFERBEAN_SAVINGICON_ACCESSIBLENAME("TransferBean.savingIcon.accessibleName"),
    TRANSFERBEAN_SAVEDICON("TransferBean.savedIcon"),
    TRANSFERBEAN_SAVEDICON_ACCESSIBLENAME("TransferBean.savedIcon.accessibleName"),
    TRANSFERMODULE_SHOWICON("TransferModule.showIcon"),
    TRANSFERMODULE_SHOWICON_ACCESSIBLENAME("TransferModule.showIcon.accessibleName"),
    TRANSFERMODULE_COLICON("TransferModule.colIcon"),
    TRANSFERMODULE_COLICON_ACCESSIBLENAME("TransferModule.colIcon.accessibleName"),
    TRANSFERMODULE_ACCESSICON("TransferModule.accessIcon"),
    TRANSFERMODULE_ACCESSICON_ACCESSIBLENAME("TransferModule.accessIcon.accessibleName"),
    TRANSFERMODULE_LOADFEATUREICON("TransferModule.loadFeatureIcon"),
    /**
     * TransferBean builds its COLUMN_NAMES headers from these keys in the order of its COL_
     * indices. The order of the constants here does not affect column order.
     */
    TRANSFERBEAN_FILENAMECOL("TransferBean.filenameCol"),
    TRANSFERBEAN_SIZECOL("TransferBean.sizeCol"),
    TRANSFERBEAN_OWNERCOL("TransferBean.ownerCol"),
    TRANSFERBEAN_STATUSCOL("TransferBean.statusCol"),
    TRANSFERBEAN_SERVERCOL("TransferBean.serverCol"),
    /**
     * LengthCellRenderer reads the three formatLength keys as literal strings, not through these
     * constants. Each format gets a size (bytes, whole KiB or fractional MiB) and a float fraction
     * of bytes done.
     */
    TRANSFERBEAN_FORMATLENGTHB("TransferBean.formatLengthB"),
    TRANSFERBEAN_FORMATLENGTHK("TransferBean.formatLengthK"),
    TRANSFERBEAN_FORMATLENGTHM("TransferBean.formatLengthM"),
    /**
     * The abort message takes the file name. Both fileRemoved and doSave show it, in the first
     * case while a save for the removed UID is still running.
     */
    TRANSFERBEAN_SAVEABORTMSG("TransferBean.saveAbortMsg"),
    TRANSFERBEAN_SAVEABORTTITLE("TransferBean.saveAbortTitle"),
    TRANSFERBEAN_SAVESTARTMSG("TransferBean.saveStartMsg"),
    TRANSFERBEAN_SAVESTARTTITLE("TransferBean.saveStartTitle"),
    TRANSFERBEAN_SAVECOMPLETEMSG("TransferBean.saveCompleteMsg"),
    TRANSFERBEAN_SAVECOMPLETETITLE("TransferBean.saveCompleteTitle"),
    TRANSFERBEAN_LOADFILE("TransferBean.loadFile"),
    TRANSFERBEAN_LOADURL("TransferBean.loadURL"),
    TRANSFERBEAN_LOADFILEMENU("TransferBean.loadFileMenu"),
    TRANSFERBEAN_LOADURLMENU("TransferBean.loadURLMenu"),
    TRANSFERBEAN_COMPLETE("TransferBean.complete"),
    TRANSFERBEAN_LOADING("TransferBean.loading"),
    TRANSFERBEAN_PARTIAL("TransferBean.partial"),
    /**
     * The single-row confirmation takes the item name as its argument. The multiple-row form takes
     * none.
     */
    TRANSFERBEAN_DELETECONFIRMMSG("TransferBean.deleteConfirmMsg"),
    TRANSFERBEAN_DELETECONFIRMTITLE("TransferBean.deleteConfirmTitle"),
    TRANSFERBEAN_DELETEMULTIPLECONFIRMMSG("TransferBean.deleteMultipleConfirmMsg"),
    TRANSFERBEAN_DELETEMULTIPLECONFIRMTITLE("TransferBean.deleteMultipleConfirmTitle"),
    /**
     * The cancel query gets the item name and the target file as arguments.
     */
    TRANSFERBEAN_CANCELQUERY("TransferBean.cancelQuery"),
    TRANSFERBEAN_CANCELQUERYTITLE("TransferBean.cancelQueryTitle"),
    TRANSFERBEAN_LOADFILETITLE("TransferBean.loadFileTitle"),
    TRANSFERBEAN_LOADURLTITLE("TransferBean.loadURLTitle"),
    TRANSFERBEAN_ERRORTITLE("TransferBean.errorTitle"),
    TRANSFERBEAN_WRITEEXCEPTION("TransferBean.writeException"),
    TRANSFERBEAN_WRITEERRORTITLE("TransferBean.writeErrorTitle"),
    TRANSFERBEAN_FILEEXISTS("TransferBean.fileExists"),
    TRANSFERBEAN_EXISTSTITLE("TransferBean.existsTitle"),
    /**
     * The save prompt takes the owner's display name and the file name. The preload prompt takes
     * only the file name and is used when the owner is " ---".
     */
    TRANSFERBEAN_SAVEPROMPT("TransferBean.savePrompt"),
    TRANSFERBEAN_SAVEPRELOADPROMPT("TransferBean.savePreloadPrompt"),
    TRANSFERBEAN_PROMPTTITLE("TransferBean.promptTitle"),
    /**
     * The upload-only and download-only queries each take one indented list of names. The combined
     * query takes the download list first, then the upload list.
     */
    TRANSFERBEAN_DLDISCONNECTQUERY("TransferBean.dlDisconnectQuery"),
    TRANSFERBEAN_ULDISCONNECTQUERY("TransferBean.ulDisconnectQuery"),
    TRANSFERBEAN_DISCONNECTQUERY("TransferBean.disconnectQuery"),
    TRANSFERBEAN_DISCONNECTTITLE("TransferBean.disconnectTitle"),
    TRANSFERBEAN_ADDFILEBUTTONTIP("TransferBean.addFileButtonTip"),
    TRANSFERBEAN_ADDURLBUTTONTIP("TransferBean.addURLButtonTip"),
    TRANSFERBEAN_SAVEFILEBUTTONTIP("TransferBean.saveFileButtonTip"),
    TRANSFERBEAN_DELETEFILEBUTTONTIP("TransferBean.deleteFileButtonTip"),
    TRANSFERBEAN_PROMPTBUTTONTIP("TransferBean.promptButtonTip"),
    TRANSFERMODULE_TITLE("TransferModule.title"),
    TRANSFERMODULE_SHOWMENU("TransferModule.showMenu"),
    TRANSFERMODULE_SHOWTIP("TransferModule.showTip"),
    TRANSFERMODULE_HIDETIP("TransferModule.hideTip"),
    /**
     * LOADDIALOG_PUSH also labels the push check box that TransferBean adds to its file chooser.
     */
    LOADDIALOG_LOAD("LoadDialog.load"),
    LOADDIALOG_CANCEL("LoadDialog.cancel"),
    LOADDIALOG_SRCURLLABEL("LoadDialog.srcUrlLabel"),
    LOADDIALOG_PUSH("LoadDialog.push"),
    /**
     * The file-not-found message takes the chosen file as its argument.
     */
    LOADDIALOG_FILENOTFOUND("LoadDialog.fileNotFound"),
    LOADDIALOG_ERRORTITLE("LoadDialog.errorTitle"),
    TRANSFERMODULE_COLUMNTOOLTIP("TransferModule.columnTooltip"),
    TRANSFERMODULE_COLUMNTOOLTIPCHAIR("TransferModule.columnTooltipChair"),
    CLIENTAPIIMPL_FILETRANSFERPROVIDERNAME("ClientAPIImpl.FileTransferProviderName"),
    LOADFILECMD_BADPARAMFILENOTSET("LoadFileCmd.badParamFileNotSet"),
    LOADFILECMD_BADPARAMURLNOTSUPPORTED("LoadFileCmd.badParamURLNotSupported"),
    LOADFILECMD_BADPARAMINVALIDURL("LoadFileCmd.badParamInvalidURL"),
    PROMPTTOSAVEFILECMD_BADPARAMFILENOTSET("PromptToSaveFileCmd.badParamFileNotSet"),
    PROMPTTOSAVEFILECMD_BADPARAMFILENOTFOUND("PromptToSaveFileCmd.badParamFileNotFound"),
    TRANSFERPUBLISHER_DISPLAYNAME("TransferPublisher.displayName"),
    TRANSFERPUBLISHER_ICON("TransferPublisher.icon"),
    TRANSFERPUBLISHER_TYPE_RECEIVE_FILE("TransferPublisher.type.receive.file"),
    /**
     * These two constants carry a TRANSFERPUBLISHER_ name but TransferBean keys. The properties
     * file must use the TransferBean form.
     */
    TRANSFERPUBLISHER_MESSAGE_SAVE_PROMPT("TransferBean.messagingSavePrompt"),
    /**
     * These are the published forms of the two save prompts, sent through sendReceiveFileMessage
     * before the user answers. They take the same arguments as the matching TRANSFERBEAN_ prompts.
     */
    TRANSFERPUBLISHER_MESSAGING_SAVE_PRELOAD_PROMPT("TransferBean.messagingSavePreloadPrompt");
    
    /**
     * Set once at construction and never changed, so a constant's key stays fixed for the life of
     * the program.
     */
    private String propertyName;

    /**
     * Leaves propertyName null, so propName() falls back to name() for any constant declared
     * without a key.
     */
    private StringsProperties()
    {
    }

    /**
     * Each constant listed above passes its key through this constructor.
     */
    private StringsProperties(String propName)
    {
        this.propertyName = propName;
    }

    /**
     * Returns the key used in Strings.properties, e.g. TRANSFERBEAN_SAVECOL gives
     * "TransferBean.saveCol".
     */
    public String propName()
    {
        // Only a constant built with the no-argument constructor has a null property name; its
        // enum name is then used as the key.
        return (propertyName == null ? name() : propertyName);
    }
}
