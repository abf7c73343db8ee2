/*
 * Enumerates the property keys for the player module's text, icon, menu, tooltip, dialog and
 * message resources, and each constant holds one key string. Callers pass a constant to the I18n
 * lookup, which reads the key through propName. propName returns the stored key, or the constant's
 * own name when no key was given. Every constant here passes a key, so it is the key string, not
 * the Java name, that must match the resource entry.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.util.PropertiesEnum;

/**
 * This class is used to provide user interface and output strings for the
 * groupware.player classes. The property names for each constant are
 * taken from the enum values unless otherwise indicated.
 */

public enum StringsProperties implements PropertiesEnum
{
   // command line arguments
   PLAYERMODULE_PLAYARG("PlayerModule.playArg"),
   /**
    * Key prefixes follow the owning component, such as PlayerModule, PlaybackSlider or
    * IndexDialog. Constant names are mostly the key in upper case, with each dot turned into an
    * underscore.
    */
   PLAYERMODULE_PLAYONCEARG("PlayerModule.playOnceArg"),

   // default icon images
   PLAYERMODULE_STOPICON("PlayerModule.stopIcon"),
   /**
    * Renaming a key string here changes which resource entry is read, while renaming the constant
    * only affects Java callers.
    */
   PLAYERMODULE_PLAYICON("PlayerModule.playIcon"),
   PLAYERMODULE_FASTICON("PlayerModule.fastIcon"),
   PLAYERMODULE_PAUSEICON("PlayerModule.pauseIcon"),
   PLAYERMODULE_SKIPNEXTICON("PlayerModule.skipNextIcon"),
   PLAYERMODULE_SKIPPREVICON("PlayerModule.skipPrevIcon"),
   PLAYERMODULE_INDEXMENUICON("PlayerModule.indexMenuIcon"),

   // icon for slider thumb
   PLAYBACKSLIDER_THUMBICON("PlaybackSlider.thumbIcon"),

   // index icons
   PLAYBACKSLIDER_INDEXICONDETAILTIP("PlaybackSlider.indexIconDetailTip"), 
   PLAYBACKSLIDER_INDEXICONTIP("PlaybackSlider.indexIconTip"), 
   PLAYBACKSLIDER_INDEXDETAILTIP("PlaybackSlider.indexDetailTip"), 
   PLAYBACKSLIDER_INDEXTIP("PlaybackSlider.indexTip"),
   /**
    * This key sits with the slider index icons, but its prefix is IndexDialog. The prefix in the
    * key string, not the group it is listed in, decides which entry is read.
    */
   INDEXDIALOG_PLAYINGICON("IndexDialog.playingIcon"),
   
   // title for player pane
   PLAYERMODULE_TITLE("PlayerModule.title"),
   
   // player toolbar button menus
   PLAYERMODULE_STOPMENU("PlayerModule.stopMenu"),
   /**
    * Menu and tip keys pair up by action (stop, play, fast, pause, skip next, skip previous), so
    * each action has one key in each set.
    */
   PLAYERMODULE_PLAYMENU("PlayerModule.playMenu"),
   PLAYERMODULE_FASTMENU("PlayerModule.fastMenu"),
   PLAYERMODULE_PAUSEMENU("PlayerModule.pauseMenu"),
   PLAYERMODULE_SKIPNEXTMENU("PlayerModule.skipNextMenu"),
   PLAYERMODULE_SKIPPREVMENU("PlayerModule.skipPrevMenu"),
   PLAYERMODULE_SHOWINDEXMENU("PlayerModule.showIndexMenu"),
   
   // player toolbar button tips
   PLAYERMODULE_STOPTIP("PlayerModule.stopTip"),
   PLAYERMODULE_PLAYTIP("PlayerModule.playTip"),
   PLAYERMODULE_FASTTIP("PlayerModule.fastTip"),
   PLAYERMODULE_PAUSETIP("PlayerModule.pauseTip"),
   PLAYERMODULE_SKIPNEXTTIP("PlayerModule.skipNextTip"),
   PLAYERMODULE_SKIPPREVTIP("PlayerModule.skipPrevTip"),
   PLAYERMODULE_INDEXMENUTIP("PlayerModule.indexMenuTip"),
   PLAYERMODULE_SHOWINDEXTIP("PlayerModule.showIndexTip"),
   
   // playback slider popup menu strings
   PLAYERMODULE_SUCCPOPUPITEM("PlayerModule.succPopupItem"),
   /**
    * Each popup item key has a matching tip key, for the succ pair and the pred pair alike.
    */
   PLAYERMODULE_SUCCPOPUPTIP("PlayerModule.succPopupTip"),
   PLAYERMODULE_PREDPOPUPITEM("PlayerModule.predPopupItem"),
   PLAYERMODULE_PREDPOPUPTIP("PlayerModule.predPopupTip"),
   PLAYERMODULE_SLIDERTIP("PlayerModule.sliderTip"),
      
   // index menu strings
   PLAYERMODULE_INDEXMENUITEM("PlayerModule.indexMenuItem"),
   /**
    * The short and long index item texts are separate keys, so the caller chooses which one to
    * look up.
    */
   PLAYERMODULE_INDEXMENUITEMSHORT("PlayerModule.indexMenuItemShort"),
   PLAYERMODULE_INDEXMENUITEMLONG("PlayerModule.indexMenuItemLong"),
   PLAYERMODULE_SEEKTOINDEXITEMTIP("PlayerModule.seekToIndexItemTip"),
   PLAYERMODULE_SHOWINDEXPOPUPITEM("PlayerModule.showIndexPopupItem"),
   PLAYERMODULE_SHOWINDEXPOPUPTIP("PlayerModule.showIndexPopupTip"),
   
   // player cant play message
   PLAYERMODULE_CANTPLAYTITLE("PlayerModule.cantPlayTitle"),
   PLAYERMODULE_CANTPLAYURL("PlayerModule.cantPlayURL"),
   PLAYERMODULE_NOURL("PlayerModule.noURL"),
   PLAYERMODULE_INVALIDURL("PlayerModule.invalidURL"),
   
   // url not supplied message
   PLAYERMODULE_URLNOTSUPPLIED("PlayerModule.urlNotSupplied"),
   PLAYERMODULE_URLNOTSUPPLIEDTITLE("PlayerModule.urlNotSuppliedTitle"),

   // partial play argument
   PLAYERMODULE_PARTIALPLAYARG("PlayerModule.partialPlayArg"),
   
   // recording selection dialog
   PLAYERMODULE_SELECTVCRDIALOG("PlayerModule.SelectVCRDialog"),
   /**
    * The key for the constant above keeps an upper-case S after the dot, unlike its neighbours, so
    * a lookup must use that exact spelling.
    */
   PLAYERMODULE_VCRFILEDESCRIPTION("PlayerModule.vcrFileDescription"),
   PLAYERMODULE_CANCEL("PlayerModule.cancel"),
   PLAYERMODULE_ACCEPT("PlayerModule.accept"),
   PLAYERMODULE_SELECTURL("PlayerModule.selectURL"),
   PLAYERMODULE_SELECTFILE("PlayerModule.selectFile"),
   
   PLAYERMODULE_BADPLAYARG("PlayerModule.badPlayArg"),
   
   // download error strings
   PLAYERMODULE_DOWNLOADERRORTITLE("PlayerModule.downloadErrorTitle"),
   /**
    * Each download error option (cancel, continue, restart, report) has a label key followed by a
    * matching Tip key.
    */
   PLAYERMODULE_DOWNLOADREADERRORMSG("PlayerModule.downloadReadErrorMsg"),
   PLAYERMODULE_DOWNLOADWRITEERRORMSG("PlayerModule.downloadWriteErrorMsg"),
   PLAYERMODULE_DOWNLOADPARSEERRORMSG("PlayerModule.downloadParseErrorMsg"),
   PLAYERMODULE_DOWNLOADOTHERERRORMSG("PlayerModule.downloadOtherErrorMsg"),
   PLAYERMODULE_DOWNLOADERRORCANCELOPT("PlayerModule.downloadErrorCancelOpt"),
   PLAYERMODULE_DOWNLOADERRORCANCELOPTTIP("PlayerModule.downloadErrorCancelOptTip"),
   PLAYERMODULE_DOWNLOADERRORCONTINUEOPT("PlayerModule.downloadErrorContinueOpt"),
   PLAYERMODULE_DOWNLOADERRORCONTINUEOPTTIP("PlayerModule.downloadErrorContinueOptTip"),
   PLAYERMODULE_DOWNLOADERRORRESTARTOPT("PlayerModule.downloadErrorRestartOpt"),
   PLAYERMODULE_DOWNLOADERRORRESTARTOPTTIP("PlayerModule.downloadErrorRestartOptTip"),
   PLAYERMODULE_DOWNLOADERRORREPORTOPT("PlayerModule.downloadErrorReportOpt"),
   PLAYERMODULE_DOWNLOADERRORREPORTOPTTIP("PlayerModule.downloadErrorReportOptTip"),
   
   // index dialog
   INDEXDIALOG_TITLE("IndexDialog.title"),
   /**
    * IndexDialog keys cover the dialog title, the table label, tips and column headings, and the
    * seek, filter and done controls.
    */
   INDEXDIALOG_SEARCHTIP("IndexDialog.searchTip"), 
   INDEXDIALOG_TABLELABEL("IndexDialog.tableLabel"), 
   INDEXDIALOG_TABLETIP("IndexDialog.tableTip"), 
   INDEXDIALOG_TABLEHEADERTIP("IndexDialog.tableHeaderTip"), 
   INDEXDIALOG_MODULETABLEHEADING("IndexDialog.moduleTableHeading"), 
   INDEXDIALOG_KINDTABLEHEADING("IndexDialog.kindTableHeading"), 
   INDEXDIALOG_DETAILTABLEHEADING("IndexDialog.detailTableHeading"), 
   INDEXDIALOG_TIMETABLEHEADING("IndexDialog.timeTableHeading"), 
   INDEXDIALOG_PLAYTABLEHEADING("IndexDialog.playTableHeading"), 
   INDEXDIALOG_SEEKBTN("IndexDialog.seekBtn"), 
   INDEXDIALOG_SEEKBTNTIP("IndexDialog.seekBtnTip"), 
   INDEXDIALOG_FILTERDUPESBTN("IndexDialog.filterDupesBtn"), 
   INDEXDIALOG_FILTERDUPESTIP("IndexDialog.filterDupesTip"), 
   INDEXDIALOG_DONEBTNTIP("IndexDialog.doneBtnTip"), 
   
   // jinx time API
   PLAYERMODULE_TIMEAPI_PROVIDERPLAYER("PlayerModule.TimeAPI.ProviderPlayer"),
   
   // playback slider text
   PLAYERMODULE_SEEKTIMEMSG("PlayerModule.seekTimeMsg"),
   
   // waiting status frame text
   PLAYERMODULE_LOADINGFROMHOSTSTART("PlayerModule.loadingFromHostStart"), 
   /**
    * WaitingStatus.setResuming reads these two entries by literal key string rather than through
    * the constants, so changing either key here also requires changing that literal.
    */
   PLAYERMODULE_LOADINGFROMHOSTRESUME("PlayerModule.loadingFromHostResume"); 

   // ------------------------------------------------------------------------
   // Data Members
   // ------------------------------------------------------------------------
   
   private String propertyName;

   // ------------------------------------------------------------------------
   // Constructors and Methods
   // ------------------------------------------------------------------------
   
   private StringsProperties()
   {
   }

   /**
    * Stores the key given for a constant. The no-argument constructor leaves propertyName null,
    * and propName then falls back to the constant name.
    */
   private StringsProperties(String propName)
   {
      propertyName = propName;
   }

   /**
    * Example: PLAYERMODULE_STOPICON.propName() returns PlayerModule.stopIcon. A constant declared
    * without an argument would return its name(), such as PLAYERMODULE_STOPICON.
    */
   public String propName()
   {
      return propertyName == null ? name() : propertyName;
   }
}
