package com.dormelio.groupware.invite.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Invite module global properties enum.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Every member supplies its key explicitly, so lookups use the quoted string, not the enum
     * name.
     */
    INVITEMODULE_ICON("InviteModule.icon"),
    INVITEMODULE_INVITEICON("InviteModule.inviteIcon"),
    INVITEMODULE_NAME("InviteModule.name"),
    INVITEMODULE_INVITEPARTICIPANTMENUITEM("InviteModule.inviteParticipantMenuItem"),
    INVITEMODULE_INVITEATTENDEE("InviteModule.inviteAttendee"),
    INVITEMODULE_INVITETIP("InviteModule.inviteTip"),
    INVITEMODULE_DIALOGTITLE("InviteModule.dialogTitle"),
    INVITEDIALOG_EMAILSUBJECT("InviteDialog.emailSubject"),
    INVITEDIALOG_MESSAGELABEL("InviteDialog.messageLabel"),
    INVITEDIALOG_MESSAGEEDITORTIP("InviteDialog.messageEditorTip"),
    INVITEDIALOG_DEFAULTMESSAGE("InviteDialog.defaultMessage"),
    INVITEDIALOG_LINKFIELDTIP("InviteDialog.linkFieldTip"),
    INVITEDIALOG_KEEPWINDOWOPENBOX("InviteDialog.keepWindowOpenBox"),
    INVITEDIALOG_KEEPWINDOWOPENBOXTIP("InviteDialog.keepWindowOpenBoxTip"),
    INVITEDIALOG_CANCELBUTTON("InviteDialog.cancelButton"),
    INVITEDIALOG_DONEBUTTON("InviteDialog.doneButton"),
    INVITEDIALOG_COPYBUTTONLABEL("InviteDialog.copyButtonLabel"),
    INVITEDIALOG_COPYBUTTONTIP("InviteDialog.copyButtonTip"),
    INVITEDIALOG_EMAILBUTTONLABEL("InviteDialog.emailButtonLabel"),
    INVITEDIALOG_EMAILBUTTONTIP("InviteDialog.emailButtonTip"),
    INVITEDIALOG_DISPLAYAREAPASSWORDCONTENTS("InviteDialog.displayAreaPasswordContents"),
    INVITEDIALOG_IOERRORDIALOGTITLE("InviteDialog.ioErrorDialogTitle"),
    INVITEDIALOG_IOERRORDIALOGMSG("InviteDialog.ioErrorDialogMsg"),
    /**
     * The INVITEOPTIONS keys are used by InviteOptionsPrefsPanel.
     */
    INVITEOPTIONS_TITLE("InviteOptions.title"),
    INVITEOPTIONS_EMAILENCODINGEXPLANATION("InviteOptions.emailEncodingExplanation"),
    INVITEOPTIONS_EMAILENCODINGLABEL("InviteOptions.emailEncodingLabel"),
    INVITEOPTIONS_ENCODINGUTF8DISPLAYNAME("InviteOptions.encodingUTF8DisplayName"),
    /**
     * This message takes the platform encoding name as its argument.
     */
    INVITEOPTIONS_ENCODINGPLATFORMDISPLAYNAME("InviteOptions.encodingPlatformDisplayName")
    ;

    /** Property name */
    private String propertyName;

    /**
     * Creates an enum member with the same property name as its own enum
     * string name.
     */
    private StringsProperties()
    {
    }

    /**
     * Create an enum member with an explicit property name.
     *
     * @param propName property name to override the default name
     */
    private StringsProperties(String propName)
    {
        // A member built with the no-arg constructor leaves this null, which makes propName fall
        // back.
        propertyName = propName;
    }

    /**
     * Return the property name to use as the lookup key. This name may
     * differ from the enum string name if an override was supplied by the
     * constructor.
     *
     * @return Property name
     */
    public String propName()
    {
        // Falls back to the enum name, e.g. a member FOO() declared without a key would look up
        // "FOO".
        return ((propertyName == null) ? name() : propertyName);
    }

}
