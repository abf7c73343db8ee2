/*
 * Names the keys of the multimedia module's text and icon properties: file-filter suffixes and
 * descriptions, icons, window and dialog titles, messages, tooltips, command error texts and
 * publisher texts. Each constant stores its key string in a field. propName hands that key back,
 * or the constant's own name when no key was given, to satisfy PropertiesEnum.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Constants are grouped by the prefix of their key, the part before the first dot. The constant
 * name is that key upper-cased, with the first dot turned into an underscore.
 */
public enum StringsProperties implements PropertiesEnum
{
  /**
   * Each filter has a SUFFIXES and a DESCRIPTION key. Adding a filter means adding both keys,
   * since they are listed side by side.
   */
  FILTERSWF_SUFFIXES("FilterSWF.suffixes"),
  FILTERSWF_DESCRIPTION("FilterSWF.description"),
  FILTERMPG_SUFFIXES("FilterMPG.suffixes"),
  FILTERMPG_DESCRIPTION("FilterMPG.description"),
  FILTERM4V_SUFFIXES("FilterM4V.suffixes"),
  FILTERM4V_DESCRIPTION("FilterM4V.description"),
  FILTERQT_SUFFIXES("FilterQT.suffixes"),
  FILTERQT_DESCRIPTION("FilterQT.description"),
  FILTERRM_SUFFIXES("FilterRM.suffixes"),
  FILTERRM_DESCRIPTION("FilterRM.description"),
  FILTERAVI_SUFFIXES("FilterAVI.suffixes"),
  FILTERAVI_DESCRIPTION("FilterAVI.description"),
  FILTERWMV_SUFFIXES("FilterWMV.suffixes"),
  FILTERWMV_DESCRIPTION("FilterWMV.description"),
  FILTERAUDIO_SUFFIXES("FilterAudio.suffixes"),
  FILTERAUDIO_DESCRIPTION("FilterAudio.description"),
  FILTERMEDIA_SUFFIXES("FilterMedia.suffixes"),
  FILTERMEDIA_DESCRIPTION("FilterMedia.description"),
  /**
   * Icon keys sit among the text keys. The enum does not tell an icon from a text; only the key
   * differs.
   */
  MULTIMEDIAMODULE_MEDIAICON("MultimediaModule.mediaIcon"),
  MULTIMEDIAWARNDIALOG_WARNICON("MultimediaWarnDialog.warnIcon"),
  LIBRARYDIALOG_LOADFILEICON("LibraryDialog.loadFileIcon"),
  LIBRARYDIALOG_LOADURLICON("LibraryDialog.loadURLIcon"),
  LIBRARYDIALOG_REMOVEMEDIAICON("LibraryDialog.removeMediaIcon"),
  LIBRARYDIALOG_STOPMEDIAICON("LibraryDialog.stopMediaIcon"),
  LIBRARYDIALOG_PLAYMEDIAICON("LibraryDialog.playMediaIcon"),
  MULTIMEDIAMODULE_LOADFEATUREICON("MultimediaModule.loadFeatureIcon"),
  MULTIMEDIAMODULE_EMPTYTITLE("MultimediaModule.emptyTitle"),
  MULTIMEDIAMODULE_WINDOWTITLE("MultimediaModule.windowTitle"),
  MULTIMEDIAMODULE_COMPOSITETITLE("MultimediaModule.compositeTitle"),
  MULTIMEDIAMODULE_LOADURLLABEL("MultimediaModule.loadUrlLabel"),
  MULTIMEDIAMODULE_LOADFILELABEL("MultimediaModule.loadFileLabel"),
  MULTIMEDIAMODULE_MEDIALABEL("MultimediaModule.mediaLabel"),
  MULTIMEDIAMODULE_SHOWLIBTIP("MultimediaModule.showLibTip"),
  MULTIMEDIAMODULE_HIDELIBTIP("MultimediaModule.hideLibTip"),
  /**
   * Long names are not shortened. MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGMSG maps to
   * the full key "MultimediaModule.noMultimediaAccessWhilePresentingMsg".
   */
  MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGMSG("MultimediaModule.noMultimediaAccessWhilePresentingMsg"),
  MULTIMEDIAMODULE_NOMULTIMEDIAACCESSWHILEPRESENTINGTITLE("MultimediaModule.noMultimediaAccessWhilePresentingTitle"),
  MULTIMEDIABEAN_NOTCHAIRMSG("MultimediaBean.notChairMsg"),
  MULTIMEDIABEAN_NOTCHAIRTITLE("MultimediaBean.notChairTitle"),
  MULTIMEDIABEAN_ENTERURLMSG("MultimediaBean.enterURLMsg"),
  MULTIMEDIABEAN_ENTERURLTITLE("MultimediaBean.enterURLTitle"),
  MULTIMEDIABEAN_BADURLMSG("MultimediaBean.badURLMsg"),
  MULTIMEDIABEAN_BADURLTITLE("MultimediaBean.badURLTitle"),
  MULTIMEDIABEAN_ADDFAILEDMSG("MultimediaBean.addFailedMsg"),
  MULTIMEDIABEAN_ADDFAILEDTITLE("MultimediaBean.addFailedTitle"),
  MULTIMEDIABEAN_CANTPUSHMSG("MultimediaBean.cantPushMsg"),
  MULTIMEDIABEAN_CANTPUSHTITLE("MultimediaBean.cantPushTitle"),
  MULTIMEDIABEAN_INVALIDPROTOCOL("MultimediaBean.invalidProtocol"),
  MULTIMEDIABEAN_VALIDATEDELETE("MultimediaBean.validateDelete"),
  MULTIMEDIABEAN_VALIDATEDELETES("MultimediaBean.validateDeletes"),
  MULTIMEDIABEAN_VALIDATEDELETETITLE("MultimediaBean.validateDeleteTitle"),
  MULTIMEDIABEAN_QUERYSTOP("MultimediaBean.queryStop"),
  MULTIMEDIABEAN_QUERYSTOPTITLE("MultimediaBean.queryStopTitle"),
  MULTIMEDIABEAN_NOTCOMPLETE("MultimediaBean.notComplete"),
  MULTIMEDIABEAN_NOTCOMPLETETITLE("MultimediaBean.notCompleteTitle"),
  MULTIMEDIABEAN_NOTWHILEPRESENTINGTITLE("MultimediaBean.notWhilePresentingTitle"),
  MULTIMEDIABEAN_NOTWHILEPRESENTINGMSG("MultimediaBean.notWhilePresentingMsg"),
  MULTIMEDIABEAN_BADFILETYPE("MultimediaBean.badFileType"),
  MULTIMEDIABEAN_BADFILETITLE("MultimediaBean.badFileTitle"),
  MULTIMEDIABEAN_WMVFILETYPE("MultimediaBean.wmvFileType"),
  MULTIMEDIABEAN_WMVFILETITLE("MultimediaBean.wmvFileTitle"),
  MULTIMEDIABEAN_MEDIASERVERMSG("MultimediaBean.mediaServerMsg"),
  MULTIMEDIABEAN_MEDIASERVERTITLE("MultimediaBean.mediaServerTitle"),
  LIBRARYDIALOG_NAMETITLE("LibraryDialog.nameTitle"),
  LIBRARYDIALOG_SIZETITLE("LibraryDialog.sizeTitle"),
  LIBRARYDIALOG_PROGRESSTITLE("LibraryDialog.progressTitle"),
  LIBRARYDIALOG_SERVERTITLE("LibraryDialog.serverTitle"),
  LIBRARYDIALOG_DEFAULTTITLE("LibraryDialog.defaultTitle"),
  LIBRARYDIALOG_COMPLETE("LibraryDialog.complete"),
  LIBRARYDIALOG_LOADING("LibraryDialog.loading"),
  LIBRARYDIALOG_PARTIAL("LibraryDialog.partial"),
  /**
   * The three length keys differ only by their last letter: B, K and M.
   */
  LIBRARYDIALOG_FORMATLENGTHB("LibraryDialog.formatLengthB"),
  LIBRARYDIALOG_FORMATLENGTHK("LibraryDialog.formatLengthK"),
  LIBRARYDIALOG_FORMATLENGTHM("LibraryDialog.formatLengthM"),
  LIBRARYDIALOG_LOADFILETIP("LibraryDialog.loadFileTip"),
  LIBRARYDIALOG_LOADURLTIP("LibraryDialog.loadURLTip"),
  LIBRARYDIALOG_REMOVEMEDIATIP("LibraryDialog.removeMediaTip"),
  LIBRARYDIALOG_STOPMEDIATIP("LibraryDialog.stopMediaTip"),
  LIBRARYDIALOG_PLAYMEDIATIP("LibraryDialog.playMediaTip"),
  LIBRARYDIALOG_PLAYINGLABEL("LibraryDialog.playinglabel"),
  CLIENTMEDIALIBRARY_ERRORTITLE("ClientMediaLibrary.errorTitle"),
  MULTIMEDIAWARNDIALOG_TITLE("MultimediaWarnDialog.title"),
  MULTIMEDIAWARNDIALOG_CONTENT("MultimediaWarnDialog.content"),
  MULTIMEDIAWARNDIALOG_AGAIN("MultimediaWarnDialog.again"),
  MULTIMEDIAWARNDIALOG_OKBUTTON("MultimediaWarnDialog.okButton"),
  /**
   * The command error keys carry the command's prefix, such as LoadMultimediaCmd.
   * MultimediaCmd.badContextPresentationUnderway uses the shared MultimediaCmd prefix instead.
   */
  LOADMULTIMEDIACMD_BADPARAMFILENOTSET("LoadMultimediaCmd.badParamFileNotSet"),
  LOADMULTIMEDIACMD_BADPARAMURLNOTSUPPORTED("LoadMultimediaCmd.badParamURLNotSupported"),
  LOADMULTIMEDIACMD_BADPARAMINVALIDURL("LoadMultimediaCmd.badParamInvalidURL"),
  PLAYMULTIMEDIACMD_BADPARAMFILENAMENOTSET("PlayMultimediaCmd.badParamFileNameNotSet"),
  MULTIMEDIACMD_BADCONTEXTPRESENTATIONUNDERWAY("MultimediaCmd.badContextPresentationUnderway"),
  PLAYMULTIMEDIACMD_BADCONTEXTMULTIMEDIANOTFOUND("PlayMultimediaCmd.badContextMultimediaNotFound"),
  STOPMULTIMEDIACMD_BADCONTEXTNOTPLAYING("StopMultimediaCmd.badContextNotPlaying"),
  MULTIMEDIABEAN_ULDISCONNECTQUERY("MultimediaBean.ulDisconnectQuery"),
  MULTIMEDIABEAN_DISCONNECTTITLE("MultimediaBean.disconnectTitle"),
  MULTIMEDIAPUBLISHER_DISPLAYNAME("MultimediaPublisher.displayName"),
  MULTIMEDIAPUBLISHER_PLAYING_MESSAGE("MultimediaPublisher.playingMessage"),
  MULTIMEDIAPUBLISHER_STOPPED_MESSAGE("MultimediaPublisher.stoppedMessage"),
  /**
   * This key has two dots, "MultimediaPublisher.type.playing". Its constant joins the parts as
   * MULTIMEDIAPUBLISHER_TYPE_PLAYING, so the key cannot be rebuilt from the name by swapping one
   * underscore back to a dot.
   */
  MULTIMEDIAPUBLISHER_TYPE_PLAYING("MultimediaPublisher.type.playing"),
  MULTIMEDIAPUBLISHER_TYPE_STOPPED("MultimediaPublisher.type.stopped"),
  /**
   * The lone semicolon ends the constant list after a trailing comma, so a new constant can be
   * added above it without touching the line before.
   */
  ;

  /**
   * Holds the property key. Every constant listed above passes a string, so for all of them it is
   * non-null.
   */
  private String key;

  /**
   * Leaves key null. A constant built this way makes propName fall back to name(), so a constant
   * FOO would resolve to "FOO".
   */
  private StringsProperties()
  {
  }

  /**
   * Stores the key exactly as written. A key that differs from the name in case or dots must be
   * passed here, because name() alone would give the upper-case enum name.
   */
  private StringsProperties(String key)
  {
    this.key = key;
  }

  @Override
  public String propName()
  {
    // For FILTERSWF_SUFFIXES the key is non-null, so "FilterSWF.suffixes" is returned. Only a null
    // key falls through to name().
    return (this.key != null) ? this.key : this.name();
  }
}
