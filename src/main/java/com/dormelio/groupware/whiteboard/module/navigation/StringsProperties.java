package com.dormelio.groupware.whiteboard.module.navigation;

import com.dormelio.util.PropertiesEnum;

/**
 * Defines the string resource properties names for the Whiteboard Navigation
 * module.
 * 
 */
public enum StringsProperties implements PropertiesEnum
{

  /** Default image for flow back arrow. */
  SCREENNAVIGATOR_PREVICON_DEFAULT("ScreenNavigator.prevIcon.default"),
  /** Rollover image for flow back arrow. */
  SCREENNAVIGATOR_PREVICON_ROLLOVER("ScreenNavigator.prevIcon.rollover"),
  /** Press image for flow back arrow. */
  SCREENNAVIGATOR_PREVICON_PRESS("ScreenNavigator.prevIcon.press"),
  /** Disabled image for flow back arrow. */
  SCREENNAVIGATOR_PREVICON_DISABLED("ScreenNavigator.prevIcon.disabled"),
  /** Default image for flow forward arrow. */
  SCREENNAVIGATOR_NEXTICON_DEFAULT("ScreenNavigator.nextIcon.default"),
  /** ROllover image for flow forward arrow. */
  SCREENNAVIGATOR_NEXTICON_ROLLOVER("ScreenNavigator.nextIcon.rollover"),
  /** Press image for flow forward arrow. */
  SCREENNAVIGATOR_NEXTICON_PRESS("ScreenNavigator.nextIcon.press"),
  /** Disabled image for forward arrow. */
  SCREENNAVIGATOR_NEXTICON_DISABLED("ScreenNavigator.nextIcon.disabled"),
  /** Default image for explorer. */
  SCREENNAVIGATOR_EXPLORER_DEFAULT("ScreenNavigator.explorer.default"),
  /** Rollover image for explorer. */
  SCREENNAVIGATOR_EXPLORER_ROLLOVER("ScreenNavigator.explorer.rollover"),
  /** Press image for explorer. */
  SCREENNAVIGATOR_EXPLORER_PRESS("ScreenNavigator.explorer.press"),
  /** Disabled image for explorer. */
  SCREENNAVIGATOR_EXPLORER_DISABLED("ScreenNavigator.explorer.disabled"),
  /** Name of explorer action. */
  SCREENNAVIGATOR_EXPLORERNAME("ScreenNavigator.explorerName"),
  /** Tip for explorer action. */
  SCREENNAVIGATOR_EXPLORERDESC("ScreenNavigator.explorerDesc"),
  /** Name of follow moderator action. */
  SCREENNAVIGATOR_FOLLOWMODERATORNAME("ScreenNavigator.followModeratorName"),
  /** Tip for follow moderator action. */
  SCREENNAVIGATOR_FOLLOWMODERATORDESC("ScreenNavigator.followModeratorDesc"),
  /** Label for follow moderator action. */
  SCREENNAVIGATOR_FOLLOWMODERATORLABEL("ScreenNavigator.followModeratorLabel"),
  /** Name for action.  */
  SCREENNAVIGATOR_PREVSCREENNAME("ScreenNavigator.prevScreenName"),
  /** Tip for action. */
  SCREENNAVIGATOR_PREVSCREENDESC("ScreenNavigator.prevScreenDesc"),
  /** Name for action. */
  SCREENNAVIGATOR_NEXTSCREENNAME("ScreenNavigator.nextScreenName"),
  /** Tip for action. */
  SCREENNAVIGATOR_NEXTSCREENDESC("ScreenNavigator.nextScreenDesc"),
  /** Name for action. */
  POSITIONOFSCREENCLERK_POSITIONNAME("PositionOfScreenClerk.positionName"),
  /** Tip for action. */
  POSITIONOFSCREENCLERK_POSITIONTIP("PositionOfScreenClerk.positionTip"),
  /** Name for first screen action. */
  SCREENNAVIGATOR_FIRSTSCREENNAME,
  /** Tip for first screen action. */
  SCREENNAVIGATOR_FIRSTSCREENDESC,
  /** Name for last screen action. */
  SCREENNAVIGATOR_LASTSCREENNAME,
  /** Tip for last screen action. */
  SCREENNAVIGATOR_LASTSCREENDESC;

  /**
   * Null for constants declared without a property name.
   */
  private String propertyName;

  /**
   * Used by the last four constants. Their key is the constant's own name, so renaming one of them
   * changes the key looked up.
   */
  private StringsProperties()
  {
  }

  /**
   * Used by constants whose resource key differs from the constant name.
   */
  private StringsProperties(String propName)
  {
    propertyName = propName;
  }

  /**
   * Gets the name of the property for this enumeration.
   * 
   * @return String
   */
  public String propName()
  {
    // SCREENNAVIGATOR_PREVSCREENNAME gives "ScreenNavigator.prevScreenName", while
    // SCREENNAVIGATOR_FIRSTSCREENNAME, declared without a name, gives
    // "SCREENNAVIGATOR_FIRSTSCREENNAME". The resource file must use exactly these keys.
    return (propertyName == null) ? name() : propertyName;
  }
}
