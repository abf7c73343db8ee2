/*
 * Maps each symbolic constant to the key of a localized string used by the whiteboard module and
 * its commands. Each constant gets its key string once, when the constant is built, and keeps it
 * in one field. propName() then returns that key, or the constant's own name() if no key was
 * given. Because the enum implements PropertiesEnum, code written against that interface can pass
 * any of these constants where a key is wanted.
 */
package com.dormelio.groupware.whiteboard.module;

import com.dormelio.util.PropertiesEnum;

/**
 * All externalized properties for a module, bean, or
 * application must be defined in an enumeration that
 * implements <code>PropertiesEnum</code>:
 * <ul><li>
 *     each name <b>must</b> match the first part a key in <code>StringsXX.properties</code>
 *     up to but not including the first period.  For example, the key
 *     <code>MyBean.iconFile</code> maps to <code>MYBEAN_ICONFILE</code>.
 * </li><li>
 *     the name can have embedded underscores which are converted to periods.
 *     For example, the key <code>MyBean.myIcon.iconFile</code> maps to
 *     <code>MYBEAN_MYICON_ICONFILE</code>.
 * </li><li>
 *     the value is needed when the enumeration name has no correspondence with
 *     any key in <code>StringsXX.properties</code>.  For example, an enumeration
 *     name might be <code>SORT_BY_NAME</code> but the key in
 *     <code>StringsXX.properties</code> might be <code>list.sortByName</code>.
 * </li>
 * </ul>
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Key strings are case-sensitive and keep the camel case that the upper-case constant name
     * loses. For example, WHITEBOARDMODULE_AUTOSCALEARGUMENT resolves to
     * "WhiteboardModule.autoScaleArgument", while name() would yield
     * "WHITEBOARDMODULE_AUTOSCALEARGUMENT", which would not match that key.
     */
    WHITEBOARDMODULE_AUTOSCALEARGUMENT("WhiteboardModule.autoScaleArgument"),
    WHITEBOARDMODULE_NOTAUTOSCALEARGUMENT("WhiteboardModule.notAutoScaleArgument"),
    WHITEBOARDMODULE_FOLLOW("WhiteboardModule.follow"),
    WHITEBOARDMODULE_LOADARGUMENT("WhiteboardModule.loadArgument"),
    WHITEBOARDMODULE_NOTFOLLOW("WhiteboardModule.notFollow"),
    WHITEBOARDMODULE_PALETTEARGUMENT("WhiteboardModule.paletteArgument"),
    WHITEBOARDMODULE_SCALEBUTTONSARGUMENT("WhiteboardModule.scaleButtonsArgument"),
    WHITEBOARDMODULE_SHOWSCREENCOUNTERARG("WhiteboardModule.showScreenCounterArg"),
    /**
     * From here the icon keys mostly come in pairs. The second constant's key is the first one's
     * key plus ".accessibleName", so "WhiteboardBean.newIcon" pairs with
     * "WhiteboardBean.newIcon.accessibleName". Keep both halves when adding or renaming an icon.
     */
    WHITEBOARDBEAN_NEWICON("WhiteboardBean.newIcon"),
    WHITEBOARDBEAN_NEWICON_ACCESSIBLENAME("WhiteboardBean.newIcon.accessibleName"),
    WHITEBOARDBEAN_DELICON("WhiteboardBean.delIcon"),
    WHITEBOARDBEAN_DELICON_ACCESSIBLENAME("WhiteboardBean.delIcon.accessibleName"),
    WHITEBOARDBEAN_NEXTICON("WhiteboardBean.nextIcon"),
    WHITEBOARDBEAN_NEXTICON_ACCESSIBLENAME("WhiteboardBean.nextIcon.accessibleName"),
    WHITEBOARDBEAN_PREVICON("WhiteboardBean.prevIcon"),
    WHITEBOARDBEAN_PREVICON_ACCESSIBLENAME("WhiteboardBean.prevIcon.accessibleName"),
    WHITEBOARDBEAN_OPENICON("WhiteboardBean.openIcon"),
    WHITEBOARDBEAN_OPENICON_ACCESSIBLENAME("WhiteboardBean.openIcon.accessibleName"),
    WHITEBOARDBEAN_SAVEICON("WhiteboardBean.saveIcon"),
    WHITEBOARDBEAN_SAVEICON_ACCESSIBLENAME("WhiteboardBean.saveIcon.accessibleName"),
    WHITEBOARDBEAN_PRINTICON("WhiteboardBean.printIcon"),
    WHITEBOARDBEAN_PRINTICON_ACCESSIBLENAME("WhiteboardBean.printIcon.accessibleName"),
    WHITEBOARDBEAN_IMPORTICON("WhiteboardBean.importIcon"),
    WHITEBOARDBEAN_IMPORTICON_ACCESSIBLENAME("WhiteboardBean.importIcon.accessibleName"),
    WHITEBOARDBEAN_ERASEICON("WhiteboardBean.eraseIcon"),
    WHITEBOARDBEAN_ERASEICON_ACCESSIBLENAME("WhiteboardBean.eraseIcon.accessibleName"),
    WHITEBOARDBEAN_THINCLIENTICON("WhiteboardBean.thinClientIcon"),
    WHITEBOARDBEAN_THINCLIENTICON_ACCESSIBLENAME("WhiteboardBean.thinClientIcon.accessibleName"),
    WHITEBOARDMODULE_ACCESSICON("WhiteboardModule.accessIcon"),
    WHITEBOARDMODULE_ACCESSICON_ACCESSIBLENAME("WhiteboardModule.accessIcon.accessibleName"),
    WHITEBOARDMODULE_ACTIVEICON("WhiteboardModule.activeIcon"),
    WHITEBOARDMODULE_ACTIVEICON_ACCESSIBLENAME("WhiteboardModule.activeIcon.accessibleName"),
    WHITEBOARDMODULE_OFFICON("WhiteboardModule.offIcon"),
    WHITEBOARDMODULE_OFFICON_ACCESSIBLENAME("WhiteboardModule.offIcon.accessibleName"),
    /**
     * OFFACTIVE follows the same pairing as the icon keys even though its name has no "Icon"
     * suffix. Its key ends in "offActive" with a capital A.
     */
    WHITEBOARDMODULE_OFFACTIVE("WhiteboardModule.offActive"),
    WHITEBOARDMODULE_OFFACTIVE_ACCESSIBLENAME("WhiteboardModule.offActive.accessibleName"),
    WHITEBOARDMODULE_HEADERICON("WhiteboardModule.headerIcon"),
    WHITEBOARDMODULE_HEADERICON_ACCESSIBLENAME("WhiteboardModule.headerIcon.accessibleName"),
    /**
     * PALETTERESOURCE has no accessibleName partner, unlike the icon constants around it.
     */
    WHITEBOARDMODULE_PALETTERESOURCE("WhiteboardModule.paletteResource"),
    WHITEBOARDMODULE_TOOLICON("WhiteboardModule.toolIcon"),
    WHITEBOARDMODULE_TOOLICON_ACCESSIBLENAME("WhiteboardModule.toolIcon.accessibleName"),
    /**
     * These DataModel keys capitalize the segment after the period
     * ("DataModel.DefaultClassScreenName"), unlike most other keys. Only the explicit string
     * passed here matches that casing.
     */
    DATAMODEL_DEFAULTCLASSSCREENNAME("DataModel.DefaultClassScreenName"),
    DATAMODEL_DEFAULTWORKSCREENNAME("DataModel.DefaultWorkScreenName"),
    DATAMODEL_DEFAULTWORKGROUPNAME("DataModel.DefaultWorkGroupName"),
    DATAMODEL_DEFAULTCLASSGROUPNAME("DataModel.DefaultClassGroupName"),
    /**
     * FileUtils keys mostly pair a message key with a title key, such as cantSaveMsg and
     * cantSaveTitle. A lookup for one part of a message does not supply the other.
     */
    FILEUTILS_CANTFINDFILE("FileUtils.cantFindFile"),
    FILEUTILS_CANTFINDFILETITLE("FileUtils.cantFindFileTitle"),
    FILEUTILS_CANTSAVEMSG("FileUtils.cantSaveMsg"),
    FILEUTILS_CANTSAVETITLE("FileUtils.cantSaveTitle"),
    FILEUTILS_UNKNOWNFILE("FileUtils.unknownFile"),
    FILEUTILS_UNKNOWNFILETITLE("FileUtils.unknownFileTitle"),
    FILEUTILS_EMPTYFILE("FileUtils.emptyFile"),
    FILEUTILS_EMPTYFILETITLE("FileUtils.emptyFileTitle"),
    FILEUTILS_FILEEXISTSMSG("FileUtils.fileExistsMsg"),
    FILEUTILS_FILEEXISTSTITLE("FileUtils.fileExistsTitle"),
    FILEUTILS_IMPORTPRESENTATION("FileUtils.importPresentation"),
    FILEUTILS_IMPORTPRESENTATIONERROR("FileUtils.importPresentationError"),
    FILEUTILS_LOADDIALOG("FileUtils.loadDialog"),
    FILEUTILS_LOADDIALOGTITLE("FileUtils.loadDialogTitle"),
    FILEUTILS_ALLREADABLEFILESFILTER("FileUtils.allReadableFilesFilter"),
    FILEUTILS_SAVEDIALOGTITLE("FileUtils.saveDialogTitle"),
    FILEUTILS_SAVEDIALOG("FileUtils.saveDialog"),
    FILEUTILS_WRONGTYPE("FileUtils.wrongType"),
    FILEUTILS_LOADIMG("FileUtils.loadImg"),
    FILEUTILS_SIZEDIALOGTITLE("FileUtils.sizeDialogTitle"),
    FILEUTILS_OKBUTTON("FileUtils.okButton"),
    FILEUTILS_CANCELBUTTON("FileUtils.cancelButton"),
    /**
     * Size warnings use one key per unit (plain, KB, MB, GB) plus a shared title. The text for
     * each unit comes from its own entry, so adding a unit means adding both a constant and a key.
     */
    FILEUTILS_TOOBIG("FileUtils.tooBig"),
    FILEUTILS_TOOBIGKB("FileUtils.tooBigKB"),
    FILEUTILS_TOOBIGMB("FileUtils.tooBigMB"),
    FILEUTILS_TOOBIGGB("FileUtils.tooBigGB"),
    FILEUTILS_TOOBIGTITLE("FileUtils.tooBigTitle"),
    FILEUTILS_CANNOTREPLACE("FileUtils.cannotReplace"),
    FILEUTILS_CANNOTREPLACETITLE("FileUtils.cannotReplaceTitle"),
    /**
     * The "ImageAcceptIMPS." prefix is written here exactly as it must appear in the properties
     * file, including its mixed case.
     */
    IMAGEACCEPTIMPS_NAME("ImageAcceptIMPS.name"),
    IMAGEACCEPTIMPS_NOTACCESSIBLE("ImageAcceptIMPS.notAccessible"),
    IMAGEACCEPTIMPS_INVALIDINSERTIONMODE("ImageAcceptIMPS.invalidInsertionMode"),
    IMAGEACCEPTIMPS_INVALIDORIENTATIONMODE("ImageAcceptIMPS.invalidOrientationMode"),
    IMAGEACCEPTIMPS_INVALIDSIZEMODE("ImageAcceptIMPS.invalidSizeMode"),
    IMAGEACCEPTIMPS_CACHEFULLEXCEPTION("ImageAcceptIMPS.cacheFullException"),
    IMAGEACCEPTIMPS_NOSCREEN("ImageAcceptIMPS.noScreen"),
    IMAGEACCEPTIMPS_NOIMAGE("ImageAcceptIMPS.noImage"),
    IMAGEACCEPTIMPS_INVALIDSCREEN("ImageAcceptIMPS.invalidScreen"),
    IMAGEACCEPTIMPS_INVALIDBACKGROUND("ImageAcceptIMPS.invalidBackground"),
    IMAGEACCEPTIMPS_INVALIDIMAGE("ImageAcceptIMPS.invalidImage"),
    IMAGEACCEPTIMPS_CANNOTCREATESCREEN("ImageAcceptIMPS.cannotCreateScreen"),
    /**
     * The ordering keys sit next to the filter description under the same "ImageFileFilter."
     * prefix.
     */
    IMAGEFILEFILTER_DESCRIPTION("ImageFileFilter.description"),
    IMAGEFILEFILTER_ORDERINGTITLE("ImageFileFilter.orderingTitle"),
    IMAGEFILEFILTER_SELECTEDORDER("ImageFileFilter.selectedOrder"),
    IMAGEFILEFILTER_ALPHAORDER("ImageFileFilter.alphaOrder"),
    IMAGEFILEFILTER_NUMERICORDER("ImageFileFilter.numericOrder"),
    /**
     * Each save processor here (image, WBD, PDF) has its own error and errorTitle keys rather than
     * sharing one pair.
     */
    IMAGESAVEPROCESSOR_ERROR("ImageSaveProcessor.error"),
    IMAGESAVEPROCESSOR_ERRORTITLE("ImageSaveProcessor.errorTitle"),
    /**
     * ScreenViewDialog keys include separate tooltip keys (cancelTip, participantTip, screenTip,
     * noScreenTip) next to the visible labels.
     */
    SCREENVIEWDIALOG_TITLE("ScreenViewDialog.title"),
    SCREENVIEWDIALOG_SCREENNAME("ScreenViewDialog.screenName"),
    SCREENVIEWDIALOG_POPUP("ScreenViewDialog.popup"),
    SCREENVIEWDIALOG_CANCEL("ScreenViewDialog.cancel"),
    SCREENVIEWDIALOG_CANCELTIP("ScreenViewDialog.cancelTip"),
    SCREENVIEWDIALOG_PARTICIPANTTIP("ScreenViewDialog.participantTip"),
    SCREENVIEWDIALOG_SCREENTIP("ScreenViewDialog.screenTip"),
    SCREENVIEWDIALOG_NOSCREENTIP("ScreenViewDialog.noScreenTip"),
    WBDSAVEDIALOG_ELEMENTS("WBDSaveDialog.elements"),
    WBDSAVEPROCESSOR_ERROR("WBDSaveProcessor.error"),
    WBDSAVEPROCESSOR_ERRORTITLE("WBDSaveProcessor.errorTitle"),
    PDFSAVEPROCESSOR_ERROR("PDFSaveProcessor.error"),
    PDFSAVEPROCESSOR_ERRORTITLE("PDFSaveProcessor.errorTitle"),
    /**
     * The scaling title keys differ only in their suffix (ScaleY, ScaleX, ScaleBoth, ScaleSame).
     * Each one needs its own entry in the strings file.
     */
    WHITEBOARDBEAN_TITLE("WhiteboardBean.title"),
    WHITEBOARDBEAN_TITLESCALEY("WhiteboardBean.titleScaleY"),
    WHITEBOARDBEAN_TITLESCALEX("WhiteboardBean.titleScaleX"),
    WHITEBOARDBEAN_TITLESCALEBOTH("WhiteboardBean.titleScaleBoth"),
    WHITEBOARDBEAN_TITLESCALESAME("WhiteboardBean.titleScaleSame"),
    WHITEBOARDBEAN_ELLIPSETOOLTIP("WhiteboardBean.ellipseToolTip"),
    WHITEBOARDBEAN_HIGHLIGHTTOOLTIP("WhiteboardBean.highlightToolTip"),
    WHITEBOARDBEAN_LINETOOLTIP("WhiteboardBean.lineToolTip"),
    WHITEBOARDBEAN_IMAGETOOLTIP("WhiteboardBean.imageToolTip"),
    WHITEBOARDBEAN_PENTOOLTIP("WhiteboardBean.penToolTip"),
    WHITEBOARDBEAN_RECTANGLETOOLTIP("WhiteboardBean.rectangleToolTip"),
    WHITEBOARDBEAN_SELECTTOOLTIP("WhiteboardBean.selectToolTip"),
    WHITEBOARDBEAN_TEXTTOOLTIP("WhiteboardBean.textToolTip"),
    WHITEBOARDBEAN_ADVANCEDCONTROLS("WhiteboardBean.advancedControls"),
    WHITEBOARDBEAN_ONEBUTTONOPERATION("WhiteboardBean.oneButtonOperation"),
    WHITEBOARDBEAN_SHOWPOSITIONOFTEXT("WhiteboardBean.showPositionOfText"),
    WHITEBOARDBEAN_SHOWPOSITIONTOALL("WhiteboardBean.showPositionToAll"),
    /**
     * Each show-position option has a label key and a matching "Tooltip" key. The tooltip keys use
     * a lower-case "t" in "Tooltip", unlike the "ToolTip" keys above, and only the exact string
     * here matches.
     */
    WHITEBOARDBEAN_SHOWPOSITIONTOALLTOOLTIP("WhiteboardBean.showPositionToAllTooltip"),
    WHITEBOARDBEAN_SHOWPOSITIONTOMODERATORS("WhiteboardBean.showPositionToModerators"),
    WHITEBOARDBEAN_SHOWPOSITIONTOMODERATORSTOOLTIP("WhiteboardBean.showPositionToModeratorsTooltip"),
    WHITEBOARDBEAN_SHOWPOSITIONTONONE("WhiteboardBean.showPositionToNone"),
    WHITEBOARDBEAN_SHOWPOSITIONTONONETOOLTIP("WhiteboardBean.showPositionToNoneTooltip"),
    WHITEBOARDBEAN_AUTOSCALE("WhiteboardBean.autoScale"),
    WHITEBOARDBEAN_SHOWTHUMBNAILS("WhiteboardBean.showThumbnails"),
    WHITEBOARDBEAN_SCALEWHITEBOARD("WhiteboardBean.scaleWhiteboard"),
    WHITEBOARDBEAN_MEDIAMONITORLABEL("WhiteboardBean.mediaMonitorLabel"),
    WHITEBOARDBEAN_SELECTUSERTOOLS("WhiteboardBean.selectUserTools"),
    WHITEBOARDBEAN_SELECTSELECTEDTOOLS("WhiteboardBean.selectSelectedTools"),
    WHITEBOARDBEAN_COPYMAINROOMTOROOMSITEM("WhiteboardBean.copyMainRoomToRoomsItem"),
    WHITEBOARDBEAN_COPYROOMSTOMAINROOMITEM("WhiteboardBean.copyRoomsToMainRoomItem"),
    WHITEBOARDBEAN_GETSELECTEDINFO("WhiteboardBean.getSelectedInfo"),
    WHITEBOARDBEAN_SHOWVIEWEDSCREENS("WhiteboardBean.showViewedScreens"),
    WHITEBOARDBEAN_COPYALLROOMSTOMAINROOM("WhiteboardBean.copyAllRoomsToMainRoom"),
    WHITEBOARDBEAN_COPYROOMTOMAINROOM("WhiteboardBean.copyRoomToMainRoom"),
    WHITEBOARDBEAN_COPYROOMSTOMAINROOM("WhiteboardBean.copyRoomsToMainRoom"),
    WHITEBOARDBEAN_PROPRIETARYWHITEBOARD("WhiteboardBean.proprietaryWhiteboard"),
    WHITEBOARDBEAN_BACKGROUNDDIALOGTITLE("WhiteboardBean.backgroundDialogTitle"),
    /**
     * This key has three segments with a capitalized middle one,
     * "WhiteboardBean.CacheMonitor.msg". The constant name lists them in the same order.
     */
    WHITEBOARDBEAN_CACHEMONITOR_MSG("WhiteboardBean.CacheMonitor.msg"),
    /**
     * The two copy dialogs each have title, prompt and copy-button keys; keep all three in step
     * when one changes.
     */
    WHITEBOARDBEAN_COPYSCREENTOGROUPSDIALOGTITLE("WhiteboardBean.copyScreenToGroupsDialogTitle"),
    WHITEBOARDBEAN_COPYSCREENTOGROUPSDIALOGPROMPT("WhiteboardBean.copyScreenToGroupsDialogPrompt"),
    WHITEBOARDBEAN_COPYSCREENTOGROUPSDIALOGCOPYBUTTON("WhiteboardBean.copyScreenToGroupsDialogCopyButton"),
    WHITEBOARDBEAN_COPYGROUPSTOMAINROOMDIALOGTITLE("WhiteboardBean.copyGroupsToMainRoomDialogTitle"),
    WHITEBOARDBEAN_COPYGROUPSTOMAINROOMDIALOGPROMPT("WhiteboardBean.copyGroupsToMainRoomDialogPrompt"),
    WHITEBOARDBEAN_COPYGROUPSTOMAINROOMDIALOGCOPYBUTTON("WhiteboardBean.copyGroupsToMainRoomDialogCopyButton"),
    /**
     * One description key for each file filter (WBD, WBP, PDF, PNG).
     */
    WHITEBOARDWBDFILEFILTER_DESCRIPTION("WhiteboardWBDFileFilter.description"),
    WHITEBOARDWBPFILEFILTER_DESCRIPTION("WhiteboardWBPFileFilter.description"),
    WHITEBOARDPDFFILEFILTER_DESCRIPTION("WhiteboardPDFFileFilter.description"),
    WHITEBOARDPNGFILEFILTER_DESCRIPTION("WhiteboardPNGFileFilter.description"),
    WHITEBOARDMODULE_COLUMNNAME("WhiteboardModule.columnName"),
    WHITEBOARDMODULE_PALETTEORGANIZEDIALOGTITLE("WhiteboardModule.paletteOrganizeDialogTitle"),
    WHITEBOARDMODULE_PALETTEBUILDERDIALOGTITLE("WhiteboardModule.paletteBuilderDialogTitle"),
    WHITEBOARDMODULE_PALETTEEDITMENUTEXT("WhiteboardModule.paletteEditMenuText"),
    WHITEBOARDMODULE_PALETTEBUILDERMENUTEXT("WhiteboardModule.paletteBuilderMenuText"),
    WHITEBOARDMODULE_SHOWMENU("WhiteboardModule.showMenu"),
    WHITEBOARDMODULE_CONTEXTMENU("WhiteboardModule.contextMenu"),
    WHITEBOARDMODULE_PALETTELOADINCOMPLETETITLE("WhiteboardModule.paletteLoadIncompleteTitle"),
    WHITEBOARDMODULE_PALETTELOADINCOMPLETEMSG("WhiteboardModule.paletteLoadIncompleteMsg"),
    WHITEBOARDMODULE_BADPRELOAD("WhiteboardModule.badPreload"),
    /**
     * STAROFFICEIMPORT_DESCRIPTION and STAROFFICEFILTER_DESCRIPTION use their own key prefixes,
     * even though they sit among the "StarOffice." keys.
     */
    STAROFFICE_TITLE("StarOffice.title"),
    STAROFFICE_PATHBOX("StarOffice.pathBox"),
    STAROFFICE_USEDEFAULTBOX("StarOffice.useDefaultBox"),
    STAROFFICEIMPORT_DESCRIPTION("StarOfficeImport.description"),
    STAROFFICE_BROWSEBUTTON("StarOffice.browseButton"),
    STAROFFICE_STAROFFICEFILTERNAME("StarOffice.starOfficeFilterName"),
    STAROFFICE_NOTAPPLICATION("StarOffice.notApplication"),
    STAROFFICE_NOTAPPLICATIONTITLE("StarOffice.notApplicationTitle"),
    STAROFFICE_VALIDINSTALLATION("StarOffice.validInstallation"),
    STAROFFICE_INVALIDINSTALLATION("StarOffice.invalidInstallation"),
    STAROFFICEFILTER_DESCRIPTION("StarOfficeFilter.description"),
    /**
     * The StarOfficeInformation keys hold separate messages for each installation check, so each
     * check result can be reported with its own text.
     */
    STAROFFICEINFORMATION_EMPTYAPPPATH("StarOfficeInformation.emptyAppPath"),
    STAROFFICEINFORMATION_MISSINGCLASSPATH("StarOfficeInformation.missingClassPath"),
    STAROFFICEINFORMATION_NOCLASSES("StarOfficeInformation.noClasses"),
    STAROFFICEINFORMATION_NOAPP("StarOfficeInformation.noApp"),
    STAROFFICEINFORMATION_BADMACOOOAPP("StarOfficeInformation.badMacOOoApp"),
    STAROFFICEINFORMATION_OLDMACOOOAPP("StarOfficeInformation.oldMacOOoApp"),
    STAROFFICEINFORMATION_NOMACCLASSES("StarOfficeInformation.noMacClasses"),
    STAROFFICEINFORMATION_MISSINGJAR("StarOfficeInformation.missingJar"),
    WHITEBOARDMODULE_BADSCREENCOUNTERDEFAULTARG("WhiteboardModule.badScreenCounterDefaultArg"),
    WHITEBOARDINFOCOLUMN_COLUMNTOOLTIP("WhiteboardInfoColumn.columnTooltip"),
    WHITEBOARDINFOCOLUMN_COLUMNTOOLTIPCHAIR("WhiteboardInfoColumn.columnTooltipChair"),
    /**
     * A three-segment key whose middle segment is capitalized, as in
     * "WhiteboardBean.StreamingMediaAPI.ProviderWhiteboard".
     */
    WHITEBOARDBEAN_STREAMINGMEDIAAPI_PROVIDERWHITEBOARD("WhiteboardBean.StreamingMediaAPI.ProviderWhiteboard"),
    WHITEBOARDBEAN_PROMPTCHANGED("WhiteboardBean.promptChanged"),
    WHITEBOARDBEAN_PROMPTCHANGEDTITLE("WhiteboardBean.promptChangedTitle"),

    // whiteboard state commands/result properties
    CHANGEWHITEBOARDSCREENCMD_BADPARAMSCREENNOTSET("ChangeWhiteboardScreenCmd.badParamScreenNotSet"),
    /**
     * This key is shared under the "WhiteboardCmd." prefix instead of belonging to a single
     * command.
     */
    WHITEBOARDCMD_BADRESULTSCREENNOTFOUND("WhiteboardCmd.badResultScreenNotFound"),
    GOTOPREVIOUSWHITEBOARDSCREENCMD_BADCONTEXTFIRSTSCREEN("GoToPreviousWhiteboardScreenCmd.badContextFirstScreen"),
    GOTONEXTWHITEBOARDSCREENCMD_BADCONTEXTLASTSCREEN("GoToNextWhiteboardScreenCmd.badContextLastScreen"),
    LOADWHITEBOARDCMD_BADPARAMINVALIDACTION("LoadWhiteboardCmd.badParamInvalidAction"),
    LOADWHITEBOARDCMD_BADPARAMFILENOTSET("LoadWhiteboardCmd.badParamFileNotSet"),
    LOADWHITEBOARDCMD_BADPARAMURLNOTSUPPORTED("LoadWhiteboardCmd.badParamURLNotSupported"),
    LOADWHITEBOARDCMD_BADPARAMINVALIDURL("LoadWhiteboardCmd.badParamInvalidURL"),
    LOADWHITEBOARDCMD_BADCONTEXTNOMAINROOM("LoadWhiteboardCmd.badContextNoMainRoom"),
    LOADWHITEBOARDCMD_BADRESULTERROROCCURRED("LoadWhiteboardCmd.badResultErrorOccurred"),
    COPYWHITEBOARDCMD_BADCONTEXTROOMNOTFOUND("CopyWhiteboardCmd.badContextRoomNotFound"),
    COPYWHITEBOARDCMD_BADCONTEXTNOBREAKOUTROOMS("CopyWhiteboardCmd.badContextNoBreakoutRooms"),
    COPYWHITEBOARDCMD_BADCONTEXTNOMAINROOM("CopyWhiteboardCmd.badContextNoMainRoom"),
    PROTECTWHITEBOARDCMD_BADCONTEXTCANNOTPROTECT("ProtectWhiteboardCmd.badContextCannotProtect"),
    UNPROTECTWHITEBOARDCMD_BADCONTEXTCANNOTUNPROTECT("UnprotectWhiteboardCmd.badContextCannotUnprotect"),
    /**
     * Several publisher constants put underscores where their keys have none. For example,
     * WHITEBOARDPUBLISHER_SLIDE_TRANSITION_MESSAGE maps to
     * "WhiteboardPublisher.slideTransitionMessage", and only the explicit string makes that match.
     */
    WHITEBOARDPUBLISHER_DISPLAYNAME("WhiteboardPublisher.displayName"),
    WHITEBOARDPUBLISHER_SLIDE_TRANSITION_MESSAGE("WhiteboardPublisher.slideTransitionMessage"),
    WHITEBOARDPUBLISHER_SLIDE_TEXT_HEADER("WhiteboardPublisher.slideTextHeader"),
    WHITEBOARDPUBLISHER_ENABLED_MESSAGE("WhiteboardPublisher.enabledMessage"),
    WHITEBOARDPUBLISHER_DISABLED_MESSAGE("WhiteboardPublisher.disabledMessage"),
    WHITEBOARDPUBLISHER_TYPE_SLIDE_TRANSITION("WhiteboardPublisher.typeSlideTransition"),
    WHITEBOARDPUBLISHER_TYPE_SLIDE_TEXT("WhiteboardPublisher.typeSlideText"),
    WHITEBOARDPUBLISHER_TYPE_ENABLED("WhiteboardPublisher.typeEnabled"),
    /**
     * The semicolon closes the constant list, so new constants go before it, each with a key
     * string. Adding or moving a constant changes ordinal() and the order of values() for the
     * constants after it.
     */
    WHITEBOARDPUBLISHER_TYPE_DISABLED("WhiteboardPublisher.typeDisabled");
    /**
     * Holds the key for this constant. Only the one-argument constructor assigns it; it stays null
     * when the no-argument constructor is used.
     */
    private String propertyName;

    /**
     * Leaves propertyName null, so propName() falls back to name(). No constant in this list uses
     * it, since every one passes a key string.
     */
    StringsProperties()
    {
    }

    /**
     * Stores the key exactly as given, with no check on its form. Passing null has the same effect
     * as the no-argument constructor.
     */
    StringsProperties(String propName)
    {
        this.propertyName = propName;
    }


    /**
     * Resolves the key for this constant. For example, WHITEBOARDBEAN_TITLE returns
     * "WhiteboardBean.title". A constant built without a key would return its name() unchanged,
     * for example "WHITEBOARDBEAN_TITLE", with upper case and underscores kept, since no
     * conversion happens here.
     */
    public String propName()
    {
        // The null check is what makes the name() fallback work. A key that was given is always
        // returned as is, even if it differs from the constant's name.
        return (propertyName == null) ? name() : propertyName;
    }
}
