/*
 * Maps each whiteboard UI icon and text entry to a fixed property key string, one enum constant
 * per entry. Each constant stores its key through the one-argument constructor, and propName hands
 * that key back to callers. Constants are grouped by the component prefix in their key, with icon
 * entries listed before text entries. Enum order is fixed by declaration, so values() and
 * ordinal() follow the order written here.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
    /**
     * Most constant names are their key upper-cased with dots turned into underscores, so
     * "ControllerPane.keyboardIcon" becomes CONTROLLERPANE_KEYBOARDICON. The rule is not exact, as
     * the last constant shows, so a caller needs propName to get the key and cannot rebuild it
     * from name().
     */
    CONTROLLERPANE_KEYBOARDICON("ControllerPane.keyboardIcon"),
    CONTROLLERPANE_RIGHTBUTTONICON("ControllerPane.rightButtonIcon"),
    CONTROLLERPANE_NOSCALEICON("ControllerPane.noScaleIcon"),
    CONTROLLERPANE_FILLSCREENICON("ControllerPane.fillScreenIcon"),
    CONTROLLERPANE_FILLWIDTHICON("ControllerPane.fillWidthIcon"),
    CONTROLLERPANE_FILLPAGEICON("ControllerPane.fillpageIcon"),
    
    NAVIGATORPANE_OUTLINEICON("NavigatorPane.outlineIcon"),
    NAVIGATORPANE_FIRSTARROWICON("NavigatorPane.firstArrowIcon"),
    NAVIGATORPANE_PREVARROWICON("NavigatorPane.prevArrowIcon"),
    NAVIGATORPANE_NEXTARROWICON("NavigatorPane.nextArrowIcon"),
    NAVIGATORPANE_LASTARROWICON("NavigatorPane.lastArrowIcon"),
    NAVIGATORPANE_TOPICSELECTORICON("NavigatorPane.topicSelectorIcon"),
    
    TOOLSLIP_SELECTICON("ToolSlip.selectIcon"),
    TOOLSLIP_OUTLINEICON("ToolSlip.outlineIcon"),
    TOOLSLIP_NEWSCREENICON("ToolSlip.newScreenIcon"),
    TOOLSLIP_OPENPRESENTATIONICON("ToolSlip.openPresentationIcon"),
    TOOLSLIP_ERASERICON("ToolSlip.eraserIcon"),
    
    TOOLSTACK_STACKBADGEICON("ToolStack.stackBadgeIcon"),
    
    /**
     * Text entries start here, so the ControllerPane keys appear in two places: its icons at the
     * top of the list and its labels, tooltips and dialog strings here. A new ControllerPane key
     * can go in either block without changing lookups, but the grouping keeps icons apart from
     * text.
     */
    CONTROLLERPANE_FOLLOWTEXT("ControllerPane.FollowText"),
    CONTROLLERPANE_FOLLOWTOOLTIP("ControllerPane.FollowToolTip"),
    CONTROLLERPANE_NEWMENU("ControllerPane.newMenu"),
    CONTROLLERPANE_PROPERTIESMENU("ControllerPane.propertiesMenu"),
    CONTROLLERPANE_TOOLSPALETTETITLE("ControllerPane.toolsPaletteTitle"),
    CONTROLLERPANE_ROAMTEXT("ControllerPane.RoamText"),
    CONTROLLERPANE_ROAMTOOLTIP("ControllerPane.RoamToolTip"),
    CONTROLLERPANE_MOVEONSCREEN("ControllerPane.moveOnscreen"),
    CONTROLLERPANE_WHITEBOARD("ControllerPane.whiteboard"),
    CONTROLLERPANE_NOSCALETOOLTIP("ControllerPane.noScaleToolTip"),
    CONTROLLERPANE_FILLSCREENTOOLTIP("ControllerPane.fillScreenToolTip"),
    CONTROLLERPANE_FILLWIDTHTOOLTIP("ControllerPane.fillWidthToolTip"),
    CONTROLLERPANE_FILLPAGETOOLTIP("ControllerPane.fillPageToolTip"),
    CONTROLLERPANE_PROTECTEDLABEL("ControllerPane.protectedLabel"),
    CONTROLLERPANE_CLEARPAGECONFIRMTITLE("ControllerPane.clearPageConfirmTitle"),
    CONTROLLERPANE_CLEARPAGECONFIRMTEXT("ControllerPane.clearPageConfirmText"),
    
    CONTROLLERPOPUP_SCREENMENUTAG("ControllerPopup.screenMenuTag"),
    
    IMAGEUI_CAPTUREIMAGENAME("ImageUI.CaptureImageName"),
    IMAGEUI_ENCODEPROGRESS_TITLE("ImageUI.EncodeProgress.Title"),
    IMAGEUI_ENCODEPROGRESS_IMAGING("ImageUI.EncodeProgress.Imaging"),
    IMAGEUI_ENCODEPROGRESS_SCALING("ImageUI.EncodeProgress.Scaling"),
    IMAGEUI_ENCODEPROGRESS_ENCODING("ImageUI.EncodeProgress.Encoding"),
    IMAGEUI_ERRORTITLE("ImageUI.ErrorTitle"),
    IMAGEUI_MEMORYERRORMSG("ImageUI.MemoryErrorMsg"),
    
    
    IMGDIALOG_FILEREADING("IMGDialog.fileReading"),
    IMGDIALOG_SCREENCREATE("IMGDialog.screenCreate"),
    IMGDIALOG_ERRORREADINGIMG("IMGDialog.errorReadingIMG"),
    IMGDIALOG_NULLIMAGE("IMGDialog.nullImage"),
    IMGDIALOG_ERRORTITLE("IMGDialog.errorTitle"),
    IMGDIALOG_BADSIZE("IMGDialog.badSize"),
    IMGDIALOG_BADSIZETITLE("IMGDialog.badSizeTitle"),
    
    NAVIGATORPANE_OUTLINETIP("NavigatorPane.outlineTip"),
    NAVIGATORPANE_FIRSTTIP("NavigatorPane.firstTip"),
    NAVIGATORPANE_PREVTIP("NavigatorPane.prevTip"),
    NAVIGATORPANE_NEXTTIP("NavigatorPane.nextTip"),
    NAVIGATORPANE_LASTTIP("NavigatorPane.lastTip"),
    NAVIGATORPANE_TOPICTIP("NavigatorPane.topicTip"),
    NAVIGATORPANE_TITLETIP("NavigatorPane.titleTip"),
    NAVIGATORPANE_ANCESTORS("NavigatorPane.ancestors"),
    NAVIGATORPANE_CHILDREN("NavigatorPane.children"),
    NAVIGATORPANE_TITLE("NavigatorPane.title"),
    
    NEWSCREENDIALOG_ADDERROR("NewScreenDialog.addError"),
    NEWSCREENDIALOG_ADDERRORTITLE("NewScreenDialog.addErrorTitle"),
    NEWSCREENDIALOG_SCREENCOUNTRANGE("NewScreenDialog.screenCountRange"),
    NEWSCREENDIALOG_ERRORTITLE("NewScreenDialog.errorTitle"),
    NEWSCREENDIALOG_CANCEL("NewScreenDialog.cancel"),
    NEWSCREENDIALOG_DIALOGTITLE("NewScreenDialog.dialogTitle"),
    NEWSCREENDIALOG_LOCATIONBORDER("NewScreenDialog.locationBorder"),
    NEWSCREENDIALOG_NAMECOLUMN("NewScreenDialog.nameColumn"),
    NEWSCREENDIALOG_NUMBERCOLUMN("NewScreenDialog.numberColumn"),
    NEWSCREENDIALOG_NUMBEROFSCREENS("NewScreenDialog.numberOfScreens"),
    NEWSCREENDIALOG_OK("NewScreenDialog.ok"),
    NEWSCREENDIALOG_APPLY("NewScreenDialog.apply"),
    NEWSCREENDIALOG_SCREENNUMBERBORDER("NewScreenDialog.screenNumberBorder"),
    NEWSCREENDIALOG_EMPTYNAME("NewScreenDialog.emptyName"),
    NEWSCREENDIALOG_EMPTYNAMETITLE("NewScreenDialog.emptyNameTitle"),
    NEWSCREENDIALOG_CANNOTDOOK("NewScreenDialog.cannotDoOk"),
    NEWSCREENDIALOG_CANNOTDOOKTITLE("NewScreenDialog.cannotDoOkTitle"),
    
    SCREENRELATIONPANEL_AFTERCURRENT("ScreenRelationPanel.afterCurrent"),
    SCREENRELATIONPANEL_ATEND("ScreenRelationPanel.atEnd"),
    SCREENRELATIONPANEL_BEFORECURRENT("ScreenRelationPanel.beforeCurrent"),
    SCREENRELATIONPANEL_LOCATIONBORDER("ScreenRelationPanel.locationBorder"),
    SCREENRELATIONPANEL_SUBTOPIC("ScreenRelationPanel.subTopic"),
    
    SCREENSIZEPANEL_HEIGHTRANGETIP("ScreenSizePanel.heightRangeTip"),
    SCREENSIZEPANEL_WIDTHRANGETIP("ScreenSizePanel.widthRangeTip"),
    SCREENSIZEPANEL_HEIGHTTEXT("ScreenSizePanel.heightText"),
    SCREENSIZEPANEL_CANVASRADIOTEXT("ScreenSizePanel.canvasRadioText"),
    SCREENSIZEPANEL_SIZEERRORTITLE("ScreenSizePanel.sizeErrorTitle"),
    SCREENSIZEPANEL_SIZEPANELTITLE("ScreenSizePanel.sizePanelTitle"),
    SCREENSIZEPANEL_WIDTHTEXT("ScreenSizePanel.widthText"),
    SCREENSIZEPANEL_COMBORADIOTEXT("ScreenSizePanel.comboRadioText"),
    /**
     * These preset size entries are declared in ascending width, and by height where the width is
     * equal, with 1280X720 before 1280X1024. Any caller that walks values() sees them in that
     * order, so reordering them changes that order but not the keys.
     */
    SCREENSIZEPANEL_1024X768("ScreenSizePanel.1024X768"),
    SCREENSIZEPANEL_1280X720("ScreenSizePanel.1280X720"),
    SCREENSIZEPANEL_1280X1024("ScreenSizePanel.1280X1024"),
    SCREENSIZEPANEL_1440X900("ScreenSizePanel.1440X900"),
    SCREENSIZEPANEL_1600X1200("screenSizePanel.1600X1200"),
    SCREENSIZEPANEL_1680X1050("ScreenSizePanel.1680X1050"),
    SCREENSIZEPANEL_1920X1080("ScreenSizePanel.1920X1080"),
    SCREENSIZEPANEL_CURRENTCANVAS("ScreenSizePanel.CurrentCanvas"),
    SCREENSIZEPANEL_SIZETIP("ScreenSizePanel.sizeTip"),
    
    TOOLSLIP_SELECTTIP("ToolSlip.selectTip"),
    TOOLSLIP_TOOLEXPLORERTIP("ToolSlip.toolExplorerTip"),
    TOOLSLIP_NEWSCREENTIP("ToolSlip.newScreenTip"),
    TOOLSLIP_OPENPRESENTATIONTIP("ToolSlip.openPresentationTip"),
    TOOLSLIP_ERASERMYTIP("ToolSlip.eraserMyTip"),
    TOOLSLIP_ERASERTIP("ToolSlip.eraserTip"),
    TOOLSLIP_CONFIRMERASE("ToolSlip.confirmErase"),
    TOOLSLIP_ERASETITLE("ToolSlip.eraseTitle"),
    TOOLSLIP_ERASERMYOBJECTS("ToolSlip.EraserMyObjects"),
    TOOLSLIP_ERASERALLOBJECTS("ToolSlip.EraserALLObjects"),
    TOOLSLIP_CANCEL("ToolSlip.Cancel"),
    
    TOOLNAVIGATOR_ITEM("ToolNavigator.item"),
    
    TOPICELEMENT_TOPICTIP("TopicElement.topicTip"),
    TOPICELEMENT_GROUPTIP("TopicElement.groupTip"),
    
    WBDDIALOG_FILEREADING("WBDDialog.fileReading"),
    WBDDIALOG_FILEWRITING("WBDDialog.fileWriting"),
    /**
     * This constant carries a WBDLoadDialog key even though it sits among the WBDDialog entries.
     * Its position affects only its ordinal, not which key propName returns.
     */
    WBDLOADDIALOG_ELEMENTS("WBDLoadDialog.elements"),
    WBDDIALOG_DATACONVERSION("WBDDialog.dataConversion"),
    WBDDIALOG_MEMORYWARNINGTITLE("WBDDialog.memoryWarningTitle"),
    WBDDIALOG_MEMORYWARNINGMSG("WBDDialog.memoryWarningMsg"),
    WBDDIALOG_ERRORREADINGWBD("WBDDialog.errorReadingWBD"),
    WBDDIALOG_ERRORREADINGWBDMSG("WBDDialog.errorReadingWBDMsg"),
    WBDDIALOG_MEMORYERRORREADINGWBDMSG("WBDDialog.memoryErrorReadingWBDMsg"),
    WBDDIALOG_ERRORCONVERTINGWBD("WBDDialog.errorConvertingWBD"),
    WBDDIALOG_ERRORCONVERTINGWBDMSG("WBDDialog.errorConvertingWBDMsg"),
    WBDDIALOG_ERRORWRITINGWBDTITLE("WBDDialog.errorWritingWBDTitle"),
    WBDDIALOG_ERRORWRITINGWBDMSG("WBDDialog.errorWritingWBDMsg"),
    WBDDIALOG_CANCEL("WBDDialog.cancel"),
    
    GROUPSELECTIONDIALOG_ALLBUTTON("GroupSelectionDialog.allButton"),
    GROUPSELECTIONDIALOG_NONEBUTTON("GroupSelectionDialog.noneButton"),
    GROUPSELECTIONDIALOG_SELECTBUTTON("GroupSelectionDialog.selectButton"),
    
    IMAGEUI_NOACTIVECLIPARTPALETTE("ImageUI.noActiveClipArtPalette"),
    IMAGEUI_CANNOTLOAD("ImageUI.cannotLoad"),
    IMAGEUI_CANNOTLOADTITLE("ImageUI.cannotLoadTitle"),
    IMAGEUI_TOOBIG("ImageUI.tooBig"),
    IMAGEUI_TOOBIGTITLE("ImageUI.tooBigTitle"),
    
    ACTIONBAR_NEWPAGE("ActionBar.newPage"),
    ACTIONBAR_NEWPAGETIP("ActionBar.newPageTip"),
    ACTIONBAR_CLEARPAGE("ActionBar.clearPage"),
    ACTIONBAR_CLEARPAGETIP("ActionBar.clearPageTip"),
    ACTIONBAR_REMOVEPAGE("ActionBar.removePage"),
    ACTIONBAR_REMOVEPAGETIP("ActionBar.removePageTip"),
    
    /**
     * The semicolon ends the constant list, and the field and constructors follow it. A new entry
     * must be added before this line, with a comma after the constant that comes before it. This
     * entry's name does not follow the naming rule, since its key is "ClipartClose.icon" and not
     * "ClipartClose_Icon".
     */
    CLIPART_CLOSE_ICON("ClipartClose.icon");
    
    /**
     * Holds the key string given to the constructor. Nothing in this enum assigns it after
     * construction, so each constant's key stays the same once the class is initialised. It is
     * null only when a constant is built through the no-argument constructor.
     */
    private String propertyName;
    
    /**
     * Used only by a constant declared without an argument, which leaves propertyName null. That
     * constant's key then becomes its own name, so a constant FOO would have the key "FOO". Every
     * constant listed above passes a key, so none of them takes this path.
     */
    private StringsProperties()
    {
    }
    
    /**
     * Stores the key exactly as given, with no check. Passing null here has the same effect as the
     * no-argument constructor, so propName would fall back to the constant's name.
     */
    private StringsProperties(String propName)
    {
        this.propertyName = propName;
    }
    
    /** Returns the resource key, falling back to the constant's name when none was given. */
    public String propName()
    {
        // For TOOLSLIP_CANCEL the stored key is not null, so this returns "ToolSlip.Cancel" rather
        // than the "TOOLSLIP_CANCEL" that name() gives. Because every listed constant stores a
        // key, the name() branch only matters for a constant added without one.
        return propertyName == null ? name() : propertyName;
    }
    
}
