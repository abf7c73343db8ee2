/*
 * Maps each enum constant to one resource key string, which the constructor stores and propName
 * returns. Each key follows from its constant's name: the part before the underscore becomes a
 * capitalised class-style name, the part after becomes lower camel case, and a dot joins them. For
 * example, EDITOROPTIONS_TITLE gives EditorOptions.title. Constants are listed in the alphabetical
 * order of their keys, so a new constant keeps that order when placed by its key.
 */
package com.dormelio.groupware.agenda.module;

import com.dormelio.util.PropertiesEnum;

/**
 * The keys of this package's strings that the agenda module's newer screens read.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Keys are grouped by the prefix before the dot, one group per screen-style prefix, with the
     * entries of each group sorted alphabetically. For example, moveDown comes before moveLeft,
     * moveRight and moveUp.
     */
    AGENDAPOPUPMENU_ADDACTION("AgendaPopupMenu.addAction"),
    AGENDAPOPUPMENU_ADDFILE("AgendaPopupMenu.addFile"),
    AGENDAPOPUPMENU_ADDTEXT("AgendaPopupMenu.addText"),
    AGENDAPOPUPMENU_ADDTOPIC("AgendaPopupMenu.addTopic"),
    AGENDAPOPUPMENU_COPY("AgendaPopupMenu.copy"),
    AGENDAPOPUPMENU_CUT("AgendaPopupMenu.cut"),
    AGENDAPOPUPMENU_EDIT("AgendaPopupMenu.edit"),
    AGENDAPOPUPMENU_MOVEDOWN("AgendaPopupMenu.moveDown"),
    AGENDAPOPUPMENU_MOVELEFT("AgendaPopupMenu.moveLeft"),
    AGENDAPOPUPMENU_MOVERIGHT("AgendaPopupMenu.moveRight"),
    AGENDAPOPUPMENU_MOVEUP("AgendaPopupMenu.moveUp"),
    AGENDAPOPUPMENU_PASTE("AgendaPopupMenu.paste"),
    AGENDAPOPUPMENU_REMOVE("AgendaPopupMenu.remove"),
    AGENDAPOPUPMENU_SAVE("AgendaPopupMenu.save"),
    EDITOROPTIONS_ACTIONCOLUMNTITLE("EditorOptions.actionColumnTitle"),
    EDITOROPTIONS_ACTIONLISTLABEL("EditorOptions.actionListLabel"),
    EDITOROPTIONS_MAXIMUMCOLUMNTITLE("EditorOptions.maximumColumnTitle"),
    EDITOROPTIONS_MAXPLANSIZELABEL("EditorOptions.maxPlanSizeLabel"),
    EDITOROPTIONS_MAXSIZEPROMPT("EditorOptions.maxSizePrompt"),
    EDITOROPTIONS_MEGABYTEUNITS("EditorOptions.megabyteUnits"),
    EDITOROPTIONS_MULTIMEDIAQUOTALABEL("EditorOptions.multimediaQuotaLabel"),
    EDITOROPTIONS_PARAMETERCOLUMNTITLE("EditorOptions.parameterColumnTitle"),
    EDITOROPTIONS_PROBLEMCOLORLABEL("EditorOptions.problemColorLabel"),
    EDITOROPTIONS_TITLE("EditorOptions.title"),
    EDITOROPTIONS_TRANSFERQUOTALABEL("EditorOptions.transferQuotaLabel"),
    EDITOROPTIONS_WHITEBOARDQUOTALABEL("EditorOptions.whiteboardQuotaLabel"),
    EDITORPANEL_COMMANDINVALIDPROBLEM("EditorPanel.commandInvalidProblem"),
    EDITORPANEL_COMMANDNOTSPECIFIEDPROBLEM("EditorPanel.commandNotSpecifiedProblem"),
    EDITORPANEL_FILENOTLOADEDPROBLEM("EditorPanel.fileNotLoadedProblem"),
    EDITORPANEL_ITEMDISABLEDPROBLEM("EditorPanel.itemDisabledProblem"),
    EDITORPANEL_ITEMNOTENABLEDPROBLEM("EditorPanel.itemNotEnabledProblem"),
    EDITORPANEL_PARAMETERFILEINVALIDPROBLEM("EditorPanel.parameterFileInvalidProblem"),
    EDITORPANEL_PARAMETERFILETYPEINVALIDPROBLEM("EditorPanel.parameterFileTypeInvalidProblem"),
    EDITORPANEL_PARAMETERINTEGERINVALIDPROBLEM("EditorPanel.parameterIntegerInvalidProblem"),
    EDITORPANEL_PARAMETERINTEGERTOOLARGEPROBLEM("EditorPanel.parameterIntegerTooLargeProblem"),
    EDITORPANEL_PARAMETERINTEGERTOOSMALLPROBLEM("EditorPanel.parameterIntegerTooSmallProblem"),
    EDITORPANEL_PARAMETERINVALIDPROBLEM("EditorPanel.parameterInvalidProblem"),
    EDITORPANEL_PARAMETERNOTSPECIFIEDPROBLEM("EditorPanel.parameterNotSpecifiedProblem"),
    EDITORPANEL_PARAMETERPHONENUMBERINVALIDPROBLEM("EditorPanel.parameterPhoneNumberInvalidProblem"),
    EDITORPANEL_PARAMETERPHONEPININVALIDPROBLEM("EditorPanel.parameterPhonePinInvalidProblem"),
    EDITORPANEL_PARAMETERPHONESIPINVALIDPROBLEM("EditorPanel.parameterPhoneSipInvalidProblem"),
    EDITORPANEL_PARAMETERURLINVALIDPROBLEM("EditorPanel.parameterUrlInvalidProblem"),
    EDITORPANEL_QUOTAEXCEEDEDPROBLEM("EditorPanel.quotaExceededProblem"),
    /**
     * ExecutableTask keys come in Message and Title pairs for each command outcome, except
     * commandFailedWithReasonMessage, which has no Title key of its own.
     */
    EXECUTABLETASK_COMMANDCONTEXTBADMESSAGE("ExecutableTask.commandContextBadMessage"),
    EXECUTABLETASK_COMMANDCONTEXTBADTITLE("ExecutableTask.commandContextBadTitle"),
    EXECUTABLETASK_COMMANDCREATIONFAILEDMESSAGE("ExecutableTask.commandCreationFailedMessage"),
    EXECUTABLETASK_COMMANDCREATIONFAILEDTITLE("ExecutableTask.commandCreationFailedTitle"),
    EXECUTABLETASK_COMMANDFAILEDMESSAGE("ExecutableTask.commandFailedMessage"),
    EXECUTABLETASK_COMMANDFAILEDTITLE("ExecutableTask.commandFailedTitle"),
    EXECUTABLETASK_COMMANDFAILEDWITHREASONMESSAGE("ExecutableTask.commandFailedWithReasonMessage"),
    EXECUTABLETASK_COMMANDNOTCHAIRMESSAGE("ExecutableTask.commandNotChairMessage"),
    EXECUTABLETASK_COMMANDNOTCHAIRTITLE("ExecutableTask.commandNotChairTitle"),
    EXECUTABLETASK_COMMANDNOTFOUNDMESSAGE("ExecutableTask.commandNotFoundMessage"),
    EXECUTABLETASK_COMMANDNOTFOUNDTITLE("ExecutableTask.commandNotFoundTitle"),
    EXECUTABLETASK_COMMANDNOTONLINEMESSAGE("ExecutableTask.commandNotOnlineMessage"),
    EXECUTABLETASK_COMMANDNOTONLINETITLE("ExecutableTask.commandNotOnlineTitle"),
    EXECUTABLETASK_COMMANDNOTPLAYBACKMESSAGE("ExecutableTask.commandNotPlaybackMessage"),
    EXECUTABLETASK_COMMANDNOTPLAYBACKTITLE("ExecutableTask.commandNotPlaybackTitle"),
    EXECUTABLETASK_COMMANDPARAMETERBADMESSAGE("ExecutableTask.commandParameterBadMessage"),
    EXECUTABLETASK_COMMANDPARAMETERBADTITLE("ExecutableTask.commandParameterBadTitle"),
    EXECUTABLETASK_COMMANDUNKNOWNMESSAGE("ExecutableTask.commandUnknownMessage"),
    EXECUTABLETASK_COMMANDUNKNOWNTITLE("ExecutableTask.commandUnknownTitle"),
    /**
     * The size-unit keys are sorted by name, not by magnitude: bytes, gigabytes, kilobytes,
     * megabytes.
     */
    FILESEDITOR_FILELISTNAME("FilesEditor.fileListName"),
    FILESEDITOR_FILESIZEBYTES("FilesEditor.fileSizeBytes"),
    FILESEDITOR_FILESIZEGIGABYTES("FilesEditor.fileSizeGigabytes"),
    FILESEDITOR_FILESIZEKILOBYTES("FilesEditor.fileSizeKilobytes"),
    FILESEDITOR_FILESIZEMEGABYTES("FilesEditor.fileSizeMegabytes"),
    PROPERTYEDITOR_ACTIONTITLE("PropertyEditor.actionTitle"),
    PROPERTYEDITOR_AUTOLOADBOX("PropertyEditor.autoloadBox"),
    PROPERTYEDITOR_BROWSEBUTTON("PropertyEditor.browseButton"),
    PROPERTYEDITOR_COMMANDLABEL("PropertyEditor.commandLabel"),
    PROPERTYEDITOR_DESCRIPTIONLABEL("PropertyEditor.descriptionLabel"),
    PROPERTYEDITOR_DURATIONLABEL("PropertyEditor.durationLabel"),
    PROPERTYEDITOR_FILETITLE("PropertyEditor.fileTitle"),
    PROPERTYEDITOR_NAMELABEL("PropertyEditor.nameLabel"),
    PROPERTYEDITOR_NOCOMMANDITEM("PropertyEditor.noCommandItem"),
    PROPERTYEDITOR_NOITEMTITLE("PropertyEditor.noItemTitle"),
    PROPERTYEDITOR_NOTELABEL("PropertyEditor.noteLabel"),
    PROPERTYEDITOR_PICKREGIONBUTTON("PropertyEditor.pickRegionButton"),
    PROPERTYEDITOR_PICKREGIONPROMPT("PropertyEditor.pickRegionPrompt"),
    PROPERTYEDITOR_TEXTLABEL("PropertyEditor.textLabel"),
    PROPERTYEDITOR_TEXTTITLE("PropertyEditor.textTitle"),
    /**
     * The semicolon ends the constant list; every constant above passes exactly one key string to
     * the constructor.
     */
    PROPERTYEDITOR_TOPICTITLE("PropertyEditor.topicTitle");

    /**
     * Assigned only in the constructor, once per constant, and returned unchanged by propName.
     */
    private String propertyName;

    /**
     * Enum constructors are implicitly private, so this runs only once for each constant listed
     * above, when the enum class is initialised.
     */
    StringsProperties(String propName)
    {
        propertyName = propName;
    }

    /**
     * Callers need this method rather than name() or toString(), which return the upper-case
     * constant name such as AGENDAPOPUPMENU_ADDACTION instead of the key
     * AgendaPopupMenu.addAction.
     */
    public String propName()
    {
        return propertyName;
    }
}
