/*
 * Maps each constant to the key used to look up a string in the Strings property file, through the
 * PropertiesEnum contract's propName(). Each constant stores its key in propertyName through the
 * one-argument constructor. propName() returns that key, falling back to the constant's own name()
 * when none was given. Every constant declared here passes an explicit key, so lookups here never
 * use the fallback. Callers hold a constant and ask it for its key when they need the text.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.util.PropertiesEnum;

/**
 * This enum encapsulates all of the properties referenced by this package that come from the
 * Strings property file.
 * 
 */
/*
 * Every enum value must respond to {@code propName()} by returning the fully-qualified property
 * key for that property.
 */
public enum StringsProperties implements PropertiesEnum
{
   /**
    * Keys are literal strings rather than being derived from constant names, so a constant can be
    * renamed without touching the property file, but the literal must match the file's key
    * character for character.
    */
   PLAYERMODULE_PLAYARG                         ("PlayerModule.playArg"),
   PLAYERMODULE_PLAYONCEARG                     ("PlayerModule.playOnceArg"),
   
   /**
    * State variants put the state segment straight after the PlayerModule prefix, so the rollover
    * play icon is looked up as "PlayerModule.rollover.playIcon", not
    * "PlayerModule.playIcon.rollover"; only the play and pause icons have such variants.
    */
   PLAYERMODULE_STOPICON                        ("PlayerModule.stopIcon"),
   PLAYERMODULE_PLAYICON                        ("PlayerModule.playIcon"),
   PLAYERMODULE_PLAYICON_ROLLOVER               ("PlayerModule.rollover.playIcon"),
   PLAYERMODULE_PLAYICON_PRESSED                ("PlayerModule.pressed.playIcon"),
   PLAYERMODULE_PLAYICON_DISABLED               ("PlayerModule.disabled.playIcon"),
   PLAYERMODULE_FASTICON                        ("PlayerModule.fastIcon"),
   PLAYERMODULE_PAUSEICON                       ("PlayerModule.pauseIcon"),
   PLAYERMODULE_PAUSEICON_ROLLOVER              ("PlayerModule.rollover.pauseIcon"),
   PLAYERMODULE_PAUSEICON_PRESSED               ("PlayerModule.pressed.pauseIcon"),
   PLAYERMODULE_PAUSEICON_DISABLED              ("PlayerModule.disabled.pauseIcon"),
   PLAYERMODULE_SKIPNEXTICON                    ("PlayerModule.skipNextIcon"),
   PLAYERMODULE_SKIPPREVICON                    ("PlayerModule.skipPrevIcon"),
   PLAYERMODULE_INDEXMENUICON                   ("PlayerModule.indexMenuIcon"),
   
   /**
    * This group and the INDEXDIALOG keys use their own prefixes instead of PlayerModule, so their
    * entries sit under PlaybackSlider and IndexDialog in the property file.
    */
   PLAYBACKSLIDER_THUMBICON                     ("PlaybackSlider.thumbIcon"),
   PLAYBACKSLIDER_INDEXICONDETAILTIP            ("PlaybackSlider.indexIconDetailTip"),
   PLAYBACKSLIDER_INDEXICONTIP                  ("PlaybackSlider.indexIconTip"),
   PLAYBACKSLIDER_INDEXDETAILTIP                ("PlaybackSlider.indexDetailTip"),
   PLAYBACKSLIDER_INDEXTIP                      ("PlaybackSlider.indexTip"),
   
   INDEXDIALOG_PLAYINGICON                      ("IndexDialog.playingIcon"),

   /**
    * Menu label keys run parallel to the icon keys above and the tip keys below for the same
    * actions (stop, play, fast, pause, skip next, skip previous), so adding an action usually
    * means adding a key in each group.
    */
   PLAYERMODULE_TITLE                           ("PlayerModule.title"),
   PLAYERMODULE_STOPMENU                        ("PlayerModule.stopMenu"),
   PLAYERMODULE_PLAYMENU                        ("PlayerModule.playMenu"),
   PLAYERMODULE_FASTMENU                        ("PlayerModule.fastMenu"),
   PLAYERMODULE_PAUSEMENU                       ("PlayerModule.pauseMenu"),
   PLAYERMODULE_SKIPNEXTMENU                    ("PlayerModule.skipNextMenu"),
   PLAYERMODULE_SKIPPREVMENU                    ("PlayerModule.skipPrevMenu"),
   PLAYERMODULE_SHOWINDEXMENU                   ("PlayerModule.showIndexMenu"),
   
   PLAYERMODULE_STOPTIP                         ("PlayerModule.stopTip"),
   PLAYERMODULE_PLAYTIP                         ("PlayerModule.playTip"),
   PLAYERMODULE_FASTTIP                         ("PlayerModule.fastTip"),
   PLAYERMODULE_PAUSETIP                        ("PlayerModule.pauseTip"),
   PLAYERMODULE_SKIPNEXTTIP                     ("PlayerModule.skipNextTip"),
   PLAYERMODULE_SKIPPREVTIP                     ("PlayerModule.skipPrevTip"),
   PLAYERMODULE_INDEXMENUTIP                    ("PlayerModule.indexMenuTip"),
   
   PLAYERMODULE_SUCCPOPUPITEM                   ("PlayerModule.succPopupItem"),
   PLAYERMODULE_PREDPOPUPITEM                   ("PlayerModule.predPopupItem"),
   
   PLAYERMODULE_SLIDERTIP                       ("PlayerModule.sliderTip"),
   
   /**
    * Three variants of the index menu item text share the indexMenuItem stem and differ only by
    * suffix.
    */
   PLAYERMODULE_INDEXMENUITEM                   ("PlayerModule.indexMenuItem"),
   PLAYERMODULE_INDEXMENUITEMSHORT              ("PlayerModule.indexMenuItemShort"),
   PLAYERMODULE_INDEXMENUITEMLONG               ("PlayerModule.indexMenuItemLong"),
   PLAYERMODULE_SHOWINDEXPOPUPITEM              ("PlayerModule.showIndexPopupItem"),
   
   /**
    * Several error keys come as message and title pairs, such as cantPlayURL with cantPlayTitle
    * and urlNotSupplied with urlNotSuppliedTitle.
    */
   PLAYERMODULE_CANTPLAYTITLE                   ("PlayerModule.cantPlayTitle"),
   PLAYERMODULE_CANTPLAYURL                     ("PlayerModule.cantPlayURL"),
   PLAYERMODULE_NOURL                           ("PlayerModule.noURL"),
   PLAYERMODULE_INVALIDURL                      ("PlayerModule.invalidURL"),

   PLAYERMODULE_URLNOTSUPPLIED                  ("PlayerModule.urlNotSupplied"),
   PLAYERMODULE_URLNOTSUPPLIEDTITLE             ("PlayerModule.urlNotSuppliedTitle"),

   PLAYERMODULE_PARTIALPLAYARG                  ("PlayerModule.partialPlayArg"),
   
   /**
    * The SelectVCRDialog key starts its last segment with a capital letter, unlike its neighbours;
    * property lookups are case-sensitive, so the file must use the same spelling.
    */
   PLAYERMODULE_SELECTVCRDIALOG                 ("PlayerModule.SelectVCRDialog"),
   PLAYERMODULE_VCRFILEDESCRIPTION              ("PlayerModule.vcrFileDescription"),
   PLAYERMODULE_CANCEL                          ("PlayerModule.cancel"),
   PLAYERMODULE_ACCEPT                          ("PlayerModule.accept"),

   PLAYERMODULE_SELECTURL                       ("PlayerModule.selectURL"),
   PLAYERMODULE_SELECTFILE                      ("PlayerModule.selectFile"),

   PLAYERMODULE_BADPLAYARG                      ("PlayerModule.badPlayArg"),
   
   /**
    * Each download error option key has a matching key with a Tip suffix, so adding an option
    * means adding both constants and both file entries.
    */
   PLAYERMODULE_DOWNLOADERRORTITLE              ("PlayerModule.downloadErrorTitle"),
   PLAYERMODULE_DOWNLOADREADERRORMSG            ("PlayerModule.downloadReadErrorMsg"),
   PLAYERMODULE_DOWNLOADWRITEERRORMSG           ("PlayerModule.downloadWriteErrorMsg"),
   PLAYERMODULE_DOWNLOADPARSEERRORMSG           ("PlayerModule.downloadParseErrorMsg"),
   PLAYERMODULE_DOWNLOADOTHERERRORMSG           ("PlayerModule.downloadOtherErrorMsg"),
   PLAYERMODULE_DOWNLOADERRORCANCELOPT          ("PlayerModule.downloadErrorCancelOpt"),
   PLAYERMODULE_DOWNLOADERRORCANCELOPTTIP       ("PlayerModule.downloadErrorCancelOptTip"),
   PLAYERMODULE_DOWNLOADERRORCONTINUEOPT        ("PlayerModule.downloadErrorContinueOpt"),
   PLAYERMODULE_DOWNLOADERRORCONTINUEOPTTIP     ("PlayerModule.downloadErrorContinueOptTip"),
   PLAYERMODULE_DOWNLOADERRORRESTARTOPT         ("PlayerModule.downloadErrorRestartOpt"),
   PLAYERMODULE_DOWNLOADERRORRESTARTOPTTIP      ("PlayerModule.downloadErrorRestartOptTip"),
   PLAYERMODULE_DOWNLOADERRORREPORTOPT          ("PlayerModule.downloadErrorReportOpt"),
   PLAYERMODULE_DOWNLOADERRORREPORTOPTTIP       ("PlayerModule.downloadErrorReportOptTip"),

   PLAYERMODULE_DONTASKMETHISAGAIN              ("PlayerModule.dontAskMeThisAgain"),
   
   PLAYERMODULE_LEAVECONFIRMQUERY               ("PlayerModule.leaveConfirmQuery"),
   PLAYERMODULE_LEAVECONFIRMTITLE               ("PlayerModule.leaveConfirmTitle"),
   
   INDEXDIALOG_TITLE                            ("IndexDialog.title"),
   INDEXDIALOG_SEARCHTIP                        ("IndexDialog.searchTip"),
   INDEXDIALOG_TABLELABEL                       ("IndexDialog.tableLabel"),
   INDEXDIALOG_TABLETIP                         ("IndexDialog.tableTip"),
   INDEXDIALOG_TABLEHEADERTIP                   ("IndexDialog.tableHeaderTip"),
   INDEXDIALOG_MODULETABLEHEADING               ("IndexDialog.moduleTableHeading"),
   INDEXDIALOG_KINDTABLEHEADING                 ("IndexDialog.kindTableHeading"),
   INDEXDIALOG_DETAILTABLEHEADING               ("IndexDialog.detailTableHeading"),
   INDEXDIALOG_TIMETABLEHEADING                 ("IndexDialog.timeTableHeading"),
   INDEXDIALOG_PLAYTABLEHEADING                 ("IndexDialog.playTableHeading"),
   INDEXDIALOG_SEEKBTN                          ("IndexDialog.seekBtn"),
   INDEXDIALOG_SEEKBTNTIP                       ("IndexDialog.seekBtnTip"),
   INDEXDIALOG_FILTERDUPESBTN                   ("IndexDialog.filterDupesBtn"),
   INDEXDIALOG_FILTERDUPESTIP                   ("IndexDialog.filterDupesTip"),
   INDEXDIALOG_DONEBTNTIP                       ("IndexDialog.doneBtnTip"),
   
   /**
    * This key has three dot-separated segments with capitalised inner segments; propName() returns
    * it unchanged.
    */
   PLAYERMODULE_TIMEAPI_PROVIDERPLAYER          ("PlayerModule.TimeAPI.ProviderPlayer"),
   PLAYERMODULE_SEEKTIMEMSG                     ("PlayerModule.seekTimeMsg"),
   
   PLAYERMODULE_LOADINGFROMHOSTSTART            ("PlayerModule.loadingFromHostStart"),
   PLAYERMODULE_LOADINGFROMHOSTRESUME           ("PlayerModule.loadingFromHostResume"),
   
   //Player command strings
   STARTPLAYBACKCMD_BADCONTEXTALREADYPLAYING("StartPlaybackCmd.badContextAlreadyPlaying"),
   /**
    * Command keys use the command class name as prefix rather than PlayerModule. The last constant
    * ends with a semicolon, which Java requires before the enum's fields and methods.
    */
   PAUSEPLAYBACKCMD_BADCONTEXTALREADYPAUSED("PausePlaybackCmd.badContextAlreadyPaused"),
   STOPPLAYBACKCMD_BADCONTEXTALREADYSTOPPED("StopPlaybackCmd.badContextAlreadyStopped");

   // Each enum contains a copy of its own property name,
   // but for enums whose property name is their enum name, this variable is null.
   private String propertyName;
   
   /**
    * This constructor is used only for those enums whose property names are
    * their enum names.
    */
   StringsProperties()
   {
   }
   
   /**
    * This constructor is used for those enums whose property names differ
    * from their enum names.
    * 
    * @param propName the fully-qualified property name
    */
   StringsProperties(String propName)
   {
      // Set once when the constant is created; nothing in the enum reassigns it afterwards.
      propertyName = propName;
   }

   /**
    * Answers the fully qualified property name.
    */
   public String propName()
   {
      // For PLAYERMODULE_TITLE this returns "PlayerModule.title". A constant built with the
      // no-argument constructor would keep propertyName null and return its identifier exactly as
      // declared.
      return (propertyName==null) ? name():propertyName;
   }
}
