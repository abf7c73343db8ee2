/*
 * Maps each text or icon entry used by the whiteboard UI to the string key under which its value
 * is looked up. Each constant carries its key string, and propName hands that key to callers. When
 * a constant has no key string, propName falls back to the constant's own name. Constants are
 * grouped by the screen element that uses them, and the group shows in the part of the key before
 * the dot.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.PropertiesEnum;

/**
 * Property enumerate for resource bundle keys.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * The key string given here is exactly what propName returns, so its spelling and letter case
     * must match the stored key character for character, or the lookup for this entry will not
     * find it.
     */
    CONTROLLERPANE_KEYBOARDICON("ControllerPane.keyboardIcon"),
    CONTROLLERPANE_RIGHTBUTTONICON("ControllerPane.rightButtonIcon"),
    CONTROLLERPANE_NOSCALEICON("ControllerPane.noScaleIcon"),
    CONTROLLERPANE_FILLSCREENICON("ControllerPane.fillScreenIcon"),
    CONTROLLERPANE_FILLWIDTHICON("ControllerPane.fillWidthIcon"),
    CONTROLLERPANE_FILLPAGEICON("ControllerPane.fillpageIcon"),

    /**
     * Icon keys for the navigator controls, ordered as first, previous, next and last, plus
     * outline and topic selector.
     */
    NAVIGATORPANE_OUTLINEICON("NavigatorPane.outlineIcon"),
    NAVIGATORPANE_FIRSTARROWICON("NavigatorPane.firstArrowIcon"),
    NAVIGATORPANE_PREVARROWICON("NavigatorPane.prevArrowIcon"),
    NAVIGATORPANE_NEXTARROWICON("NavigatorPane.nextArrowIcon"),
    NAVIGATORPANE_LASTARROWICON("NavigatorPane.lastArrowIcon"),
    NAVIGATORPANE_TOPICSELECTORICON("NavigatorPane.topicSelectorIcon"),

    /**
     * Icon keys for the tool strip. The matching tooltip keys are declared further down under the
     * same ToolSlip prefix.
     */
    TOOLSLIP_SELECTICON("ToolSlip.selectIcon"),
    TOOLSLIP_OUTLINEICON("ToolSlip.outlineIcon"),
    TOOLSLIP_NEWSCREENICON("ToolSlip.newScreenIcon"),
    TOOLSLIP_OPENPRESENTATIONICON("ToolSlip.openPresentationIcon"),
    TOOLSLIP_ERASERICON("ToolSlip.eraserIcon"),

    /**
     * Text, tooltip and menu keys for the controller pane. Follow and Roam each have a text key
     * and a tooltip key, used as a pair.
     */
    CONTROLLERPANE_FOLLOWTEXT("ControllerPane.FollowText"),
    CONTROLLERPANE_FOLLOWTOOLTIP("ControllerPane.FollowToolTip"),
    CONTROLLERPANE_NEWMENU("ControllerPane.newMenu"),
    CONTROLLERPANE_PROPERTIESMENU("ControllerPane.propertiesMenu"),
    CONTROLLERPANE_ROAMTEXT("ControllerPane.RoamText"),
    CONTROLLERPANE_ROAMTOOLTIP("ControllerPane.RoamToolTip"),
    CONTROLLERPANE_MOVEONSCREEN("ControllerPane.moveOnscreen"),
    CONTROLLERPANE_WHITEBOARD("ControllerPane.whiteboard"),
    CONTROLLERPANE_NOSCALETOOLTIP("ControllerPane.noScaleToolTip"),
    CONTROLLERPANE_FILLSCREENTOOLTIP("ControllerPane.fillScreenToolTip"),
    CONTROLLERPANE_FILLWIDTHTOOLTIP("ControllerPane.fillWidthToolTip"),
    CONTROLLERPANE_FILLPAGETOOLTIP("ControllerPane.fillPageToolTip"),
    CONTROLLERPANE_PROTECTEDLABEL("ControllerPane.protectedLabel"),
    CONTROLLERPOPUP_SCREENMENUTAG("ControllerPopup.screenMenuTag"),

    /**
     * Progress and error keys for reading images. Error and bad-size messages each have a separate
     * title key, so a message and its title are looked up apart.
     */
    IMGDIALOG_FILEREADING("IMGDialog.fileReading"),
    IMGDIALOG_SCREENCREATE("IMGDialog.screenCreate"),
    IMGDIALOG_ERRORREADINGIMG("IMGDialog.errorReadingIMG"),
    IMGDIALOG_NULLIMAGE("IMGDialog.nullImage"),
    IMGDIALOG_ERRORTITLE("IMGDialog.errorTitle"),
    IMGDIALOG_BADSIZE("IMGDialog.badSize"),
    IMGDIALOG_BADSIZETITLE("IMGDialog.badSizeTitle"),

    /**
     * Tooltip and label keys for the navigator pane, matching the icon keys above under the same
     * NavigatorPane prefix.
     */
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

    /**
     * Keys for the new-screen dialog: button labels, column and border labels, and error messages,
     * most errors paired with a title key.
     */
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
    /**
     * Keys for where a new screen is placed relative to the current one: before it, after it, at
     * the end, or as a sub-topic.
     */
    SCREENRELATIONPANEL_AFTERCURRENT("ScreenRelationPanel.afterCurrent"),
    SCREENRELATIONPANEL_ATEND("ScreenRelationPanel.atEnd"),
    SCREENRELATIONPANEL_BEFORECURRENT("ScreenRelationPanel.beforeCurrent"),
    SCREENRELATIONPANEL_LOCATIONBORDER("ScreenRelationPanel.locationBorder"),
    SCREENRELATIONPANEL_SUBTOPIC("ScreenRelationPanel.subTopic"),

    /**
     * Keys for the screen size panel: width and height labels with their range tips, radio button
     * texts, and preset sizes.
     */
    SCREENSIZEPANEL_HEIGHTRANGETIP("ScreenSizePanel.heightRangeTip"),
    SCREENSIZEPANEL_WIDTHRANGETIP("ScreenSizePanel.widthRangeTip"),
    SCREENSIZEPANEL_HEIGHTTEXT("ScreenSizePanel.heightText"),
    SCREENSIZEPANEL_CANVASRADIOTEXT("ScreenSizePanel.canvasRadioText"),
    SCREENSIZEPANEL_SIZEERRORTITLE("ScreenSizePanel.sizeErrorTitle"),
    SCREENSIZEPANEL_SIZEPANELTITLE("ScreenSizePanel.sizePanelTitle"),
    SCREENSIZEPANEL_WIDTHTEXT("ScreenSizePanel.widthText"),
    SCREENSIZEPANEL_COMBORADIOTEXT("ScreenSizePanel.comboRadioText"),
    /**
     * Java names cannot begin with a digit, so the preset sizes keep the SCREENSIZEPANEL_ prefix
     * before the dimensions.
     */
    SCREENSIZEPANEL_800X600("ScreenSizePanel.800X600"),
    SCREENSIZEPANEL_1024X768("ScreenSizePanel.1024X768"),
    SCREENSIZEPANEL_1280X1024("ScreenSizePanel.1280X1024"),
    SCREENSIZEPANEL_1600X1200("screenSizePanel.1600X1200"),
    SCREENSIZEPANEL_CURRENTCANVAS("ScreenSizePanel.CurrentCanvas"),
    SCREENSIZEPANEL_SIZETIP("ScreenSizePanel.sizeTip"),

    /**
     * Tooltip and erase-confirmation keys for the tool strip, followed by single keys for the tool
     * navigator and topic elements.
     */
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

    /**
     * Keys for reading, writing and converting whiteboard data files. Each reading, converting and
     * writing error has a message key paired with a title key.
     */
    WBDDIALOG_FILEREADING("WBDDialog.fileReading"),
    WBDDIALOG_FILEWRITING("WBDDialog.fileWriting"),
    WBDLOADDIALOG_ELEMENTS("WBDLoadDialog.elements"),
    WBDDIALOG_DATACONVERSION("WBDDialog.dataConversion"),
    WBDDIALOG_MEMORYWARNINGTITLE("WBDDialog.memoryWarningTitle"),
    WBDDIALOG_MEMORYWARNINGMSG("WBDDialog.memoryWarningMsg"),
    WBDDIALOG_ERRORREADINGWBD("WBDDialog.errorReadingWBD"),
    WBDDIALOG_ERRORREADINGWBDMSG("WBDDialog.errorReadingWBDMsg"),
    WBDDIALOG_ERRORCONVERTINGWBD("WBDDialog.errorConvertingWBD"),
    WBDDIALOG_ERRORCONVERTINGWBDMSG("WBDDialog.errorConvertingWBDMsg"),
    WBDDIALOG_ERRORWRITINGWBDTITLE("WBDDialog.errorWritingWBDTitle"),
    WBDDIALOG_ERRORWRITINGWBDMSG("WBDDialog.errorWritingWBDMsg"),
    WBDDIALOG_CANCEL("WBDDialog.cancel"),
    /**
     * Button labels for the group selection dialog. The semicolon after this last constant ends
     * the constant list.
     */
    GROUPSELECTIONDIALOG_ALLBUTTON("GroupSelectionDialog.allButton"),
    GROUPSELECTIONDIALOG_NONEBUTTON("GroupSelectionDialog.noneButton"),
    GROUPSELECTIONDIALOG_SELECTBUTTON("GroupSelectionDialog.selectButton")
    ;

    /**
     * Holds the key string, or stays null when the constant was built with the no-argument
     * constructor.
     */
    private String propertyName;

    /**
     * Leaves propertyName null, so propName returns the constant's name instead.
     */
    private StringsProperties()
    {
    }


    /**
     * Stores the key string that propName returns for this constant.
     */
    private StringsProperties(String propName)
    {
        propertyName = propName;
    }


    public String propName()
    {
        // For a constant declared without a key string, this would return its Java name, such as a
        // constant FOO giving the key FOO.
        return propertyName == null ? name() : propertyName;
    }
}
