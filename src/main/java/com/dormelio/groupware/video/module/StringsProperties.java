package com.dormelio.groupware.video.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Enumeration to locate properties in the <code>Strings.properties</code>
 * resource file.
 */
public enum StringsProperties implements PropertiesEnum
{
    /** VideoBean expand icon */
    VIDEOBEAN_EXPANDICON("VideoBean.expandIcon"),
    /** VideoBean expand icon accessible name */
    VIDEOBEAN_EXPANDICON_ACCESSIBLENAME("VideoBean.expandIcon.accessibleName"),
    /** VideoBean less dialog icon */
    VIDEOBEAN_LESSDLGICON("VideoBean.lessDlgIcon"),
    /** VideoBean less dialog icon accessible name */
    VIDEOBEAN_LESSDLGICON_ACCESSIBLENAME("VideoBean.lessDlgIcon.accessibleName"),
    /** VideoBean more dialog icon */
    VIDEOBEAN_MOREDLGICON("VideoBean.moreDlgIcon"),
    /** VideoBean more dialog icon accessible name */
    VIDEOBEAN_MOREDLGICON_ACCESSIBLENAME("VideoBean.moreDlgIcon.accessibleName"),
    /** VideoBean on the air icon */
    VIDEOBEAN_ONTHEAIRICON("VideoBean.onTheAirIcon"),
    /** VideoBean on the air icon accessible name */
    VIDEOBEAN_ONTHEAIRICON_ACCESSIBLENAME("VideoBean.onTheAirIcon.accessibleName"),
    /** VideoBean shrink icon */
    VIDEOBEAN_SHRINKICON("VideoBean.shrinkIcon"),
    /** VideoBean shrink icon accessible name */
    VIDEOBEAN_SHRINKICON_ACCESSIBLENAME("VideoBean.shrinkIcon.accessibleName"),
    /** VideoBean thin client icon */
    VIDEOBEAN_THINCLIENTICON("VideoBean.thinClientIcon"),
    /** VideoBean thin client icon accessible name */
    VIDEOBEAN_THINCLIENTICON_ACCESSIBLENAME("VideoBean.thinClientIcon.accessibleName"),
    /** VideoBean auxiliary show icon */
    VIDEOBEAN_AUXSHOWICON("VideoBean.auxShowIcon"),
    /** VideoBean auxiliary show icon accessible name */
    VIDEOBEAN_AUXSHOWICON_ACCESSIBLENAME("VideoBean.auxShowIcon.accessibleName"),
    /** VideoBean auxiliary hide icon */
    VIDEOBEAN_AUXHIDEICON("VideoBean.auxHideIcon"),
    /** VideoBean auxiliary hide icon accessible name */
    VIDEOBEAN_AUXHIDEICON_ACCESSIBLENAME("VideoBean.auxHideIcon.accessibleName"),
    /** VideoModule disable icon */
    VIDEOMODULE_DISABLEICON("VideoModule.disableIcon"),
    /** VideoModule disable icon accessible name */
    VIDEOMODULE_DISABLEICON_ACCESSIBLENAME("VideoModule.disableIcon.accessibleName"),
    /** VideoModule enable icon */
    VIDEOMODULE_ENABLEICON("VideoModule.enableIcon"),
    /** VideoModule enable icon accessible name */
    VIDEOMODULE_ENABLEICON_ACCESSIBLENAME("VideoModule.enableIcon.accessibleName"),
    /** VideoModule hide icon */
    VIDEOMODULE_HIDEICON("VideoModule.hideIcon"),
    /** VideoModule hide icon accessible name */
    VIDEOMODULE_HIDEICON_ACCESSIBLENAME("VideoModule.hideIcon.accessibleName"),
    /** VideoModule show icon */
    VIDEOMODULE_SHOWICON("VideoModule.showIcon"),
    /** VideoModule show icon accessible name */
    VIDEOMODULE_SHOWICON_ACCESSIBLENAME("VideoModule.showIcon.accessibleName"),
    /** VideoBean snapshot icon */
    VIDEOBEAN_SNAPSHOTICON("VideoBean.snapshotIcon"),
    /** VideoBean snapshot icon accessible name */
    VIDEOBEAN_SNAPSHOTICON_ACCESSIBLENAME("VideoBean.snapshotIcon.accessibleName"),
    /** VideoModule VIC access icon */
    VIDEOMODULE_VICACCESSICON("VideoModule.vicAccessIcon"),
    /** VideoModule VIC access icon accessible name */
    VIDEOMODULE_VICACCESSICON_ACCESSIBLENAME("VideoModule.vicAccessIcon.accessibleName"),
    /** VideoModule VIC active icon */
    VIDEOMODULE_VICACTIVEICON("VideoModule.vicActiveIcon"),
    /** VideoModule VIC active icon accessible name */
    VIDEOMODULE_VICACTIVEICON_ACCESSIBLENAME("VideoModule.vicActiveIcon.accessibleName"),
    /** VideoModule VIC header icon */
    VIDEOMODULE_VICHEADERICON("VideoModule.vicHeaderIcon"),
    /** VideoModule VIC header icon accessible name */
    VIDEOMODULE_VICHEADERICON_ACCESSIBLENAME("VideoModule.vicHeaderIcon.accessibleName"),
    /** VideoModule VIC no access icon */
    VIDEOMODULE_VICNOACCESSICON("VideoModule.vicNoAccessIcon"),
    /** VideoModule VIC no access icon accessible name */
    VIDEOMODULE_VICNOACCESSICON_ACCESSIBLENAME("VideoModule.vicNoAccessIcon.accessibleName"),
    /** VideoModule video icon */
    VIDEOMODULE_VIDEOICON("VideoModule.videoIcon"),
    /** VideoModule video icon accessible name */
    VIDEOMODULE_VIDEOICON_ACCESSIBLENAME("VideoModule.videoIcon.accessibleName"),
    /** VideoBean.advanced */
    VIDEOBEAN_ADVANCED("VideoBean.advanced"),
    /** VideoBean.advancedTip */
    VIDEOBEAN_ADVANCEDTIP("VideoBean.advancedTip"),
    /** VideoBean.cannotConnectMsg */
    VIDEOBEAN_CANNOTCONNECTMSG("VideoBean.cannotConnectMsg"),
    /** VideoBean.cannotReadMsg */
    VIDEOBEAN_CANNOTREADMSG("VideoBean.cannotReadMsg"),
    /** VideoBean.device */
    VIDEOBEAN_DEVICE("VideoBean.device"),
    /** VideoBean.deviceList */
    VIDEOBEAN_DEVICELIST("VideoBean.deviceList"),
    /** VideoBean.deviceListTip */
    VIDEOBEAN_DEVICELISTTIP("VideoBean.deviceListTip"),
    /** VideoBean.deviceTip */
    VIDEOBEAN_DEVICETIP("VideoBean.deviceTip"),
    /** VideoBean.dialogFailedMsg */
    VIDEOBEAN_DIALOGFAILEDMSG("VideoBean.dialogFailedMsg"),
    /** VideoBean.dialogMissingMsg */
    VIDEOBEAN_DIALOGMISSINGMSG("VideoBean.dialogMissingMsg"),
    /** VideoBean.expandTip */
    VIDEOBEAN_EXPANDTIP("VideoBean.expandTip"),
    /** VideoBean.followMeTitle */
    VIDEOBEAN_FOLLOWMETITLE("VideoBean.followMeTitle"),
    /** VideoBean.followMeTip */
    VIDEOBEAN_FOLLOWMETIP("VideoBean.followMeTip"),
    /** VideoBean.frameRateDlgTitle */
    VIDEOBEAN_FRAMERATEDLGTITLE("VideoBean.frameRateDlgTitle"),
    /** VideoBean.getFlr */
    VIDEOBEAN_GETFLR("VideoBean.getFlr"),
    /** VideoBean.lessDlgTip */
    VIDEOBEAN_LESSDLGTIP("VideoBean.lessDlgTip"),
    /** VideoBean.maxFilmersMsg */
    VIDEOBEAN_MAXFILMERSMSG("VideoBean.maxFilmersMsg"),
    /** VideoBean.maxFilmersTitle */
    VIDEOBEAN_MAXFILMERSTITLE("VideoBean.maxFilmersTitle"),
    /** VideoBean.moreDlgTip */
    VIDEOBEAN_MOREDLGTIP("VideoBean.moreDlgTip"),
    /** VideoBean.multipleFilmersDesc */
    VIDEOBEAN_MULTIPLEFILMERSDESC("VideoBean.multipleFilmersDesc"),
    /** VideoBean.noVideoSourcesMsg */
    VIDEOBEAN_NOVIDEOSOURCESMSG("VideoBean.noVideoSourcesMsg"),
    /** VideoBean.preview */
    VIDEOBEAN_PREVIEW("VideoBean.preview"),
    /** VideoBean.previewTip */
    VIDEOBEAN_PREVIEWTIP("VideoBean.previewTip"),
    /** VideoBean.qualityComboTip */
    VIDEOBEAN_QUALITYCOMBOTIP("VideoBean.qualityComboTip"),
    /** VideoBean.qualityComboTitle */
    VIDEOBEAN_QUALITYCOMBOTITLE("VideoBean.qualityComboTitle"),
    /** VideoBean.qualityDesc0 */
    VIDEOBEAN_QUALITYDESC0("VideoBean.qualityDesc0"),
    /** VideoBean.qualityDesc1 */
    VIDEOBEAN_QUALITYDESC1("VideoBean.qualityDesc1"),
    /** VideoBean.qualityDesc2 */
    VIDEOBEAN_QUALITYDESC2("VideoBean.qualityDesc2"),
    /** VideoBean.qualityDesc3 */
    VIDEOBEAN_QUALITYDESC3("VideoBean.qualityDesc3"),
    /** VideoBean.qualityDesc4 */
    VIDEOBEAN_QUALITYDESC4("VideoBean.qualityDesc4"),
    /** VideoBean.qualityDesc5 */
    VIDEOBEAN_QUALITYDESC5("VideoBean.qualityDesc5"),
    /** VideoBean.relFlr */
    VIDEOBEAN_RELFLR("VideoBean.relFlr"),
    /** VideoBean.serviceNotResponding */
    VIDEOBEAN_SERVICENOTRESPONDING("VideoBean.serviceNotResponding"),
    /** VideoBean.shrinkTip */
    VIDEOBEAN_SHRINKTIP("VideoBean.shrinkTip"),
    /** VideoBean.snapshotTitle */
    VIDEOBEAN_SNAPSHOTTITLE("VideoBean.snapshotTitle"),
    /** VideoBean.snapshotTip */
    VIDEOBEAN_SNAPSHOTTIP("VideoBean.snapshotTip"),
    /** VideoBean.start */
    VIDEOBEAN_START("VideoBean.start"),
    /** VideoBean.stop */
    VIDEOBEAN_STOP("VideoBean.stop"),
    /** VideoBean.transmit */
    VIDEOBEAN_TRANSMIT("VideoBean.transmit"),
    /** VideoBean.transmitTip */
    VIDEOBEAN_TRANSMITTIP("VideoBean.transmitTip"),
    /** VideoBean video error title */
    VIDEOBEAN_VIDEOERRORTITLE("VideoBean.videoErrorTitle"),
    /** VideoBean video warning title */
    VIDEOBEAN_VIDEOWARNINGTITLE("VideoBean.videoWarningTitle"),
    /** VideoBean auxiliary title text when selector hidden */
    VIDEOBEAN_AUXSELECTORHIDDENTIP("VideoBean.auxSelectorHiddenTip"),
    /** VideoBean auxiliary title text when selector shown */
    VIDEOBEAN_AUXSELECTORSHOWNTIP("VideoBean.auxSelectorShownTip"),
    /** VideoBean auxiliary title text when selector shown for preview */
    VIDEOBEAN_AUXSELECTORSHOWNPREVIEWTIP("VideoBean.auxSelectorShownPreviewTip"),
    /** VideoBean auxiliary title text when selector shown for transmit */
    VIDEOBEAN_AUXSELECTORSHOWNXMITTIP("VideoBean.auxSelectorShownXmitTip"),
    /** VideoBean auxiliary image quality menu text */
    VIDEOBEAN_AUXIMAGEQUALITYMENU("VideoBean.auxImageQualityMenu"),
    /** VideoBean auxiliary device selection menu text */
    VIDEOBEAN_AUXDEVICEMENU("VideoBean.auxDeviceMenu"),
    /** VideoBean auxiliary advanced video source menu text */
    VIDEOBEAN_AUXADVANCEDMENU("VideoBean.auxAdvancedMenu"),
    /** VideoBean.notWhenOpenMsg */
    VIDEOBEAN_NOTWHENOPENMSG("VideoBean.notWhenOpenMsg"),
    /** VideoBean.previewingWatermark */
    VIDEOBEAN_PREVIEWINGWATERMARK("VideoBean.previewingWatermark"),
    /** VideoModule.moduleTitle */
    VIDEOMODULE_MODULETITLE("VideoModule.moduleTitle"),
    /** VideoModule.toolbarDisableTip */
    VIDEOMODULE_TOOLBARDISABLETIP("VideoModule.toolbarDisableTip"),
    /** VideoModule.toolbarEnableTip */
    VIDEOMODULE_TOOLBARENABLETIP("VideoModule.toolbarEnableTip"),
    /** VideoModule.toolbarHideTip */
    VIDEOMODULE_TOOLBARHIDETIP("VideoModule.toolbarHideTip"),
    /** VideoModule.toolbarShowTip */
    VIDEOMODULE_TOOLBARSHOWTIP("VideoModule.toolbarShowTip"),
    /** VideoModule.vicColumnTitle */
    VIDEOMODULE_VICCOLUMNTITLE("VideoModule.vicColumnTitle"),
    /** VideoModule.videoMenuEnableItem */
    VIDEOMODULE_VIDEOMENUENABLEITEM("VideoModule.videoMenuEnableItem"),
    /** VideoModule.videoMenuEnableTip */
    VIDEOMODULE_VIDEOMENUENABLETIP("VideoModule.videoMenuEnableTip"),
    /** VideoModule.videoMenuSetMaxFilmersItem */
    VIDEOMODULE_VIDEOMENUSETMAXFILMERSITEM("VideoModule.videoMenuSetMaxFilmersItem"),
    /** VideoModule.videoMenuSetMaxFilmersItemTip */
    VIDEOMODULE_VIDEOMENUSETMAXFILMERSITEMTIP("VideoModule.videoMenuSetMaxFilmersItemTip"),
    /** VideoModule.viewMenuVideoTip */
    VIDEOMODULE_VIEWMENUVIDEOTIP("VideoModule.viewMenuVideoTip"),
    /** VideoModule.xmitHotKeyDesc */
    VIDEOMODULE_XMITHOTKEYDESC("VideoModule.xmitHotKeyDesc"),
    /** DeviceDisconnection.title */
    DEVICEDISCONNECTION_TITLE("DeviceDisconnection.title"),
    /** DeviceDisconnection.usageMsg */
    DEVICEDISCONNECTION_USAGEMSG("DeviceDisconnection.usageMsg"),
    /** DeviceDisconnection.disconnectOnCloseCheckBox */
    DEVICEDISCONNECTION_DISCONNECTONCLOSECHECKBOX("DeviceDisconnection.disconnectOnCloseCheckBox"),
    /** DeviceDisconnection.disconnectOnCloseTip */
    DEVICEDISCONNECTION_DISCONNECTONCLOSETIP("DeviceDisconnection.disconnectOnCloseTip"),
    /** FrameRate.title */
    FRAMERATE_TITLE("FrameRate.title"),
    /** FrameRate.maxFrameRateSliderTitle */
    FRAMERATE_MAXFRAMERATESLIDERTITLE("FrameRate.maxFrameRateSliderTitle"),
    /** FrameRate.usageMsg */
    FRAMERATE_USAGEMSG("FrameRate.usageMsg"),
    /** FrameRate.maxFrameRateSliderTip */
    FRAMERATE_MAXFRAMERATESLIDERTIP("FrameRate.maxFrameRateSliderTip"),
    /** FrameRate.showFrameRateChkBoxTitle */
    FRAMERATE_SHOWFRAMERATECHKBOXTITLE("FrameRate.showFrameRateChkBoxTitle"),
    /** FrameRate.showFrameRateTip */
    FRAMERATE_SHOWFRAMERATETIP("FrameRate.showFrameRateTip"),
    /** WindowSettings.title */
    WINDOWSETTINGS_TITLE("WindowSettings.title"),
    /** WindowSettings.usageMsg */
    WINDOWSETTINGS_USAGEMSG("WindowSettings.usageMsg"),
    /** WindowSettings.openAutomaticallyCheckBox */
    WINDOWSETTINGS_OPENAUTOMATICALLYCHECKBOX("WindowSettings.openAutomaticallyCheckBox"),
    /** WindowSettings.openAutomaticallyTip */
    WINDOWSETTINGS_OPENAUTOMATICALLYTIP("WindowSettings.openAutomaticallyTip"),
    /** WindowSettings.closeAutomaticallyCheckBox */
    WINDOWSETTINGS_CLOSEAUTOMATICALLYCHECKBOX("WindowSettings.closeAutomaticallyCheckBox"),
    /** WindowSettings.closeAutomaticallyTip */
    WINDOWSETTINGS_CLOSEAUTOMATICALLYTIP("WindowSettings.closeAutomaticallyTip"),
    /** VideoInfoColumn.columnTooltip */
    VIDEOINFOCOLUMN_COLUMNTOOLTIP("VideoInfoColumn.columnTooltip"),
    /** VideoInfoColumn.columnTooltipChair */
    VIDEOINFOCOLUMN_COLUMNTOOLTIPCHAIR("VideoInfoColumn.columnTooltipChair"),
    /** SetMaximumCamerasCmd.badParamCameraCountInvalid */
    SETMAXIMUMCAMERASCMD_BADPARAMCAMERACOUNTINVALID("SetMaximumCamerasCmd.badParamCameraCountInvalid"),
    /** SetMaximumCamerasCmd.badResultErrorOccurred */
    SETMAXIMUMCAMERASCMD_BADRESULTERROROCCURRED("SetMaximumCamerasCmd.badResultErrorOccurred"),
    /** StopVideoCmd.badContextCannotStop */
    STOPVIDEOCMD_BADCONTEXTCANNOTSTOP("StopVideoCmd.badContextCannotStop"),
    /** PreviewVideoCmd.badContextCannotPreview */
    PREVIEWVIDEOCMD_BADCONTEXTCANNOTPREVIEW("PreviewVideoCmd.badContextCannotPreview"),
    /** TransmitVideoCmd.badContextCannotTransmit */
    TRANSMITVIDEOCMD_BADCONTEXTCANNOTTRANSMIT("TransmitVideoCmd.badContextCannotTransmit"),
    /** VideoModule name */
    VIDEOMODULE_NAME("VideoModule.name"),
    /** VideoModule icon */
    VIDEOMODULE_ICON("VideoModule.icon"),
    /** VideoModule transmit start text */
    VIDEOMODULE_TRANSMITSTARTTEXT("VideoModule.transmitStartText"),
    /** VideoModule transmit start tip */
    VIDEOMODULE_TRANSMITSTARTTIP("VideoModule.transmitStartTip"),
    /** VideoModule transmit stop text */
    VIDEOMODULE_TRANSMITSTOPTEXT("VideoModule.transmitStopText"),
    /** VideoModule transmit stop icon */
    VIDEOMODULE_TRANSMITSTOPICON("VideoModule.transmitStopIcon"),
    /** VideoModule preview start text */
    VIDEOMODULE_PREVIEWSTARTTEXT("VideoModule.previewStartText"),
    /** VideoModule preview start tip */
    VIDEOMODULE_PREVIEWSTARTTIP("VideoModule.previewStartTip"),
    /** VideoModule preview stop text */
    VIDEOMODULE_PREVIEWSTOPTEXT("VideoModule.previewStopText"),
    /** VideoModule preview start icon */
    VIDEOMODULE_PREVIEWSTARTICON("VideoModule.previewStartIcon"),
    /** VideoModule preview stop icon */
    VIDEOMODULE_PREVIEWSTOPICON("VideoModule.previewStopIcon"),
    /** VideoModule preview rollover icon */
    VIDEOMODULE_PREVIEWROLLOVERICON("VideoModule.previewRolloverIcon"),
    /** VideoModule video permission accessible name */
    VIDEOMODULE_VICCOLUMNTITLE_ACCESSIBLENAME("VideoModule.vicColumnTitle.accessibleName"),
    /** VideoBean follows moderator focus title */
    VIDEOBEAN_FOLLOWSMODERATORFOCUSTITLE("VideoBean.followsModeratorFocusTitle"),
    /** VideoBean follows speaker title */
    VIDEOBEAN_FOLLOWSSPEAKERTITLE("VideoBean.followsSpeakerTitle"),
    /** VideoBean publish to whiteboard title */
    VIDEOBEAN_PUBLISHTOWHITEBOARDTITLE("VideoBean.publishToWhiteboardTitle"),
    /** VideoBean camera settings menu title */
    VIDEOBEAN_VIDEOCAMERASETTINGSOPTIONSMENUTITLE("VideoBean.videoCameraSettingsOptionsMenuTitle"),
    /** VideoBean maximum cameras accessible description */
    VIDEOBEAN_MAXCAMERA_ACCESSIBLE_DESC("VideoBean.maxCamera.accessibleDesc"),
    /** VideoCameraSettingsPrefs title */
    VIDEOCAMERASETTINGSPREFS_TITLE("VideoCameraSettingsPrefs.title"),
    /** VideoCameraSettingsPrefs camera description */
    VIDEOCAMERASETTINGSPREFS_SELECTCAMERA_DESCRIPTION("VideoCameraSettingsPrefs.selectCamera.description"),
    /** VideoCameraSettingsPrefs frame rate description */
    VIDEOCAMERASETTINGSPREFS_MAXIMUMFRAMERATE_DESCRIPTION("VideoCameraSettingsPrefs.maximumFrameRate.description"),
    /** VideoCameraSettingsPrefs display frame rate check box */
    VIDEOCAMERASETTINGSPREFS_DISPLAYFRAMERATE_CHECKBOXTEXT("VideoCameraSettingsPrefs.displayFrameRate.checkBoxText"),
    /** VideoCameraSettingsPrefs user name description */
    VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_DESCRIPTION("VideoCameraSettingsPrefs.displayUserName.description"),
    /** VideoCameraSettingsPrefs user name check box */
    VIDEOCAMERASETTINGSPREFS_DISPLAYUSERNAME_CHECKBOXTEXT("VideoCameraSettingsPrefs.displayUserName.checkBoxText"),
    /** VideoCameraSettingsPrefs disconnect on close description */
    VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_DESCRIPTION("VideoCameraSettingsPrefs.disconnectOnClose.description"),
    /** VideoCameraSettingsPrefs disconnect on close check box */
    VIDEOCAMERASETTINGSPREFS_DISCONNECTONCLOSE_CHECKBOXTEXT("VideoCameraSettingsPrefs.disconnectOnClose.checkBoxText"),
    /** VideoCameraSettingsPrefs small transmit size */
    VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM0("VideoCameraSettingsPrefs.transmitSize.menuItem0"),
    /** VideoCameraSettingsPrefs medium transmit size */
    VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM1("VideoCameraSettingsPrefs.transmitSize.menuItem1"),
    /** VideoCameraSettingsPrefs large transmit size */
    VIDEOCAMERASETTINGSPREFS_TRANSMITSIZE_MENUITEM2("VideoCameraSettingsPrefs.transmitSize.menuItem2"),
    /** VideoCameraSettingsPrefs classic encoding */
    VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_CLASSIC("VideoCameraSettingsPrefs.encodingMode.menuItemClassic"),
    /** VideoCameraSettingsPrefs small high-quality encoding */
    VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQSMALL("VideoCameraSettingsPrefs.encodingMode.menuItemHqSmall"),
    /** VideoCameraSettingsPrefs medium high-quality encoding */
    VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQMEDIUM("VideoCameraSettingsPrefs.encodingMode.menuItemHqMedium"),
    /** VideoCameraSettingsPrefs large high-quality encoding */
    VIDEOCAMERASETTINGSPREFS_ENCODINGMODE_MENUITEM_HQLARGE("VideoCameraSettingsPrefs.encodingMode.menuItemHqLarge"),
    /** VideoPublisher display name */
    VIDEOPUBLISHER_DISPLAYNAME("VideoPublisher.displayName"),
    /** VideoPublisher video enabled message */
    VIDEOPUBLISHER_ENABLED_MESSAGE("VideoPublisher.enabledMessage"),
    /** VideoPublisher video disabled message */
    VIDEOPUBLISHER_DISABLED_MESSAGE("VideoPublisher.disabledMessage"),
    /** VideoPublisher video on message */
    VIDEOPUBLISHER_VIDEO_ON("VideoPublisher.videoOn"),
    /** VideoPublisher video off message */
    VIDEOPUBLISHER_VIDEO_OFF("VideoPublisher.videoOff"),
    /** VideoPublisher enabled type */
    VIDEOPUBLISHER_TYPE_ENABLED("VideoPublisher.type.enabled"),
    /** VideoPublisher disabled type */
    VIDEOPUBLISHER_TYPE_DISABLED("VideoPublisher.type.disabled"),
    /** VideoPublisher video on type */
    VIDEOPUBLISHER_TYPE_VIDEOON("VideoPublisher.type.videoOn"),
    /** VideoPublisher video off type */
    VIDEOPUBLISHER_TYPE_VIDEOOFF("VideoPublisher.type.videoOff");

    /** The property key in the resource file */
    private String propertyName;


    /**
     * Create a new enumeration value that represents the resource file
     * string to be selected from the property keys.
     */
    StringsProperties()
    {
    }


    /**
     * Create a new enumeration value that represents the resource file
     * string to be selected by the given property key.
     */
    StringsProperties(String propName)
    {
        // Every constant above passes its key here, so the lookup text is exactly this string and
        // not the constant's identifier. Renaming a constant leaves lookups unchanged, while
        // editing the string changes which resource entry is read, and it must then match a key in
        // the resource file character for character. No check is made on the value. A null
        // argument leaves the field unset, so that constant behaves the same as one built with the
        // no-argument constructor.
        propertyName = propName;
    }


    /**
     * Return the property name for the resource file, or the constant's
     * name when no property name was given.
     *
     * @return Property key
     */
    public String propName()
    {
        // A null key falls back to the enum identifier returned by name(). A constant declared
        // with no argument, such as a hypothetical EXTRA, would therefore look up the key "EXTRA".
        // Every constant shown supplies a key, so VIDEOBEAN_START yields "VideoBean.start" and
        // never "VIDEOBEAN_START". The result is computed on each call, not cached.
        return propertyName == null ? name() : propertyName;
    }
}
