/*
 * Maps each enum constant to the string key of a text or image resource; propName() hands that key
 * to whoever holds the constant. Each constant passes its key as a literal to the one-argument
 * constructor, which stores it in propertyName. The no-argument constructor leaves the field null,
 * and propName() then falls back to the constant's own enum name. Keys follow a "Prefix.member"
 * pattern, sometimes with an extra segment or an ".accessibleName" or ".accessibleDescription"
 * suffix. The enum holds no state beyond each constant's key.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.util.PropertiesEnum;

/**
 * The type adds one public method, propName(), and one field; name(), ordinal(), values() and
 * valueOf(String) come from java.lang.Enum. valueOf takes the constant name, such as
 * APPSHAREMODULE_TITLE, not the key it carries. A lookup starting from a key string must scan
 * values() and compare propName().
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Most constant names are the key uppercased with each dot turned into an underscore:
     * "AppShareColumn.blankIcon" becomes APPSHARECOLUMN_BLANKICON. The rule does not hold
     * everywhere (HOSTINGOPTIONS_ADORNBTN and APPSHAREPUBLISHER_ENABLED_MESSAGE are exceptions),
     * so when adding or searching for a key, read the string literal rather than deriving it from
     * the name.
     */
    APPSHARECOLUMN_BLANKICON("AppShareColumn.blankIcon"),
    /**
     * An accessibility constant repeats its base key and adds a suffix. Here propName() returns
     * "AppShareColumn.blankIcon.accessibleName", the key of the line above plus ".accessibleName".
     * Nothing in the enum links the two constants; the pairing lives only in the shared prefix, so
     * renaming one key without the other leaves them unmatched.
     */
    APPSHARECOLUMN_BLANKICON_ACCESSIBLENAME("AppShareColumn.blankIcon.accessibleName"),
    APPSHARECOLUMN_BLANKICON_ACCESSIBLEDESCRIPTION("AppShareColumn.blankIcon.accessibleDescription"),
    /**
     * The seven AppShareColumn image keys (blankIcon, hdrIcon, ctlIcon, shareIcon, ctlShareIcon,
     * hostIcon, ctlHostIcon) each come as a triple: the base key, its accessibleName and its
     * accessibleDescription. A new icon in this group matches its neighbours only if all three
     * constants are added.
     */
    APPSHARECOLUMN_HDRICON("AppShareColumn.hdrIcon"),
    APPSHARECOLUMN_HDRICON_ACCESSIBLENAME("AppShareColumn.hdrIcon.accessibleName"),
    APPSHARECOLUMN_HDRICON_ACCESSIBLEDESCRIPTION("AppShareColumn.hdrIcon.accessibleDescription"),
    APPSHARECOLUMN_CTLICON("AppShareColumn.ctlIcon"),
    APPSHARECOLUMN_CTLICON_ACCESSIBLENAME("AppShareColumn.ctlIcon.accessibleName"),
    APPSHARECOLUMN_CTLICON_ACCESSIBLEDESCRIPTION("AppShareColumn.ctlIcon.accessibleDescription"),
    APPSHARECOLUMN_SHAREICON("AppShareColumn.shareIcon"),
    APPSHARECOLUMN_SHAREICON_ACCESSIBLENAME("AppShareColumn.shareIcon.accessibleName"),
    APPSHARECOLUMN_SHAREICON_ACCESSIBLEDESCRIPTION("AppShareColumn.shareIcon.accessibleDescription"),
    APPSHARECOLUMN_CTLSHAREICON("AppShareColumn.ctlShareIcon"),
    APPSHARECOLUMN_CTLSHAREICON_ACCESSIBLENAME("AppShareColumn.ctlShareIcon.accessibleName"),
    APPSHARECOLUMN_CTLSHAREICON_ACCESSIBLEDESCRIPTION("AppShareColumn.ctlShareIcon.accessibleDescription"),
    APPSHARECOLUMN_HOSTICON("AppShareColumn.hostIcon"),
    APPSHARECOLUMN_HOSTICON_ACCESSIBLENAME("AppShareColumn.hostIcon.accessibleName"),
    APPSHARECOLUMN_HOSTICON_ACCESSIBLEDESCRIPTION("AppShareColumn.hostIcon.accessibleDescription"),
    APPSHARECOLUMN_CTLHOSTICON("AppShareColumn.ctlHostIcon"),
    APPSHARECOLUMN_CTLHOSTICON_ACCESSIBLENAME("AppShareColumn.ctlHostIcon.accessibleName"),
    APPSHARECOLUMN_CTLHOSTICON_ACCESSIBLEDESCRIPTION("AppShareColumn.ctlHostIcon.accessibleDescription"),
    /**
     * Unlike the column group, most AppShareModule icons here carry only an accessibleName. Only
     * hostOffIcon and hostOnIcon also have an accessibleDescription key.
     */
    APPSHAREMODULE_ICON("AppShareModule.icon"),
    APPSHAREMODULE_ICON_ACCESSIBLENAME("AppShareModule.icon.accessibleName"),
    APPSHAREMODULE_ENABLEICON("AppShareModule.enableIcon"),
    APPSHAREMODULE_ENABLEICON_ACCESSIBLENAME("AppShareModule.enableIcon.accessibleName"),
    /**
     * Two-state images such as hostOff/hostOn, pauseOff/pauseOn and scalingOn/scalingOff are
     * separate constants, not one key with a state argument. The caller picks the constant for the
     * state it shows, so a third state needs new constants for both the image key and its
     * accessibleName.
     */
    APPSHAREMODULE_HOSTOFFICON("AppShareModule.hostOffIcon"),
    APPSHAREMODULE_HOSTOFFICON_ACCESSIBLENAME("AppShareModule.hostOffIcon.accessibleName"),
    APPSHAREMODULE_HOSTOFFICON_ACCESSIBLEDESCRIPTION("AppShareModule.hostOffIcon.accessibleDescription"),
    APPSHAREMODULE_HOSTONICON("AppShareModule.hostOnIcon"),
    APPSHAREMODULE_HOSTONICON_ACCESSIBLENAME("AppShareModule.hostOnIcon.accessibleName"),
    APPSHAREMODULE_HOSTONICON_ACCESSIBLEDESCRIPTION("AppShareModule.hostOnIcon.accessibleDescription"),
    APPSHAREMODULE_LTDHOSTOFFICON("AppShareModule.ltdHostOffIcon"),
    APPSHAREMODULE_LTDHOSTOFFICON_ACCESSIBLENAME("AppShareModule.ltdHostOffIcon.accessibleName"),
    APPSHAREMODULE_LTDHOSTONICON("AppShareModule.ltdHostOnIcon"),
    APPSHAREMODULE_LTDHOSTONICON_ACCESSIBLENAME("AppShareModule.ltdHostOnIcon.accessibleName"),
    APPSHAREMODULE_RELEASEICON("AppShareModule.releaseIcon"),
    APPSHAREMODULE_RELEASEICON_ACCESSIBLENAME("AppShareModule.releaseIcon.accessibleName"),
    APPSHAREMODULE_PAUSEOFFICON("AppShareModule.pauseOffIcon"),
    APPSHAREMODULE_PAUSEOFFICON_ACCESSIBLENAME("AppShareModule.pauseOffIcon.accessibleName"),
    APPSHAREMODULE_PAUSEONICON("AppShareModule.pauseOnIcon"),
    APPSHAREMODULE_PAUSEONICON_ACCESSIBLENAME("AppShareModule.pauseOnIcon.accessibleName"),
    APPSHAREMODULE_TOAUXICON("AppShareModule.toAuxIcon"),
    APPSHAREMODULE_TOAUXICON_ACCESSIBLENAME("AppShareModule.toAuxIcon.accessibleName"),
    APPSHAREMODULE_SCALINGONICON("AppShareModule.scalingOnIcon"),
    APPSHAREMODULE_SCALINGONICON_ACCESSIBLENAME("AppShareModule.scalingOnIcon.accessibleName"),
    APPSHAREMODULE_SCALINGOFFICON("AppShareModule.scalingOffIcon"),
    APPSHAREMODULE_SCALINGOFFICON_ACCESSIBLENAME("AppShareModule.scalingOffIcon.accessibleName"),
    APPSHAREMODULE_REQUESTCTLICON("AppShareModule.requestCtlIcon"),
    APPSHAREMODULE_REQUESTCTLICON_ACCESSIBLENAME("AppShareModule.requestCtlIcon.accessibleName"),
    /**
     * The trailing 16 is part of the key text. propName() returns
     * "AppShareModule.requestCtlDisabledIcon16" exactly, and nothing in the enum builds it from a
     * separate size value.
     */
    APPSHAREMODULE_REQUESTCTLDISABLEDICON16("AppShareModule.requestCtlDisabledIcon16"),
    APPSHAREMODULE_REQUESTCTLDISABLEDICON16_ACCESSIBLENAME("AppShareModule.requestCtlDisabledIcon16.accessibleName"),
    /**
     * Each AppShareBean image key from here to VistaShieldIcon is followed by exactly one
     * accessibleName companion and no accessibleDescription.
     */
    APPSHAREBEAN_MARKUPTOOLICON("AppShareBean.markupToolIcon"),
    APPSHAREBEAN_MARKUPTOOLICON_ACCESSIBLENAME("AppShareBean.markupToolIcon.accessibleName"),
    APPSHAREBEAN_REMOTESTARTICON("AppShareBean.remoteStartIcon"),
    APPSHAREBEAN_REMOTESTARTICON_ACCESSIBLENAME("AppShareBean.remoteStartIcon.accessibleName"),
    APPSHAREBEAN_REMOTECONTROLICON("AppShareBean.remoteControlIcon"),
    APPSHAREBEAN_REMOTECONTROLICON_ACCESSIBLENAME("AppShareBean.remoteControlIcon.accessibleName"),
    APPSHAREBEAN_PREVIEWICON("AppShareBean.previewIcon"),
    APPSHAREBEAN_PREVIEWICON_ACCESSIBLENAME("AppShareBean.previewIcon.accessibleName"),
    APPSHAREBEAN_THINCLIENTICON("AppShareBean.thinClientIcon"),
    APPSHAREBEAN_THINCLIENTICON_ACCESSIBLENAME("AppShareBean.thinClientIcon.accessibleName"),
    APPSHAREBEAN_KEYSENDTOOLICON("AppShareBean.keySendToolIcon"),
    APPSHAREBEAN_KEYSENDTOOLICON_ACCESSIBLENAME("AppShareBean.keySendToolIcon.accessibleName"),
    /**
     * These keys have three segments: "AppShareBean.statusBar.scalingOnIcon" becomes
     * APPSHAREBEAN_STATUSBAR_SCALINGONICON, with both dots turned into underscores. The
     * accessibleName variant adds a fourth segment.
     */
    APPSHAREBEAN_STATUSBAR_SCALINGONICON("AppShareBean.statusBar.scalingOnIcon"),
    APPSHAREBEAN_STATUSBAR_SCALINGONICON_ACCESSIBLENAME("AppShareBean.statusBar.scalingOnIcon.accessibleName"),
    APPSHAREBEAN_STATUSBAR_SCALINGOFFICON("AppShareBean.statusBar.scalingOffIcon"),
    APPSHAREBEAN_STATUSBAR_SCALINGOFFICON_ACCESSIBLENAME("AppShareBean.statusBar.scalingOffIcon.accessibleName"),
    APPSHAREBEAN_STATUSBAR_REQCONTROLICON("AppShareBean.statusBar.reqControlIcon"),
    APPSHAREBEAN_STATUSBAR_REQCONTROLICON_ACCESSIBLENAME("AppShareBean.statusBar.reqControlIcon.accessibleName"),
    APPSHAREBEAN_STATUSBAR_REPAINTICON("AppShareBean.statusBar.repaintIcon"),
    APPSHAREBEAN_STATUSBAR_REPAINTICON_ACCESSIBLENAME("AppShareBean.statusBar.repaintIcon.accessibleName"),
    APPSHAREBEAN_STATUSBAR_REFRESHICON("AppShareBean.statusBar.refreshIcon"),
    APPSHAREBEAN_STATUSBAR_REFRESHICON_ACCESSIBLENAME("AppShareBean.statusBar.refreshIcon.accessibleName"),
    APPSHAREBEAN_STATUSBAR_RESETICON("AppShareBean.statusBar.resetIcon"),
    APPSHAREBEAN_STATUSBAR_RESETICON_ACCESSIBLENAME("AppShareBean.statusBar.resetIcon.accessibleName"),
    APPSHAREBEAN_AUXPREVIEWICON("AppShareBean.auxPreviewIcon"),
    APPSHAREBEAN_AUXPREVIEWICON_ACCESSIBLENAME("AppShareBean.auxPreviewIcon.accessibleName"),
    APPSHAREBEAN_AUXSTOPICON("AppShareBean.auxStopIcon"),
    APPSHAREBEAN_AUXSTOPICON_ACCESSIBLENAME("AppShareBean.auxStopIcon.accessibleName"),
    APPSHAREBEAN_AUXPAUSEICON("AppShareBean.auxPauseIcon"),
    APPSHAREBEAN_AUXPAUSEICON_ACCESSIBLENAME("AppShareBean.auxPauseIcon.accessibleName"),
    APPSHAREBEAN_AUXRESUMEICON("AppShareBean.auxResumeIcon"),
    APPSHAREBEAN_AUXRESUMEICON_ACCESSIBLENAME("AppShareBean.auxResumeIcon.accessibleName"),
    APPSHAREBEAN_AUXMARKUPICON("AppShareBean.auxMarkupIcon"),
    APPSHAREBEAN_AUXMARKUPICON_ACCESSIBLENAME("AppShareBean.auxMarkupIcon.accessibleName"),
    /**
     * The key keeps a capital V, "AppShareBean.VistaShieldIcon", while neighbouring member parts
     * start in lower case. The uppercase constant name hides this, so copy the literal when the
     * key is written anywhere else.
     */
    APPSHAREBEAN_VISTASHIELDICON("AppShareBean.VistaShieldIcon"),
    APPSHAREBEAN_VISTASHIELDICON_ACCESSIBLENAME("AppShareBean.VistaShieldIcon.accessibleName"),
    /**
     * Each AppSharingHost aperture-pane action (stop, pause, snapshot) comes as a plain image key,
     * one or more opaque variants, one accessibleName built on the plain key, and a Tip key. The
     * opaque variants have no accessibleName of their own in this enum.
     */
    APPSHARINGHOST_APERTUREPANESTOPICON("AppSharingHost.aperturePaneStopIcon"),
    APPSHARINGHOST_APERTUREPANEOPAQUESTOPICON("AppSharingHost.aperturePaneOpaqueStopIcon"),
    APPSHARINGHOST_APERTUREPANESTOPICON_ACCESSIBLENAME("AppSharingHost.aperturePaneStopIcon.accessibleName"),
    APPSHARINGHOST_APERTUREPANESTOPTIP("AppSharingHost.aperturePaneStopTip"),
    APPSHARINGHOST_APERTUREPANEPAUSEICON("AppSharingHost.aperturePanePauseIcon"),
    APPSHARINGHOST_APERTUREPANEOPAQUEPAUSEICON("AppSharingHost.aperturePaneOpaquePauseIcon"),
    /**
     * Pause has three image keys, including an opaque selected variant; stop and snapshot have two
     * each.
     */
    APPSHARINGHOST_APERTUREPANEOPAQUESELECTEDPAUSEICON("AppSharingHost.aperturePaneOpaqueSelectedPauseIcon"),
    APPSHARINGHOST_APERTUREPANEPAUSEICON_ACCESSIBLENAME("AppSharingHost.aperturePanePauseIcon.accessibleName"),
    APPSHARINGHOST_APERTUREPANEPAUSETIP("AppSharingHost.aperturePanePauseTip"),
    APPSHARINGHOST_APERTUREPANESNAPSHOTICON("AppSharingHost.aperturePaneSnapshotIcon"),
    APPSHARINGHOST_APERTUREPANEOPAQUESNAPSHOTICON("AppSharingHost.aperturePaneOpaqueSnapshotIcon"),
    APPSHARINGHOST_APERTUREPANESNAPSHOTICON_ACCESSIBLENAME("AppSharingHost.aperturePaneSnapshotIcon.accessibleName"),
    APPSHARINGHOST_APERTUREPANESNAPSHOTTIP("AppSharingHost.aperturePaneSnapshotTip"),
    /**
     * Declaration order fixes ordinal() and the order of values(). Inserting a constant anywhere,
     * for example between these groups, shifts the ordinal of every later constant. Anything that
     * stores or compares ordinals would see different numbers after such an edit.
     */
    APPSHARINGOBSERVERPANEL_DEFAULTCURSOR("AppSharingObserverPanel.defaultCursor"),
    /**
     * This AppShareColumn key sits far from the other AppShareColumn keys at the top. The list is
     * not sorted by prefix, so search the whole enum for a prefix before adding a key that might
     * already exist.
     */
    APPSHARECOLUMN_DESCRIPTION("AppShareColumn.description"),
    /**
     * The ...MenuText constants and the ...PopupText constants further down are separate keys. A
     * menu entry and its popup counterpart can therefore resolve to different strings, and
     * changing one key does not affect the other.
     */
    APPSHAREMODULE_ENABLEMENUTEXT("AppShareModule.enableMenuText"),
    APPSHAREMODULE_HOSTMENUTEXT("AppShareModule.hostMenuText"),
    APPSHAREMODULE_HOSTRMTMENUTEXT("AppShareModule.hostRmtMenuText"),
    APPSHAREMODULE_PAUSEMENUTEXT("AppShareModule.pauseMenuText"),
    APPSHAREMODULE_RMTSTARTMENUTEXT("AppShareModule.rmtStartMenuText"),
    APPSHAREMODULE_RMTCONTROLMENUTEXT("AppShareModule.rmtControlMenuText"),
    APPSHAREMODULE_GIVECTLMENUTEXT("AppShareModule.giveCtlMenuText"),
    APPSHAREMODULE_TAKECTLMENUTEXT("AppShareModule.takeCtlMenuText"),
    APPSHAREMODULE_RELEASECTLMENUTEXT("AppShareModule.releaseCtlMenuText"),
    APPSHAREMODULE_RMTSTARTPOPUPTEXT("AppShareModule.rmtStartPopupText"),
    APPSHAREMODULE_RMTSTOPPOPUPTEXT("AppShareModule.rmtStopPopupText"),
    APPSHAREMODULE_RMTCONTROLPOPUPTEXT("AppShareModule.rmtControlPopupText"),
    APPSHAREMODULE_GIVECTLPOPUPTEXT("AppShareModule.giveCtlPopupText"),
    APPSHAREMODULE_TAKECTLPOPUPTEXT("AppShareModule.takeCtlPopupText"),
    APPSHAREMODULE_RELEASECTLPOPUPTEXT("AppShareModule.releaseCtlPopupText"),
    APPSHAREMODULE_WINDOWMENUTEXT("AppShareModule.windowMenuText"),
    /**
     * Tip keys come in Off/On pairs for enable, host and pause. remoteStopOnTip has no Off partner
     * in this list.
     */
    APPSHAREMODULE_ENABLEOFFTIP("AppShareModule.enableOffTip"),
    APPSHAREMODULE_ENABLEONTIP("AppShareModule.enableOnTip"),
    APPSHAREMODULE_HOSTOFFTIP("AppShareModule.hostOffTip"),
    APPSHAREMODULE_HOSTONTIP("AppShareModule.hostOnTip"),
    APPSHAREMODULE_REMOTESTOPONTIP("AppShareModule.remoteStopOnTip"),
    APPSHAREMODULE_PAUSEOFFTIP("AppShareModule.pauseOffTip"),
    APPSHAREMODULE_PAUSEONTIP("AppShareModule.pauseOnTip"),
    APPSHAREMODULE_GIVETIP("AppShareModule.giveTip"),
    APPSHAREMODULE_TAKETIP("AppShareModule.takeTip"),
    /**
     * Three separate release-related keys exist: "AppShareModule.releaseTip" here,
     * "AppShareModule.releaseToolTip" below, and "AppShareModule.statusBar.releaseToolTip" later.
     * They are distinct entries, so pick the constant whose literal matches the key you need.
     */
    APPSHAREMODULE_RELEASETIP("AppShareModule.releaseTip"),
    APPSHAREMODULE_TOAUXCONTIP("AppShareModule.toAuxConTip"),
    APPSHAREMODULE_RELEASETOOLTIP("AppShareModule.releaseToolTip"),
    APPSHAREMODULE_REVOKETOOLTIP("AppShareModule.revokeToolTip"),
    /**
     * The three HotKeyDesc keys (revoke, stop, snap) share a suffix but are independent constants;
     * adding another hot key description means adding another constant of the same form.
     */
    APPSHAREMODULE_REVOKEHOTKEYDESC("AppShareModule.revokeHotKeyDesc"),
    APPSHAREMODULE_STOPHOTKEYDESC("AppShareModule.stopHotKeyDesc"),
    APPSHAREMODULE_SNAPHOTKEYDESC("AppShareModule.snapHotKeyDesc"),
    APPSHAREMODULE_SCALETOFIT("AppShareModule.scaleToFit"),
    APPSHAREMODULE_SCALETIP("AppShareModule.scaleTip"),
    APPSHAREMODULE_REQUESTCONTROLTIP("AppShareModule.requestControlTip"),
    APPSHAREMODULE_SCALEAPPSHARE("AppShareModule.scaleAppShare"),
    APPSHAREMODULE_TITLE("AppShareModule.title"),
    /**
     * The notWhilePresenting, outOfGroup and badGroupRmtStart keys come as Msg/Title pairs. The
     * queryStop pair breaks the suffix pattern: its message key is plain "queryStop", with no Msg
     * ending.
     */
    APPSHAREMODULE_NOTWHILEPRESENTINGMSG("AppShareModule.notWhilePresentingMsg"),
    APPSHAREMODULE_NOTWHILEPRESENTINGTITLE("AppShareModule.notWhilePresentingTitle"),
    APPSHAREMODULE_OUTOFGROUPMSG("AppShareModule.outOfGroupMsg"),
    APPSHAREMODULE_OUTOFGROUPTITLE("AppShareModule.outOfGroupTitle"),
    APPSHAREMODULE_BADGROUPRMTSTARTMSG("AppShareModule.badGroupRmtStartMsg"),
    APPSHAREMODULE_BADGROUPRMTSTARTTITLE("AppShareModule.badGroupRmtStartTitle"),
    APPSHAREMODULE_SCALEDANNO("AppShareModule.scaledAnno"),
    APPSHAREMODULE_QUERYSTOPTITLE("AppShareModule.queryStopTitle"),
    APPSHAREMODULE_QUERYSTOP("AppShareModule.queryStop"),
    APPSHAREBEAN_MARKUPMENUITEM("AppShareBean.markupMenuItem"),
    APPSHAREBEAN_DELAYMARKUPMENUITEM("AppShareBean.delayMarkupMenuItem"),
    APPSHAREBEAN_MARKUPTOOLBTNTIP("AppShareBean.markupToolBtnTip"),
    APPSHAREBEAN_MARKUPNAME("AppShareBean.markupName"),
    APPSHAREBEAN_MARKUPINACCESSIBLETITLE("AppShareBean.markupInaccessibleTitle"),
    APPSHAREBEAN_MARKUPINACCESSIBLEMSG("AppShareBean.markupInaccessibleMsg"),
    APPSHAREBEAN_PREVIEWSHOWMENUITEM("AppShareBean.previewShowMenuItem"),
    APPSHAREBEAN_PREVIEWHIDEMENUITEM("AppShareBean.previewHideMenuItem"),
    APPSHAREBEAN_PREVIEWSHOWTOOLTIP("AppShareBean.previewShowToolTip"),
    APPSHAREBEAN_PREVIEWHIDETOOLTIP("AppShareBean.previewHideToolTip"),
    APPSHAREBEAN_PREVIEWDIALOGTITLE("AppShareBean.previewDialogTitle"),
    /**
     * The title and message for a failed start are two constants. The caller fetches both keys;
     * the enum itself never pairs them.
     */
    APPSHAREBEAN_STARTFAILEDTITLE("AppShareBean.startFailedTitle"),
    APPSHAREBEAN_STARTFAILEDMSG("AppShareBean.startFailedMsg"),
    APPSHAREBEAN_INDEXDESKTOPMSG("AppShareBean.indexDesktopMsg"),
    APPSHAREBEAN_INDEXREGIONMSG("AppShareBean.indexRegionMsg"),
    APPSHAREBEAN_CANTPUBLISHMSG("AppShareBean.cantPublishMsg"),
    APPSHAREBEAN_CANTPUBLISHTITLE("AppShareBean.cantPublishTitle"),
    /**
     * Ten remote-start message keys, from Busy through PasswordRequired, followed by two title
     * keys, Refused and Failed. Which message goes with which title is decided outside this enum;
     * the order here has no meaning beyond ordinal().
     */
    APPSHAREBEAN_REMOTESTARTBUSY("AppShareBean.remoteStartBusy"),
    APPSHAREBEAN_REMOTESTARTNOTCAPABLE("AppShareBean.remoteStartNotCapable"),
    APPSHAREBEAN_REMOTESTARTBADREQUESTER("AppShareBean.remoteStartBadRequester"),
    APPSHAREBEAN_REMOTESTARTNOTPERMITTED("AppShareBean.remoteStartNotPermitted"),
    APPSHAREBEAN_REMOTESTARTBADSTATE("AppShareBean.remoteStartBadState"),
    APPSHAREBEAN_REMOTESTARTREFUSED("AppShareBean.remoteStartRefused"),
    APPSHAREBEAN_REMOTESTARTINVALIDPASSWORD("AppShareBean.remoteStartInvalidPassword"),
    APPSHAREBEAN_REMOTESTARTBADMODE("AppShareBean.remoteStartBadMode"),
    APPSHAREBEAN_REMOTESTARTERROR("AppShareBean.remoteStartError"),
    APPSHAREBEAN_REMOTESTARTPASSWORDREQUIRED("AppShareBean.remoteStartPasswordRequired"),
    APPSHAREBEAN_REMOTESTARTREFUSEDTITLE("AppShareBean.remoteStartRefusedTitle"),
    APPSHAREBEAN_REMOTESTARTFAILEDTITLE("AppShareBean.remoteStartFailedTitle"),
    /**
     * The remote-control messages parallel the remote-start set but are not identical: nine keys,
     * including NotHost, OtherController, StateShareSetup and StatePaused, with no Busy,
     * NotCapable or BadMode counterparts. Mapping a remote-start key name onto a remote-control
     * one by swapping the prefix will not always find a constant.
     */
    APPSHAREBEAN_REMOTECONTROLNOTHOST("AppShareBean.remoteControlNotHost"),
    APPSHAREBEAN_REMOTECONTROLOTHERCONTROLLER("AppShareBean.remoteControlOtherController"),
    APPSHAREBEAN_REMOTECONTROLREFUSED("AppShareBean.remoteControlRefused"),
    APPSHAREBEAN_REMOTECONTROLINVALIDPASSWORD("AppShareBean.remoteControlInvalidPassword"),
    APPSHAREBEAN_REMOTECONTROLBADSTATE("AppShareBean.remoteControlBadState"),
    APPSHAREBEAN_REMOTECONTROLSTATESHARESETUP("AppShareBean.remoteControlStateShareSetup"),
    APPSHAREBEAN_REMOTECONTROLSTATEPAUSED("AppShareBean.remoteControlStatePaused"),
    APPSHAREBEAN_REMOTECONTROLERROR("AppShareBean.remoteControlError"),
    APPSHAREBEAN_REMOTECONTROLPASSWORDREQUIRED("AppShareBean.remoteControlPasswordRequired"),
    APPSHAREBEAN_REMOTECONTROLREFUSEDTITLE("AppShareBean.remoteControlRefusedTitle"),
    APPSHAREBEAN_REMOTECONTROLFAILEDTITLE("AppShareBean.remoteControlFailedTitle"),
    /**
     * The password title and prompt for remote start are separate keys; no equivalent pair exists
     * for remote control in this list.
     */
    APPSHAREBEAN_REMOTESTARTPASSWORDTITLE("AppShareBean.remoteStartPasswordTitle"),
    APPSHAREBEAN_REMOTESTARTPASSWORDPROMPT("AppShareBean.remoteStartPasswordPrompt"),
    APPSHAREBEAN_GIVECONTROLMSG("AppShareBean.giveControlMsg"),
    APPSHAREBEAN_GIVECONTROLTITLE("AppShareBean.giveControlTitle"),
    APPSHAREBEAN_REMOTESTARTTITLE("AppShareBean.remoteStartTitle"),
    APPSHAREBEAN_REMOTESTARTMSG("AppShareBean.remoteStartMsg"),
    APPSHAREBEAN_REMOTECONTROLTITLE("AppShareBean.remoteControlTitle"),
    APPSHAREBEAN_REMOTESTARTALLOWALLBOX("AppShareBean.remoteStartAllowAllBox"),
    APPSHAREBEAN_REMOTESTARTALLOWALLWITHPASSWORDLABEL("AppShareBean.remoteStartAllowAllWithPasswordLabel"),
    APPSHAREBEAN_REMOTECONTROLMSG("AppShareBean.remoteControlMsg"),
    /**
     * The shareApps menu has four keys: the menu itself plus DefaultItem, MacInfoItem and
     * NoneItem. Each item is its own constant.
     */
    APPSHAREBEAN_SHAREDESKTOPMENUITEM("AppShareBean.shareDesktopMenuItem"),
    APPSHAREBEAN_SHAREAPPSMENU("AppShareBean.shareAppsMenu"),
    APPSHAREBEAN_SHAREAPPSDEFAULTITEM("AppShareBean.shareAppsDefaultItem"),
    APPSHAREBEAN_SHAREAPPSMACINFOITEM("AppShareBean.shareAppsMacInfoItem"),
    APPSHAREBEAN_SHAREAPPSNONEITEM("AppShareBean.shareAppsNoneItem"),
    APPSHAREBEAN_SENDKEYMENU("AppShareBean.sendKeyMenu"),
    APPSHAREBEAN_KEYSENDTOOLTIP("AppShareBean.keySendToolTip"),
    APPSHAREBEAN_SENDOTHERKEYITEM("AppShareBean.sendOtherKeyItem"),
    APPSHAREBEAN_SENDOTHERKEYTITLE("AppShareBean.sendOtherKeyTitle"),
    /**
     * The key segment "FilterKey" starts with a capital F, unlike the lower-case "statusBar"
     * segment around it.
     */
    APPSHAREBEAN_FILTERKEY_CONFIGTITLE("AppShareBean.FilterKey.configTitle"),
    APPSHAREBEAN_STATUSBAR_SCALINGONTIP("AppShareBean.statusBar.scalingOnTip"),
    APPSHAREBEAN_STATUSBAR_SCALINGOFFTIP("AppShareBean.statusBar.scalingOffTip"),
    APPSHAREBEAN_STATUSBAR_REQCONTROLTIP("AppShareBean.statusBar.reqControlTip"),
    APPSHAREBEAN_STATUSBAR_REQCONTROLDISABLEDTIP("AppShareBean.statusBar.reqControlDisabledTip"),
    /**
     * This constant sits among the AppShareBean.statusBar keys, but its key starts with
     * "AppShareModule.statusBar". A constant's position in the list says nothing about its prefix.
     */
    APPSHAREMODULE_STATUSBAR_RELEASETOOLTIP("AppShareModule.statusBar.releaseToolTip"),
    APPSHAREBEAN_STATUSBAR_REPAINTTIP("AppShareBean.statusBar.repaintTip"),
    APPSHAREBEAN_STATUSBAR_REFRESHTIP("AppShareBean.statusBar.refreshTip"),
    APPSHAREBEAN_STATUSBAR_RESETTIP("AppShareBean.statusBar.resetTip"),
    /**
     * Three hosting-status message keys: app, region and desktop. Each is a separate constant with
     * no shared parameter.
     */
    APPSHAREBEAN_APPHOSTINGSTATUSMSG("AppShareBean.appHostingStatusMsg"),
    APPSHAREBEAN_REGIONHOSTINGSTATUSMSG("AppShareBean.regionHostingStatusMsg"),
    APPSHAREBEAN_DESKTOPHOSTINGSTATUSMSG("AppShareBean.desktopHostingStatusMsg"),
    /**
     * The viewing and controlling watermark keys are two constants; a caller switching between the
     * two states fetches a different key rather than changing an argument.
     */
    APPSHAREBEAN_VIEWINGWATERMARK("AppShareBean.viewingWatermark"),
    APPSHAREBEAN_CONTROLLINGWATERMARK("AppShareBean.controllingWatermark"),
    APPSHAREBEAN_HOSTINGNOTIFYTITLE("AppShareBean.hostingNotifyTitle"),
    APPSHAREBEAN_HOSTINGNOTIFYCHECKBOX("AppShareBean.hostingNotifyCheckBox"),
    APPSHAREBEAN_AUXNORMALPREVIEWITEM("AppShareBean.auxNormalPreviewItem"),
    APPSHAREBEAN_AUXDOUBLEPREVIEWITEM("AppShareBean.auxDoublePreviewItem"),
    APPSHAREBEAN_AUXREVOKEITEM("AppShareBean.auxRevokeItem"),
    APPSHAREBEAN_AUXGIVECONTROLMENU("AppShareBean.auxGiveControlMenu"),
    APPSHAREBEAN_AUXSTOPTIP("AppShareBean.auxStopTip"),
    APPSHAREBEAN_AUXREMOTESTOPTIP("AppShareBean.auxRemoteStopTip"),
    APPSHAREBEAN_AUXPAUSETIP("AppShareBean.auxPauseTip"),
    APPSHAREBEAN_AUXPAUSESELECTEDTIP("AppShareBean.auxPauseSelectedTip"),
    APPSHAREBEAN_AUXMARKUPTIP("AppShareBean.auxMarkupTip"),
    APPSHAREBEAN_DELAY10MARKUPITEM("AppShareBean.delay10MarkupItem"),
    /**
     * The ShareSelectDialog keys run as a block. "ShareSelectDialog.OK" keeps upper case in its
     * member part, while close and cancel are lower case; copy the literal exactly.
     */
    SHARESELECTDIALOG_TITLE("ShareSelectDialog.title"),
    SHARESELECTDIALOG_OK("ShareSelectDialog.OK"),
    SHARESELECTDIALOG_CLOSE("ShareSelectDialog.close"),
    SHARESELECTDIALOG_CANCEL("ShareSelectDialog.cancel"),
    SHARESELECTDIALOG_OPTIONS("ShareSelectDialog.options"),
    SHARESELECTDIALOG_OPTIONSTIP("ShareSelectDialog.optionsTip"),
    SHARESELECTDIALOG_SHAREDESKTOP("ShareSelectDialog.shareDesktop"),
    SHARESELECTDIALOG_REGION("ShareSelectDialog.region"),
    SHARESELECTDIALOG_REGIONTIP("ShareSelectDialog.regionTip"),
    SHARESELECTDIALOG_APPS("ShareSelectDialog.apps"),
    SHARESELECTDIALOG_APPSTIP("ShareSelectDialog.appsTip"),
    SHARESELECTDIALOG_SHAREDESKTOPTIP("ShareSelectDialog.shareDesktopTip"),
    SHARESELECTDIALOG_REGIONBROWSERTIP("ShareSelectDialog.regionBrowserTip"),
    SHARESELECTDIALOG_POSITION("ShareSelectDialog.position"),
    /**
     * Position and size each have one label key and two per-axis tip keys: x/y for position,
     * width/height for size.
     */
    SHARESELECTDIALOG_XPOSITIONTIP("ShareSelectDialog.xPositionTip"),
    SHARESELECTDIALOG_YPOSITIONTIP("ShareSelectDialog.yPositionTip"),
    SHARESELECTDIALOG_SIZE("ShareSelectDialog.size"),
    SHARESELECTDIALOG_WIDTHTIP("ShareSelectDialog.widthTip"),
    SHARESELECTDIALOG_HEIGHTTIP("ShareSelectDialog.heightTip"),
    SHARESELECTDIALOG_ZOOMLABEL("ShareSelectDialog.zoomLabel"),
    /**
     * The three zoom choices (Off, Small, Large) each pair a label key with a Tip key, sharing one
     * zoomLabel key above them.
     */
    SHARESELECTDIALOG_ZOOMOFF("ShareSelectDialog.zoomOff"),
    SHARESELECTDIALOG_ZOOMOFFTIP("ShareSelectDialog.zoomOffTip"),
    SHARESELECTDIALOG_ZOOMSMALL("ShareSelectDialog.zoomSmall"),
    SHARESELECTDIALOG_ZOOMSMALLTIP("ShareSelectDialog.zoomSmallTip"),
    SHARESELECTDIALOG_ZOOMLARGE("ShareSelectDialog.zoomLarge"),
    SHARESELECTDIALOG_ZOOMLARGETIP("ShareSelectDialog.zoomLargeTip"),
    SHARESELECTDIALOG_SNAPSHOTBTN("ShareSelectDialog.snapShotBtn"),
    SHARESELECTDIALOG_SNAPSHOTTIP("ShareSelectDialog.snapShotTip"),
    SHARESELECTDIALOG_APPSTREEAPPCLOSEDTIP("ShareSelectDialog.appsTreeAppClosedTip"),
    SHARESELECTDIALOG_APPSTREEAPPOPENTIP("ShareSelectDialog.appsTreeAppOpenTip"),
    SHARESELECTDIALOG_APPSTREEAPPTIP("ShareSelectDialog.appsTreeAppTip"),
    SHARESELECTDIALOG_APPSTREETIP("ShareSelectDialog.appsTreeTip"),
    SHARESELECTDIALOG_GETAPPLISTTEXT("ShareSelectDialog.getAppListText"),
    SHARESELECTDIALOG_EMPTYLISTTEXT("ShareSelectDialog.emptyListText"),
    SHARESELECTDIALOG_EXPANDALLBTN("ShareSelectDialog.expandAllBtn"),
    SHARESELECTDIALOG_COLLAPSEALLBTN("ShareSelectDialog.collapseAllBtn"),
    SHARESELECTDIALOG_EXPANDALLTIP("ShareSelectDialog.expandAllTip"),
    SHARESELECTDIALOG_COLLAPSEALLTIP("ShareSelectDialog.collapseAllTip"),
    SHARESELECTDIALOG_EXCLUDEMENUBAR("ShareSelectDialog.excludeMenuBar"),
    SHARESELECTDIALOG_EXCLUDEMENUBARTIP("ShareSelectDialog.excludeMenuBarTip"),
    SHARESELECTDIALOG_PRESENTSHARECHECKBOX("ShareSelectDialog.presentShareCheckBox"),
    SHARESELECTDIALOG_PRESENTSHARETIP("ShareSelectDialog.presentShareTip"),
    /**
     * Stop-message keys: one title and five reason keys (serverStop, appExit, screenSize,
     * hostError, invalid). A new reason needs a new constant here.
     */
    APPSHARINGHOST_STOPMESSAGETITLE("AppSharingHost.stopMessageTitle"),
    APPSHARINGHOST_SERVERSTOPREASON("AppSharingHost.serverStopReason"),
    APPSHARINGHOST_APPEXITREASON("AppSharingHost.appExitReason"),
    APPSHARINGHOST_SCREENSIZEREASON("AppSharingHost.screenSizeReason"),
    APPSHARINGHOST_HOSTERRORREASON("AppSharingHost.hostErrorReason"),
    APPSHARINGHOST_INVALIDREASON("AppSharingHost.invalidReason"),
    /**
     * The badLayout title and message are the only AppShareHostActions keys in this enum.
     */
    APPSHAREHOSTACTIONS_BADLAYOUTTITLE("AppShareHostActions.badLayoutTitle"),
    APPSHAREHOSTACTIONS_BADLAYOUTMSG("AppShareHostActions.badLayoutMsg"),
    SIMULATEDKEYSTROKE_CONFIGTITLE("SimulatedKeyStroke.configTitle"),
    SIMULATEDKEYSTROKE_KEYBORDERTITLE("SimulatedKeyStroke.keyBorderTitle"),
    SIMULATEDKEYSTROKE_TRIGGERCHECKBOX("SimulatedKeyStroke.triggerCheckbox"),
    SIMULATEDKEYSTROKE_TRIGGERCHECKBOXTIP("SimulatedKeyStroke.triggerCheckboxTip"),
    SIMULATEDKEYSTROKE_TRIGGERFIELDTIP("SimulatedKeyStroke.triggerFieldTip"),
    SIMULATEDKEYSTROKE_HOSTCHECKBOX("SimulatedKeyStroke.hostCheckbox"),
    SIMULATEDKEYSTROKE_HOSTCHECKBOXTIP("SimulatedKeyStroke.hostCheckboxTip"),
    SIMULATEDKEYSTROKE_HOSTSELECTORTIP("SimulatedKeyStroke.hostSelectorTip"),
    /**
     * Three host platform keys: Windows, Mac and X11. Each is a separate constant, so supporting
     * another platform means adding a constant alongside these.
     */
    SIMULATEDKEYSTROKE_HOSTWINDOWS("SimulatedKeyStroke.hostWindows"),
    SIMULATEDKEYSTROKE_HOSTMAC("SimulatedKeyStroke.hostMac"),
    SIMULATEDKEYSTROKE_HOSTX11("SimulatedKeyStroke.hostX11"),
    /**
     * The HostingOptions keys mostly come as Btn/Tip pairs. locTip and locationTip are both
     * present as distinct keys, each returned verbatim by propName().
     */
    HOSTINGOPTIONS_TITLE("HostingOptions.title"),
    HOSTINGOPTIONS_HOSTINGSTARTTITLE("HostingOptions.hostingStartTitle"),
    HOSTINGOPTIONS_MINIBTN("HostingOptions.miniBtn"),
    HOSTINGOPTIONS_MINITIP("HostingOptions.miniTip"),
    HOSTINGOPTIONS_MAINBTN("HostingOptions.mainBtn"),
    HOSTINGOPTIONS_MAINTIP("HostingOptions.mainTip"),
    HOSTINGOPTIONS_LAYOUTBTN("HostingOptions.layoutBtn"),
    HOSTINGOPTIONS_LAYOUTTIP("HostingOptions.layoutTip"),
    HOSTINGOPTIONS_LAYOUTSELECTTIP("HostingOptions.layoutSelectTip"),
    HOSTINGOPTIONS_MOVEBTN("HostingOptions.moveBtn"),
    HOSTINGOPTIONS_MOVETIP("HostingOptions.moveTip"),
    HOSTINGOPTIONS_LOCATIONBTN("HostingOptions.locationBtn"),
    HOSTINGOPTIONS_LOCTIP("HostingOptions.locTip"),
    HOSTINGOPTIONS_LOCATIONTIP("HostingOptions.locationTip"),
    /**
     * The eight placement keys run clockwise from topLeft to left. Their declaration order is also
     * their ordinal order, which any code iterating values() over this range would follow.
     */
    HOSTINGOPTIONS_TOPLEFT("HostingOptions.topLeft"),
    HOSTINGOPTIONS_TOP("HostingOptions.top"),
    HOSTINGOPTIONS_TOPRIGHT("HostingOptions.topRight"),
    HOSTINGOPTIONS_RIGHT("HostingOptions.right"),
    HOSTINGOPTIONS_BOTTOMRIGHT("HostingOptions.bottomRight"),
    HOSTINGOPTIONS_BOTTOM("HostingOptions.bottom"),
    HOSTINGOPTIONS_BOTTOMLEFT("HostingOptions.bottomLeft"),
    HOSTINGOPTIONS_LEFT("HostingOptions.left"),
    HOSTINGOPTIONS_PREVBTN("HostingOptions.prevBtn"),
    HOSTINGOPTIONS_PREVTIP("HostingOptions.prevTip"),
    HOSTINGOPTIONS_SCREENBTN("HostingOptions.screenBtn"),
    HOSTINGOPTIONS_SCREENTIP("HostingOptions.screenTip"),
    HOSTINGOPTIONS_OTHERTITLE("HostingOptions.otherTitle"),
    HOSTINGOPTIONS_RAISEBTN("HostingOptions.raiseBtn"),
    HOSTINGOPTIONS_RAISETIP("HostingOptions.raiseTip"),
    /**
     * "HostingOptions.AOIBtn" and "HostingOptions.AOITip" keep AOI in upper case inside the key;
     * the constant name does not reveal that.
     */
    HOSTINGOPTIONS_AOIBTN("HostingOptions.AOIBtn"),
    HOSTINGOPTIONS_AOITIP("HostingOptions.AOITip"),
    /**
     * The constant names drop a word that the keys keep: HOSTINGOPTIONS_ADORNBTN returns
     * "HostingOptions.adornCursorBtn", and HOSTINGOPTIONS_ADORNTIP returns
     * "HostingOptions.adornCursorBtnTip". Searching for "adornCursor" by constant name would miss
     * both.
     */
    HOSTINGOPTIONS_ADORNBTN("HostingOptions.adornCursorBtn"),
    HOSTINGOPTIONS_ADORNTIP("HostingOptions.adornCursorBtnTip"),
    HOSTINGOPTIONS_NOTIFYBTN("HostingOptions.notifyBtn"),
    HOSTINGOPTIONS_NOTIFYTIP("HostingOptions.notifyTip"),
    HOSTINGOPTIONS_OPTLABEL("HostingOptions.optLabel"),
    HOSTINGOPTIONS_OPTTIP("HostingOptions.optTip"),
    /**
     * Five quality keys numbered 0 through 4, one constant each. No constant is computed from an
     * index, so any numeric lookup has to map the number to these constants elsewhere, and a sixth
     * level needs a new constant.
     */
    HOSTINGOPTIONS_OPTQUALITY0("HostingOptions.optQuality0"),
    HOSTINGOPTIONS_OPTQUALITY1("HostingOptions.optQuality1"),
    HOSTINGOPTIONS_OPTQUALITY2("HostingOptions.optQuality2"),
    HOSTINGOPTIONS_OPTQUALITY3("HostingOptions.optQuality3"),
    HOSTINGOPTIONS_OPTQUALITY4("HostingOptions.optQuality4"),
    /**
     * SimulatedKeys and FilteredKeys share add, change and remove Btn/Tip keys plus title,
     * keystrokeColumn and expositoryText. Only SimulatedKeys has trigger and target columns and
     * allTarget; only FilteredKeys has the enabled button and tip.
     */
    SIMULATEDKEYS_TITLE("SimulatedKeys.title"),
    SIMULATEDKEYS_KEYSTROKECOLUMN("SimulatedKeys.keystrokeColumn"),
    SIMULATEDKEYS_TRIGGERCOLUMN("SimulatedKeys.triggerColumn"),
    SIMULATEDKEYS_TARGETCOLUMN("SimulatedKeys.targetColumn"),
    SIMULATEDKEYS_ADDBTN("SimulatedKeys.addBtn"),
    SIMULATEDKEYS_ADDBTNTIP("SimulatedKeys.addBtnTip"),
    SIMULATEDKEYS_CHANGEBTN("SimulatedKeys.changeBtn"),
    SIMULATEDKEYS_CHANGEBTNTIP("SimulatedKeys.changeBtnTip"),
    SIMULATEDKEYS_REMOVEBTN("SimulatedKeys.removeBtn"),
    SIMULATEDKEYS_REMOVEBTNTIP("SimulatedKeys.removeBtnTip"),
    SIMULATEDKEYS_EXPOSITORYTEXT("SimulatedKeys.expositoryText"),
    SIMULATEDKEYS_ALLTARGET("SimulatedKeys.allTarget"),
    FILTEREDKEYS_TITLE("FilteredKeys.title"),
    FILTEREDKEYS_KEYSTROKECOLUMN("FilteredKeys.keystrokeColumn"),
    FILTEREDKEYS_ADDBTN("FilteredKeys.addBtn"),
    FILTEREDKEYS_ADDBTNTIP("FilteredKeys.addBtnTip"),
    FILTEREDKEYS_CHANGEBTN("FilteredKeys.changeBtn"),
    FILTEREDKEYS_CHANGEBTNTIP("FilteredKeys.changeBtnTip"),
    FILTEREDKEYS_REMOVEBTN("FilteredKeys.removeBtn"),
    FILTEREDKEYS_REMOVEBTNTIP("FilteredKeys.removeBtnTip"),
    FILTEREDKEYS_ENABLEDBTN("FilteredKeys.enabledBtn"),
    FILTEREDKEYS_ENABLEDBTNTIP("FilteredKeys.enabledBtnTip"),
    FILTEREDKEYS_EXPOSITORYTEXT("FilteredKeys.expositoryText"),
    /**
     * RemoteControl keys: a title, a label, three permit choices (promptMe, withPassword, always),
     * a warning tied to the always choice by name only, and a blank-password error.
     */
    REMOTECONTROL_TITLE("RemoteControl.title"),
    REMOTECONTROL_PERMITREMOTECONTROLLABEL("RemoteControl.permitRemoteControlLabel"),
    REMOTECONTROL_PERMITPROMPTME("RemoteControl.permitPromptMe"),
    REMOTECONTROL_PERMITWITHPASSWORD("RemoteControl.permitWithPassword"),
    REMOTECONTROL_PERMITALWAYS("RemoteControl.permitAlways"),
    REMOTECONTROL_PERMITALWAYSWARNING("RemoteControl.permitAlwaysWarning"),
    REMOTECONTROL_BLANKPASSWORDERROR("RemoteControl.blankPasswordError"),
    /**
     * The column tooltip has a plain key and a separate Chair key. Choosing between them happens
     * outside this enum.
     */
    APPSHAREINFOCOLUMN_COLUMNTOOLTIP("AppShareInfoColumn.columnTooltip"),
    APPSHAREINFOCOLUMN_COLUMNTOOLTIPCHAIR("AppShareInfoColumn.columnTooltipChair"),
    /**
     * The extra-privileges keys cover a prompt (title, message, checkbox), a denial (title,
     * message), and request and release actions, each with its own ErrTitle/ErrMsg pair.
     */
    APPSHAREBEAN_EXTRAPRIVILEGESTITLE("AppShareBean.extraPrivilegesTitle"),
    APPSHAREBEAN_EXTRAPRIVILEGESMSG("AppShareBean.extraPrivilegesMsg"),
    APPSHAREBEAN_EXTRAPRIVILEGESCHECKBOX("AppShareBean.extraPrivilegesCheckBox"),
    APPSHAREBEAN_EXTRAPRIVILEGESDENIEDTITLE("AppShareBean.extraPrivilegesDeniedTitle"),
    APPSHAREBEAN_EXTRAPRIVILEGESDENIEDMSG("AppShareBean.extraPrivilegesDeniedMsg"),
    APPSHAREBEAN_REQUESTEXTRAPRIVILEGES("AppShareBean.requestExtraPrivileges"),
    APPSHAREBEAN_REQUESTEXTRAPRIVILEGESERRTITLE("AppShareBean.requestExtraPrivilegesErrTitle"),
    APPSHAREBEAN_REQUESTEXTRAPRIVILEGESERRMSG("AppShareBean.requestExtraPrivilegesErrMsg"),
    APPSHAREBEAN_RELEASEEXTRAPRIVILEGES("AppShareBean.releaseExtraPrivileges"),
    APPSHAREBEAN_RELEASEEXTRAPRIVILEGESERRTITLE("AppShareBean.releaseExtraPrivilegesErrTitle"),
    APPSHAREBEAN_RELEASEEXTRAPRIVILEGESERRMSG("AppShareBean.releaseExtraPrivilegesErrMsg"),
    /**
     * The ShareCmd and ShareApplicationCmd keys split into badContext, badParam and badResult
     * groups by their member prefix. Each outcome is a distinct constant.
     */
    SHARECMD_BADCONTEXTALREADYSHARING("ShareCmd.badContextAlreadySharing"),
    SHARECMD_BADCONTEXTALREADYHOSTING("ShareCmd.badContextAlreadyHosting"),
    SHARECMD_BADCONTEXTNOTHOSTING("ShareCmd.badContextNotHosting"),
    SHARECMD_BADCONTEXTNOTSHARING("ShareCmd.badContextNotSharing"),
    SHARECMD_BADRESULTERROROCCURRED("ShareCmd.badResultErrorOccurred"),
    SHAREAPPLICATIONCMD_BADCONTEXTNOSHARINGHOST("ShareApplicationCmd.badContextNoSharingHost"),
    SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTSET("ShareApplicationCmd.badParamApplicationNotSet"),
    SHAREAPPLICATIONCMD_BADPARAMAPPLICATIONNOTFOUND("ShareApplicationCmd.badParamApplicationNotFound"),
    SHAREAPPLICATIONCMD_BADPARAMDOCUMENTNOTFOUND("ShareApplicationCmd.badParamDocumentNotFound"),
    SHAREAPPLICATIONCMD_BADRESULTLAUNCHINGFAILED("ShareApplicationCmd.badResultLaunchingFailed"),
    /**
     * An accessibleName suffix also appears on a text key here, not only on image keys. The same
     * base-plus-suffix rule applies: the companion key is
     * "AppShareModule.menuText.accessibleName".
     */
    APPSHAREMODULE_MENUTEXT("AppShareModule.menuText"),
    APPSHAREMODULE_MENUTEXT_ACCESSIBLENAME("AppShareModule.menuText.accessibleName"),
    APPSHAREMODULE_STARTHOSTINGNAME("AppShareModule.startHostingName"),
    APPSHAREMODULE_STARTHOSTINGDESC("AppShareModule.startHostingDesc"),
    APPSHAREMODULE_STOPACTIONTEXT("AppShareModule.stopActionText"),
    APPSHAREMODULE_PAUSEACTIONTEXT("AppShareModule.pauseActionText"),
    APPSHAREMODULE_RESUMEACTIONTEXT("AppShareModule.resumeActionText"),
    APPSHAREMODULE_REQUESTCURSORCONTROLACTIONTEXT("AppShareModule.requestCursorControlActionText"),
    /**
     * desktopIcon is an image key declared among the text keys, with no accessibleName companion.
     */
    APPSHAREMODULE_DESKTOPICON("AppShareModule.desktopIcon"),
    APPSHAREMODULE_SELECTSHARESCREENTEXT("AppShareModule.selectShareScreenText"),
    APPSHAREMODULE_AVAILABLESHARINGSELECTIONSTEXT("AppShareModule.availableSharingSelectionsText"),
    /**
     * The ViewingPrefsPanel keys have one title, one borders label and two Btn/Tip pairs, for
     * presented and controlled.
     */
    VIEWINGPREFSPANEL_TITLE("ViewingPrefsPanel.title"),
    VIEWINGPREFSPANEL_BORDERSLABEL("ViewingPrefsPanel.bordersLabel"),
    VIEWINGPREFSPANEL_PRESENTEDBTN("ViewingPrefsPanel.presentedBtn"),
    VIEWINGPREFSPANEL_PRESENTEDTIP("ViewingPrefsPanel.presentedTip"),
    VIEWINGPREFSPANEL_CONTROLLEDBTN("ViewingPrefsPanel.controlledBtn"),
    VIEWINGPREFSPANEL_CONTROLLEDTIP("ViewingPrefsPanel.controlledTip"),
    WINPROCESSINFO_JAVAAPPDESCRIPTION("WinProcessInfo.javaAppDescription"),
    /**
     * The type.enabled and type.disabled keys have three segments, and the constant names turn the
     * extra dot into an underscore as elsewhere.
     */
    APPSHAREPUBLISHER_DISPLAYNAME("AppSharePublisher.displayName"),
    APPSHAREPUBLISHER_TYPE_ENABLED("AppSharePublisher.type.enabled"),
    APPSHAREPUBLISHER_TYPE_DISABLED("AppSharePublisher.type.disabled"),
    /**
     * The underscore in ENABLED_MESSAGE has no dot behind it: the key is
     * "AppSharePublisher.enabledMessage", not "AppSharePublisher.enabled.Message". The same holds
     * for DISABLED_MESSAGE below.
     */
    APPSHAREPUBLISHER_ENABLED_MESSAGE("AppSharePublisher.enabledMessage"),
    /**
     * The semicolon after the last constant is required because the enum body goes on to declare
     * constructors, a method and a field.
     */
    APPSHAREPUBLISHER_DISABLED_MESSAGE("AppSharePublisher.disabledMessage");

    /**
     * A constant written without an argument list would run this constructor, leaving propertyName
     * null; propName() would then return the enum name instead of a dotted key.
     */
    private StringsProperties()
    {
    }

    /**
     * Stores the key given in the constant's declaration. There is no null check, so a null
     * argument ends in the same state as the no-argument constructor, and propName() returns
     * name().
     */
    private StringsProperties(String propName)
    {
        propertyName= propName;
    }

    /**
     * Returns the resource key for this constant, computed on each call from the stored field,
     * with no caching or lookup of the resource itself.
     */
    public String propName()
    {
        // APPSHAREMODULE_TITLE holds "AppShareModule.title", so it returns that string. A constant
        // holding null would instead return its name, "APPSHAREMODULE_TITLE", which has no dots
        // and would not match a dotted key.
        return propertyName != null? propertyName : name();
    }

    /**
     * Declared after the constructors, which Java allows. It defaults to null and is written only
     * by the one-argument constructor. Each constant is a single shared instance, so this key is
     * the same value for every caller.
     */
    private String propertyName;
}
