/*
 * Each constant names the resource key used to look up one localized string, icon or value for the
 * calculator module, and propName returns that key. The constants fall into groups: icons and
 * their accessible names, menu and format text, tooltips and labels, module text, and the strings
 * for the value input dialog. propName falls back to the constant's own name when no key was
 * stored.
 */
package com.dormelio.groupware.calculator.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Property keys for the localized strings and icons of the calculator module.
 */
public enum StringsProperties implements PropertiesEnum {
  /**
   * Icon keys come first. Their values are looked up separately from the text keys further down.
   */
  CALCULATORBEAN_ZOOMINICON("CalculatorBean.zoomInIcon"),
  CALCULATORBEAN_ZOOMOUTICON("CalculatorBean.zoomOutIcon"),
  CALCULATORBEAN_CROSSHAIRICON("CalculatorBean.crosshairIcon"),
  CALCULATORBEAN_MOVEICON("CalculatorBean.moveIcon"),
  CALCULATORBEAN_MENUICON("CalculatorBean.menuIcon"),
  CALCULATORBEAN_ZOOMINCURSORICON("CalculatorBean.zoomInCursorIcon"),
  /**
   * The x and y keys sit next to the zoom-in cursor icon key and are looked up as separate
   * properties, not as part of the icon key.
   */
  CALCULATORBEAN_ZOOMINCURSOR_X("CalculatorBean.zoomInCursor.x"),
  CALCULATORBEAN_ZOOMINCURSOR_Y("CalculatorBean.zoomInCursor.y"),
  CALCULATORBEAN_ZOOMOUTCURSORICON("CalculatorBean.zoomOutCursorIcon"),
  CALCULATORBEAN_ZOOMOUTCURSOR_X("CalculatorBean.zoomOutCursor.x"),
  CALCULATORBEAN_ZOOMOUTCURSOR_Y("CalculatorBean.zoomOutCursor.y"),
  CALCULATORMODULE_HEADERICON("CalculatorModule.headerIcon"),
  /**
   * Each accessibleName key extends the icon key above it with a suffix, so an icon and its
   * accessible name are kept side by side.
   */
  CALCULATORMODULE_HEADERICON_ACCESSIBLENAME("CalculatorModule.headerIcon.accessibleName"),
  CALCULATORMODULE_ACCESSICON("CalculatorModule.accessIcon"),
  CALCULATORMODULE_ACCESSICON_ACCESSIBLENAME("CalculatorModule.accessIcon.accessibleName"),
  CALCULATORMODULE_ACTIVEICON("CalculatorModule.activeIcon"),
  CALCULATORMODULE_ACTIVEICON_ACCESSIBLENAME("CalculatorModule.activeIcon.accessibleName"),
  CALCULATORMODULE_ACTIVEOFFICON("CalculatorModule.activeOffIcon"),
  CALCULATORMODULE_ACTIVEOFFICON_ACCESSIBLENAME(
    "CalculatorModule.activeOffIcon.accessibleName"),
  CALCULATORMODULE_TOOLICON("CalculatorModule.toolIcon"),
  CALCULATORMODULE_LOCKICON("CalculatorModule.lockIcon"),
  VALUEINPUTDIALOG_ICON("ValueInputDialog.icon"),
  GRAPH_TOOLTIP("Graph.toolTip"),

  /**
   * Format patterns and menu text for the calculator bean start here.
   */
  CALCULATORBEAN_RANGEFORMAT("CalculatorBean.rangeFormat"),
  CALCULATORBEAN_GRIDFORMAT("CalculatorBean.gridFormat"),
  CALCULATORBEAN_FOLLOWINSTRUCTORMENU("CalculatorBean.followInstructorMenu"),
  CALCULATORBEAN_FOLLOWMODERATOR("CalculatorBean.followModerator"),
  CALCULATORBEAN_CENTERGRAPHMENU("CalculatorBean.centerGraphMenu"),
  CALCULATORBEAN_DFTAREAMENU("CalculatorBean.dftAreaMenu"),
  CALCULATORBEAN_ZOOMIN("CalculatorBean.zoomIn"),
  CALCULATORBEAN_ZOOMOUT("CalculatorBean.zoomOut"),
  CALCULATORBEAN_XRANGE("CalculatorBean.xRange"),
  CALCULATORBEAN_YRANGE("CalculatorBean.yRange"),
  CALCULATORBEAN_GRIDNONE("CalculatorBean.gridNone"),

  /**
   * Tooltip, label and result text keys follow. These include the texts shown for infinite and
   * not-a-number results and for an invalid function.
   */
  CALCULATORBEAN_MINXTIP("CalculatorBean.minXTip"),
  CALCULATORBEAN_MAXXTIP("CalculatorBean.maxXTip"),
  CALCULATORBEAN_MINYTIP("CalculatorBean.minYTip"),
  CALCULATORBEAN_MAXYTIP("CalculatorBean.maxYTip"),
  CALCULATORBEAN_ZOOMINTIP("CalculatorBean.zoomInTip"),
  CALCULATORBEAN_ZOOMOUTTIP("CalculatorBean.zoomOutTip"),
  CALCULATORBEAN_MOVETIP("CalculatorBean.moveTip"),
  CALCULATORBEAN_SELECTTIP("CalculatorBean.selectTip"),
  CALCULATORBEAN_MENUTIP("CalculatorBean.menuTip"),
  CALCULATORBEAN_GRIDTIP("CalculatorBean.gridTip"),
  CALCULATORBEAN_CONTEXTTIP("CalculatorBean.contextTip"),
  CALCULATORBEAN_SOLVETIP("CalculatorBean.solveTip"),
  CALCULATORBEAN_FORMULATIP("CalculatorBean.formulaTip"),
  CALCULATORBEAN_YLABEL("CalculatorBean.yLabel"),
  CALCULATORBEAN_XLABEL("CalculatorBean.xLabel"),
  CALCULATORBEAN_PRIVATE("CalculatorBean.private"),
  CALCULATORBEAN_SHARED("CalculatorBean.shared"),
  CALCULATORBEAN_INVALIDFUNCTION("CalculatorBean.invalidFunction"),
  CALCULATORBEAN_SOLVETITLE("CalculatorBean.solveTitle"),
  CALCULATORBEAN_SOLVEFORY("CalculatorBean.solveForY"),
  CALCULATORBEAN_INFINITE("CalculatorBean.infinite"),
  CALCULATORBEAN_NOTANUMBER("CalculatorBean.notANumber"),
  CALCULATORBEAN_SOLUTION("CalculatorBean.solution"),

  CALCULATORMODULE_TITLE("CalculatorModule.title"),
  CALCULATORMODULE_SHOWMENU("CalculatorModule.showMenu"),
  CALCULATORMODULE_SHOWTIP("CalculatorModule.showTip"),
  CALCULATORMODULE_HIDETIP("CalculatorModule.hideTip"),
  CALCULATORMODULE_COLUMNDESCRIPTION("CalculatorModule.columnDescription"),

  /**
   * ValueInputDialog passes these constants to i18n.getString for its prompt, mark checkbox,
   * button text and error messages. It loads its icon with the literal string
   * "ValueInputDialog.icon", which is the same key as VALUEINPUTDIALOG_ICON.
   */
  VALUEINPUTDIALOG_DEFAULTPROMPT("ValueInputDialog.defaultPrompt"),
  VALUEINPUTDIALOG_MARKOPTION("ValueInputDialog.markOption"),
  VALUEINPUTDIALOG_OK("ValueInputDialog.ok"),
  VALUEINPUTDIALOG_CANCEL("ValueInputDialog.cancel"),
  VALUEINPUTDIALOG_BADINPUTTITLE("ValueInputDialog.badInputTitle"),
  VALUEINPUTDIALOG_BLANKINPUT("ValueInputDialog.blankInput"),
  CALCULATORMODULE_COLUMNTOOLTIP("CalculatorModule.columnTooltip"),
  CALCULATORMODULE_COLUMNTOOLTIPCHAIR("CalculatorModule.columnTooltipChair");
  /**
   * This stays null only when the no-argument constructor is used; every constant listed above
   * passes a key.
   */
  private String propertyName;

  /**
   * Creates a new properties enum using standard naming
   */
  private StringsProperties() {
  }

  /**
   * Creates a new properties enum with derived naming
   *
   * @param propName property name
   */
  private StringsProperties(String propName) {
    // The key is stored exactly as given, with dots and mixed case kept.
    propertyName = propName;
  }

  /**
   * Returns the actual property string
   *
   * @return String for property
   */
  public String propName() {
    // For example, CALCULATORBEAN_ZOOMIN.propName() returns "CalculatorBean.zoomIn". A constant
    // built without a key would return its name instead, such as "CALCULATORBEAN_ZOOMIN".
    return (propertyName == null) ? name() : propertyName;
  }
}
